/*
 * Exercises the first-aid card reached from the Mine tab: adding and editing emergency contacts,
 * the name-and-phone check, and the limit of four contacts. addContact goes through the add
 * screen, returns its result by hand and waits for the list to grow by exactly one row, so calls
 * to it can be chained.
 */
package com.norvorix.ecg4gheart.app.health;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class AidInfoActivityTest extends HealthTest {

    private AidInfoActivity openCard(String phone) {
        MainActivity main = signIn(phone, "急救");
        tapMineItem(main, MineFragment.ITEM_AID);
        return next(main, AidInfoActivity.class);
    }

    private void addContact(AidInfoActivity aid, String name, String phone) {
        // Counts the rows first so the wait below can check for exactly one more.
        int before = rows(aid, R.id.recyclerView);
        tap(aid, R.id.addContacts);
        ContactsAddActivity add = next(aid, ContactsAddActivity.class);
        type(add, R.id.editName, name);
        type(add, R.id.editPhone, phone);
        tap(add, R.id.btnSave);
        waitFor(add::isFinishing);
        returnResult(add, aid);
        waitFor(() -> rows(aid, R.id.recyclerView) == before + 1);
    }

    private static String contactPhone(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.textPhone)).getText().toString();
    }

    @Test
    public void aContactIsAddedToTheFirstAidCardAndEdited() {
        AidInfoActivity aid = openCard("13508100001");
        // The card shows the signed-in phone with its middle four digits masked.
        assertEquals("135****0001", text(aid, R.id.textPhone));
        addContact(aid, "张三", "13900000001");
        RecyclerView list = aid.findViewById(R.id.recyclerView);
        assertEquals("13900000001", contactPhone(list, 0));

        row(list, 0).findViewById(R.id.iconEdit).performClick();
        ContactsAddActivity edit = next(aid, ContactsAddActivity.class);
        assertEquals("张三", text(edit, R.id.editName));
        type(edit, R.id.editPhone, "13900000002");
        tap(edit, R.id.btnSave);
        waitFor(edit::isFinishing);
        returnResult(edit, aid);
        waitFor(() -> contactPhone(list, 0).equals("13900000002"));
        // Editing replaces the contact instead of adding one, so there is still one row.
        assertEquals(1, rows(aid, R.id.recyclerView));
    }

    @Test
    public void aContactNeedsNameAndPhoneAndTheCardHoldsFour() {
        AidInfoActivity aid = openCard("13508100002");
        tap(aid, R.id.addContacts);
        ContactsAddActivity add = next(aid, ContactsAddActivity.class);
        type(add, R.id.editName, "张三");
        tap(add, R.id.btnSave);
        assertEquals(add.getString(R.string.name_or_phone_not_null), toast());
        assertFalse(add.isFinishing());
        // Closed by hand because the refused save left the add screen open.
        add.finish();

        for (int i = 1; i <= 4; i++) {
            // The phones differ only in their last digit, 1 to 4.
            addContact(aid, "联系人" + i, "1390000001" + i);
        }
        tap(aid, R.id.addContacts);
        assertEquals("最多只能添加4个联系人", toast());
        // At four contacts, the tap shows a toast and starts no activity.
        assertNull(shadowOf(aid).getNextStartedActivity());
    }
}
