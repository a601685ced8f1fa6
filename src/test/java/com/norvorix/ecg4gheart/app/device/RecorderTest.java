/*
 * Prepares each device test with a recorder in range and the phone's Bluetooth, location and
 * permissions switched on, then plays the user's steps on the Device tab. recorderInRange sets the
 * recorder's system properties and resets Recorder before each test. stopService destroys the
 * started service, resets Recorder again and clears those properties afterwards, so no recorder
 * state carries over to the next test. openDeviceTab must run before scan and more, because they
 * read the main and tab fields it fills; bindAndConnect calls it itself. The dialog and text
 * helpers search the view tree of the latest dialog or of a page.
 */
package com.norvorix.ecg4gheart.app.device;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.ble.QRScannerActivity;
import com.norvorix.ecg4gheart.serivce.BleService;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import standin.recorder.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive the recorder stand-in: Bluetooth and location on, the permissions
 * granted, BleService started as Android starts it, and the user's steps on the Device tab (scan a
 * QR code, answer dialogs, pick from the "more" menu).
 */
public abstract class RecorderTest extends AppTest {
    /**
     * The recorder's address: set as a system property, registered with the server before each
     * test, and put at the start of the QR text that bindAndConnect scans.
     */
    protected static final String MAC = "C0:00:00:05:00:01";
    protected MainActivity main;
    protected View tab;
    /**
     * Stays null until openDeviceTab starts the service, so stopService checks it before
     * destroying.
     */
    private ServiceController<BleService> service;

    @Before
    public void recorderInRange() {
        // These are the same keys stopService clears, so a value a test changes does not reach the
        // next test.
        System.setProperty("ecg.recorder.mac", MAC);
        System.setProperty("ecg.recorder.name", "benecare U");
        System.setProperty("ecg.recorder.version", "1.0.0");
        Recorder.reset();
        server.setDevice(MAC, 2, 1, "");
        Application app = RuntimeEnvironment.getApplication();
        // Turns on the adapter, location and the GPS provider and grants the Bluetooth, camera and
        // location permissions, so every test starts with all of them granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopService() {
        // Null when the test never opened the Device tab.
        if (service != null) {
            service.destroy();
        }
        // Idles after the service is destroyed so that the Recorder reset comes last.
        idle(500);
        Recorder.reset();
        // Also clears the QR image path that scan sets.
        for (String key : new String[]{"ecg.recorder.mac", "ecg.recorder.name", "ecg.recorder.version", "ecg.qr.image"}) {
            System.clearProperty(key);
        }
    }

    /**
     * Signs in, starts BleService from the intent home started (as Android would) and opens the
     * Device tab.
     */
    protected void openDeviceTab(String phone) {
        // The display name is the prefix plus the phone from index 7 on; for an 11-digit phone,
        // that is its last four digits.
        main = signIn(phone, "用户" + phone.substring(7));
        // Takes the start-service intent queued during sign-in; the assertion fails the test if
        // the next started service is not BleService.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BleService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started services, so the service is built from that same intent
        // and then taken through create and startCommand.
        service = Robolectric.buildService(BleService.class, intent).create().startCommand(0, 1);
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Item 1 is the pager's second page; idling lets it attach before page looks for
        // DeviceFragment.
        idle(100);
        tab = page(DeviceFragment.class);
    }

    /** The view of a home page. */
    protected View page(Class<? extends Fragment> type) {
        // Returns the view of the first attached fragment of the type; a missing page fails with
        // an AssertionError instead of returning null.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Taps "bind device", scans a QR code holding text, and hands the scanner's result back home. */
    protected void scan(String text) throws Exception {
        // Points the property at a temporary PNG of the code before the tap, so the path is in
        // place before the scanner starts.
        System.setProperty("ecg.qr.image", qrImage(text));
        tab.findViewById(R.id.btnBind).performClick();
        idle(100);
        // The bind button must start the scanner for a result; its class is checked.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // Also pops the next entry of the plain started-activity list, so a later lookup does not
        // return the scanner launch.
        shadowOf(main).getNextStartedActivity();
        QRScannerActivity scanner = launch(QRScannerActivity.class, started.intent);
        idle(100);
        // Passes the scanner's result code and data back to main, as if the scanner had finished.
        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** Binds the recorder by QR, accepts the personal-device dialog and waits for its name. */
    protected void bindAndConnect(String phone) throws Exception {
        openDeviceTab(phone);
        scan(MAC + " 12-lead");
        // Waits for a dialog containing this prompt and confirms it with the app's own sure label;
        // binding counts as done once the tab shows the name Recorder reports.
        waitFor(() -> dialogShows("您使用的是个人版设备"));
        tapInDialog(main.getString(R.string.sure));
        waitFor(() -> Recorder.get().getName().equals(text(tab, R.id.deviceName)));
    }

    private static String qrImage(String text) throws Exception {
        // Encodes the text as a 240 by 240 QR matrix; each set module becomes a black RGB pixel
        // and each clear one a white pixel.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                image.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // The temp file is deleted when the JVM exits; its absolute path is what scan stores in
        // ecg.qr.image.
        File file = File.createTempFile("device-qr", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getAbsolutePath();
    }

    /** Picks an item of the Device tab's "more" menu. */
    protected void more(int item) {
        tab.findViewById(R.id.imageMore).performClick();
        idle(100);
        // The menu is the application's latest popup window, and its item list is the ListView
        // found in its content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        // The index serves as both position and id, and getChildAt assumes that row is already
        // laid out as a child of the list.
        list.performItemClick(list.getChildAt(item), item, item);
        idle(100);
    }

    protected static boolean isConnected() {
        return BLEManager.getInstance().isConnected();
    }

    protected static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Null when the id is not under root.
        return view == null ? null : view.getText().toString();
    }

    /** Whether a showing dialog has a text containing part. */
    protected static boolean dialogShows(String part) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checks only the latest dialog, and only while it is showing; false when no dialog
        // exists.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(part);
    }

    protected static void tapInDialog(String label) {
        // Finds the first view, depth first, whose whole text equals label; the assertion message
        // names the missing label.
        View button = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        assertNotNull("no " + label, button);
        button.performClick();
        idle(100);
    }

    /** The visible texts under a view, one a line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts add no line, so each line of the result is one non-empty text, in tree
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static View withText(View view, String label) {
        // Matches the whole text with contentEquals, while dialogShows matches a part; visibility
        // is not checked here.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }
}
