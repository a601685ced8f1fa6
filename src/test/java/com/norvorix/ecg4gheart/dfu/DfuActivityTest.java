/*
 * Runs the firmware update screen end to end. The recorder is bound and connected, and the update
 * is opened from the firmware row of the Mine tab's "more" screen once the recorder charges. The
 * first case accepts a newer firmware, waits for the download and plays DfuService with no device
 * answering until the error shows, then follows the service's notification back to the screen. The
 * second case has the recorder already on the latest version.
 */
package com.norvorix.ecg4gheart.dfu;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.device.RecorderTest;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.app.mine.MineListAdapter;
import com.norvorix.ecg4gheart.app.mine.MoreActivity;
import com.norvorix.ecg4gheart.model.MineItem;
import com.norvorix.ecg4gheart.serivce.DfuService;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.recorder.Recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DfuActivityTest extends RecorderTest {

    /** Mine tab, "more": the screen with the firmware row. */
    private MoreActivity openMore() {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(3);
        idle(100);
        RecyclerView list = find(page(MineFragment.class), RecyclerView.class);
        MineListAdapter adapter = (MineListAdapter) list.getAdapter();
        // Rows that are not MineItem are skipped; the matching row is scrolled to first because
        // RecyclerView only holds view holders for rows on screen, so
        // findViewHolderForAdapterPosition would give null for one off screen.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof MineItem && ((MineItem) adapter.getItem(i)).id == MineFragment.ITEM_MORE) {
                list.scrollToPosition(i);
                idle(100);
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
                return next(main, MoreActivity.class);
            }
        }
        throw new AssertionError("no \"more\" item");
    }

    /** Lets the app and the recorder run for millis of the app's clock. */
    private static void pass(long millis) {
        // The deadline is fixed once: with uptime 10000 and millis 1500 the wait ends as soon as
        // uptime reaches 11500.
        long until = SystemClock.uptimeMillis() + millis;
        waitFor(() -> SystemClock.uptimeMillis() >= until);
    }

    /** A recorder with older firmware, connected and charging; firmware row of "more" tapped. */
    private DfuActivity openFirmwareUpdate(String phone) throws Exception {
        // 1.1.0 is newer than the 1.0.0 the recorder reports, as the first test reads off the
        // screen.
        server.setLatestFirmware("BENECARE_U", "1.1.0");
        bindAndConnect(phone);
        waitFor(() -> tab.findViewById(R.id.textNewVersion).getVisibility() == View.VISIBLE);
        MoreActivity more = openMore();
        tap(more, R.id.layoutFirmware);
        assertEquals("请在充电状态下进行升级操作！", toast());
        Recorder.get().setCharging(true);
        // Gives the app 1.5 s of its clock to learn that the recorder now charges before the row
        // is tapped again.
        pass(1500);
        tap(more, R.id.layoutFirmware);
        return next(more, DfuActivity.class);
    }

    /**
     * Starts the DfuService that DfuActivity asked for, as Android would. No DFU target is there: each
     * connection attempt ends as Android reports a device that does not answer (GATT status 133), and
     * the service's own retries are started as Android would start them.
     */
    private static void runDfuServiceWithoutTarget(DfuActivity dfu, View screen) {
        Application app = RuntimeEnvironment.getApplication();
        // Counts the GATT connections already failed; it is an array so the lambda can change it.
        int[] answered = {0};
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                assertEquals(DfuService.class.getName(), intent.getComponent().getClassName());
                Robolectric.buildService(DfuService.class, intent).create().startCommand(0, 1);
                target[0] = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
            }
            // Comparing the number of GATT objects with answered fails each new connection attempt
            // exactly once with status 133.
            if (target[0] != null && shadowOf(target[0]).getBluetoothGatts().size() > answered[0]) {
                answered[0]++;
                shadowOf(target[0]).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED);
            }
            return dfu.getString(R.string.firmware_upgrade_error).equals(text(screen, R.id.textTips));
        });
        assertTrue("the service never tried to reach the DFU target", answered[0] > 0);
    }

    /**
     * Static because the static helper sets it; it holds the device at the address the DFU intent
     * named.
     */
    private static final BluetoothDevice[] target = new BluetoothDevice[1];

    @Test
    public void aNewerFirmwareIsDownloadedAndRunsThroughTheDfuService() throws Exception {
        DfuActivity dfu = openFirmwareUpdate("13512000001");
        View screen = dfu.getWindow().getDecorView();
        assertEquals("1.0.0", text(screen, R.id.textVersion));
        waitFor(() -> dialogShows("检测到新的固件版本1.1.0，是否立即升级？"));
        tapInDialog(dfu.getString(R.string.sure));
        waitFor(() -> (dfu.getString(R.string.firmware_downloading) + " 100%").equals(text(screen, R.id.textTips)));
        // Back during the upgrade only asks the user to wait, and confirming that must leave the
        // screen open.
        dfu.onBackPressed();
        assertTrue(dialogShows(dfu.getString(R.string.being_upgraded_wait_until_completed)));
        tapInDialog(dfu.getString(R.string.sure));
        assertFalse(dfu.isFinishing());
        waitFor(() -> dfu.getString(R.string.waiting_for_upgrade).equals(text(screen, R.id.textTips)));

        runDfuServiceWithoutTarget(dfu, screen);
        dfu.onBackPressed();
        assertTrue(dfu.isFinishing());

        // The service's notification opens NotificationActivity, which returns to the update screen.
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns only an existing PendingIntent (matched by component, extras
        // ignored), so this finds the one the notification registered, or null if none was made.
        PendingIntent tap = PendingIntent.getActivity(app, 0, new Intent(app, NotificationActivity.class),
                PendingIntent.FLAG_NO_CREATE);
        tap.send();
        NotificationActivity notification = launch(NotificationActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(notification.isFinishing());
        Intent back = shadowOf(notification).getNextStartedActivity();
        assertEquals(DfuActivity.class.getName(), back.getComponent().getClassName());
        // Only the extra names are compared, not their values.
        assertEquals(shadowOf(tap).getSavedIntent().getExtras().keySet(), back.getExtras().keySet());
    }

    @Test
    public void theLatestFirmwareNeedsNoUpdate() throws Exception {
        // Set before Recorder.reset() so the recreated recorder reports 1.1.0.
        System.setProperty("ecg.recorder.version", "1.1.0");
        Recorder.reset();
        bindAndConnect("13512000002");
        MoreActivity more = openMore();
        Recorder.get().setCharging(true);
        pass(1500);
        tap(more, R.id.layoutFirmware);
        DfuActivity dfu = next(more, DfuActivity.class);
        waitFor(() -> dialogShows(dfu.getString(R.string.latest_firmware_version)));
        tapInDialog(dfu.getString(R.string.sure));
        assertTrue(dfu.isFinishing());
    }
}
