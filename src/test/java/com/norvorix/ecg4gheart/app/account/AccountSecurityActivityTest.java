/*
 * Robolectric tests that drive the account-security screen through the app's own navigation and
 * check WeChat and QQ binding, setting a password with an SMS code, cancelling the account and
 * logging out. openAccountSecurity reaches the screen from a signed-in MainActivity through the
 * Mine tab and the More screen, then returns once the reset-password label has text. succeeded
 * looks through every dialog shown so far for a success tip that belongs to one given activity.
 * assertSignedOut checks the cache, the stopped BleService and the started login screen. Bound
 * accounts, SMS codes and sessions live on the shared server object, so each check can span
 * several screens.
 */
package com.norvorix.ecg4gheart.app.account;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.app.mine.BaseInfoActivity;
import com.norvorix.ecg4gheart.app.mine.MoreActivity;
import com.norvorix.ecg4gheart.serivce.BleService;
import com.norvorix.ecg4gheart.util.ACache;
import com.tencent.tauth.AuthActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountSecurityActivityTest extends AppTest {

    /** Home → Mine → More → Account security, once the switches have their state. */
    private AccountSecurityActivity openAccountSecurity(MainActivity main) {
        tapMineItem(main, MineFragment.ITEM_MORE);
        MoreActivity more = next(main, MoreActivity.class);
        tap(more, R.id.layoutAccount);
        AccountSecurityActivity account = next(more, AccountSecurityActivity.class);
        // A non-empty textReset is the sign that the screen has loaded. Callers read switch states
        // straight after this returns, so returning earlier could let them see the switches'
        // default values.
        waitFor(() -> ((TextView) account.findViewById(R.id.textReset)).length() > 0);
        return account;
    }

    private static boolean checked(AccountSecurityActivity account, int id) {
        // The cast assumes the id names a CompoundButton such as a switch. Any other view type
        // throws ClassCastException.
        return ((CompoundButton) account.findViewById(id)).isChecked();
    }

    /** The screen showed its "done" tip. */
    private static boolean succeeded(Activity screen) {
        String done = screen.getString(R.string.operation_succeeded);
        // Scans every dialog Robolectric recorded as shown, not just the latest, because in some
        // tests several screens put up tips.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may be a ContextWrapper around the activity, so base contexts are
            // peeled until the screen or a non-wrapper is reached. A tip raised by the first
            // user's screen therefore never counts as a success for the second user's screen.
            while (context instanceof ContextWrapper && context != screen) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (context == screen) {
                // Any TextView in the dialog whose text matches operation_succeeded exactly
                // counts. contentEquals compares the characters whatever CharSequence type getText
                // returns.
                if (find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && done.contentEquals(((TextView) v).getText())) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The session is gone, BleService stopped and the login screen opened, as after signing out. */
    private static void assertSignedOut(Activity from) {
        Application app = RuntimeEnvironment.getApplication();
        // A null from ACache means the key is absent, so both the token and the cached user model
        // must have been removed.
        assertNull(ACache.get(app).getString("access_token"));
        assertNull(ACache.get(app).getAsObject("user_model"));
        // getNextStoppedService and getNextStartedActivity take entries off their queues, so each
        // call consumes what it checks.
        assertEquals(BleService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWeChatAccountBoundToAnotherUserIsRefused() {
        AccountSecurityActivity first = openAccountSecurity(signIn("13504000211", "孙丽"));
        tap(first, R.id.switchWechat);
        weChatAnswers(server.weChatCode("wx-0406"));
        // The first user's bind must finish before the second user tries the same WeChat account.
        waitFor(() -> succeeded(first));

        AccountSecurityActivity second = openAccountSecurity(signIn("13504000212", "钱进"));
        tap(second, R.id.switchWechat);
        // Passes the same argument to server.weChatCode as the first user did, so the server sees
        // the same WeChat account.
        weChatAnswers(server.weChatCode("wx-0406"));
        // the first user's screen, still open, asks too: wait for this screen's own answer
        waitFor(() -> "该账号已绑定其他用户".equals(toast()) && !checked(second, R.id.switchWechat));
    }

    @Test
    public void weChatIsBoundAndUnboundAndQqSignInIsNotAvailable() {
        AccountSecurityActivity account = openAccountSecurity(signIn("13504000201", "周明"));
        // The middle four digits of the eleven-digit number are masked: the first three and the
        // last four stay visible.
        assertEquals("135****0201", ((TextView) account.findViewById(R.id.textPhone)).getText().toString());
        assertFalse(checked(account, R.id.switchWechat));
        tap(account, R.id.switchWechat);
        weChatAnswers("wx-0403");
        waitFor(() -> succeeded(account));
        // A fresh launch reads the binding back from the server instead of trusting the switch's
        // local state.
        AccountSecurityActivity reopened = launch(AccountSecurityActivity.class);
        waitFor(() -> checked(reopened, R.id.switchWechat));

        tap(reopened, R.id.switchWechat);
        // Turning the switch off first asks for confirmation, and the unbind button in that dialog
        // carries it out.
        tapInDialog(reopened.getString(R.string.unbind));
        waitFor(() -> succeeded(reopened));
        assertFalse(checked(reopened, R.id.switchWechat));
        // a code WeChat no longer takes binds nothing, and the switch goes back off
        tap(reopened, R.id.switchWechat);
        // Reuses the same raw code that bound the account above.
        weChatAnswers("wx-0403");
        waitFor(() -> !checked(reopened, R.id.switchWechat));
        // A new screen shows that no binding reached the server, not just that the old screen
        // reset its switch.
        AccountSecurityActivity third = launch(AccountSecurityActivity.class);
        waitFor(() -> ((TextView) third.findViewById(R.id.textReset)).length() > 0);
        assertFalse(checked(third, R.id.switchWechat));

        tap(reopened, R.id.switchQQ);
        // QQ goes through AuthActivity for a result; once it returns, the screen shows a toast
        // saying QQ sign-in is unavailable and leaves the switch off.
        AuthActivity qq = nextForResult(reopened, AuthActivity.class);
        returnResult(qq, reopened);
        assertEquals("QQ登录不可用", toast());
        assertFalse(checked(reopened, R.id.switchQQ));
    }

    @Test
    public void aPasswordIsSetWithAnSmsCodeAndThenOffersReset() {
        AccountSecurityActivity account = openAccountSecurity(signIn("13504000202", "吴静"));
        // With no password yet, the row offers set_pwd; after a successful set it offers reset_pwd
        // (see the last check).
        assertEquals(account.getString(R.string.set_pwd), ((TextView) account.findViewById(R.id.textReset)).getText().toString());
        tap(account, R.id.layoutResetPwd);
        BindActivity bind = next(account, BindActivity.class);
        // The phone field is locked because the code goes to the signed-in user's own number.
        assertFalse(bind.findViewById(R.id.edTextPhone).isEnabled());
        tap(bind, R.id.btnCode);
        waitFor(() -> server.lastSmsCode("13504000202") != null);
        type(bind, R.id.edTextCode, server.lastSmsCode("13504000202"));
        // "abcdef" is rejected with the password-format toast, while "abc12345" passes.
        type(bind, R.id.edTextPwd, "abcdef");
        tap(bind, R.id.btnBind);
        assertEquals("密码格式校验不通过", toast());
        type(bind, R.id.edTextPwd, "abc12345");
        tap(bind, R.id.btnBind);
        waitFor(bind::isFinishing);
        assertEquals(bind.getString(R.string.operation_succeeded), toast());
        AccountSecurityActivity reopened = launch(AccountSecurityActivity.class);
        waitFor(() -> reopened.getString(R.string.reset_pwd).equals(((TextView) reopened.findViewById(R.id.textReset)).getText().toString()));
    }

    @Test
    public void theAccountIsCancelledWithACodeToItsOwnPhone() {
        AccountSecurityActivity account = openAccountSecurity(signIn("13504000203", "郑华"));
        tap(account, R.id.layoutLogOff);
        tapInDialog(account.getString(R.string.logoff));
        BindActivity bind = next(account, BindActivity.class);
        // For cancellation, BindActivity is prefilled with the account's own phone.
        assertEquals("13504000203", ((TextView) bind.findViewById(R.id.edTextPhone)).getText().toString());
        tap(bind, R.id.btnCode);
        waitFor(() -> server.lastSmsCode("13504000203") != null);
        type(bind, R.id.edTextCode, server.lastSmsCode("13504000203"));
        tap(bind, R.id.btnBind);
        waitFor(bind::isFinishing);
        // Finishing the bind also finishes the account screen underneath it.
        assertTrue(account.isFinishing());
        // Checked against bind, because that is the screen that started the login activity.
        assertSignedOut(bind);
        // The same number can sign in again by code afterwards and lands on BaseInfoActivity.
        logInWithCode("13504000203", BaseInfoActivity.class);
    }

    @Test
    public void loggingOutEndsTheSession() {
        MainActivity main = signIn("13504000204", "冯敏");
        // The token is kept before logout so the server can later be asked whether that session
        // still exists.
        String token = ACache.get(main).getString("access_token");
        AccountSecurityActivity account = openAccountSecurity(main);
        tap(account, R.id.layoutLogout);
        // Cancelling the dialog must leave the screen open; only sure finishes both this screen
        // and main.
        tapInDialog(account.getString(R.string.cancel));
        assertFalse(account.isFinishing());
        tap(account, R.id.layoutLogout);
        tapInDialog(account.getString(R.string.sure));
        assertTrue(account.isFinishing());
        assertTrue(main.isFinishing());
        assertSignedOut(account);
        // Waits, because the server-side session can end after the local state is already cleared.
        waitFor(() -> !server.isSignedIn(token));
    }
}
