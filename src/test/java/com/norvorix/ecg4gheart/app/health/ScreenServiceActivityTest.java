/*
 * Tests the screening form, reached from the Mine grid's screening item through a category menu.
 * openScreening waits until the menu's texts include the category, then taps it with
 * tapDialogText. fill sets the three pickers by index and types the number fields shared by both
 * tests. One test saves a form, reopens the same category to read it back, and checks that another
 * category starts empty. The other meets the save-time checks one at a time, fixing each value
 * before the next tip.
 */
package com.norvorix.ecg4gheart.app.health;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ScreenServiceActivityTest extends HealthTest {

    /** Taps the screening item of the Mine grid and picks a category from the menu. */
    private ScreenServiceActivity openScreening(MainActivity main, String category) {
        tapMineItem(main, MineFragment.ITEM_SCREEN);
        // The menu texts come from the latest dialog, so this holds until the menu listing the
        // category is the one shown.
        waitFor(() -> dialogTexts().contains(category));
        tapDialogText(category);
        ScreenServiceActivity form = next(main, ScreenServiceActivity.class);
        waitFor(() -> true);
        return form;
    }

    private void fill(ScreenServiceActivity form, String sbp, String dbp, String fbg, String hdl) {
        tap(form, R.id.textSex);
        pick(0);
        type(form, R.id.textAge, "45");
        tap(form, R.id.textSmoke);
        pick(0);
        tap(form, R.id.textDrink);
        pick(1);
        tap(form, R.id.textTherapy);
        pick(1);
        type(form, R.id.textSbp, sbp);
        type(form, R.id.textDbp, dbp);
        // The value called fbg goes into the field with id textTg; its range tip below names FBG.
        type(form, R.id.textTg, fbg);
        type(form, R.id.textTc, "5.2");
        type(form, R.id.textHdlc, hdl);
    }

    @Test
    public void aCategoryIsChosenFromTheMenuAndItsFormSavedAndReadBack() {
        MainActivity main = signIn("13508600001", "筛查");
        ScreenServiceActivity form = openScreening(main, "心律失常筛查");
        // Choosing this category passes classificationId 2 to the form.
        assertEquals(2, form.getIntent().getIntExtra("classificationId", 0));
        tap(form, R.id.right);
        StandardDefinitionActivity help = next(form, StandardDefinitionActivity.class);
        assertTrue(texts(help.getWindow().getDecorView()).contains(help.getString(R.string.lb_standard_definition_text)));
        fill(form, "130", "85", "5.5", "1.2");
        tap(form, R.id.btnSave);
        waitFor(form::isFinishing);
        assertEquals(form.getString(R.string.operation_succeeded), toast());

        ScreenServiceActivity again = openScreening(main, "心律失常筛查");
        waitFor(() -> text(again, R.id.textAge).equals("45"));
        // pick(0) on sex reads back as 男 and on smoking as 是, while pick(1) on drinking reads back
        // as 否.
        assertEquals("男", text(again, R.id.textSex));
        assertEquals("是", text(again, R.id.textSmoke));
        assertEquals("否", text(again, R.id.textDrink));
        assertEquals("130", text(again, R.id.textSbp));
        assertEquals("5.5", text(again, R.id.textTg));
        assertEquals("1.2", text(again, R.id.textHdlc));
        again.finish();
        ScreenServiceActivity other = openScreening(main, "心血管风险筛查");
        // Saved values belong to one category: the other category's age is empty.
        assertEquals("", text(other, R.id.textAge));
    }

    @Test
    public void valuesOutOfRangeShowTheirTips() {
        ScreenServiceActivity form = openScreening(signIn("13508600002", "筛查"), "心血管风险筛查");
        tap(form, R.id.btnSave);
        // Sex is checked first, before any typed value.
        assertEquals("请选择性别", toast());
        fill(form, "350", "85", "5.5", "1.2");
        tap(form, R.id.btnSave);
        // 350 lies outside the 10 to 300 range.
        assertEquals("血压请输入10~300以内的值", toast());
        type(form, R.id.textSbp, "80");
        tap(form, R.id.btnSave);
        // 80 is below the diastolic 85, and equal values are refused too.
        assertEquals("收缩压应该大于舒张压，且不能相等", toast());
        type(form, R.id.textSbp, "130");
        type(form, R.id.textTg, "60");
        tap(form, R.id.btnSave);
        // 60 lies outside 0 to 50.
        assertEquals("空腹血葡萄糖FBG请输入0~50以内的值", toast());
        type(form, R.id.textTg, "5.5");
        type(form, R.id.textHdlc, "31");
        tap(form, R.id.btnSave);
        // 31 lies outside 0 to 30. After every tip the form stays open.
        assertEquals("高密度脂蛋白HDL请输入0~30以内的值", toast());
        assertFalse(form.isFinishing());
    }
}
