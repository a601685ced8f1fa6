/*
 * Tests the basic-info form reached from the Mine tab. The first test fills every field and saves,
 * then checks that the Mine header shows the new name. It reopens the form to read the values
 * back, with sex no longer editable, and finds the blood type on the first-aid card. The second
 * test shows the required checks stopping the save one field at a time.
 */
package com.norvorix.ecg4gheart.app.health;

import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class HealthInfoActivityTest extends HealthTest {

    @Test
    public void basicInfoIsSavedAndTheMineHeaderRefreshes() {
        // Signed in with an empty name so the form starts blank.
        MainActivity main = signIn("13508300001", "");
        MineFragment mine = tapMineItem(main, MineFragment.ITEM_BASEINFO);
        HealthInfoActivity info = next(main, HealthInfoActivity.class);
        type(info, R.id.textName, "王五");
        type(info, R.id.textRealName, "王小五");
        tap(info, R.id.textSex);
        pick(1);
        tap(info, R.id.textBirthday);
        pickDate(1980, 6, 15);
        tap(info, R.id.textHeight);
        // On reopening, height index 30 shows as 170 and weight index 60 shows as 70.
        pick(30);
        tap(info, R.id.textWeight);
        pick(60);
        tap(info, R.id.textAbo);
        // Index 0 of this list shows as A on the first-aid card.
        pick(0);
        tap(info, R.id.textRh);
        pick(0);
        tap(info, R.id.textHeart);
        pick(1);
        tap(info, R.id.save);
        waitFor(info::isFinishing);
        // The Mine header shows the new name as soon as the form has finished.
        assertEquals("王五", ((TextView) mine.requireView().findViewById(R.id.textName)).getText().toString());

        tapMineItem(main, MineFragment.ITEM_BASEINFO);
        HealthInfoActivity again = next(main, HealthInfoActivity.class);
        assertEquals("女", text(again, R.id.textSex));
        assertEquals("1980-06-15", text(again, R.id.textBirthday));
        assertEquals("170", text(again, R.id.textHeight));
        assertEquals("70", text(again, R.id.textWeight));
        assertEquals("否", text(again, R.id.textHeart));
        // Once saved, sex can no longer be changed.
        assertFalse(again.findViewById(R.id.textSex).isEnabled());

        tapMineItem(main, MineFragment.ITEM_AID);
        AidInfoActivity card = next(main, AidInfoActivity.class);
        waitFor(() -> text(card, R.id.bloodType).equals("A"));
    }

    @Test
    public void theRequiredFieldsStopTheSaveOneAtATime() {
        MainActivity main = signIn("13508300002", "");
        tapMineItem(main, MineFragment.ITEM_BASEINFO);
        HealthInfoActivity info = next(main, HealthInfoActivity.class);
        tap(info, R.id.save);
        assertEquals("姓名为必填项", toast());
        type(info, R.id.textName, "王五");
        tap(info, R.id.save);
        assertEquals("性别为必填项", toast());
        tap(info, R.id.textSex);
        pick(0);
        tap(info, R.id.textBirthday);
        pickDate(1990, 1, 1);
        tap(info, R.id.textHeight);
        pick(35);
        // With name, sex, birthday and height set, weight is the next required field.
        tap(info, R.id.save);
        assertEquals("体重为必填项", toast());
        assertFalse(info.isFinishing());
    }
}
