/*
 * Covers the physical-exam records reached from the Mine tab. openExams waits for at least one
 * row, because row 0 opens an empty detail screen for adding even before any exam exists; after a
 * save, the saved exam takes row 0. One test adds an exam with a report photo, then edits it and
 * reads the saved model back from the intent of its detail screen. The other walks through the
 * save checks one field at a time.
 */
package com.norvorix.ecg4gheart.app.health;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.model.ExaminationModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExaminationRecordActivityTest extends HealthTest {

    private ExaminationRecordActivity openExams(String phone) {
        MainActivity main = signIn(phone, "体检");
        tapMineItem(main, MineFragment.ITEM_PHYSICAL);
        ExaminationRecordActivity exams = next(main, ExaminationRecordActivity.class);
        // Even with no exams there is one row, and it opens the add screen.
        waitFor(() -> rows(exams, R.id.recyclerView) >= 1);
        return exams;
    }

    private ExaminationDetailActivity openRow(ExaminationRecordActivity exams, int position) {
        // Clicks the row's item view and takes the detail activity it starts.
        row(exams.findViewById(R.id.recyclerView), position).performClick();
        return next(exams, ExaminationDetailActivity.class);
    }

    @Test
    public void anExamIsAddedWithAReportPhotoThenEditedAndTheListRefreshes() {
        ExaminationRecordActivity exams = openExams("13508400001");
        ExaminationDetailActivity add = openRow(exams, 0);
        tap(add, R.id.textTime);
        // The month is given as 5 and the list shows 2024-05-01, so pickDate takes one-based
        // months.
        pickDate(2024, 5, 1);
        type(add, R.id.textName, "体检中心");
        type(add, R.id.textSbp, "120");
        type(add, R.id.textDbp, "80");
        type(add, R.id.textFbg, "5.6");
        // Adds one picture so that the edit below can delete it.
        addPhoto(add, R.id.reportImage, R.id.recyclerViewPic);
        tap(add, R.id.save);
        waitFor(add::isFinishing);
        returnResult(add, exams);
        // Two rows: the new exam and the entry used for adding.
        waitFor(() -> rows(exams, R.id.recyclerView) == 2);
        assertEquals("体检中心", text(exams, R.id.name));
        assertEquals("2024-05-01", text(exams, R.id.time));

        ExaminationDetailActivity edit = openRow(exams, 0);
        assertEquals("5.6", text(edit, R.id.textFbg));
        // Deleting the only picture empties the picture list before the save.
        row(edit.findViewById(R.id.recyclerViewPic), 0).findViewById(R.id.iconDelete).performClick();
        waitFor(() -> rows(edit, R.id.recyclerViewPic) == 0);
        type(edit, R.id.textName, "市体检中心");
        type(edit, R.id.textUa, "350");
        tap(edit, R.id.save);
        waitFor(edit::isFinishing);
        returnResult(edit, exams);
        waitFor(() -> text(exams, R.id.name).equals("市体检中心"));

        // Opening the row again and reading the model from its intent shows what was stored: the
        // ua value and an empty picture list.
        ExaminationModel saved = (ExaminationModel) openRow(exams, 0).getIntent().getSerializableExtra("model");
        assertEquals("350", saved.ua);
        assertTrue(saved.pics.isEmpty());
    }

    @Test
    public void valuesOutOfRangeShowTheirTips() {
        ExaminationDetailActivity add = openRow(openExams("13508400002"), 0);
        // Each tap stops at the first failing check, in order: date, textSbp range, missing
        // textDbp, textSbp not above textDbp, FBG range, UA range, and finally a value that is not
        // a number.
        tap(add, R.id.save);
        assertEquals("请选择体检时间", toast());
        tap(add, R.id.textTime);
        pickDate(2024, 5, 1);
        type(add, R.id.textName, "体检中心");
        type(add, R.id.textSbp, "400");
        tap(add, R.id.save);
        assertEquals("血压请输入10~300以内的值", toast());
        type(add, R.id.textSbp, "120");
        tap(add, R.id.save);
        assertEquals("请输入血压DP", toast());
        type(add, R.id.textDbp, "130");
        tap(add, R.id.save);
        // 130 against 120 fails the check that the first value be the greater; the toast says
        // equal values fail as well.
        assertEquals(" 血压数值SP大于DP，且不能相等", toast());
        type(add, R.id.textDbp, "80");
        type(add, R.id.textFbg, "60");
        tap(add, R.id.save);
        assertEquals("空腹血葡萄糖FBG请输入0~50以内的值", toast());
        // Clearing FBG lets the save get past that check, so an empty FBG is allowed.
        type(add, R.id.textFbg, "");
        type(add, R.id.textUa, "4000");
        tap(add, R.id.save);
        assertEquals("尿酸UA请输入0~3000以内的值", toast());
        // A lone dot gives the number-format tip.
        type(add, R.id.textUa, ".");
        tap(add, R.id.save);
        assertEquals("请输入正确的数值", toast());
        assertFalse(add.isFinishing());
    }
}
