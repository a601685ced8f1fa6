/*
 * Checks the routine-report screen in two cases. In the first, a routine report chosen on the
 * Report tab is downloaded as a PDF into the app's report_data folder, shown, and shared through a
 * content URI. In the second, a report the server lacks shows a download error, saves nothing and
 * refuses to share. The first test goes through the tab; the second launches the activity directly
 * with the extras a routine row would pass.
 */
package com.norvorix.ecg4gheart.app.report.detail;

import android.content.Intent;
import android.widget.TextView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.report.EcgReportFragment;
import com.norvorix.ecg4gheart.util.ACache;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.daysAgo;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.openReportTab;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.page;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.pick;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.rows;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.tapRow;
import static com.norvorix.ecg4gheart.app.report.ReportFragmentTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportDetailActivityTest extends AppTest {

    @Test
    public void routineReportIsDownloadedAsPdfShownAndShared() throws Exception {
        MainActivity main = signIn("13507200002", "李四");
        String userId = ACache.get(main).getString("user_id");
        upload("timer", userId, "T0000001.ecg", daysAgo(0));
        EcgReportFragment reports = page(openReportTab(main), EcgReportFragment.class);
        reports.getView().findViewById(R.id.textType).performClick();
        // Type option 1 selects routine reports.
        pick(1);
        waitFor(() -> rows(reports).getData().size() == 1);
        tapRow(reports, 0, 0);
        ReportDetailActivity detail = next(main, ReportDetailActivity.class);
        TextView tips = detail.findViewById(R.id.textTips);
        // textTips starting with the file name and two spaces is taken as the download having
        // finished.
        waitFor(() -> tips.getText().toString().startsWith("T0000001.ecg  "));

        // Saved names begin with the user id and '&'. The pattern then expects a number, the type
        // label, the start time and the file name, all separated by '&'.
        File[] saved = new File(detail.getFilesDir(), "report_data").listFiles((dir, name) -> name.startsWith(userId + "&"));
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches(userId + "&\\d+&常规&[-0-9 :]+&T0000001\\.ecg"));
        // US-ASCII is enough to read the PDF's header and text operators, such as the Tj lines
        // checked below.
        String pdf = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf.startsWith("%PDF-1.4"));
        assertTrue(pdf.contains("(File: T0000001.ecg) Tj"));
        assertTrue(pdf.contains("(Type: Routine ECG) Tj"));
        assertTrue(pdf.trim().endsWith("%%EOF"));

        tap(detail, R.id.right);
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared stream is a FileProvider content URI under report_data, not a file path.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://com.norvorix.ecg4gheart.fileProvider/report_data/"));
    }

    @Test
    public void aReportTheServerDoesNotHaveShowsTheDownloadErrorAndIsNotShared() {
        // The extras match what a routine row sends, for a user and file the server does not know.
        Intent intent = new Intent().putExtra("userId", "nobody").putExtra("fileName", "X0000001.ecg")
                .putExtra("id", "1").putExtra("ecgType", "timer").putExtra("time", "2024-01-01 00:00:00");
        ReportDetailActivity detail = launch(ReportDetailActivity.class, intent);
        TextView tips = detail.findViewById(R.id.textTips);
        waitFor(() -> "报告下载失败".equals(tips.getText().toString()));
        // File.list returns null when the folder is missing, so this check also requires
        // report_data to exist and be empty.
        assertEquals(0, new File(detail.getFilesDir(), "report_data").list().length);
        tap(detail, R.id.right);
        // Without a downloaded file, sharing is refused with a toast and no chooser starts.
        assertEquals("报告尚未下载完成", toast());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }
}
