/*
 * Drives the Monitor tab and the screens it opens through the app's real services: BleService for
 * the Bluetooth recorder, BleMqttService with Paho's MqttService against an in-process Moquette
 * broker, and the symptom helper that posts to the test server. connectRecorder has to run before
 * anything that needs a live link, because it grants permissions, stores mac_bind and starts the
 * service the home screen queued. The service controller it fills is destroyed in dropRecorder,
 * which also resets the Recorder and clears hr_open. ECG content is read from the view's private
 * per-lead lists by reflection, and waveformPacket builds the byte packets that the MQTT test
 * publishes.
 */
package com.norvorix.ecg4gheart.app.monitor;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.AppConfig;
import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.monitor.uhelper.UHelpDescActivity;
import com.norvorix.ecg4gheart.app.monitor.uhelper.UHelperActivity;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.serivce.BleMqttService;
import com.norvorix.ecg4gheart.serivce.BleService;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.BfmZipUtils;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import standin.recorder.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Monitor tab and what it opens: live ECG from the recorder stand-in over the app's own BLE
 * service, the full-screen 12-lead view, the symptom helper and its glossary, and the MQTT variant
 * of the live data against an in-process broker.
 */
public class MonitorFragmentTest extends AppTest {
    /**
     * The Robolectric application, used for permission grants, service bindings and the ACache
     * entries the tests set.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The BleService or BleMqttService controller a test started; it stays null in tests that
     * start neither.
     */
    private ServiceController<?> service;

    @After
    public void dropRecorder() {
        if (service != null) {
            service.destroy();
            // Idles for half a second after destroy, before the Recorder is reset for the next
            // test.
            idle(500);
        }
        Recorder.reset();
        // Only the alarm test sets hr_open; removing it keeps the heart-rate alarm off in every
        // other test.
        ACache.get(app).remove("hr_open");
    }

    /**
     * Binds the recorder as the QR-bind job leaves it (mac_bind), with Bluetooth on and its
     * permissions granted, and starts the BleService that the home screen started; waits for the
     * app's BLE init to finish.
     */
    private void connectRecorder(MainActivity main) {
        // Scan, connect, advertise and fine-location permissions are granted before the adapter is
        // enabled and the service is built.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        // mac_bind is stored before the service is built, so it is already present when the
        // service starts.
        ACache.get(main).put("mac_bind", Recorder.get().getMac());
        // The home screen queued BleService when it opened; the assertion fails if some other
        // service was queued first.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(BleService.class.getName(), intent.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1; the looper is advanced eight seconds
        // before isInitFinish is polled.
        service = Robolectric.buildService(BleService.class, intent).create().startCommand(0, 1);
        idle(8000);
        waitFor(() -> BLEManager.getInstance().isInitFinish());
    }

