/*
 * Tests copying recorder files from a USB stick. A temporary folder stands for the stick through
 * the ecg.usb.dir property, a UsbDevice is registered with ShadowUsbManager, and the USB
 * broadcasts are sent by hand. The cases cover the permission request from the Mine tab, the list
 * of ECG files on the copy page, a copy that goes to the report tab and is uploaded, and a copy
 * whose source file has gone. Helpers for finding texts, answering dialogs and reading upload
 * states come from EcgFileFragmentTest.
 */
package com.norvorix.ecg4gheart.oss;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.report.EcgFileFragment;
import com.norvorix.ecg4gheart.util.ACache;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.answer;
import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.findText;
import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.localFolder;
import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.page;
import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.status;
import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.tab;
import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.tapText;
import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.waitUploaded;
import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.write;
import static com.norvorix.ecg4gheart.app.report.EcgFileFragmentTest.writeEcg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callConstructor;

public class OtgFileCopyActivityTest extends AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * A fresh folder for each test, made by the TemporaryFolder rule.
     */
    private File stick;

    @Before
    public void stickFolder() throws Exception {
        stick = temp.newFolder("stick");
        // Cleared after each test, so later tests fall back to the app's default USB folder.
        System.setProperty("ecg.usb.dir", stick.getPath());
    }

    @After
    public void noStick() {
        System.clearProperty("ecg.usb.dir");
    }

    /** Plugs a USB stick into the phone; the app may use it when permitted. */
    private UsbDevice plugIn(boolean permitted) throws Exception {
        // IUsbSerialReader is not in the public SDK, so it is loaded by name, and a proxy that
        // answers every call with null fills its slot in the UsbDevice constructor.
        Class<?> serialReader = Class.forName("android.hardware.usb.IUsbSerialReader");
        UsbDevice device = callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x0781), ClassParameter.from(int.class, 0x5567),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "SanDisk"), ClassParameter.from(String.class, "Cruzer"),
                ClassParameter.from(String.class, "1.00"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[0]),
                new ClassParameter(serialReader, Proxy.newProxyInstance(serialReader.getClassLoader(),
                        new Class<?>[]{serialReader}, (proxy, method, args) -> null)),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
        // permitted decides whether the shadow reports that the app may use this device.
        usb().addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private static ShadowUsbManager usb() {
        return shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
    }

    private static void broadcast(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Runs what the broadcast queued on the main looper before the test goes on.
        idle(0);
    }

    /** Puts recorder files on the stick, written for the signed-in user; later names are newer. */
    private void fillStick(Activity activity, String... names) {
        String userId = ACache.get(activity).getAsString("user_id");
        // Times start an hour back and step by a minute, so three names get modification times 59,
        // 58 and 57 minutes ago, and the last name is the newest.
        long time = System.currentTimeMillis() - 3600_000L;
        for (String name : names) {
            writeEcg(stick, name, userId).setLastModified(time += 60_000);
        }
    }

    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void mineUsbItemAsksPermissionThenTheCopyPageListsTheEcgFiles() throws Exception {
        MainActivity main = signIn("13511000011", "李雷");
        tab(main, 3);
        // the USB item is below the first screenful of the grid
        View item = findText(main.getWindow().getDecorView(), "亲情账号");
        // Climbs from the found text to the enclosing RecyclerView and scrolls it by its own
        // height.
        while (!(item instanceof RecyclerView)) {
            item = (View) item.getParent();
        }
        item.scrollBy(0, item.getHeight());
        idle(0);
        tapText(main.getWindow().getDecorView(), "USB设备");
        assertNotNull(findText(dialog(), "请确认手机支持OTG功能，并且U盘已正常连接"));
        answer("确定");

        // Of the stick's five files only two are listed later: the plain .ecg and the .mss, not
        // the _1 copy, the dot-file or the text file.
        fillStick(main, "20240301080000.mss", "20240302080000.ecg", "20240302080000_1.ecg", ".20240303080000.ecg");
        write(new File(stick, "readme.txt"), new byte[10]);
        UsbDevice device = plugIn(false);
        tapText(main.getWindow().getDecorView(), "USB设备");
        // Without permission the tap must not open the copy page.
        assertNull(shadowOf(main).getNextStartedActivity());
        // the user allows the app to use the stick
        usb().addOrUpdateUsbDevice(device, true);
        // Granting permission and then sending the app's permission action plays the user's
        // consent; the copy page opens from it.
        broadcast("com.norvorix.ecg4gheart.USB_PERMISSION", device);
        OtgFileCopyActivity copy = next(main, OtgFileCopyActivity.class);

        RecyclerView list = copy.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2 && findText(list.getChildAt(1), "01:02:05") != null);
        assertNotNull(findText(list.getChildAt(0), "20240302080000.ecg"));
        assertNotNull(findText(list.getChildAt(1), "20240301080000.mss"));
        assertEquals("未上传", status(list, "20240302080000.ecg"));

        // Unplugging the stick makes the page warn and close once the warning is confirmed.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertNotNull(findText(dialog(), "检测到外部存储设备已断开，页面即将关闭"));
        answer("确定");
        assertTrue(copy.isFinishing());
    }

    @Test
    public void copiedFileGoesToTheReportTabForUpload() throws Exception {
        MainActivity main = signIn("13511000012", "李雷");
        fillStick(main, "20240302080000.ecg");
        UsbDevice device = plugIn(true);
        // With permission already granted, the attach broadcast alone opens the copy page.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        OtgFileCopyActivity copy = next(main, OtgFileCopyActivity.class);
        RecyclerView list = copy.findViewById(R.id.recyclerView);
        waitFor(() -> findText(list, "01:02:05") != null);

        tapText(list, "20240302080000.ecg");
        answer("确定");
        File copied = new File(localFolder(), "20240302080000.ecg");
        waitFor(() -> findText(dialog(), "文件复制成功\n请在报告-心电文件中查看") != null);
        // The latest dialog is the success message, so the progress dialog is searched among all
        // dialogs shown.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().stream()
                .filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertEquals(100, progress.getProgress());
        assertArrayEquals(Files.readAllBytes(new File(stick, "20240302080000.ecg").toPath()), Files.readAllBytes(copied.toPath()));

        tapText(copy.getWindow().getDecorView(), "上传");
        assertTrue(copy.isFinishing());
        // Robolectric does not pass results between activities by itself, so MainActivity is
        // handed RESULT_OK for the copy page, after which the ECG file page must show.
        shadowOf(main).receiveResult(new Intent(main, OtgFileCopyActivity.class), Activity.RESULT_OK, null);
        idle(0);
        View files = page(main, EcgFileFragment.class);
        assertTrue(files.isShown());
        waitFor(() -> "未上传".equals(status(files, "20240302080000.ecg")));

        // uploaded, the file shows as such on the stick
        tapText(files, "20240302080000.ecg");
        answer("确定");
        waitUploaded(files, "20240302080000.ecg");
        // Attaching the stick again reopens the copy page, where the uploaded file must show as
        // uploaded.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        RecyclerView again = next(main, OtgFileCopyActivity.class).findViewById(R.id.recyclerView);
        waitFor(() -> "已上传".equals(status(again, "20240302080000.ecg")));
    }

    @Test
    public void aCopyThatCannotReadTheStickShowsItsErrorAndClosesThePage() throws Exception {
        MainActivity main = signIn("13511000013", "李雷");
        fillStick(main, "20240302080000.ecg");
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, plugIn(true));
        OtgFileCopyActivity copy = next(main, OtgFileCopyActivity.class);
        RecyclerView list = copy.findViewById(R.id.recyclerView);
        waitFor(() -> findText(list, "01:02:05") != null);

        // Deleting the source after it was listed makes the copy fail while reading it.
        new File(stick, "20240302080000.ecg").delete();
        tapText(list, "20240302080000.ecg");
        answer("确定");
        waitFor(() -> findText(dialog(), "文件20240302080000.ecg复制过程中连接错误，请检查设备连接情况！") != null);
        answer("确定");
        assertTrue(copy.isFinishing());
        // A failed copy must leave the local folder empty.
        assertEquals(0, localFolder().list().length);
    }
}
