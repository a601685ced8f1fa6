/*
 * Checks the WiFi setup screen for the recorder's base, reached through the Device tab's more menu
 * after binding. openWifiConfig binds and connects through RecorderTest, switches Recorder to
 * charging, and waits for the pending-file text and the base version before returning. One test
 * picks a network from a faked scan list: the select screen refuses an overlong name and a 5 GHz
 * network and accepts a 2.4 GHz one, which then reaches Recorder. The other test walks through the
 * messages for empty fields, a short password and a long name, and ends with a failure once
 * charging is off.
 */
package com.norvorix.ecg4gheart.app.device;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import standin.recorder.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WifiConfigActivityTest extends RecorderTest {

    /** A connected recorder sitting in its base; opens "configure WiFi" from the Device tab's menu. */
    private WifiConfigActivity openWifiConfig(String phone) throws Exception {
        bindAndConnect(phone);
        // Charging is turned on before the wait; String.valueOf turns a missing view into "null",
        // so startsWith can still run.
        Recorder.get().setCharging(true);
        waitFor(() -> String.valueOf(text(tab, R.id.textFile)).startsWith("待上传文件"));
        // Item 1 is the second entry of the more menu; the next started activity is taken as
        // WifiConfigActivity.
        more(1);
        WifiConfigActivity wifi = next(main, WifiConfigActivity.class);
        // The version text carries the 1.0.0 that RecorderTest sets as ecg.recorder.version.
        waitFor(() -> "底座版本号：1.0.0".equals(text(wifi.getWindow().getDecorView(), R.id.textVersion)));
        return wifi;
    }

    /**
     * Each entry gets a fixed strong signal and WPA2 capabilities; only the name and the frequency
     * vary.
     */
    private static ScanResult network(String ssid, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.frequency = frequency;
        result.level = -50;
        result.capabilities = "[WPA2-PSK-CCMP]";
        return result;
    }

    @Test
    public void theBaseJoinsANetworkPickedFromTheScanList() throws Exception {
        WifiConfigActivity wifi = openWifiConfig("13505000011");
        waitFor(() -> "当前配置的WiFi：".equals(text(wifi.getWindow().getDecorView(), R.id.textWifi)));
        WifiManager manager = (WifiManager) wifi.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Frequencies are in MHz: 2412 and 2437 are 2.4 GHz channels and 5180 is a 5 GHz channel,
        // which is the case the 5G toast covers.
        shadowOf(manager).setScanResults(Arrays.asList(network("Home", 2412), network("Office-5G", 5180),
                network("AVeryLongNetworkName", 2437)));

        tap(wifi, R.id.iconWifi);
        ShadowActivity.IntentForResult pick = shadowOf(wifi).getNextStartedActivityForResult();
        assertEquals(WifiSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        WifiSelectActivity select = launch(WifiSelectActivity.class, pick.intent);
        RecyclerView list = select.findViewById(R.id.recyclerView);
        // Waits until all three faked networks are listed before choosing by name.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        WifiListAdapter adapter = (WifiListAdapter) list.getAdapter();
        // The name has 20 characters, above the 14 the toast states, so it is refused.
        choose(select, adapter, "AVeryLongNetworkName");
        assertEquals("WiFi名字不能超过14位", toast());
        choose(select, adapter, "Office-5G");
        assertEquals("底座不支持5G频段的网络", toast());
        // Refused choices leave the select screen open; only the accepted one finishes it.
        assertFalse(select.isFinishing());
        choose(select, adapter, "Home");
        assertTrue(select.isFinishing());
        // The select screen's result is handed back by hand, and the name field then holds the
        // chosen SSID.
        shadowOf(wifi).receiveResult(pick.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("Home", text(wifi.getWindow().getDecorView(), R.id.editName));

        type(wifi, R.id.editPwd, "12345678");
        tap(wifi, R.id.btnConnect);
        waitFor(() -> dialogShows("配置成功"));
        // The SSID stored on Recorder shows the base got the chosen network.
        assertEquals("Home", Recorder.get().getWifiSsid());
        waitFor(wifi::isFinishing);
    }

    /**
     * Calls the screen's item handler directly for the row whose SSID matches, passing the decor
     * view as the clicked view; fails when the name is absent.
     */
    private static void choose(WifiSelectActivity select, WifiListAdapter adapter, String ssid) {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (ssid.equals(adapter.getItem(i).SSID)) {
                select.onItemClick(adapter, select.getWindow().getDecorView(), i);
                return;
            }
        }
        throw new AssertionError("no " + ssid);
    }

    @Test
    public void eachAnswerOfTheBaseShowsItsMessage() throws Exception {
        WifiConfigActivity wifi = openWifiConfig("13505000012");
        // Both fields are still empty on this first tap.
        tap(wifi, R.id.btnConnect);
        assertEquals(wifi.getString(R.string.wifi_name_pwd_not_null), toast());
        type(wifi, R.id.editName, "Home");
        // A three-character password leads to the password error dialog.
        type(wifi, R.id.editPwd, "123");
        tap(wifi, R.id.btnConnect);
        waitFor(() -> dialogShows("密码设置出错"));
        // This name is 35 ASCII characters, so 35 bytes, which is over the 32 stated.
        type(wifi, R.id.editName, "A network name longer than 32 bytes");
        type(wifi, R.id.editPwd, "12345678");
        tap(wifi, R.id.btnConnect);
        waitFor(() -> dialogShows("SSID设置出错"));
        // With charging off and valid fields, the base reports failure; the screen stays open and
        // no SSID is stored.
        Recorder.get().setCharging(false);
        type(wifi, R.id.editName, "Home");
        tap(wifi, R.id.btnConnect);
        waitFor(() -> dialogShows("配置失败"));
        assertFalse(wifi.isFinishing());
        assertEquals("", Recorder.get().getWifiSsid());
    }
}
