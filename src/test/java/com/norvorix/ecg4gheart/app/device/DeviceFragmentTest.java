/*
 * Robolectric tests of the device tab, run against the Recorder returned by Recorder.get() and the
 * server's device records, using the RecorderTest helpers openDeviceTab, scan, bindAndConnect,
 * more and dialogShows. They cover QR binding and its one-phone confirmation, refusals from the
 * server's device check, starting Holter monitoring, error codes, status polling, the Bluetooth
 * and location banners, unbinding, and the mall link. Tests that set ecg.recorder.name then call
 * Recorder.reset(). The system property stays set for later tests in the same JVM.
 */
package com.norvorix.ecg4gheart.app.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.monitor.MonitorFragment;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.StringUtil;

import org.junit.Test;

import standin.recorder.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceFragmentTest extends RecorderTest {

    @Test
    public void bindByQrBindsThisPhoneAndTheWearingViewShowsTheRecorder() throws Exception {
        openDeviceTab("13505000001");
        assertNotNull(tab.findViewById(R.id.btnBind));
        // The scanned text here is the MAC plus a suffix, whereas other tests scan the bare MAC.
        scan(MAC + " 12-lead");
        waitFor(() -> dialogShows("仅支持1个手机号绑定"));
        // The MAC is cached and the link is up before the one-phone dialog is answered.
        assertEquals(MAC, ACache.get(main).getString("mac_bind"));
        assertTrue(isConnected());
        tapInDialog(main.getString(R.string.sure));
        waitFor(() -> main.getString(R.string.bind_success).equals(toast()));
        waitFor(() -> "benecare U".equals(text(tab, R.id.deviceName)) && "80%".equals(text(tab, R.id.textBattery)));
        assertEquals(main.getString(R.string.connected), text(tab, R.id.textConnect));
        assertEquals(main.getString(R.string.normal_connection), text(tab, R.id.textLeadState));
        assertEquals("13505000001", server.deviceRecord(MAC).get("bindPhone"));
        String userId = ACache.get(main).getString("user_id");
        // The user id sent to the recorder, written as hex, must equal the cached user id,
        // ignoring case.
        waitFor(() -> StringUtil.toHexString(Recorder.get().getUserId(), "").equalsIgnoreCase(userId));
    }

    @Test
    public void theChannelCheckRefusesAnUnusableOrForeignDevice() throws Exception {
        openDeviceTab("13505000002");
        // The server record is changed between scans, so each scan of the same MAC meets a
        // different refusal.
        server.setDevice(MAC, 2, 0, "");
        scan(MAC);
        waitFor(() -> dialogShows("该设备不可用，请联系客服！"));
        tapInDialog(main.getString(R.string.sure));
        server.setDevice(MAC, 2, 1, "13900001234");
        scan(MAC);
        // The message quotes the last four digits of the phone on the server record.
        waitFor(() -> dialogShows("设备已被手机尾号为1234的用户绑定！"));
        tapInDialog(main.getString(R.string.sure));
        // Text that is not a MAC changes nothing: after a one-second idle, no MAC is cached and
        // the bind button remains.
        scan("not-a-mac");
        idle(1000);
        assertNull(ACache.get(main).getString("mac_bind"));
        assertNotNull(tab.findViewById(R.id.btnBind));
        assertFalse(isConnected());
    }

    @Test
    public void holterMonitoringStartsFromItsDialogAndTheElapsedTimeShows() throws Exception {
        System.setProperty("ecg.recorder.name", "benecare B");
        Recorder.reset();
        openDeviceTab("13505000004");
        scan(MAC);
        waitFor(() -> dialogShows("仅支持1个手机号绑定"));
        tapInDialog(main.getString(R.string.sure));
        // After binding, this recorder setup brings up the Holter prompt; confirming it marks the
        // server record as in service.
        waitFor(() -> dialogShows("设备电量不足24小时，是否开启24小时Holter？"));
        tapInDialog(main.getString(R.string.sure));
        waitFor(() -> "已成功开启监护".equals(toast()));
        assertEquals(true, server.deviceRecord(MAC).get("inService"));
        View monitor = page(MonitorFragment.class);
        // The monitor page's elapsed time starts from zero hours and zero minutes.
        waitFor(() -> text(monitor, R.id.textHolter).startsWith("Holter 已监护 00:00:"));
    }

    @Test
    public void theWearingViewShowsTheRecordersErrorCodes() throws Exception {
        System.setProperty("ecg.recorder.name", "benecare B");
        Recorder.reset();
        bindAndConnect("13505000009");
        Recorder.get().setBaseState(true, 4, 3);
        // Each base state set on the recorder should show up in the tab's texts as its own
        // error-code line.
        waitFor(() -> texts(tab).contains("错误码:F3015\n当前网络信号弱\n"));
        Recorder.get().setBaseState(true, 0xFF, 3);
        Recorder.get().setStatus(0x3A, 0x0D, 0x00);
        waitFor(() -> texts(tab).contains("错误码:E4011\n"));
    }

    @Test
    public void offMqttTheHolterPromptWaitsAndTheChannelIsAskedAgain() throws Exception {
        System.setProperty("ecg.recorder.name", "benecare B");
        Recorder.reset();
        // Set before the tab opens, so the recorder reports this base state from its first
        // connection.
        Recorder.get().setBaseState(false, 0xFF, 3);
        openDeviceTab("13505000010");
        scan(MAC);
        waitFor(() -> dialogShows("仅支持1个手机号绑定"));
        tapInDialog(main.getString(R.string.sure));
        waitFor(() -> main.getString(R.string.bind_success).equals(toast()));
        // The server record changes after binding with no new scan, so the unusable-device dialog
        // proves that the device check is asked again.
        server.setDevice(MAC, 2, 0, "13505000010");
        waitFor(() -> dialogShows("该设备不可用，请联系客服！"));
    }

    @Test
    public void cancellingThePersonalBindForgetsTheDevice() throws Exception {
        openDeviceTab("13505000003");
        scan(MAC);
        waitFor(() -> dialogShows("仅支持1个手机号绑定"));
        // Cancelling the one-phone dialog drops the link, clears the cached MAC and empties
        // bindPhone on the server.
        tapInDialog(main.getString(R.string.cancel));
        waitFor(() -> !isConnected() && tab.findViewById(R.id.btnBind) != null);
        assertNull(ACache.get(main).getString("mac_bind"));
        assertEquals("", server.deviceRecord(MAC).get("bindPhone"));
    }

    @Test
    public void statusPollingFollowsTheLeadsAndWhileChargingTheBase() throws Exception {
        bindAndConnect("13505000005");
        Recorder.get().setLeadOff(Recorder.V2);
        waitFor(() -> main.getString(R.string.fall_off).equals(text(tab, R.id.textLeadState)));
        Recorder.get().setCharging(true);
        // While charging, the tab shows the pending and uploaded file counts and the WiFi state
        // instead of lead state.
        waitFor(() -> String.valueOf(text(tab, R.id.textFile)).startsWith("待上传文件 2\n单个已上传 "));
        waitFor(() -> "WiFi未连接".equals(text(tab, R.id.textState)));
        Recorder.get().setCharging(false);
        // Once charging stops, the lead-state view is back.
        waitFor(() -> tab.findViewById(R.id.textLeadState) != null);
    }

    @Test
    public void bannersAskToTurnOnBluetoothAndLocation() {
        // The adapter is disabled before the tab opens, so the banner is visible from the start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        openDeviceTab("13505000006");
        View bluetooth = tab.findViewById(R.id.layoutBluetooth), location = tab.findViewById(R.id.layoutLocation);
        assertEquals(View.VISIBLE, bluetooth.getVisibility());
        bluetooth.performClick();
        idle(100);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // Android announces the new adapter state; the shadow adapter does not.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor(() -> bluetooth.getVisibility() == View.GONE);

        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Location starts enabled, so its banner starts hidden.
        assertEquals(View.GONE, location.getVisibility());
        // The location setting and the GPS provider are switched off together, and on together
        // below.
        shadowOf(manager).setLocationEnabled(false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(() -> location.getVisibility() == View.VISIBLE);
        location.performClick();
        // Tapping the location banner opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        waitFor(() -> location.getVisibility() == View.GONE);
    }

    @Test
    public void unbindDisconnectsAndShowsTheBindViewAgain() throws Exception {
        bindAndConnect("13505000007");
        // The first entry of the more menu asks to confirm unbinding.
        more(0);
        assertTrue(dialogShows(main.getString(R.string.sure_unbind_device)));
        tapInDialog(main.getString(R.string.sure));
        waitFor(() -> tab.findViewById(R.id.btnBind) != null);
        assertFalse(isConnected());
        assertNull(ACache.get(main).getString("mac_bind"));
        // After unbinding, the recorder is advertising again.
        assertTrue(Recorder.get().isAdvertising());
    }

    @Test
    public void buyADeviceOpensTheMall() {
        openDeviceTab("13505000008");
        tab.findViewById(R.id.btnBuy).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith("https://mall.example/shop?"));
        // The mall URL carries the signed-in user's phone as userPhone.
        assertTrue(web.getStringExtra("url").contains("userPhone=13505000008"));
    }
}