    /**
     * Returns the first MonitorFragment among the activity's fragments, or fails the test when
     * none is attached.
     */
    private static MonitorFragment monitor(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MonitorFragment) return (MonitorFragment) f;
        }
        throw new AssertionError("no Monitor tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Samples the view holds for one lead (0-11: I, II, III, aVR, aVL, aVF, V1..V6). */
    private static int samples(View ecgView, int lead) {
        return lead(ecgView, lead).size();
    }

    /**
     * Reads the view's private list named data0 to data11 by reflection; a missing field fails the
     * test with an AssertionError that wraps the cause.
     */
    private static List<?> lead(View ecgView, int lead) {
        try {
            Field field = ecgView.getClass().getDeclaredField("data" + lead);
            field.setAccessible(true);
            return (List<?>) field.get(ecgView);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * True only when each of the twelve leads holds at least one sample; a single empty lead
     * returns false.
     */
    private static boolean allLeads(View ecgView) {
        for (int lead = 0; lead < 12; lead++) {
            if (samples(ecgView, lead) == 0) return false;
        }
        return true;
    }

    /**
     * Idles before the lookup so the row can be laid out, and idles after the click so its handler
     * runs.
     */
    private static void tapItem(RecyclerView list, int position) {
        idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(100);
    }

    @Test
    public void monitorTabShowsRecorderStateHolterTimeNameAndLiveEcg() {
        // Holter start is set 3725 s ago, which is 1 h 2 min 5 s, so the elapsed text starts at
        // 01:02:05, and the pattern 01:0\d:\d\d keeps matching for several minutes.
        Recorder.get().setHolterStart(System.currentTimeMillis() - 3725_000L);
        MainActivity main = signIn("13506000001", "张三");
        View tab = monitor(main).getView();
        assertEquals("张三", text(tab, R.id.textName));
        assertEquals("未连接", text(tab, R.id.textState));

        connectRecorder(main);
        waitFor(() -> text(tab, R.id.textHolter).matches("Holter 已监护 01:0\\d:\\d\\d"));
        assertEquals("已连接", text(tab, R.id.textState));
        waitFor(() -> text(tab, R.id.textHr).matches("心率：\\d+ 次/分"));
        View ecg = tab.findViewById(R.id.ecgView);
        waitFor(() -> allLeads(ecg));

        // Taking the recorder out of range must drop the state back to the disconnected text.
        Recorder.get().setInRange(false);
        waitFor(() -> text(tab, R.id.textState).equals("未连接"));
    }

    @Test
    public void heartRateAlarmFollowsTheSavedLimits() {
        // Alarm on with limits 100 and 50. A rate of 130 is above 100, so the tab shows the
        // too-high text, and 40 is below 50, so it then shows the too-low text.
        ACache.get(app).put("hr_open", "1");
        ACache.get(app).put("hr_remind_value1", "100");
        ACache.get(app).put("hr_remind_value2", "50");
        Recorder.get().setHeartRate(130);
        MainActivity main = signIn("13506000002", "张三");
        connectRecorder(main);
        View tab = monitor(main).getView();
        waitFor(() -> text(tab, R.id.textHr).matches("心率过高：1\\d\\d 次/分"));
        Recorder.get().setHeartRate(40);
        waitFor(() -> text(tab, R.id.textHr).matches("心率过低：\\d\\d 次/分"));
    }

    @Test
    public void ecg12LeadShowsTracesHeartRateUserDetailsAndPauses() {
        // Sex, birthday and heart fields are set on the server before sign-in so the 12-lead
        // screen can show them.
        String userId = server.registerUser("13506000003", "李四", null);
        server.setUserInfo(userId, "sex", "男");
        server.setUserInfo(userId, "birthday", "1980-05-01");
        server.setUserInfo(userId, "heart", "无");
        MainActivity main = signIn("13506000003", "李四");
        connectRecorder(main);
        // the recorder holds the user id as the personal-device bind leaves it
        BLEManager.getInstance().setUserIdCommand();

        tap(main, R.id.btnEcg12);
        Ecg12LeadActivity ecg = next(main, Ecg12LeadActivity.class);
        View root = ecg.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.textName).equals("李四"));
        assertEquals("男", text(root, R.id.textSex));
        // Age is expected as the plain difference of years, current year minus 1980, with no
        // adjustment for the birth month.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1980), text(root, R.id.textAge));
        assertEquals("无", text(root, R.id.textHeart));
        assertTrue(text(root, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        View view = ecg.findViewById(R.id.ecgView);
        waitFor(() -> allLeads(view) && text(root, R.id.textHr).matches("\\d+"));
        // Three more seconds of data give max, min and average time to move away from the current
        // value before they are compared.
        idle(3000);
        int hr = Integer.parseInt(text(root, R.id.textHr));
        int max = Integer.parseInt(text(root, R.id.textMaxHr));
        int min = Integer.parseInt(text(root, R.id.textMinHr));
        int avg = Integer.parseInt(text(root, R.id.textAvgHr));
        // Requires min ≤ hr ≤ max and min ≤ avg ≤ max, with every value between 65 and 80.
        assertTrue(min >= 65 && min <= hr && hr <= max && max <= 80 && min <= avg && avg <= max);

        // Each tap on imgStop toggles the view's private work flag: the first tap gives false, the
        // second true.
        tap(ecg, R.id.imgStop);
        assertEquals(false, work(view));
        tap(ecg, R.id.imgStop);
        assertEquals(true, work(view));
        tap(ecg, R.id.imgBack);
        assertTrue(ecg.isFinishing());
    }

    /**
     * Reads the ECG view's private work field by reflection; a missing field fails the test.
     */
    private static Object work(View view) {
        try {
            Field field = view.getClass().getDeclaredField("work");
            field.setAccessible(true);
            return field.get(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Connects the recorder and opens the symptom helper from the Monitor tab. */
    private UHelperActivity openSymptomHelper(MainActivity main) {
        // The helper only opens with a connected recorder (see the not-connected dialog test), so
        // connecting comes first.
        connectRecorder(main);
        tap(main, R.id.btnSymptom);
        // Waits until an activity intent is queued, then next launches it as UHelperActivity.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return next(main, UHelperActivity.class);
    }

    @Test
    public void symptomIsRecordedWithTheRecorderFileOnceInFiveMinutes() {
        MainActivity main = signIn("13506000004", "王五");
        UHelperActivity helper = openSymptomHelper(main);
        RecyclerView symptoms = helper.findViewById(R.id.recyclerView1);
        waitFor(() -> symptoms.getAdapter().getItemCount() == 6);
        // Symptom rows 0 and 1 are both selected and reach the server joined by a comma; duration
        // row 1 reaches it as "2".
        tapItem(symptoms, 0);
        tapItem(symptoms, 1);
        tapItem(helper.findViewById(R.id.recyclerView2), 1);
        type(helper, R.id.edText, "爬楼后");
        tap(helper, R.id.btnSure);
        waitFor(helper::isFinishing);
        assertEquals("操作成功", toast());

        // The last symptom the server recorded must carry the recorder's MAC, the selections, the
        // remark and a .ecg file name.
        Map<String, Object> s = server.symptoms().get(server.symptoms().size() - 1);
        assertEquals(Recorder.get().getMac(), s.get("mac"));
        assertEquals("心悸,胸闷", s.get("symptom"));
        assertEquals("2", s.get("duration"));
        assertEquals("爬楼后", s.get("remark"));
        assertTrue(((String) s.get("fileName")).endsWith(".ecg"));

        // A second tap within five minutes shows the once-per-five-minutes toast and starts no
        // activity.
        tap(main, R.id.btnSymptom);
        waitFor(() -> "5分钟之内只能使用一次！".equals(toast()));
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void symptomHelperNeedsTheRecorderASymptomAndADuration() {
        MainActivity main = signIn("13506000005", "赵六");
        // Without connectRecorder, the tap shows a dialog containing the not-connected text and
        // opens nothing.
        tap(main, R.id.btnSymptom);
        assertTrue(dialogTexts(ShadowDialog.getLatestDialog()).contains("设备未连接"));
        assertNull(shadowOf(main).peekNextStartedActivity());

        UHelperActivity helper = openSymptomHelper(main);
        RecyclerView symptoms = helper.findViewById(R.id.recyclerView1);
        waitFor(() -> symptoms.getAdapter().getItemCount() == 6);
        // Confirming with no symptom, and then with a symptom but no duration, each shows its own
        // toast, and the server never receives the 胸痛 entry.
        tap(helper, R.id.btnSure);
        assertEquals("请选择不适症状", toast());
        tapItem(symptoms, 2);
        tap(helper, R.id.btnSure);
        assertEquals("请选择持续时间", toast());
        assertTrue(server.symptoms().stream().noneMatch(s -> "胸痛".equals(s.get("symptom"))));
    }

    private static String dialogTexts(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Appends each TextView's text plus a newline, visiting every ViewGroup child depth-first in
     * child order.
     */
    private static void collect(View view, StringBuilder sb) {
        if (view instanceof TextView) sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    @Test
    public void glossaryListsEverySymptomWithItsExplanation() {
        MainActivity main = signIn("13506000006", "孙七");
        UHelperActivity helper = openSymptomHelper(main);
        tap(helper, R.id.imgHelp);
        UHelpDescActivity desc = next(helper, UHelpDescActivity.class);
        assertEquals("名词解释", text(desc.getWindow().getDecorView(), R.id.title));
        // The glossary reuses the helper's layout with the confirm button GONE.
        assertEquals(View.GONE, desc.findViewById(R.id.btnSure).getVisibility());
        RecyclerView list = desc.findViewById(R.id.recyclerView1);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        idle(100);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("心悸", text(row, R.id.title));
        assertEquals("自觉心跳快、强或不规则", text(row, R.id.desc));
        tap(desc, R.id.imgHelp);
        assertTrue(desc.isFinishing());
    }

    /**
     * BleMqttService (nothing in the app starts it, so it is started directly) subscribes to the
     * bound recorder's topic on the broker at AppConfig.MQTT_HOST; a waveform packet published
     * there reaches the 12-lead screen, a compressed segment as well: lead I is 100 throughout.
     */
    @Test
    public void mqttWaveformPacketsReachTheTwelveLeadScreen() throws Exception {
        // The broker listens on the host and port of AppConfig.MQTT_HOST. Websockets are off,
        // anonymous clients are allowed and nothing is persisted.
        URI host = URI.create(AppConfig.MQTT_HOST);
        Properties config = new Properties();
        config.setProperty("host", host.getHost());
        config.setProperty("port", String.valueOf(host.getPort()));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        Server broker = new Server();
        broker.startServer(new MemoryConfig(config));
        try {
            MainActivity main = signIn("13506000007", "周八");
            ACache.get(main).put("mac_bind", Recorder.get().getMac());
            // Paho's MqttService, bound as Android binds it for MqttAndroidClient
            MqttService paho = Robolectric.buildService(MqttService.class).create().get();
            // Routes binds for MqttService to this instance's binder, as Android would after
            // starting the service.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), paho.onBind(new Intent()));
            // Assigned to the field so that the finally block destroys it.
            service = Robolectric.buildService(BleMqttService.class).create().startCommand(0, 1);

            tap(main, R.id.btnEcg12);
            Ecg12LeadActivity ecg = next(main, Ecg12LeadActivity.class);
            View view = ecg.findViewById(R.id.ecgView);

            MqttClient box = new MqttClient(AppConfig.MQTT_HOST, "box-test", null);
            box.connect();
            // The topic is the MAC with its colons removed. Published at QoS 1 and retained, so
            // the broker still delivers it if the service subscribes after the publish.
            box.publish("testMss/public/" + Recorder.get().getMac().replace(":", ""), waveformPacket(20, false), 1, true);
            idle(8000);
            waitFor(() -> allLeads(view));
            // 20 samples a lead, posted in blocks of 10
            waitFor(() -> samples(view, 0) == 20 && samples(view, 11) == 20);
            // The second packet is not retained and carries a compressed segment and a raw segment
            // of 20 samples per lead each, so every lead grows by 40 to 60.
            box.publish("testMss/public/" + Recorder.get().getMac().replace(":", ""), waveformPacket(20, true), 1, false);
            box.disconnect();
            waitFor(() -> samples(view, 0) == 60 && samples(view, 11) == 60);
            // Lead 0 is 100 in every sample of both packets, so its set of values has exactly one
            // element.
            assertEquals(1, new HashSet<>(lead(view, 0)).size());
        } finally {
            // Destroyed and nulled here so dropRecorder does not destroy it a second time; the
            // broker is stopped even when an assertion fails.
            if (service != null) {
                service.destroy();
                service = null;
            }
            broker.stopServer();
        }
    }

    /**
     * One MDP packet as the 4G box sends it: header, code 5/2/4, a raw waveform segment of groups x 8
     * samples and two empty segments; compressed puts the same samples packed by BfmZipUtils (type 5) first.
     */
    private static byte[] waveformPacket(int groups, boolean compressed) {
        // Samples are interleaved eight at a time: every index with i % 8 == 1 is 200 and the rest
        // are 100, so groups 20 gives 160 samples, 20 per channel.
        short[] samples = new short[groups * 8];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i % 8 == 1 ? 200 : 100);
        }
        // Three bytes per sample is the buffer handed to compress; copyOf trims it to the length
        // compress returns.
        byte[] packed = new byte[samples.length * 3];
        packed = Arrays.copyOf(packed, BfmZipUtils.compress(samples, 8, packed));
        // For groups 20, the capacity of 200 + groups × 16 + packed length covers 430 written
        // bytes uncompressed (of 520), or 430 + packed length compressed. Every multi-byte field
        // is little-endian.
        ByteBuffer b = ByteBuffer.allocate(200 + groups * 16 + packed.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, 0x01000000);
        b.position(22);
        b.putInt(23).put(new byte[23]);
        b.putShort((short) 0).putInt(1).put((byte) 8);
        b.putShort((short) 0).putInt(0);
        if (compressed) {
            // The compressed segment has a 16-byte header (short, four zero bytes, type short 5,
            // then groups × 16 and the packed length), followed by the packed bytes.
            b.putShort((short) 100).put(new byte[4]).putShort((short) 5).putInt(groups * 16).putInt(packed.length).put(packed);
        }
        // The raw segment has type 0, declares groups × 16 bytes (two per sample) and its last
        // header int is 0.
        b.putShort((short) 100).put(new byte[4]).putShort((short) 0).putInt(groups * 16).putInt(0);
        for (short sample : samples) {
            b.putShort(sample);
        }
        // Zero-filled tail of 32 bytes, two empty 16-byte segment headers, or 16 bytes when the
        // compressed segment has already taken one slot.
        b.put(new byte[compressed ? 16 : 32]);
        // Copies only the bytes written so far, up to position, and drops the unused capacity.
        byte[] out = new byte[b.position()];
        b.position(0);
        b.get(out);
        return out;
    }
}
