/*
 * Robolectric tests for the More screen, reached from the Mine tab's item 108 through the
 * MineFragmentTest helpers, and for the screens it links to: about, debug mode, log files,
 * firmware update and the Bluetooth log. Several tests change shared static state:
 * BaseApp.isDebug, which the @After method resets, and the BLEManager singleton, which the
 * firmware test disconnects in a finally block. Dialog rows are picked by their visible text
 * through choose and find. Settings are checked twice, once on screen and once in the ACache store
 * or in a freshly launched instance.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.LogManager;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.account.AccountSecurityActivity;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.app.mine.doctor.MyDoctorActivity;
import com.norvorix.ecg4gheart.app.mine.log.LogInfoActivity;
import com.norvorix.ecg4gheart.app.mine.log.TextPreviewActivity;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.dfu.DfuActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.util.ACache;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import standin.recorder.Recorder;
import standin.server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MoreActivityTest extends AppTest {

    @After
    public void releaseBuild() {
        // isDebug is a static flag that outlives the test. Resetting it keeps a debug build from
        // leaking into the next test, where the log row would show and the logo taps would work.
        BaseApp.isDebug = false;
    }

    /** Mine tab → More. */
    private MoreActivity openMore(MainActivity home) {
        MineFragment mine = MineFragmentTest.openMine(home);
        // Clears earlier starts so the Intent launched next is the one for item 108.
        MineFragmentTest.lastStarted(home);
        MineFragmentTest.tapItem(mine, 108);
        return launch(MoreActivity.class, MineFragmentTest.lastStarted(home));
    }

    /** Taps the row of the latest bottom sheet or menu that shows this text. */
    private static void choose(String text) {
        // Finds the text in the latest dialog's decor view and climbs to the first clickable
        // ancestor, because the label itself may not take clicks. If the text is absent, find
        // returns null and the climb fails with an exception. The short idle lets the choice take
        // effect.
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!row.isClickable()) row = (View) row.getParent();
        row.performClick();
        idle(10);
    }

    /**
     * Same depth-first search as MineFragmentTest.findText: returns the first TextView whose text
     * equals the string, or null.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void fileReadModeAndProfessionalModeAreSavedAndReadBack() {
        MainActivity home = signIn("13510000031", "陈一");
        MoreActivity more = openMore(home);
        // The option labels come from the array_file_read resource. Index 0 is the default shown,
        // and picking index 1 stores "usb_manager" under read_type.
        String[] ways = more.getResources().getStringArray(R.array.array_file_read);
        assertEquals(ways[0], text(more, R.id.textValue));
        tap(more, R.id.layoutFile);
        choose(ways[1]);
        assertEquals(ways[1], text(more, R.id.textValue));
        assertEquals("usb_manager", ACache.get(more).getString("read_type"));

        SwitchCompat professional = more.findViewById(R.id.switchFilter);
        assertFalse(professional.isChecked());
        // The switch writes straight through to the BLEManager singleton's professional-mode flag.
        professional.performClick();
        assertTrue(BLEManager.getInstance().isProfessionalMode());

        // A new instance must show the stored read mode and switch state, which proves they are
        // read back from storage. Turning the switch off stores "0" under mode_professional.
        MoreActivity again = launch(MoreActivity.class, new Intent(home, MoreActivity.class));
        assertEquals(ways[1], text(again, R.id.textValue));
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchFilter)).isChecked());
        ((SwitchCompat) again.findViewById(R.id.switchFilter)).performClick();
        assertFalse(BLEManager.getInstance().isProfessionalMode());
        assertEquals("0", ACache.get(again).getString("mode_professional"));
    }

    @Test
    public void languageSwitchRestartsTheScreensInThatLanguage() {
        MainActivity home = signIn("13510000032", "陈二");
        MoreActivity more = openMore(home);
        tap(more, R.id.layoutLanguage);
        choose("English");
        Intent restart = MineFragmentTest.lastStarted(more);
        // The restart clears the task, and the Intent resolves to MainActivity, so every screen is
        // rebuilt in the chosen language.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        ResolveInfo target = more.getPackageManager().resolveActivity(restart, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        MainActivity english = launch(MainActivity.class, restart);
        // The tab labels are read in tree order from the whole window, so the four English labels
        // must appear next to each other in that order.
        String tabs = MineFragmentTest.texts(english.findViewById(R.id.tabLayout).getRootView());
        assertTrue(tabs, tabs.contains("Monitor\nDevice\nReports\nMe\n"));

        MoreActivity moreEn = openMore(english);
        assertEquals("English", text(moreEn, R.id.textLanguage));
        assertTrue(find(moreEn.getWindow().getDecorView(), "Language") != null);
        tap(moreEn, R.id.layoutLanguage);
        choose("Follow system");   // the system language here is English: nothing to restart
        // Following the system language while English is already shown starts nothing.
        assertNull(MineFragmentTest.lastStarted(moreEn));
        tap(moreEn, R.id.layoutLanguage);
        choose("简体中文");
        // Switching to Chinese restarts MainActivity, whose tab labels are then checked the same
        // way.
        MainActivity chinese = launch(MainActivity.class, MineFragmentTest.lastStarted(moreEn));
        tabs = MineFragmentTest.texts(chinese.findViewById(R.id.tabLayout).getRootView());
        assertTrue(tabs, tabs.contains("监测\n设备\n报告\n我的\n"));
    }

    @Test
    public void linksOpenTheirScreens() {
        MainActivity home = signIn("13510000033", "陈三");
        MoreActivity more = openMore(home);
        int[] rows = {R.id.layoutDoctor, R.id.layoutAccount, R.id.layoutAbout};
        Class<?>[] screens = {MyDoctorActivity.class, AccountSecurityActivity.class, AboutUsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            // Each row opens its native screen. lastStarted both reads and clears the Intent, so
            // each check sees only its own tap.
            tap(more, rows[i]);
            assertEquals(screens[i].getName(), MineFragmentTest.lastStarted(more).getComponent().getClassName());
        }
        int[] pages = {R.id.layoutAgreement, R.id.layoutPrivacy, R.id.layoutPersonInfo, R.id.layoutSdk};
        String[] urls = {"user_agreement_cn.pdf", "code=NO000003", "code=NO000009", "code=NO000008"};
        for (int i = 0; i < pages.length; i++) {
            // These rows all open WebViewActivity and differ only in the "url" extra. Its ending
            // is the agreement PDF name or a document code.
            tap(more, pages[i]);
            Intent web = MineFragmentTest.lastStarted(more);
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("url").endsWith(urls[i]));
        }
        // the firmware update needs a connected recorder; the log list only shows in a debug build
        tap(more, R.id.layoutFirmware);
        // With no connected recorder, the firmware row starts nothing. isDebug is false here, so
        // the log row stays GONE.
        assertNull(MineFragmentTest.lastStarted(more));
        assertEquals(View.GONE, more.findViewById(R.id.layoutLog).getVisibility());
    }

    @Test
    public void firmwareUpdateOpensForAConnectedChargingRecorder() {
        MainActivity home = signIn("13510000038", "陈八");
        // The default adapter is switched on before connecting, and Recorder is reset so its
        // charging state starts from a known value.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Recorder.reset();
        BLEManager.getInstance().connectDevice(new BleDevice(Recorder.get().getName(), Recorder.get().getMac()));
        // The finally block disconnects and resets Recorder even when an assertion fails, because
        // BLEManager is a shared singleton.
        try {
            waitFor(() -> BLEManager.getInstance().isInitFinish());
            MoreActivity more = openMore(home);
            // version (shown) and device info asked of the recorder at 500 and 1000 ms
            waitFor(() -> !text(more, R.id.textFirmware).isEmpty());
            // Once the version text shows, the test waits one more second so the device-info query
            // has been answered before the row is tapped.
            long infoDue = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > infoDue);
            tap(more, R.id.layoutFirmware);
            // While the recorder is not charging, the row only shows this toast and starts
            // nothing.
            assertEquals("请在充电状态下进行升级操作！", toast());
            assertNull(MineFragmentTest.lastStarted(more));
            Recorder.get().setCharging(true);   // its charge frame arrives a moment later
            // The charging state reaches the app after a delay, so the row is clicked on every
            // poll until a screen is started.
            waitFor(() -> {
                more.findViewById(R.id.layoutFirmware).performClick();
                return shadowOf(more).peekNextStartedActivity() != null;
            });
            Intent dfu = MineFragmentTest.lastStarted(more);
            assertEquals(DfuActivity.class.getName(), dfu.getComponent().getClassName());
            assertEquals(Recorder.get().getName(), dfu.getStringExtra("deviceName"));
            // versionInfo must equal the recorder's version from the ecg.recorder.version
            // property, which defaults to "1.0.0".
            assertEquals(System.getProperty("ecg.recorder.version", "1.0.0"), dfu.getStringExtra("versionInfo"));
        } finally {
            BLEManager.getInstance().disConnected();
            Recorder.reset();
        }
    }

    @Test
    public void aboutUsHidesTheDebugOptionsBehindElevenQuickLogoTaps() {
        MainActivity home = signIn("13510000034", "陈四");
        MoreActivity more = openMore(home);
        tap(more, R.id.layoutAbout);
        AboutUsActivity about = next(more, AboutUsActivity.class);
        tap(about, R.id.recordNumber);
        // The record number opens a web page whose "url" extra is the registry address.
        assertEquals("https://beian.miit.gov.cn/", MineFragmentTest.lastStarted(about).getStringExtra("url"));
        for (int i = 0; i < 11; i++) {   // a release build: no entry
            tap(about, R.id.imageLogo);
        }
        // In a release build, eleven quick logo taps start nothing.
        assertNull(MineFragmentTest.lastStarted(about));

        BaseApp.isDebug = true;
        idle(3000);   // the phone has been up for a while (the tap window starts empty)
        for (int i = 0; i < 11; i++) {   // too slow: 11 taps over 3.3 s
            tap(about, R.id.imageLogo);
            idle(300);
        }
        assertNull(MineFragmentTest.lastStarted(about));
        // Eleven taps 100 ms apart fall within the time the counter allows, where the same count
        // 300 ms apart did not. The result is a toast and DebugModeActivity.
        for (int i = 0; i < 11; i++) {
            tap(about, R.id.imageLogo);
            idle(100);
        }
        assertEquals("您已经入调试选项", toast());
        DebugModeActivity debug = next(about, DebugModeActivity.class);

        // the test environment, saved, logs the user out
        tap(debug, R.id.rbTest);
        // Saving the test environment writes "1" under mode_api, clears access_token and finishes
        // the home screen. The login screen is started from the application context, so it is read
        // from the application's shadow.
        tap(debug, R.id.btnSure);
        idle(1200);
        assertTrue(home.isFinishing());
        assertNull(ACache.get(debug).getString("access_token"));
        assertEquals("1", ACache.get(debug).getString("mode_api"));
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // After signing in again, the mall item's URL starts with the test mall host, which shows
        // mode_api is read when the URL is built.
        MainActivity again = signIn("13510000035", "陈五");
        MineFragment mine = MineFragmentTest.openMine(again);
        MineFragmentTest.lastStarted(again);
        MineFragmentTest.tapItem(mine, 101);
        assertTrue(MineFragmentTest.lastStarted(again).getStringExtra("url").startsWith("http://mall-test.shop.example/shop?"));
    }

    @Test
    public void theTestServerSavedOnTheDebugScreenAnswersTheApp() {
        // Port 0 lets the server take any free port. The ecg.server.test property tells the app
        // where the test environment is.
        ApiServer testServer = ApiServer.start(0);
        System.setProperty("ecg.server.test", "http://127.0.0.1:" + testServer.port() + "/");
        DebugModeActivity debug = launch(DebugModeActivity.class);
        tap(debug, R.id.rbTest);
        tap(debug, R.id.btnSure);
        idle(1200);
        LoginActivity login = openLogin();
        type(login, R.id.edTextPhone, "13510000039");
        tap(login, R.id.btnCode);
        // The SMS code request must reach the test server only. The default server must not have
        // seen this phone number.
        waitFor(() -> testServer.lastSmsCode("13510000039") != null);
        assertNull(server.lastSmsCode("13510000039"));
        testServer.stop();
    }

    @Test
    public void logFilesAreListedOpenedAndDeletedInADebugBuild() {
        // isDebug is set before sign-in so the More screen shows the log row.
        BaseApp.isDebug = true;
        MainActivity home = signIn("13510000036", "陈六");
        LogManager.getInstance().addLogMessage("用户主动退出登录");
        LogManager.getInstance().saveLogFile();
        MoreActivity more = openMore(home);
        tap(more, R.id.layoutLog);
        LogInfoActivity logs = next(more, LogInfoActivity.class);
        RecyclerView list = logs.findViewById(R.id.recyclerView);
        idle(10);
        // The first row's log text is the file name under files/log_data, and the saved file must
        // exist there.
        File file = new File(new File(logs.getFilesDir(), "log_data"), text(logs, R.id.log));
        assertTrue(file.exists());

        // A click previews the file's text. A long click opens a QMUIDialog, and confirming it
        // closes the dialog, deletes the file and removes the row.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TextPreviewActivity preview = next(logs, TextPreviewActivity.class);
        assertTrue(text(preview, R.id.textContent).contains("用户主动退出登录"));

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        QMUIDialog confirm = (QMUIDialog) ShadowDialog.getLatestDialog();
        choose(logs.getString(R.string.sure));
        assertFalse(confirm.isShowing());
        assertFalse(file.exists());
        idle(10);
        assertNull(logs.findViewById(R.id.log));
    }

    @Test
    public void bluetoothLogShowsCommandsAndLinkChangesWithItsFilters() {
        MainActivity home = signIn("13510000037", "陈七");
        BluetoothLogActivity log = launch(BluetoothLogActivity.class, new Intent(home, BluetoothLogActivity.class));
        RecyclerView list = log.findViewById(R.id.recyclerView);
        BleDevice recorder = new BleDevice("ECG", "C0:00:00:00:00:09");
        EventBus bus = EventBus.getDefault();
        // The assertions below show how each event code is listed: 2 and 4 give connected and
        // disconnected lines for the MAC address, 1000 gives " Se-" plus the payload in upper
        // case, and 1001 gives " Re-" plus the payload.
        bus.post(new MsgEvent<>(2, recorder));
        bus.post(new MsgEvent<>(1000, "aaaa0100ab"));
        // With checkEcg tapped, the first 1001 message is not listed but the second one is. With
        // checkClear tapped, the code 31 message is not listed.
        tap(log, R.id.checkEcg);
        bus.post(new MsgEvent<>(1001, "波形数据 01"));
        bus.post(new MsgEvent<>(1001, "心率和电量 72"));
        tap(log, R.id.checkClear);
        bus.post(new MsgEvent<>(31, "清除数据"));
        bus.post(new MsgEvent<>(4, recorder));
        idle(10);
        String lines = MineFragmentTest.texts(list);
        assertTrue(lines, lines.startsWith("设备 C0:00:00:00:00:09 已连接\n"));
        assertTrue(lines, lines.contains(" Se-AAAA0100AB\n"));
        assertFalse(lines, lines.contains("波形数据"));
        assertTrue(lines, lines.contains(" Re-心率和电量 72\n"));
        assertFalse(lines, lines.contains("清除数据"));
        assertTrue(lines, lines.endsWith("设备 C0:00:00:00:00:09 已断开连接\n"));

        // After 120 more commands the list holds 100 rows, so the list is capped at 100. btnClear
        // empties it.
        for (int i = 0; i < 120; i++) bus.post(new MsgEvent<>(1000, "cmd" + i));
        assertEquals(100, list.getAdapter().getItemCount());
        tap(log, R.id.btnClear);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
