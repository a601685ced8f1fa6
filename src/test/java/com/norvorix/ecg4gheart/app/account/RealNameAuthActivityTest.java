/*
 * Walks the real-name verification screen in one test. The button reports missing fields in order
 * (name, ID type, ID number), and a date comes from a date dialog. Once verified, the form is
 * read-only, and reopening it shows the saved values. Both profile screens still open afterwards.
 */
package com.norvorix.ecg4gheart.app.account;

import android.widget.TextView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.health.HealthInfoActivity;
import com.norvorix.ecg4gheart.app.mine.BaseInfoActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.util.ACache;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RealNameAuthActivityTest extends AppTest {

    private static String text(RealNameAuthActivity auth, int id) {
        return ((TextView) auth.findViewById(id)).getText().toString();
    }

    @Test
    public void theRealNameIsVerifiedOnceNameTypeAndNumberAreGivenAndThenShownReadOnly() {
        MainActivity main = signIn("13504000301", "陈晨");
        tapMineItem(main, MineFragment.ITEM_AUTH);
        RealNameAuthActivity auth = next(main, RealNameAuthActivity.class);
        assertFalse(auth.findViewById(R.id.textRealDone).isShown());
        tap(auth, R.id.btnAuth);
        assertEquals(auth.getString(R.string.input_you_real_name), toast());
        type(auth, R.id.edName, "陈晨");
        tap(auth, R.id.btnAuth);
        assertEquals(auth.getString(R.string.select_id_type), toast());
        tap(auth, R.id.layoutIdType);
        // The ID type is chosen by its displayed label, but the cache keeps a different stored
        // value for it (checked below).
        tapInDialog("港澳居民来往内地通行证");
        tap(auth, R.id.btnAuth);
        assertEquals(auth.getString(R.string.input_identification_number), toast());
        type(auth, R.id.edIdNumber, "H12345678");
        tap(auth, R.id.layoutIdDate);
        tapInDialog(auth.getString(android.R.string.ok));
        // The chosen date is shown as four-digit year, two-digit month and two-digit day, possibly
        // followed by more text.
        assertTrue(text(auth, R.id.textIdDate).matches("\\d{4}-\\d{2}-\\d{2}.*"));
        tap(auth, R.id.btnAuth);

        waitFor(() -> auth.findViewById(R.id.textRealDone).isShown());
        assertFalse(auth.findViewById(R.id.btnAuth).isShown());
        assertFalse(auth.findViewById(R.id.edName).isEnabled());
        assertEquals("h/m", ACache.get(auth).getString("id_type"));
        // Finishing first makes the next tap open a new instance that has to load the saved state.
        auth.finish();
        tapMineItem(main, MineFragment.ITEM_AUTH);
        RealNameAuthActivity again = next(main, RealNameAuthActivity.class);
        assertTrue(again.findViewById(R.id.textRealDone).isShown());
        assertEquals("陈晨", text(again, R.id.edName));
        assertEquals("港澳居民来往内地通行证", text(again, R.id.textIdType));
        assertEquals("H12345678", text(again, R.id.edIdNumber));

        // a permit number tells neither sex nor birthday: both profile screens still open
        again.finish();
        tapMineItem(main, MineFragment.ITEM_BASEINFO);
        // The base-info item opens HealthInfoActivity, which shows the verified real name.
        assertEquals("陈晨", ((TextView) next(main, HealthInfoActivity.class).findViewById(R.id.textRealName)).getText().toString());
        main.findViewById(R.id.layoutInfo).performClick();
        BaseInfoActivity info = nextForResult(main, BaseInfoActivity.class);
        // On BaseInfoActivity the sex row is disabled while the screen still opens.
        assertFalse(info.findViewById(R.id.layoutSex).isEnabled());
    }
}
