/*
 * Robolectric tests for the doctor screen, reached through Mine, item 108 and More. scan simulates
 * a QR scan: it clicks the toolbar button, checks the scanner request and returns the code text in
 * the "mac" extra. Codes of the form "uid:name" bind a doctor, and the newest binding shows first
 * under the current header while older ones move under the history header. Tapping the current
 * doctor logs into the IM SDK and opens a chat, which is checked through the TUICore log tag.
 */
package com.norvorix.ecg4gheart.app.mine.doctor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.github.chrisbanes.photoview.PhotoView;
import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.app.mine.MineFragmentTest;
import com.norvorix.ecg4gheart.app.mine.MoreActivity;
import com.norvorix.ecg4gheart.ble.QRScannerActivity;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tuicore.TUILogin;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyDoctorActivityTest extends AppTest {

    private static String row(RecyclerView list, int position, int id) {
        // Reads a text from the row at this adapter position. The row must be laid out, or the
        // holder is null.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    private static int count(RecyclerView list) {
        // Idles first so pending list updates land, then counts the adapter's data rather than the
        // visible views.
        idle(10);
        return ((BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size();
    }

    /** Scans a doctor's code: the scanner screen opens for a result and returns the code's text. */
    private static void scan(MyDoctorActivity doctors, String code) {
        // The toolbar's right button starts the scanner for a result. Entries with a negative
        // request code are plain starts and are skipped.
        doctors.findViewById(R.id.right).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(doctors).getNextStartedActivityForResult();
        while (scanner.requestCode < 0) scanner = shadowOf(doctors).getNextStartedActivityForResult();
        assertEquals(QRScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        assertEquals(doctors.getString(R.string.scan_doctor_rq_code), scanner.intent.getStringExtra("title"));
        // The scanned text comes back in the "mac" extra, the same key the scanner uses for device
        // codes.
        shadowOf(doctors).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("mac", code));
    }

    @Test
    public void bindDoctorsByScanningReadTheHelpAndChatWithTheCurrentOne() {
        MainActivity home = signIn("13510000021", "冯一");
        MineFragment mine = MineFragmentTest.openMine(home);
        MineFragmentTest.lastStarted(home);
        MineFragmentTest.tapItem(mine, 108);
        MoreActivity more = launch(MoreActivity.class, MineFragmentTest.lastStarted(home));
        tap(more, R.id.layoutDoctor);
        MyDoctorActivity doctors = next(more, MyDoctorActivity.class);
        RecyclerView list = doctors.findViewById(R.id.recyclerView);
        // With no bound doctor, the list shows a tips view with no_data.
        waitFor(() -> list.findViewById(R.id.textTips) != null);
        assertEquals(doctors.getString(R.string.no_data), ((TextView) list.findViewById(R.id.textTips)).getText().toString());

        tap(doctors, R.id.layoutQuestion);   // the help page
        DoctorDescActivity help = next(doctors, DoctorDescActivity.class);
        // The help page must load its picture into the PhotoView.
        assertTrue(((PhotoView) help.findViewById(R.id.photoView)).getDrawable() != null);

        // Camera permission is granted so the scan button goes straight to the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan(doctors, "D001:王医生");
        waitFor(() -> count(list) == 1 && "王医生".equals(row(list, 0, R.id.name)));
        assertEquals("当前关联医生", row(list, 0, R.id.header));
        scan(doctors, "not a doctor code");   // no "uid:name": nothing is sent
        scan(doctors, "D002:李医生");
        // The new doctor takes position 0, and the earlier one moves to position 1 under the
        // history header.
        waitFor(() -> count(list) == 2 && "李医生".equals(row(list, 0, R.id.name)));
        assertEquals("历史关联医生", row(list, 1, R.id.header));
        assertEquals("王医生", row(list, 1, R.id.name));

        // the current doctor's chat: the IM account is imported and signed, the user logged in
        TUILogin.logout(null);
        idle(10);
        // Tapping the current doctor signs the user back into the IM SDK and opens the chat. The
        // last TUICore log entry must name the chat activity, the uid before the colon as chatId
        // and the name after it as chatName.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> !ShadowLog.getLogsForTag("TUICore").isEmpty());
        assertEquals(V2TIMManager.V2TIM_STATUS_LOGINED, V2TIMManager.getInstance().getLoginStatus());
        List<ShadowLog.LogItem> chat = ShadowLog.getLogsForTag("TUICore");
        String entry = chat.get(chat.size() - 1).msg;
        assertTrue(entry, entry.contains("TUIC2CChatActivity"));
        assertTrue(entry, entry.contains("chatId=D002"));
        assertTrue(entry, entry.contains("chatName=李医生"));
    }
}
