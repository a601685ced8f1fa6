package com.norvorix.ecg4gheart.app.device;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.StringUtil;

import org.junit.Test;

import standin.recorder.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DeviceFragmentTest extends RecorderTest {

    @Test
    public void bindByQrBindsThisPhoneAndTheWearingViewShowsTheRecorder() throws Exception {
        openDeviceTab("13505000001");
        assertNotNull(tab.findViewById(R.id.btnBind));
        scan(MAC + " 12-lead");
        waitFor(() -> dialogShows("仅支持1个手机号绑定"));
        assertEquals(MAC, ACache.get(main).getString("mac_bind"));
        assertTrue(isConnected());
        tapInDialog(main.getString(R.string.sure));
        waitFor(() -> main.getString(R.string.bind_success).equals(toast()));
        waitFor(() -> "benecare U".equals(text(tab, R.id.deviceName)) && "80%".equals(text(tab, R.id.textBattery)));
        assertEquals(main.getString(R.string.connected), text(tab, R.id.textConnect));
        assertEquals(main.getString(R.string.normal_connection), text(tab, R.id.textLeadState));
        assertEquals("13505000001", server.deviceRecord(MAC).get("bindPhone"));
        String userId = ACache.get(main).getString("user_id");
        waitFor(() -> StringUtil.toHexString(Recorder.get().getUserId(), "").equalsIgnoreCase(userId));
    }

    @Test
    public void theChannelCheckRefusesAnUnusableOrForeignDevice() throws Exception {
        openDeviceTab("13505000002");
        server.setDevice(MAC, 2, 0, "");
        scan(MAC);
        waitFor(() -> dialogShows("该设备不可用，请联系客服！"));
        tapInDialog(main.getString(R.string.sure));
        server.setDevice(MAC, 2, 1, "13900001234");
        scan(MAC);
        waitFor(() -> dialogShows("设备已被手机尾号为1234的用户绑定！"));
        tapInDialog(main.getString(R.string.sure));
        scan("not-a-mac");
        idle(1000);
        assertNull(ACache.get(main).getString("mac_bind"));
        assertNotNull(tab.findViewById(R.id.btnBind));
        assertFalse(isConnected());
    }

    @Test
    public void cancellingThePersonalBindForgetsTheDevice() throws Exception {
        openDeviceTab("13505000003");
        scan(MAC);
        waitFor(() -> dialogShows("仅支持1个手机号绑定"));
        tapInDialog(main.getString(R.string.cancel));
        waitFor(() -> !isConnected() && tab.findViewById(R.id.btnBind) != null);
        assertNull(ACache.get(main).getString("mac_bind"));
        assertEquals("", server.deviceRecord(MAC).get("bindPhone"));
    }
}
