/**
 * Stand-in for the 12-lead ECG recorder and its charging base, reached over BLE through the FastBle
 * stand-in (no device here). It advertises service bf01 while in range and not connected, parses the
 * app's {@code AA AA CMD LEN PAYLOAD XOR} frames written to bf03, and answers on bf02 from its own
 * state (clock, user id, Holter session, base WiFi and uploads, battery, electrodes, status and base
 * state bytes). While bf02 notifications are on it pushes computed frames: waveform 08 (8 channels
 * I, II, V1..V6, int16 LE, 250 Hz, 15 samples a frame, from a sum-of-Gaussians heartbeat), lead-off
 * 0E and heart rate/battery 0F every second, charging FF every 5 s and on change. Writing 01 to the
 * DFU characteristic sends it to the bootloader ("DfuTarg", service fe59) for two minutes.
 * Reads system properties ecg.recorder.mac, ecg.recorder.name and ecg.recorder.version.
 * All timing runs on a main-looper Handler; call it on the main thread.
 */
package standin.recorder;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class Recorder {
    public static final String SERVICE = "0000bf01-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_CHAR = "0000bf02-0000-1000-8000-00805f9b34fb";
    public static final String WRITE_CHAR = "0000bf03-0000-1000-8000-00805f9b34fb";
    public static final String DFU_SERVICE = "0000fe59-0000-1000-8000-00805f9b34fb";
    public static final String DFU_CHAR = "8ec90001-f315-4f60-9fb8-838830daea50";

    /** Electrode bits for setLeadOff, in the bit order of the 0E frame (low byte, then high byte). */
    public static final int RA = 1, LA = 1 << 1, LL = 1 << 2, V1 = 1 << 3, V2 = 1 << 4, V3 = 1 << 5,
            V4 = 1 << 6, V5 = 1 << 7, V6 = 1 << 8, RL = 1 << 9;

    private static final int SAMPLE_RATE = 250;
    private static final int SAMPLES_PER_FRAME = 15;
    private static final long FRAME_MS = 1000L * SAMPLES_PER_FRAME / SAMPLE_RATE;
    private static final double UNITS_PER_MV = 204.8;
    private static final long REPLY_MS = 20;
    private static final long BOOTLOADER_MS = 120_000;
    private static final int BASE_STORAGE_MB = 4096;
    /** Wave amplitudes in mV (P, Q, R, S, T) for I, II, V1..V6. */
    private static final double[][] AMPLITUDE = {
            {0.10, -0.05, 0.60, -0.10, 0.20},
            {0.15, -0.10, 1.10, -0.25, 0.30},
            {0.08, 0.00, 0.20, -0.90, -0.10},
            {0.10, 0.00, 0.40, -1.20, 0.40},
            {0.10, -0.05, 0.80, -0.80, 0.45},
            {0.10, -0.08, 1.30, -0.40, 0.45},
            {0.10, -0.08, 1.20, -0.20, 0.35},
            {0.10, -0.05, 0.90, -0.10, 0.25}};

    /** The connection a central holds; the recorder calls it on the main looper. */
    public interface Link {
        void onNotify(String characteristic, byte[] value);

        void onDropped();
    }

    private static Recorder instance;

    public static synchronized Recorder get() {
        if (instance == null) {
            instance = new Recorder();
        }
        return instance;
    }

    /**
     * Forgets the recorder without calling its link back (a clean start between tests; use
     * setInRange(false) for a lost link). The next get() builds a new one from the properties.
     */
    public static synchronized void reset() {
        if (instance != null) {
            instance.link = null;
            instance.stop();
        }
        instance = null;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String mac = System.getProperty("ecg.recorder.mac", "C0:00:00:00:00:01");
    private final String name = System.getProperty("ecg.recorder.name", "benecare U");
    private final String version = System.getProperty("ecg.recorder.version", "1.0.0");

    private volatile Link link;
    private boolean inRange = true;
    private boolean bootloader;
    private boolean streaming;
    private boolean dfuIndications;
    private int session;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private long clockOffset;
    private byte[] userId = new byte[0];
    private final int filterMode = 1;
    private final long recordStart = System.currentTimeMillis();
    private long holterStart;
    private int leadOff;
    private double battery = 80;
    private boolean charging;
    private int heartRate = 72;
    private int sdCard = 0x3E, systemState = 0x0D, cache = 0x00;
    private boolean mqttConnected = true;
    private int errorStep = 0xFF, systemStep = 3;

    private String pendingSsid = "", pendingPassword = "", ssid = "", password = "";
    private boolean wifiJoined;
    private int pendingFiles = 2, uploadedFiles, uploadPercent;

    private long sampleIndex;
    private double beatTime;
    private double rr = 60.0 / 72;
    private int statusTicks;

    private Recorder() {
    }

    public String getMac() {
        return mac;
    }

    /** The advertised name: the configured one, or "DfuTarg" in the bootloader. */
    public String getName() {
        return bootloader ? "DfuTarg" : name;
    }

    public String getServiceUuid() {
        return bootloader ? DFU_SERVICE : SERVICE;
    }

    public boolean isAdvertising() {
        return inRange && link == null;
    }

    public boolean isConnected(Link l) {
        return l != null && link == l;
    }

    public boolean connect(Link l) {
        if (!isAdvertising()) return false;
        link = l;
        received.reset();
        return true;
    }

    public void disconnect(Link l) {
        if (link == l) {
            link = null;
            stop();
        }
    }

    public boolean canWrite(String service, String characteristic) {
        return !bootloader && (is(service, SERVICE) && is(characteristic, WRITE_CHAR)
                || is(service, DFU_SERVICE) && is(characteristic, DFU_CHAR));
    }

    /** Turns on notifications (bf02) or indications (DFU characteristic); false if there is no such characteristic. */
    public boolean enableNotify(Link l, String service, String characteristic) {
        if (link != l || bootloader) return false;
        if (is(service, SERVICE) && is(characteristic, NOTIFY_CHAR)) {
            if (!streaming) startStreaming();
            return true;
        }
        if (is(service, DFU_SERVICE) && is(characteristic, DFU_CHAR)) {
            dfuIndications = true;
            return true;
        }
        return false;
    }

    /** One written packet (at most 20 bytes); frames may span packets. */
    public void write(Link l, String characteristic, byte[] packet) {
        if (link != l || packet.length == 0) return;
        if (is(characteristic, DFU_CHAR)) {
            if (packet[0] == 0x01) enterBootloader(l);
            return;
        }
        received.write(packet, 0, packet.length);
        byte[] b = received.toByteArray();
        int i = 0;
        while (true) {
            while (i + 1 < b.length && !(b[i] == (byte) 0xAA && b[i + 1] == (byte) 0xAA)) i++;
            if (b.length - i < 4) break;
            int len = b[i + 3] & 0xFF;
            if (b.length - i < len + 5) break;
            byte xor = 0;
            for (int k = i + 2; k < i + 4 + len; k++) xor ^= b[k];
            if (xor == b[i + 4 + len]) {
                handle(b[i + 2] & 0xFF, Arrays.copyOfRange(b, i + 4, i + 4 + len));
            }
            i += len + 5;
        }
        received.reset();
        received.write(b, i, b.length - i);
    }

    public void setCharging(boolean charging) {
        this.charging = charging;
        send(0xFF, new byte[]{(byte) (charging ? 1 : 0)});
    }

    public void setBattery(int percent) {
        battery = Math.max(0, Math.min(100, percent));
    }

    /** Electrodes that are off (bits RA..RL); 0 = all attached. */
    public void setLeadOff(int electrodes) {
        leadOff = electrodes & 0x3FF;
    }

    public void setHeartRate(int bpm) {
        heartRate = Math.max(30, Math.min(200, bpm));
    }

    /** The status bytes of FD and 79 (healthy: 3E 0D 00). */
    public void setStatus(int sdCard, int state, int cache) {
        this.sdCard = sdCard;
        systemState = state;
        this.cache = cache;
    }

    /** The base's state in 79: connected to MQTT, error step (0..5, 0xFF = none), system step. */
    public void setBaseState(boolean mqttConnected, int errorStep, int systemStep) {
        this.mqttConnected = mqttConnected;
        this.errorStep = errorStep;
        this.systemStep = systemStep;
    }

    /** Out of range: not found by scans, and a connection is lost. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) drop();
    }

    /** Device clock minus phone clock, in ms (the app resets it with command 20 when it is off by more than 5 s). */
    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    /** Start of the running Holter recording, as the server starts it over 4G (0 = none); command 51 reports its elapsed time. */
    public void setHolterStart(long millis) {
        holterStart = millis;
    }

    /** The 16-byte user id last set with command 60. */
    public byte[] getUserId() {
        return userId.clone();
    }

    /** The base's WiFi network, set with B1/B2/B3. */
    public String getWifiSsid() {
        return ssid;
    }

    private void handle(int cmd, byte[] p) {
        switch (cmd) {
            case 0x10:
                send(0x10, clock(System.currentTimeMillis() + clockOffset));
                break;
            case 0x20:
                if (p.length >= 6) clockOffset = toMillis(p, 0) - System.currentTimeMillis();
                send(0x20, new byte[0]);
                break;
            case 0x16:
            case 0xB6:
                send(cmd, ascii(version));
                break;
            case 0x18:
                send(0x18, ascii(name));
                break;
            case 0x30:
            case 0x40:
            case 0x70:
            case 0x80:
                send(cmd, new byte[0]);
                break;
            case 0x50:
                holterStart = System.currentTimeMillis();
                send(0x50, new byte[]{1, 1});
                break;
            case 0x51:
                send(0x51, holterElapsed());
                break;
            case 0x57:
                send(0x57, new byte[]{(byte) filterMode});
                break;
            case 0x60:
                userId = Arrays.copyOf(p, Math.min(16, p.length));
                break;
            case 0x61:
                if (p.length >= 6) holterStart = toMillis(p, 0) - clockOffset;
                send(0x61, new byte[0]);
                break;
            case 0x62:
                send(0x62, ascii(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
                        .format(new Date(recordStart + clockOffset)) + ".ecg"));
                break;
            case 0x63:
                send(0x63, userId);
                break;
            case 0x66:
                // The simulated heart has no abnormal events.
                send(0x67, new byte[]{0});
                break;
            case 0x79:
                byte[] state = new byte[40];
                state[22] = (byte) (mqttConnected ? 1 : 0);
                state[29] = (byte) errorStep;
                state[34] = (byte) sdCard;
                state[35] = (byte) systemState;
                state[36] = (byte) cache;
                state[38] = (byte) systemStep;
                state[39] = (byte) Math.round(battery);
                send(0x79, state);
                break;
            case 0xFD:
                send(0xFD, new byte[]{(byte) sdCard, (byte) systemState, (byte) cache});
                break;
            case 0xFF:
                send(0xFF, new byte[]{(byte) (charging ? 1 : 0)});
                break;
            case 0xB0:
                send(0xB0, new byte[]{(byte) wifiState()});
                break;
            case 0xB1:
                pendingSsid = new String(p, StandardCharsets.UTF_8);
                send(0xB1, new byte[]{(byte) 0xA0});
                break;
            case 0xB2:
                pendingPassword = new String(p, StandardCharsets.UTF_8);
                send(0xB2, new byte[]{(byte) 0xA0});
                break;
            case 0xB3:
                send(0xB3, new byte[]{(byte) joinWifi()});
                break;
            case 0xB4:
                if (p.length > 0) base(p[0] & 0xFF);
                break;
            case 0xB5:
                send(0xB5, prefixed(1, ssid));
                send(0xB5, prefixed(2, password));
                break;
            case 0xB7:
                wifiJoined = false;
                send(0xB7, new byte[0]);
                break;
            case 0xB8:
                ssid = "";
                password = "";
                wifiJoined = false;
                send(0xB8, new byte[0]);
                break;
            default:
                break;
        }
    }

    /** Charging-base queries (B4 sub-commands). The base is reachable while the recorder sits in it, charging. */
    private void base(int sub) {
        int used = 64 + 128 * pendingFiles;
        int left = BASE_STORAGE_MB - used;
        int errors = (charging ? 0 : 0x20) | (charging && !wifiJoined ? 0x06 : 0);
        boolean uploading = wifiState() == 3;
        switch (sub) {
            case 0x00:
                send(0xB4, new byte[]{0, (byte) uploadPercent, (byte) pendingFiles});
                break;
            case 0x03:
                send(0xB4, concat(new byte[]{3}, ascii(String.format(Locale.US, "%-5.5s", version))));
                break;
            case 0x06:
                send(0xB4, new byte[]{6, (byte) BASE_STORAGE_MB, (byte) (BASE_STORAGE_MB >> 8), (byte) left, (byte) (left >> 8)});
                break;
            case 0x07:
                int all = pendingFiles + uploadedFiles;
                send(0xB4, new byte[]{7, (byte) all, (byte) (all >> 8), (byte) (pendingFiles == 0 ? 1 : 0)});
                break;
            case 0x08:
                send(0xB4, new byte[]{8, (byte) wifiState(), (byte) (wifiJoined && charging ? 55 : 0),
                        (byte) (uploading ? 120 : 0), (byte) pendingFiles, (byte) (uploading ? 100 : 0), (byte) errors});
                break;
            case 0x09:
                send(0xB4, new byte[]{9, (byte) (0x80 | errors)});
                break;
            default:
                break;
        }
    }

    /** 0 WiFi not connected, 2 connected to the server, 3 uploading files. */
    private int wifiState() {
        if (!charging || !wifiJoined) return 0;
        return pendingFiles > 0 ? 3 : 2;
    }

    private int joinWifi() {
        if (!charging) return 0xA1;
        if (pendingSsid.isEmpty() || pendingSsid.getBytes(StandardCharsets.UTF_8).length > 32) return 0xA5;
        if (!pendingPassword.isEmpty() && pendingPassword.length() < 8) return 0xA6;
        ssid = pendingSsid;
        password = pendingPassword;
        wifiJoined = true;
        return 0xA0;
    }

    private byte[] holterElapsed() {
        if (holterStart == 0) return new byte[]{0, 0, 0, 0};
        long s = Math.max(0, (System.currentTimeMillis() - holterStart) / 1000);
        return new byte[]{13, (byte) Math.min(255, s / 3600), (byte) (s / 60 % 60), (byte) (s % 60)};
    }

    private void enterBootloader(Link l) {
        send(DFU_CHAR, new byte[]{0x20, 0x01, 0x01}, dfuIndications);
        handler.postDelayed(() -> {
            if (link == l) drop();
            bootloader = true;
            handler.postDelayed(() -> {
                drop();
                bootloader = false;
            }, BOOTLOADER_MS);
        }, 100);
    }

    private void startStreaming() {
        streaming = true;
        int s = ++session;
        Link owner = link;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (s != session || link != owner) return;
                owner.onNotify(NOTIFY_CHAR, frame(0x08, waveform()));
                handler.postDelayed(this, FRAME_MS);
            }
        }, FRAME_MS);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (s != session || link != owner) return;
                statusTick(owner);
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    private void stop() {
        streaming = false;
        dfuIndications = false;
        session++;
        received.reset();
    }

    private void drop() {
        Link l = link;
        if (l != null) {
            link = null;
            stop();
            l.onDropped();
        }
    }

    private void statusTick(Link owner) {
        battery = charging ? Math.min(100, battery + 1 / 60.0) : Math.max(0, battery - 1 / 600.0);
        if (wifiState() == 3) {
            uploadPercent += 20;
            if (uploadPercent >= 100) {
                uploadPercent = 0;
                pendingFiles--;
                uploadedFiles++;
            }
        }
        boolean limbsOn = (leadOff & (RA | LA | LL | RL)) == 0;
        int hr = limbsOn ? (int) Math.round(60 / rr) : 0;
        owner.onNotify(NOTIFY_CHAR, frame(0x0E, new byte[]{(byte) leadOff, (byte) ((leadOff >> 8) & 0x03)}));
        owner.onNotify(NOTIFY_CHAR, frame(0x0F, new byte[]{(byte) hr, (byte) (hr >> 8), (byte) Math.round(battery)}));
        if (++statusTicks % 5 == 0) {
            owner.onNotify(NOTIFY_CHAR, frame(0xFF, new byte[]{(byte) (charging ? 1 : 0)}));
        }
    }

    /** SAMPLES_PER_FRAME samples of I, II, V1..V6 interleaved, each int16 little-endian. */
    private byte[] waveform() {
        byte[] p = new byte[SAMPLES_PER_FRAME * 16];
        for (int s = 0; s < SAMPLES_PER_FRAME; s++) {
            double t = sampleIndex++ / (double) SAMPLE_RATE;
            beatTime += 1.0 / SAMPLE_RATE;
            if (beatTime >= rr) {
                beatTime -= rr;
                // Breathing at 0.25 Hz swings the rate by 3 bpm.
                rr = 60.0 / (heartRate + 3 * Math.sin(2 * Math.PI * 0.25 * t));
            }
            double wander = 0.04 * Math.sin(2 * Math.PI * 0.3 * t);
            for (int lead = 0; lead < 8; lead++) {
                double mv = leadAttached(lead) ? beat(AMPLITUDE[lead], beatTime, rr) + wander : 0;
                int v = (int) Math.round(mv * UNITS_PER_MV);
                p[s * 16 + lead * 2] = (byte) v;
                p[s * 16 + lead * 2 + 1] = (byte) (v >> 8);
            }
        }
        return p;
    }

    /** One heartbeat as P, Q, R, S and T Gaussians; the T wave moves with the RR interval. */
    private static double beat(double[] a, double t, double rr) {
        double tWave = 0.20 + 0.24 * Math.sqrt(rr / 0.833);
        return a[0] * gauss(t, 0.10, 0.025) + a[1] * gauss(t, 0.185, 0.008) + a[2] * gauss(t, 0.20, 0.009)
                + a[3] * gauss(t, 0.215, 0.009) + a[4] * gauss(t, tWave, 0.04);
    }

    private static double gauss(double t, double centre, double width) {
        double d = (t - centre) / width;
        return Math.exp(-d * d / 2);
    }

    /** Lead 0 = I (RA, LA), 1 = II (RA, LL), 2..7 = V1..V6 (limb electrodes plus their own); all need RL. */
    private boolean leadAttached(int lead) {
        int needed = RL | (lead == 0 ? RA | LA : lead == 1 ? RA | LL : RA | LA | LL | (V1 << (lead - 2)));
        return (leadOff & needed) == 0;
    }

    private void send(int cmd, byte[] payload) {
        send(NOTIFY_CHAR, frame(cmd, payload), streaming);
    }

    private void send(String characteristic, byte[] value, boolean enabled) {
        Link l = link;
        if (l == null || !enabled) return;
        handler.postDelayed(() -> {
            if (link == l) l.onNotify(characteristic, value);
        }, REPLY_MS);
    }

    static byte[] frame(int cmd, byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xAA;
        f[1] = (byte) 0xAA;
        f[2] = (byte) cmd;
        f[3] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 4, payload.length);
        byte xor = 0;
        for (int i = 2; i < f.length - 1; i++) xor ^= f[i];
        f[f.length - 1] = xor;
        return f;
    }

    private static byte[] clock(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private static long toMillis(byte[] p, int at) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2000 + (p[at] & 0xFF), (p[at + 1] & 0xFF) - 1, p[at + 2] & 0xFF, p[at + 3] & 0xFF,
                p[at + 4] & 0xFF, p[at + 5] & 0xFF);
        return c.getTimeInMillis();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] prefixed(int first, String s) {
        return concat(new byte[]{(byte) first}, s.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static boolean is(String uuid, String expected) {
        return expected.equalsIgnoreCase(uuid);
    }
}
