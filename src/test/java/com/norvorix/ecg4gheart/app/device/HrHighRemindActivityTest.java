/*
 * Tests the heart-rate alarm screen reached from the device tab's more menu. Thresholds are picked
 * in number-picker dialogs and written to ACache on back press; with a threshold missing, back is
 * refused and nothing is saved. openAlarmSettings binds by scan, waits for the connected view,
 * then opens the third menu entry.
 */
package com.norvorix.ecg4gheart.app.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import androidx.appcompat.widget.SwitchCompat;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.util.ACache;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HrHighRemindActivityTest extends RecorderTest {

    private HrHighRemindActivity openAlarmSettings(String phone) throws Exception {
        openDeviceTab(phone);
        // The device record is set before the scan; the helper then waits until the connected view
        // shows deviceName.
        server.setDevice(MAC, 1, 1, "");
        scan(MAC);
        // deviceName only exists once the connected view has replaced the bind view.
        waitFor(() -> tab.findViewById(R.id.deviceName) != null);
        more(2);
        return next(main, HrHighRemindActivity.class);
    }

    /** Taps a threshold row and picks a value in its picker. */
    private static void pick(HrHighRemindActivity screen, int row, String value) {
        tap(screen, row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        // NumberPicker values index its displayed strings, so the wanted label is turned into its
        // index. For example, with displayed values 100, 110 and 120, picking "120" sets 2.
        picker.setValue(java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(value));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the main looper time to handle the dialog's dismissal and the row update.
        idle(100);
    }

    @Test
    public void thresholdsAreSavedOnBackAndReadBack() throws Exception {
        HrHighRemindActivity screen = openAlarmSettings("13505000021");
        ((SwitchCompat) screen.findViewById(R.id.switchHigh)).setChecked(true);
        pick(screen, R.id.layoutHigh1, "120");
        pick(screen, R.id.layoutHigh2, "50");
        // Nothing is saved until back is pressed, when both thresholds are checked and stored.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        ACache cache = ACache.get(main);
        // The switch being on is stored as the string "1".
        assertEquals("1", cache.getString("hr_open"));
        assertEquals("120", cache.getString("hr_remind_value1"));
        assertEquals("50", cache.getString("hr_remind_value2"));

        more(2);
        HrHighRemindActivity again = next(main, HrHighRemindActivity.class);
        assertTrue(((SwitchCompat) again.findViewById(R.id.switchHigh)).isChecked());
        // Reopening reads the stored thresholds back into both value labels.
        assertEquals("120", text(again.getWindow().getDecorView(), R.id.textValue1));
        assertEquals("50", text(again.getWindow().getDecorView(), R.id.textValue2));
    }

    @Test
    public void anAlarmWithoutThresholdsIsNotSaved() throws Exception {
        HrHighRemindActivity screen = openAlarmSettings("13505000022");
        ((SwitchCompat) screen.findViewById(R.id.switchHigh)).setChecked(true);
        // Only the first threshold is chosen, so back is refused with a toast, the screen stays
        // open and no value is cached.
        pick(screen, R.id.layoutHigh1, "130");
        screen.onBackPressed();
        assertEquals(screen.getString(R.string.complete_the_threshold_selection), toast());
        assertFalse(screen.isFinishing());
        assertNull(ACache.get(main).getString("hr_remind_value1"));
    }
}
