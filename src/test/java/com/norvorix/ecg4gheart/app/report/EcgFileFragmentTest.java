/*
 * Exercises the Report tab's file page against the local test server. writeEcg lays down
 * recorder-style ECG files in the folder the page lists, and the tests upload them, watch each
 * row's status text, and follow the results into the data list, the reports and the retry paths.
 * The helpers find and tap views by their visible text, climbing to a clickable or status-holding
 * ancestor. The last test starts BleService and advances time to watch its timer delete old .ecg
 * files, one per run.
 */
package com.norvorix.ecg4gheart.app.report;

import com.norvorix.ecg4gheart.model.OssConfigModel;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.report.detail.ReportActivity;
import com.norvorix.ecg4gheart.serivce.BleService;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.view.MyTabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EcgFileFragmentTest extends AppTest {

    /**
     * Writes an ECG record as the recorder does: the header of EcgFileHeaderParse (16-byte user id
     * given as hex, start an hour ago, 8 leads, 3725 s = "01:02:05") and a wave as data; a name
     * ending in ".mss" gets the timer mark "MDP-MSS".
     */
    public static File writeEcg(File dir, String name, String userId) {
        // A 64-byte header followed by 20000 bytes of wave, which is 10000 little-endian 16-bit
        // samples.
        byte[] data = new byte[64 + 20000];
        data[3] = 1;
        byte[] mac = {(byte) 0xC4, 0x11, 0x22, 0x33, 0x44, 0x55};
        System.arraycopy(mac, 0, data, 4, 6);
        System.arraycopy("1.0.0".getBytes(), 0, data, 10, 5);
        // Seven marker bytes at offset 18; the choice depends on a case-sensitive check for a name
        // ending in .mss.
        System.arraycopy((name.endsWith(".mss") ? "MDP-MSS" : "MDP-ECG").getBytes(), 0, data, 18, 7);
        data[26] = 23;
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        // The year is stored little-endian across bytes 30 and 31, and the month is stored 1-based
        // because Calendar.MONTH counts from 0.
        data[30] = (byte) start.get(Calendar.YEAR);
        data[31] = (byte) (start.get(Calendar.YEAR) >> 8);
        data[32] = (byte) (start.get(Calendar.MONTH) + 1);
        data[33] = (byte) start.get(Calendar.DAY_OF_MONTH);
        data[34] = (byte) start.get(Calendar.HOUR_OF_DAY);
        data[35] = (byte) start.get(Calendar.MINUTE);
        // userId must have at least 32 hex characters, each pair becoming one byte at offsets 37
        // to 52. A shorter id throws StringIndexOutOfBoundsException, and a non-hex pair throws
        // NumberFormatException.
        for (int i = 0; i < 16; i++) {
            data[37 + i] = (byte) Integer.parseInt(userId.substring(2 * i, 2 * i + 2), 16);
        }
        data[55] = 5;
        data[59] = 8;
        // 3725 = 0x0E8D is stored low byte first, 0x8D then 0x0E, which the page shows as
        // 01:02:05.
        data[60] = (byte) 3725;
        data[61] = (byte) (3725 >> 8);
        // A sine wave of amplitude 800 with a period of about 314 bytes; the bound i + 1 < length
        // keeps each two-byte sample inside the array.
        for (int i = 64; i + 1 < data.length; i += 2) {
            short v = (short) (800 * Math.sin(i / 50.0));
            data[i] = (byte) v;
            data[i + 1] = (byte) (v >> 8);
        }
        return write(new File(dir, name), data);
    }

    public static File write(File file, byte[] data) {
        // Creates any missing parent folders; an IOException becomes an AssertionError, so callers
        // need no throws clause.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file;
    }

    /** Where the copy page puts the files and the file page lists them. */
    public static File localFolder() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ecg_external_storage");
    }

    /** Signs in a user whose recorder has left the named files on the phone. */
    private MainActivity signInWithFiles(String phone, String... names) {
        // The files are written before sign-in, so they already exist when the page first lists
        // its folder.
        String userId = server.registerUser(phone, "王文", null);
        for (String name : names) {
            writeEcg(localFolder(), name, userId);
        }
        MainActivity main = signIn(phone, "王文");
        assertEquals(userId, ACache.get(main).getAsString("user_id"));
        return main;
    }

    /** Taps a tab of the home screen's bottom strip. */
    public static void tab(MainActivity main, int index) {
        // Clicks child index of the first MyTabLayout under the decor view; filePage uses index 2
        // for the Report tab.
        find(main.getWindow().getDecorView(), MyTabLayout.class).getChildAt(index).performClick();
        idle(0);
    }

    /** Opens the Report tab's file page. */
    public static View filePage(MainActivity main) {
        tab(main, 2);
        tapText(main.getWindow().getDecorView(), "文件");
        return page(main, EcgFileFragment.class);
    }

    /** The view of a page of the Report tab. */
    public static View page(MainActivity main, Class<? extends Fragment> type) {
        // Searches each ReportFragment's child fragments for the first instance of type and
        // returns its view; fails the test when none matches.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof ReportFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (type.isInstance(page)) return page.getView();
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Depth-first search for a TextView whose whole text equals text; returns the first match, or
     * null when there is none.
     */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the text, or the nearest clickable view that holds it. */
    public static void tapText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no text " + text, view);
        // Climbs parents until a view has a click listener or the root is reached, then clicks
        // whichever view it stopped on.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle(0);
    }

    /** The status text of the list row that shows the file name. */
    public static String status(View list, String fileName) {
        // Returns null while the file's row is not shown; otherwise climbs from the name to the
        // first ancestor that contains textStatus.
        View row = findText(list, fileName);
        if (row == null) return null;
        while (row.findViewById(com.norvorix.ecg4gheart.R.id.textStatus) == null) {
            row = (View) row.getParent();
        }
        return ((TextView) row.findViewById(com.norvorix.ecg4gheart.R.id.textStatus)).getText().toString();
    }

    /**
     * Waits until the row shows 已上传 and the server has registered the file: the row turns 已上传
     * once the object is stored, before the app's notifyServer call is answered.
     */
    public static void waitUploaded(View list, String fileName) {
        waitFor(() -> "已上传".equals(status(list, fileName)));
        String userId = ACache.get(list.getContext()).getAsString("user_id");
        // Polls the server's record for the signed-in user's id taken from ACache.
        waitFor(() -> server.hasEcgFile(userId, fileName));
    }

    /** Taps an action of the dialog on top. */
    public static void answer(String action) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog on top must still be showing before its action is tapped.
        assertTrue(dialog.isShowing());
        tapText(dialog.getWindow().getDecorView(), action);
    }

    @Test
    public void uploadStoresTheFileNotifiesTheServerAndTheDataListShowsIt() {
        MainActivity main = signInWithFiles("13511000001", "20240301120000.ecg");
        View page = filePage(main);
        // The 01:02:05 text comes from the 3725 s duration writeEcg wrote, so it appears only once
        // the header has been parsed.
        waitFor(() -> findText(page, "01:02:05") != null);
        assertEquals("未上传", status(page, "20240301120000.ecg"));
        tapText(page, "20240301120000.ecg");
        answer("确定");
        waitUploaded(page, "20240301120000.ecg");

        tapText(main.getWindow().getDecorView(), "数据");
        View dataPage = page(main, EcgDataFragment.class);
        tapText(dataPage, "近一个月");
        // The range control opens a popup list; clicking its row at index 1 changes the range, and
        // the uploaded file then has to appear on the data page.
        ListView times = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        times.performItemClick(times.getChildAt(1), 1, 1);
        waitFor(() -> findText(dataPage, "ecg") != null);

        // opened again, the app finds the file on the server
        View pageAgain = filePage(launch(MainActivity.class));
        waitFor(() -> "服务器已存在".equals(status(pageAgain, "20240301120000.ecg")));
        tapText(pageAgain, "20240301120000.ecg");
        answer("确定");
        waitFor(() -> "文件20240301120000.ecg已存在".equals(toast()));
    }

    @Test
    public void aBrokenFileIsRefusedAndFailedUploadOrNotifyIsRetriedByATap() {
        // 100 zero bytes carry none of the header fields writeEcg sets, so the upload is refused
        // with the parse-error toast.
        write(new File(localFolder(), "broken.ecg"), new byte[100]);
        MainActivity main = signInWithFiles("13511000002", "a.ecg", "b.mss");
        View page = filePage(main);
        waitFor(() -> findText(page, "01:02:05") != null);

        tapText(page, "broken.ecg");
        answer("确定");
        assertEquals("文件解析错误", toast());

        waitFor(() -> ACache.get(main).getAsObject("oss_config") != null);
        // The cached OSS key id is kept so the test can see it replaced after the server expires
        // the credentials.
        String expired = ((OssConfigModel) ACache.get(main).getAsObject("oss_config")).accessKeyId;
        server.expireOssCredentials();
        tapText(page, "a.ecg");
        answer("确定");
        waitFor(() -> status(page, "a.ecg").equals("上传失败，点击重试"));
        // the failure fetches new credentials; the user taps again once they are in
        waitFor(() -> !expired.equals(((OssConfigModel) ACache.get(main).getAsObject("oss_config")).accessKeyId));
        tapText(page, "a.ecg");
        answer("确定");
        waitUploaded(page, "a.ecg");

        // Only the next notify fails, so the row shows the notify-failed text, and a single tap
        // with no confirm dialog brings it to 已上传.
        server.failNextNotify();
        tapText(page, "b.mss");
        answer("确定");
        waitFor(() -> status(page, "b.mss").equals("通知失败，点击重试"));
        tapText(page, "b.mss");
        waitFor(() -> status(page, "b.mss").equals("已上传"));
    }

    @Test
    public void aFileWithAnUpperCaseExtensionIsUploadedAndThenFoundOnTheServer() {
        MainActivity main = signInWithFiles("13511000005", "20240302120000.ECG");
        View page = filePage(main);
        waitFor(() -> findText(page, "01:02:05") != null);
        tapText(page, "20240302120000.ECG");
        answer("确定");
        waitUploaded(page, "20240302120000.ECG");
        // After a pull to refresh, the upper-case name must match the server's record and show
        // 服务器已存在.
        ReportFragmentTest.pullToRefresh(ReportFragmentTest.page(ReportFragmentTest.openReportTab(main), EcgFileFragment.class));
        waitFor(() -> "服务器已存在".equals(status(page, "20240302120000.ECG")));
    }

    /**
     * The page checks its files with the server one by one on a thread of its own; pulling to
     * refresh or turning the phone meanwhile kills no thread (on a phone that ends the app).
     */
    @Test
    public void refreshingOrRecreatingThePageWhileItsFilesAreCheckedKillsNoThread() throws InterruptedException {
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread; the previous default handler is restored
        // in finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            MainActivity main = signInWithFiles("13511000006", "c1.ecg", "c2.ecg", "c3.ecg", "c4.ecg", "c5.ecg");
            View page = filePage(main);
            waitFor(() -> findText(page, "c5.ecg") != null);
            ReportFragmentTest.pullToRefresh(ReportFragmentTest.page(ReportFragmentTest.openReportTab(main), EcgFileFragment.class));
            // Recreating the activity right after the refresh destroys the page while its check of
            // five files may still be running.
            main.recreate();
            waitFor(main::isDestroyed);
            // Gives the checking thread 1.5 s of real time past the destroyed page, after which
            // the list of uncaught exceptions must still be empty.
            Thread.sleep(1500);
            assertEquals("[]", uncaught.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aFlatRecordingIsRatedAsLeadOffInItsReport() throws IOException {
        String userId = server.registerUser("13517170003", "王文", null);
        String name = "F" + System.currentTimeMillis() + ".ecg";
        File flat = writeEcg(localFolder(), name, userId);
        byte[] data = Files.readAllBytes(flat.toPath());
        // Zeroes every sample after the 64-byte header and keeps the header, so the file still
        // parses but carries a flat line.
        Arrays.fill(data, 64, data.length, (byte) 0);
        write(flat, data);
        MainActivity main = signIn("13517170003", "王文");
        View page = filePage(main);
        waitFor(() -> findText(page, name) != null);
        tapText(page, name);
        answer("确定");
        waitUploaded(page, name);
        EcgReportFragment reports = ReportFragmentTest.page(ReportFragmentTest.openReportTab(main), EcgReportFragment.class);
        ReportFragmentTest.pullToRefresh(reports);
        ReportFragmentTest.tapRow(reports, 0, 0);
        TextView desc = next(main, ReportActivity.class).findViewById(com.norvorix.ecg4gheart.R.id.desc);
        waitFor(() -> desc.getText().length() > 0);
        assertEquals("数据质量 1 星：导联脱落，记录时长不足", desc.getText().toString());
    }

    @Test
    public void bleServiceTimerPurgesOneEcgFileOlderThanSevenDaysPerRun() {
        // Eight days in milliseconds, computed as a long through the 1000L factor: 691,200,000.
        long eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L;
        for (String name : new String[]{"old1.ecg", "old2.ECG", "old.mss", "new.ecg"}) {
            File file = write(new File(localFolder(), name), new byte[10]);
            // Only names starting with old are backdated, so new.ecg stays recent.
            if (name.startsWith("old")) file.setLastModified(eightDaysAgo);
        }
        MainActivity main = signIn("13511000004", "王文");
        Intent service = shadowOf(main).getNextStartedService();
        assertEquals(BleService.class.getName(), service.getComponent().getClassName());
        // The service the home screen queued is started so that its timer runs.
        Robolectric.buildService(BleService.class, service).create().startCommand(0, 1);

        // Each 300000 ms (five minutes) of idle lets the timer run once. One run removes one of
        // old1.ecg and old2.ECG, leaving 3 files, and the next run leaves 2; old.mss stays despite
        // its age.
        idle(300000);
        waitFor(() -> localFolder().list().length == 3);
        idle(300000);
        waitFor(() -> localFolder().list().length == 2);
        String[] left = localFolder().list();
        Arrays.sort(left);
        assertEquals("[new.ecg, old.mss]", Arrays.toString(left));
    }
}
