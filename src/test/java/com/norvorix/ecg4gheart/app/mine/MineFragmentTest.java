/*
 * Robolectric tests for the Mine tab. Each test signs in through the AppTest base class, opens the
 * tab, taps grid entries by their MineItem id and checks the Intent that was started, or the
 * dialog, log entry or file that results. The public static helpers openMine, tapItem, lastStarted
 * and texts are also called from MoreActivityTest and MyDoctorActivityTest. lastStarted empties
 * the queue of started screens, so tests call it once before a tap to throw away earlier starts.
 * The longer tests follow a profile edit through album pick, crop and save, and cached reports
 * through listing, opening and deletion.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.account.RealNameAuthActivity;
import com.norvorix.ecg4gheart.app.family.FamilyInfoActivity;
import com.norvorix.ecg4gheart.app.health.AidInfoActivity;
import com.norvorix.ecg4gheart.app.health.CurrentMedicationActivity;
import com.norvorix.ecg4gheart.app.health.ExaminationRecordActivity;
import com.norvorix.ecg4gheart.app.health.HabitsCustomsActivity;
import com.norvorix.ecg4gheart.app.health.HealthInfoActivity;
import com.norvorix.ecg4gheart.app.health.MedicalRecordsActivity;
import com.norvorix.ecg4gheart.app.health.ScreenServiceActivity;
import com.norvorix.ecg4gheart.app.mine.message.AppMessageActivity;
import com.norvorix.ecg4gheart.app.report.detail.ReportDetailActivity;
import com.norvorix.ecg4gheart.app.web.QuestionnaireActivity;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.model.MineItem;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MineFragmentTest extends AppTest {

    /** The Mine tab's page, opened by tapping its tab. */
    public static MineFragment openMine(MainActivity home) {
        // Takes the first child of the content frame as the page root and treats that root's last
        // child as the tab bar. The Mine tab is found only by its place, index 3 in that bar, so
        // reordering the tabs or the root's children breaks this lookup.
        ViewGroup root = (ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(3).performClick();
        // The pause lets the tab switch settle before the fragment list is read. Without it,
        // MineFragment may not be attached yet.
        idle(100);
        // Returns the first attached MineFragment. If none is attached, the search falls through
        // to the AssertionError below.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof MineFragment) return (MineFragment) f;
        }
        throw new AssertionError("no Mine page");
    }

    /** Taps the grid item with this id. */
    public static void tapItem(MineFragment mine, int id) {
        RecyclerView grid = mine.requireView().findViewById(R.id.recyclerView);
        // The adapter's data can hold entries that are not MineItem, so each entry is type-checked
        // before its id is compared. Matching is by id, not by position, so tests survive a change
        // in grid order.
        List<?> nodes = ((BaseQuickAdapter<?, ?>) grid.getAdapter()).getData();
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i) instanceof MineItem && ((MineItem) nodes.get(i)).id == id) {
                // findViewHolderForAdapterPosition returns null for a position that is not laid
                // out. Scrolling first and idling lets items below the visible area get a holder,
                // so the click cannot hit a null.
                grid.scrollToPosition(i);
                idle(10);
                grid.findViewHolderForAdapterPosition(i).itemView.performClick();
                idle(10);
                return;
            }
        }
        // An id that no grid entry carries fails the test instead of passing silently.
        throw new AssertionError("no item " + id);
    }

    /** The last screen started (screens started before it are dropped). */
    public static Intent lastStarted(Activity activity) {
        // Drains every started Intent and keeps only the last. It returns null when nothing was
        // started. Calling it also empties the queue, which is why tests call it with the result
        // ignored, to clear out earlier starts.
        Intent last = null;
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) last = i;
        return last;
    }

    /**
     * Walks the view tree depth first and appends each TextView's text followed by a newline. Any
     * TextView subclass counts as a leaf, and other non-group views add nothing. For example, a
     * group holding TextViews "A" and "B" gives "A\nB\n", which lets tests assert on neighbouring
     * texts in order.
     */
    public static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Opens the AlertDialog behind a row and presses its positive button, accepting whatever the
     * dialog has selected. The profile test below relies on those accepted values.
     */
    private static void pickFirst(Activity activity, int layout) {
        tap(activity, layout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void headerShowsTheUserAndEachGridItemOpensItsScreen() {
        // The header must show the signed-in name and the phone masked to its first three and last
        // four digits, so "13510000001" becomes "135****0001".
        MainActivity home = signIn("13510000001", "钱七");
        MineFragment mine = openMine(home);
        assertEquals("钱七", ((TextView) mine.requireView().findViewById(R.id.textName)).getText().toString());
        assertEquals("135****0001", ((TextView) mine.requireView().findViewById(R.id.textPhone)).getText().toString());
        // LinkedHashMap keeps insertion order, so the items are tapped in the order they were put
        // in. Ids 104 and 106 are left out because they start no screen here; they are checked
        // separately.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(100, RealNameAuthActivity.class);
        screens.put(101, WebViewActivity.class);
        screens.put(102, WebViewActivity.class);
        screens.put(103, WebViewActivity.class);
        screens.put(105, FamilyInfoActivity.class);
        screens.put(107, CacheDataActivity.class);
        screens.put(108, MoreActivity.class);
        screens.put(200, AidInfoActivity.class);
        screens.put(201, CurrentMedicationActivity.class);
        screens.put(202, MedicalRecordsActivity.class);
        screens.put(203, HealthInfoActivity.class);
        screens.put(204, ExaminationRecordActivity.class);
        screens.put(205, HabitsCustomsActivity.class);
        screens.put(207, QuestionnaireActivity.class);
        // Clears starts left over from sign-in so the first item's check reads only its own
        // Intent.
        lastStarted(home);
        for (Map.Entry<Integer, Class<?>> e : screens.entrySet()) {
            tapItem(mine, e.getKey());
            // Some items start their screen after a delay. peekNextStartedActivity waits without
            // consuming the Intent, so lastStarted can still read it.
            waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
            assertEquals("item " + e.getKey(), e.getValue().getName(), lastStarted(home).getComponent().getClassName());
        }
        tapItem(mine, 106);   // no USB stick attached
        // Item 106 starts no screen here. Instead it shows a dialog whose text includes
        // usb_open_fail.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(home.getString(R.string.usb_open_fail)));
        // The message icon in the header sits outside the grid and is clicked directly.
        mine.requireView().findViewById(R.id.imgMessage).performClick();
        assertEquals(AppMessageActivity.class.getName(), lastStarted(home).getComponent().getClassName());
    }

    @Test
    public void mallOrdersAndGuideOpenTheirWebPages() {
        MainActivity home = signIn("13510000002", "孙八");
        MineFragment mine = openMine(home);
        // The expected query embeds the userId stored in the cached user_model. Its parameter
        // order (appKey, userPhone, userId, from) must match the URL the item builds exactly.
        UserModel user = (UserModel) ACache.get(home).getAsObject("user_model");
        String query = "appKey=MALL_APP_KEY_PLACEHOLDER&userPhone=13510000002&userId=" + user.userId + "&from=android";
        String[] urls = {"https://mall.shop.example/shop?" + query, "https://mall.shop.example/order?" + query,
                "http://www.vendor.example/use-ecg"};
        int[] items = {101, 102, 103};
        lastStarted(home);
        for (int i = 0; i < items.length; i++) {
            tapItem(mine, items[i]);
            WebViewActivity web = launch(WebViewActivity.class, lastStarted(home));
            assertEquals(urls[i], shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
            // i == 2 is true only for the third page, the one without the query string. So only
            // that page shows the top bar; the other two pages must hide it.
            assertEquals(i == 2, web.findViewById(R.id.topBar).isShown());
        }
    }

    @Test
    public void customerServiceEntersTheChatWithTheUserId() {
        MainActivity home = signIn("13510000003", "李九");
        MineFragment mine = openMine(home);
        String userId = ACache.get(home).getString("user_id");
        // Item 104 is checked through the log, not through a started screen. The last entry under
        // the "Udesk" tag must carry the user id between spaces, as sdk_token and with the phone
        // number.
        tapItem(mine, 104);
        List<ShadowLog.LogItem> chat = ShadowLog.getLogsForTag("Udesk");
        assertFalse(chat.isEmpty());
        String entry = chat.get(chat.size() - 1).msg;
        assertTrue(entry, entry.contains(" " + userId + " "));
        assertTrue(entry, entry.contains("sdk_token=" + userId));
        assertTrue(entry, entry.contains("cellphone=13510000003"));
    }

    @Test
    public void editingTheProfileSavesItAndRefreshesTheHeader() throws IOException {
        MainActivity home = signIn("13510000004", "周十");
        MineFragment mine = openMine(home);
        ImageView head = mine.requireView().findViewById(R.id.imgHead);
        // Keeps the current drawable so the end of the test can tell by identity that the header
        // picture was replaced.
        Object before = head.getDrawable();
        while (shadowOf(home).getNextStartedActivityForResult() != null) ;
        mine.requireView().findViewById(R.id.layoutInfo).performClick();
        // The loop above drained older for-result requests, so the next one is the edit screen
        // opened by tapping layoutInfo. Its intent is kept so the result can be delivered back to
        // home at the end.
        ShadowActivity.IntentForResult edit = shadowOf(home).getNextStartedActivityForResult();
        BaseInfoActivity info = launch(BaseInfoActivity.class, edit.intent);
        // The name field is read-only on this screen.
        assertFalse(info.findViewById(R.id.edName).isEnabled());
        // Accepting each dialog's selection gives the sex, height and weight asserted after
        // saving.
        pickFirst(info, R.id.layoutSex);
        pickFirst(info, R.id.layoutBirthday);
        pickFirst(info, R.id.layoutHeight);
        pickFirst(info, R.id.layoutWeight);
        pickFirst(info, R.id.layoutPacemaker);

        // a new head picture from the album, cropped
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Storage permission was granted just above, so choosing the album option issues the pick
        // request directly.
        tap(info, R.id.layoutHeadImage);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The matching TextView may not be clickable itself, so the loop walks up to the first
        // clickable parent, the row.
        View album = findText(sheet.getWindow().getDecorView(), info.getString(R.string.select_from_album));
        while (!album.isClickable()) album = (View) album.getParent();
        album.performClick();
        // Entries with a negative request code are plain starts, not for-result requests. They are
        // skipped until the pick request is reached.
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        while (pick.requestCode < 0) pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // An 80×60 red PNG in the cache directory stands in as the album photo. Its file Uri is
        // returned as the pick result.
        File photo = new File(info.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The pick result makes the screen ask for a crop. UCropActivity is launched on that
        // request, and its result code and Intent are fed back as the crop result.
        ShadowActivity.IntentForResult crop = shadowOf(info).getNextStartedActivityForResult();
        UCropActivity cropper = launch(UCropActivity.class, crop.intent);
        shadowOf(info).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());

        tap(info, R.id.save);
        // Saving finishes the screen only after its work completes, so the test waits for
        // isFinishing.
        waitFor(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        UserModel user = (UserModel) ACache.get(home).getAsObject("user_model");
        assertEquals(home.getString(R.string.man), user.sex);
        assertEquals("175", user.height);
        assertEquals("60", user.weight);
        // The saved head picture URL must point at the local test server's /files/ path, which
        // shows the cropped image was uploaded there.
        assertTrue(user.headPic, user.headPic.startsWith("http://127.0.0.1:" + server.port() + "/files/"));

        // Delivering RESULT_OK for the edit request makes the header reload. The wait ends only
        // when a different BitmapDrawable whose bitmap is 60 wide is shown.
        shadowOf(home).receiveResult(edit.intent, Activity.RESULT_OK, null);
        waitFor(() -> head.getDrawable() != before && head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 60);
    }

    @Test
    public void cachedReportsAreListedOpenTheirDetailAndCanBeDeleted() throws IOException {
        MainActivity home = signIn("13510000005", "吴十一");
        String userId = ACache.get(home).getString("user_id");
        File dir = new File(home.getFilesDir(), "report_data");
        // mkdirs returns false if the directory already exists, so this assert also requires that
        // no report cache exists yet.
        assertTrue(dir.mkdirs());
        // reports the detail screen downloaded before: userId&id&ecgType&time&fileName
        write(new File(dir, userId + "&7&holter&2026-05-01 08:00:00&H0501.pdf"), "%PDF-1.4 holter");
        // This file's first field is another user's id, so the list must leave it out. The
        // assertion that its date is absent checks exactly that.
        write(new File(dir, "someone-else&8&timer&2026-05-02 09:00:00&T0502.pdf"), "%PDF-1.4 other");
        MineFragment mine = openMine(home);
        lastStarted(home);
        tapItem(mine, 107);
        CacheDataActivity cache = launch(CacheDataActivity.class, lastStarted(home));
        RecyclerView list = cache.findViewById(R.id.recyclerView);
        String rows = texts(list);
        // A row shows the holter_report label, then only the date part of the time field, without
        // the clock time.
        assertTrue(rows, rows.contains(cache.getString(R.string.holter_report) + "\n2026-05-01\n"));
        assertFalse(rows, rows.contains("2026-05-02"));
        // Outside edit mode, tapping a row opens the report detail with the file's last field as
        // fileName.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = lastStarted(cache);
        assertEquals("H0501.pdf", intent.getStringExtra("fileName"));
        ReportDetailActivity detail = launch(ReportDetailActivity.class, intent);
        idle(100);
        // The detail screen's tips text starts with the file name followed by two spaces.
        assertTrue(((TextView) detail.findViewById(R.id.textTips)).getText().toString().startsWith("H0501.pdf  "));

        // edit mode: a tap selects, delete asks first and removes the file
        cache.findViewById(R.id.right).performClick();
        // Delete with nothing selected only shows the no_files_selected toast.
        tap(cache, R.id.textDelete);
        assertEquals(cache.getString(R.string.no_files_selected), toast());
        // In edit mode a tap selects the row instead of opening it, so no screen is started.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertNull(lastStarted(cache));
        tap(cache, R.id.textDelete);
        // Delete asks for confirmation first. The row holding the "sure" text is found and clicked
        // through its clickable parent.
        View sure = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cache.getString(R.string.sure));
        while (!sure.isClickable()) sure = (View) sure.getParent();
        sure.performClick();
        // Only the selected file is removed. The other user's file stays on disk.
        assertFalse(new File(dir, userId + "&7&holter&2026-05-01 08:00:00&H0501.pdf").exists());
        assertTrue(new File(dir, "someone-else&8&timer&2026-05-02 09:00:00&T0502.pdf").exists());
    }

    /**
     * Writes the text as UTF-8, and try-with-resources closes the stream even if the write fails.
     */
    private static void write(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string. contentEquals
     * compares any CharSequence, including styled text. Returns null when no view matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
