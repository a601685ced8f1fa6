/*
 * Drives the scan screen against the recorder that RecorderTest provides. The device found must be
 * listed with its name and RecorderTest's MAC, and tapping it must connect, report success in a
 * dialog and close the screen. A second case switches the Bluetooth adapter off first and expects
 * an offer to switch it on.
 */
package com.norvorix.ecg4gheart.ble;

import android.bluetooth.BluetoothAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.device.RecorderTest;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BleScanActivity: nothing in the app starts it, so it is started directly. */
public class BleScanActivityTest extends RecorderTest {

    @Test
    public void theScanListsTheRecorderAndATapConnectsIt() {
        BleScanActivity scan = launch(BleScanActivity.class);
        RecyclerView list = scan.findViewById(R.id.recyclerView);
        BleListAdapter adapter = (BleListAdapter) list.getAdapter();
        // The list fills only once the scan has found the device, so the test polls until exactly
        // one row is there.
        waitFor(() -> adapter.getData().size() == 1);
        BleDevice device = adapter.getItem(0);
        assertEquals("benecare U", device.getName());
        assertEquals(MAC, device.getMac());
        scan.onItemClick(adapter, list, 0);
        waitFor(() -> dialogShows(scan.getString(R.string.connect_success)));
        assertTrue(isConnected());
        waitFor(scan::isFinishing);
        // Ends the connection on the shared BLEManager instance so the next test starts
        // disconnected.
        BLEManager.getInstance().disConnected();
    }

    @Test
    public void withBluetoothOffItOffersToTurnItOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleScanActivity scan = launch(BleScanActivity.class);
        assertTrue(dialogShows(scan.getString(R.string.bluetooth_enable_need_turn_on)));
        tapInDialog(scan.getString(R.string.open));
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
