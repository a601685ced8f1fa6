/*
 * Follows a holter report from the Report tab to ReportActivity and checks its AI prejudgement:
 * file name, duration, star count, description, suggestion and finding tags. Tapping a tag opens
 * DefinitionsActivity for that term, and sharing hands the downloaded PDF to a chooser. The test
 * reuses the tab helpers of ReportFragmentTest and the sign-in and activity helpers of AppTest.
 */
package com.norvorix.ecg4gheart.app.report.detail;

import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.report.EcgReportFragment;
import com.norvorix.ecg4gheart.util.ACache;
import com.zhy.view.flowlayout.TagFlowLayout;

import org.junit.Test;

import java.util.List;

import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.daysAgo;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.openReportTab;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.page;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.pullToRefresh;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.tapRow;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.texts;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportActivityTest extends AppTest {

    @Test
    public void holterReportShowsTheAiPrejudgementAKeywordOpensItsDefinitionAndTheReportIsShared() throws Exception {
        MainActivity main = signIn("13507200001", "张三");
        // Uploaded yesterday, so it falls inside the list's default range.
        upload("holter", ACache.get(main).getString("user_id"), "H0000001.ms1", daysAgo(1));
        EcgReportFragment reports = page(openReportTab(main), EcgReportFragment.class);
        pullToRefresh(reports);
        tapRow(reports, 0, 0);
        ReportActivity report = next(main, ReportActivity.class);
        TextView desc = report.findViewById(R.id.desc);
        // The prejudgement arrives after the activity starts, so the fields are read only once the
        // description is filled.
        waitFor(() -> desc.getText().length() > 0);
        assertEquals("H0000001.ms1", ((TextView) report.findViewById(R.id.fileName)).getText().toString());
        assertEquals("本次心电采集时长:00:00:10", ((TextView) report.findViewById(R.id.time)).getText().toString());
        // The rating bar has three stars in all, and the description states the quality rating in
        // words.
        assertEquals(3, ((RatingBar) report.findViewById(R.id.ratingBar)).getNumStars());
        assertEquals("数据质量 3 星：信号质量良好，记录时长不足", desc.getText().toString());
        assertTrue(((TextView) report.findViewById(R.id.suggest)).getText().toString().startsWith("建议检查电极贴合"));
        TagFlowLayout tags = report.findViewById(R.id.flowLayout);
        assertEquals(List.of("信号质量良好", "记录时长不足"), texts(tags));

        // Child 1 is the second tag, the second finding; tapping it opens that finding's
        // definition.
        tags.getChildAt(1).performClick();
        waitFor(() -> shadowOf(report).peekNextStartedActivity() != null);
        DefinitionsActivity definition = next(report, DefinitionsActivity.class);
        assertEquals("记录时长不足", ((TextView) definition.findViewById(R.id.mTitle)).getText().toString());
        assertTrue(((TextView) definition.findViewById(R.id.mContent)).getText().toString().startsWith("记录时长不足 24 小时"));

        tap(report, R.id.radio1);
        // Sharing is attempted only after textTips names the file, the same sign of a finished
        // download that ReportDetailActivityTest waits for.
        waitFor(() -> ((TextView) report.findViewById(R.id.textTips)).getText().toString().startsWith("H0000001.ms1  "));
        tap(report, R.id.right);
        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", share.getType());
        // %26 is the URL-encoded '&' that separates the parts of a saved report's file name, so
        // the stream ends with the recording's name.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("%26H0000001.ms1"));
    }
}
