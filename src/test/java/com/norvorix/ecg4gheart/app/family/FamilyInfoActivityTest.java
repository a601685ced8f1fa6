/*
 * Drives the family screen, opened from the Mine tab, against the test server. The tests show an
 * existing family and its members, create a family with a photo, add a member found by phone, and
 * remove one after a confirm dialog. Families and users are set up on the server before the screen
 * opens, and each test waits for the screen to load before reading rows. memberRows scrolls the
 * list one row at a time so every holder exists. ReportListener counts the EventBus events with
 * action 27 that creating a family and removing a member must post.
 */
package com.norvorix.ecg4gheart.app.family;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.util.ACache;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FamilyInfoActivityTest extends AppTest {

    /** Opens the family screen from the Mine tab. */
    private FamilyInfoActivity openFamily(MainActivity main) {
        tapMineItem(main, MineFragment.ITEM_ACCOUNT);
        // Takes the next activity started by main, which must be FamilyInfoActivity.
        return next(main, FamilyInfoActivity.class);
    }

    /** The member rows, scrolled into view one by one. */
    private static List<View> memberRows(FamilyInfoActivity family) {
        // RecyclerView binds only rows near the viewport, so each position is scrolled to and
        // idled before its holder is read.
        RecyclerView list = family.findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle(0);
            // Without the scroll above, this lookup would return null for an unbound position.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows with no R.id.name view are left out, so the result holds member rows only.
            if (row.findViewById(R.id.name) != null) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String> memberNames(FamilyInfoActivity family) {
        List<String> names = new ArrayList<>();
        for (View row : memberRows(family)) {
            names.add(((TextView) row.findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** Text of a view on the screen; the header is only there while the list has members. */
    private static String text(FamilyInfoActivity family, int id) {
        TextView view = family.findViewById(id);
        // Returns an empty string instead of null when the view is absent, so equality checks made
        // while the screen loads simply fail and are tried again.
        return view == null ? "" : view.getText().toString();
    }

    private static String userId(Activity activity) {
        // The signed-in user's cached id; it is passed to addFamily so that this user is in the
        // family the server makes.
        return ACache.get(activity).getString("user_id");
    }

    @Test
    public void theFamilyShowsItsMembersAndCountsAndIsFullAtThree() {
        MainActivity main = signIn("13509000001", "王芳");
        // The signed-in user plus two registered users make three members.
        server.addFamily("王家", userId(main), server.registerUser("13509000002", "王强", null),
                server.registerUser("13509000003", "王丽", null));
        FamilyInfoActivity family = openFamily(main);
        // The count text appearing marks the end of loading; the other assertions read the screen
        // after it.
        waitFor(() -> "0次".equals(text(family, R.id.textLeft)));
        assertEquals("王家", text(family, R.id.familyName));
        assertEquals(List.of("王芳", "王强", "王丽"), memberNames(family));
        // At three members the add button is still shown but disabled.
        assertEquals(View.VISIBLE, family.findViewById(R.id.btnMemberAdd).getVisibility());
        assertFalse(family.findViewById(R.id.btnMemberAdd).isEnabled());
    }

    @Test
    public void withoutAFamilyTheUserCreatesOneWithAPhotoAndAName() {
        MainActivity main = signIn("13509000011", "李梅");
        // Album access needs this permission, granted before the photo is picked.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ReportListener reports = new ReportListener();
        FamilyInfoActivity family = openFamily(main);
        // A user without a family gets a create button; both checks are needed because it may be
        // absent or hidden until loading ends.
        waitFor(() -> family.findViewById(R.id.btnCreate) != null && family.findViewById(R.id.btnCreate).isShown());
        tap(family, R.id.btnCreate);
        FamilyCreateActivity create = nextForResult(family, FamilyCreateActivity.class);
        assertEquals("李梅", ((TextView) create.findViewById(R.id.textName)).getText().toString());
        type(create, R.id.edName, "李家");
        tap(create, R.id.btnCreate);
        // A name without a photo is refused with a toast.
        assertEquals("请选择家庭头像", toast());
        tap(create, R.id.iconFamily);
        tapInDialog(create.getString(R.string.select_from_album));
        answerPhoto(create);
        tap(create, R.id.btnCreate);
        waitFor(create::isFinishing);
        // After the create screen's result is returned, the family screen shows the new family
        // with only the creator in it.
        returnResult(create, family);
        waitFor(() -> "李家".equals(text(family, R.id.familyName)));
        assertEquals(List.of("李梅"), memberNames(family));
        assertTrue(family.findViewById(R.id.btnMemberAdd).isEnabled());
        // Creating the family posts exactly one action-27 event.
        assertEquals(1, reports.changes);
    }

    @Test
    public void aMemberIsFoundByPhoneAndAddedAndAnUnknownPhoneIsToldSo() {
        MainActivity main = signIn("13509000021", "赵刚");
        server.addFamily("赵家", userId(main));
        server.registerUser("13509000022", "赵敏", null);
        FamilyInfoActivity family = openFamily(main);
        waitFor(() -> family.findViewById(R.id.btnMemberAdd).isShown());
        tap(family, R.id.btnMemberAdd);
        FamilyMemberActivity member = nextForResult(family, FamilyMemberActivity.class);
        // An unregistered phone gives a toast and leaves the info panel hidden.
        type(member, R.id.edPhone, "13509000029");
        tap(member, R.id.btnSearch);
        waitFor(() -> "用户不存在".equals(toast()));
        assertFalse(member.findViewById(R.id.layoutInfo).isShown());
        type(member, R.id.edPhone, "13509000022");
        tap(member, R.id.btnSearch);
        waitFor(() -> member.findViewById(R.id.layoutInfo).isShown());
        assertEquals("赵敏", ((TextView) member.findViewById(R.id.textName)).getText().toString());
        // After a match, the search button shows the add label, and the same button then adds the
        // user.
        assertEquals(member.getString(R.string.add_count_member), ((TextView) member.findViewById(R.id.btnSearch)).getText().toString());
        tap(member, R.id.btnSearch);
        waitFor(member::isFinishing);
        returnResult(member, family);
        // The signed-in user stays first and the new member follows.
        waitFor(() -> memberNames(family).size() == 2);
        assertEquals(List.of("赵刚", "赵敏"), memberNames(family));
    }

    @Test
    public void aMemberIsRemovedAfterConfirmation() {
        MainActivity main = signIn("13509000031", "孙丽");
        server.addFamily("孙家", userId(main), server.registerUser("13509000032", "孙伟", null));
        ReportListener reports = new ReportListener();
        FamilyInfoActivity family = openFamily(main);
        waitFor(() -> memberNames(family).size() == 2);
        // Index 1 is the second member; the first attempt is cancelled and must leave both
        // members.
        memberRows(family).get(1).findViewById(R.id.textUnbind).performClick();
        tapInDialog(family.getString(R.string.cancel));
        assertEquals(2, memberNames(family).size());
        memberRows(family).get(1).findViewById(R.id.textUnbind).performClick();
        tapInDialog(family.getString(R.string.sure));
        waitFor(() -> memberNames(family).equals(List.of("孙丽")));
        // Only the confirmed removal is counted, so the cancel posted nothing.
        assertEquals(1, reports.changes);
    }

    /** The Report tab's member list listens for event 27. */
    public static class ReportListener {
        int changes;

        ReportListener() {
            EventBus.getDefault().register(this);
        }

        @Subscribe
        public void onMsgEvent(MsgEvent<?> event) {
            if (event.getAction() == 27) {
                changes++;
            }
        }
    }
}
