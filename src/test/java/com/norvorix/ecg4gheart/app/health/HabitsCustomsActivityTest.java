/*
 * Checks the habits form reached from the Mine tab. Answers picked in list dialogs and in a
 * multi-choice taste dialog are saved and shown again when the form reopens. The smoking-years
 * field shows only when the first smoking option is picked, and saving with blanks is refused.
 */
package com.norvorix.ecg4gheart.app.health;

import android.view.View;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class HabitsCustomsActivityTest extends HealthTest {

    private HabitsCustomsActivity openHabits(MainActivity main) {
        tapMineItem(main, MineFragment.ITEM_HABITS);
        HabitsCustomsActivity habits = next(main, HabitsCustomsActivity.class);
        waitFor(() -> true);
        return habits;
    }

    @Test
    public void habitsAreSavedAndReadBack() {
        MainActivity main = signIn("13508500001", "习惯");
        HabitsCustomsActivity habits = openHabits(main);
        tap(habits, R.id.textMeals);
        pick(0);
        tap(habits, R.id.textTaste);
        tapDialogText("饮食清淡");
        // Two tastes are ticked; they read back in the opposite order to the taps.
        tapDialogText("中油");
        tapDialogText(habits.getString(R.string.sure));
        tap(habits, R.id.textMeatVegetable);
        // Indexes are zero-based: in the read-back, 0 shows as 是 and 1 as 否.
        pick(2);
        tap(habits, R.id.textSmoke);
        pick(0);
        type(habits, R.id.textSmokeYear, "10");
        tap(habits, R.id.textDrink);
        pick(1);
        tap(habits, R.id.textDefecation);
        pick(1);
        tap(habits, R.id.save);
        // Success shows as dialog text, not as a toast.
        waitFor(() -> dialogTexts().contains(habits.getString(R.string.operation_succeeded)));
        habits.finish();

        HabitsCustomsActivity again = openHabits(main);
        waitFor(() -> text(again, R.id.textMeals).equals("是"));
        assertEquals("中油，饮食清淡", text(again, R.id.textTaste));
        assertEquals("以素为主", text(again, R.id.textMeatVegetable));
        assertEquals("是", text(again, R.id.textSmoke));
        assertEquals("10", text(again, R.id.textSmokeYear));
        assertEquals("否", text(again, R.id.textDrink));
        assertEquals("便秘", text(again, R.id.textDefecation));
    }

    @Test
    public void smokingYearsAndEveryAnswerAreNeeded() {
        HabitsCustomsActivity habits = openHabits(signIn("13508500002", "习惯"));
        tap(habits, R.id.textSmoke);
        pick(0);
        assertEquals(View.VISIBLE, habits.findViewById(R.id.smokeYearLayout).getVisibility());
        tap(habits, R.id.save);
        assertEquals("请输入吸烟年限", toast());
        tap(habits, R.id.textSmoke);
        // The second smoking option hides the years field again, and the save then fails on the
        // other unanswered items.
        pick(1);
        assertEquals(View.GONE, habits.findViewById(R.id.smokeYearLayout).getVisibility());
        tap(habits, R.id.save);
        assertEquals("存在未填项，选项未保存", toast());
    }
}
