/*
 * Drives the home screen of a signed-in user against the shared server: tab taps and pager moves
 * across its four pages, the update page for a published version, including a forced one and
 * failing downloads, the usage log, the push alias, the launch actions for scanner and mall, the
 * back key and two EventBus messages. Each test signs in with a different phone number, so no two
 * tests share a user.
 */
package com.norvorix.ecg4gheart.app;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.jpush.android.api.JPushInterface;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.account.AppVersionActivity;
import com.norvorix.ecg4gheart.app.device.DeviceFragment;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.app.monitor.MonitorFragment;
import com.norvorix.ecg4gheart.app.report.ReportFragment;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.ble.QRScannerActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.model.UpdateInfo;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.view.MyTabLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /** Takes back a published version, so that other tests' homes are not offered an update. */
    @After
    public void unpublish() {
        server.publishAppVersion("1.0.0", 0);
    }

    private static MyTabLayout tabs(MainActivity home) {
        // Takes the last child of the content root as the tab bar, so the cast fails if the bar is
        // no longer the root layout's last child.
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        return (MyTabLayout) root.getChildAt(root.getChildCount() - 1);
    }

    private static <T extends Fragment> T page(MainActivity home, Class<T> type) {
        // Searches the fragments the manager holds, so a page is found whether or not it is the
        // pager's current item.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /**
     * Joins all TextView texts depth first with no separator, so callers check with contains
     * rather than equality.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The last screen started for a result (plain starts are also recorded with request code -1). */
    private static ShadowActivity.IntentForResult startedForResult(MainActivity activity) {
        ShadowActivity.IntentForResult last = null;
        // Drains every recorded start; the last one with a request code of zero or more is kept.
        for (ShadowActivity.IntentForResult i; (i = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (i.requestCode >= 0) last = i;
        }
        return last;
    }

    private static void assertOnPage(MainActivity home, int position, Fragment page) {
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Pager index, tab highlight and the fragment's resumed, shown state are checked together,
        // so a switch that updates only one side fails.
        assertEquals(position, pager.getCurrentItem());
        assertTrue(tabs(home).getChildAt(position).isSelected());
        assertTrue(page.isResumed() && page.requireView().isShown());
    }

    @Test
    public void tabsAndSwipesSwitchTheFourPages() {
        MainActivity home = signIn("13503000010", "周一");
        // The array order matches the pager: monitor 0, device 1, report 2, mine 3.
        Fragment[] pages = {page(home, MonitorFragment.class), page(home, DeviceFragment.class),
                page(home, ReportFragment.class), page(home, MineFragment.class)};
        assertOnPage(home, 0, pages[0]);
        assertEquals("周一", ((TextView) pages[0].requireView().findViewById(R.id.textName)).getText().toString());
        // Visits 1, 2, 3 and then 0, so every tab is tapped while another one is selected.
        for (int i : new int[]{1, 2, 3, 0}) {
            tabs(home).getChildAt(i).performClick();
            assertOnPage(home, i, pages[i]);
        }
        ViewPager pager = home.findViewById(R.id.viewPager);
        // Moving the pager directly must move the tab highlight too, which tab 0 losing its
        // selection confirms.
        pager.setCurrentItem(3);
        assertOnPage(home, 3, pages[3]);
        assertFalse(tabs(home).getChildAt(0).isSelected());
        pager.setCurrentItem(1);
        assertOnPage(home, 1, pages[1]);
    }

    @Test
    public void anUpdateDownloadsTheApkFromTheServerAndInstallsIt() throws Exception {
        server.publishAppVersion("2.0.0", 0);
        MainActivity home = signIn("13503000011", "周二");
        // The update page is started after home is up, so the test waits until a start is
        // recorded.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        AppVersionActivity update = next(home, AppVersionActivity.class);
        assertEquals("新版本 2.0.0", ((TextView) update.findViewById(R.id.remark)).getText().toString());
        assertEquals(View.VISIBLE, update.findViewById(R.id.textCancel).getVisibility());
        assertEquals(View.INVISIBLE, update.findViewById(R.id.progressBar).getVisibility());
        // The tap swaps the update button for the progress bar while the download runs.
        tap(update, R.id.textUpdate);
        assertEquals(View.VISIBLE, update.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.textUpdate).getVisibility());
        waitFor(update::isFinishing);
        Intent install = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download is saved under files/download; the package the server offers holds a
        // plain-text manifest naming its version, which is read back here.
        File apk = new File(update.getFilesDir(), "download/heart_nurse.apk");
        try (ZipFile zip = new ZipFile(apk)) {
            String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("versionName=2.0.0", manifest.trim());
        }
    }

    @Test
    public void aForcedUpdateHasNoCancelAndBackUntilItsDownloadFails() {
        // the download server cannot be reached
        AppVersionActivity update = openUpdate("2.1.0", 1, "13503000012", "周三", url -> "http://127.0.0.1:1/app.apk");
        // With force 1 cancel is hidden and back leaves the page open.
        assertEquals(View.GONE, update.findViewById(R.id.textCancel).getVisibility());
        update.onBackPressed();
        assertFalse(update.isFinishing());
        tap(update, R.id.textUpdate);
        waitFor(() -> "下载出错！".equals(toast()));
        // Once the download fails, cancel is shown again so the page can be left.
        assertEquals(View.VISIBLE, update.findViewById(R.id.textCancel).getVisibility());
        tap(update, R.id.textCancel);
        assertTrue(update.isFinishing());
    }

    @Test
    public void anUpdateWhoseFileIsMissingFailsInsteadOfInstallingTheErrorPage() {
        // Appending .missing keeps the host but names a file the server lacks, so its error answer
        // must end as a failed download.
        AppVersionActivity update = openUpdate("2.2.0", 0, "13503000018", "吴二", url -> url + ".missing");
        tap(update, R.id.textUpdate);
        waitFor(() -> "下载出错！".equals(toast()));
        // No install intent may be recorded after the failure.
        assertNull(shadowOf(update).getNextStartedActivity());
    }

    /** Signs in while a version is published and opens its update page with the download address changed by {@code url}. */
    private AppVersionActivity openUpdate(String version, int force, String phone, String name, UnaryOperator<String> url) {
        server.publishAppVersion(version, force);
        MainActivity home = signIn(phone, name);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The update record travels as a serialized extra; its download address is rewritten and
        // the page is started with the edited copy.
        UpdateInfo info = (UpdateInfo) intent.getSerializableExtra("info");
        info.downloadUrl = url.apply(info.downloadUrl);
        return launch(AppVersionActivity.class, intent.putExtra("info", info));
    }

    @Test
    public void homeLogsThePhoneModelAndAndroidVersion() {
        MainActivity home = signIn("13503000013", "周四");
        String userId = ACache.get(home).getString("user_id");
        // The log reaches the server from another thread, so the test waits for an entry carrying
        // this user's id.
        waitFor(() -> server.useLogs().stream().anyMatch(l -> userId.equals(l.get("userId"))));
        Map<String, String> log = server.useLogs().stream().filter(l -> userId.equals(l.get("userId"))).findFirst().get();
        // phoneType is the manufacturer and model joined by a space; phoneVersion is Android
        // followed by the release.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, log.get("phoneType"));
        assertEquals("Android " + Build.VERSION.RELEASE, log.get("phoneVersion"));
    }

    @Test
    public void pushIsResumedWithTheUserIdAsAlias() {
        JPushInterface.resumed = false;
        JPushInterface.lastAlias = null;
        MainActivity home = signIn("13503000014", "周五");
        // No alias is set right at sign-in; it appears only once two seconds of main-looper time
        // have run, with sequence number 1.
        assertNull(JPushInterface.lastAlias);
        idle(2000);
        assertTrue(JPushInterface.resumed);
        assertEquals(ACache.get(home).getString("user_id"), JPushInterface.lastAlias);
        assertEquals(1, JPushInterface.lastAliasSequence);
    }

    @Test
    public void afterTheProfileType1OpensTheScannerAndType2TheMall() {
        MainActivity home = signIn("13503000015", "周六");
        UserModel user = (UserModel) ACache.get(home).getAsObject("user_model");

        // With actionType 1 and no camera permission, no scanner is started and the dialog says
        // the camera permission was denied.
        MainActivity denied = launch(MainActivity.class, new Intent(home, MainActivity.class).putExtra("actionType", 1));
        idle(800);
        assertNull(startedForResult(denied));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("相机权限被拒绝"));

        // Once the application holds the camera permission, a new instance opens the scanner for a
        // result with REQUEST_MAC.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity scan = launch(MainActivity.class, new Intent(home, MainActivity.class).putExtra("actionType", 1));
        idle(800);
        ShadowActivity.IntentForResult scanner = startedForResult(scan);
        assertEquals(QRScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(MainActivity.REQUEST_MAC, scanner.requestCode);

        // With actionType 2 the home opens the mall page in the web screen, with the user's phone,
        // id and from=android in the query.
        MainActivity mall = launch(MainActivity.class, new Intent(home, MainActivity.class).putExtra("actionType", 2));
        WebViewActivity web = next(mall, WebViewActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://newmall.shop.example/shop?"));
        assertTrue(url, url.contains("&userPhone=13503000015&userId=" + user.userId + "&from=android"));
    }

    @Test
    public void backSendsTheAppToTheHomeScreenWithoutFinishing() {
        MainActivity home = signIn("13503000016", "周日");
        // Back starts the launcher's home intent instead of finishing, so the app only goes to the
        // background.
        home.onBackPressed();
        Intent launcher = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, launcher.getAction());
        assertTrue(launcher.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }

    @Test
    public void event49OpensTheReportTabAnd29RefreshesTheMineHeader() {
        MainActivity home = signIn("13503000017", "吴一");
        // Message 49 moves the pager to the report page at index 2.
        EventBus.getDefault().post(new MsgEvent<>(49));
        idle(100);
        assertOnPage(home, 2, page(home, ReportFragment.class));

        UserModel user = (UserModel) ACache.get(home).getAsObject("user_model");
        user.name = "吴二";
        // Changing only the cached user leaves the Mine header stale; message 29 rereads the
        // cache, and since no looper time passes before the check, it updates during the post
        // itself.
        ACache.get(home).put("user_model", user);
        TextView name = page(home, MineFragment.class).requireView().findViewById(R.id.textName);
        assertEquals("吴一", name.getText().toString());
        EventBus.getDefault().post(new MsgEvent<>(29));
        assertEquals("吴二", name.getText().toString());
    }
}
