/*
 * Tests the phone-binding screen opened after a WeChat sign-in with an unbound code. They cover
 * binding a new number with a password, binding to an account whose profile is complete, refusing
 * a reused code, and the order of input checks. weChatLogin taps the WeChat icon, feeds a code and
 * returns once the login screen has started some activity, which callers then take with next.
 * requestCode asks for an SMS code and waits until the code button is disabled, after which the
 * server holds a code for that number.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Intent;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.app.mine.BaseInfoActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BindActivityTest extends AppTest {

    /** Logs in with WeChat on the login screen; WeChat hands back the given code. */
    private LoginActivity weChatLogin(String code) {
        LoginActivity login = openLogin();
        tap(login, R.id.imageWeChat);
        weChatAnswers(code);
        // peek leaves the intent queued so that next can still take it.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    private void requestCode(BindActivity bind, String phone) {
        type(bind, R.id.edTextPhone, phone);
        tap(bind, R.id.btnCode);
        // A disabled code button is the signal used that the request went through; after it,
        // lastSmsCode for the number is filled.
        waitFor(() -> !bind.findViewById(R.id.btnCode).isEnabled());
    }

    @Test
    public void anUnboundWeChatAccountIsBoundToAPhoneWithAPassword() {
        BindActivity bind = next(weChatLogin("wx-0401"), BindActivity.class);
        // A new account needs a password, so the password row is shown.
        assertTrue(bind.findViewById(R.id.pwdLayout).isShown());
        requestCode(bind, "13504000001");
        type(bind, R.id.edTextCode, server.lastSmsCode("13504000001"));
        type(bind, R.id.edTextPwd, "abc12345");
        tap(bind, R.id.btnBind);
        waitFor(bind::isFinishing);
        Intent profile = shadowOf(bind).getNextStartedActivity();
        assertEquals(BaseInfoActivity.class.getName(), profile.getComponent().getClassName());
        // A fresh account goes to the profile screen with the showName extra, not to MainActivity.
        assertTrue(profile.hasExtra("showName"));

        assertEquals("13504000001", ((UserModel) ACache.get(bind).getAsObject("user_model")).phone);

        // Signing in by phone and password on a new login screen proves the password was stored.
        LoginActivity login = openLogin();
        tap(login, R.id.pwdLayout);
        type(login, R.id.edTextName, "13504000001");
        type(login, R.id.edTextPwd, "abc12345");
        tap(login, R.id.btnLogin);
        waitFor(login::isFinishing);
    }

    @Test
    public void bindingToAnAccountWithACompleteProfileGoesHomeAndTheWeChatAccountThenSignsInWithoutBinding() {
        // The account is registered and given real name, ID type and ID number, so its profile
        // counts as complete.
        String userId = server.registerUser("13504000003", "何平", null);
        server.setUserInfo(userId, "realName", "何平");
        server.setUserInfo(userId, "idType", "h/m");
        server.setUserInfo(userId, "idNumber", "H12345678");
        BindActivity bind = next(weChatLogin(server.weChatCode("wx-0404")), BindActivity.class);
        requestCode(bind, "13504000003");
        type(bind, R.id.edTextCode, server.lastSmsCode("13504000003"));
        tap(bind, R.id.btnBind);
        waitFor(bind::isFinishing);
        // With a complete profile, binding goes straight to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());

        BaseApp.getInstance().logout();
        // After logout, the same WeChat account signs in directly with no binding step.
        LoginActivity again = weChatLogin(server.weChatCode("wx-0404"));
        waitFor(again::isFinishing);
        MainActivity main = next(again, MainActivity.class);
        // the real name is known as verified after this sign-in too
        tapMineItem(main, MineFragment.ITEM_AUTH);
        assertTrue(next(main, RealNameAuthActivity.class).findViewById(R.id.textRealDone).isShown());
    }

    @Test
    public void aUsedWeChatCodeSignsNoOneIn() {
        // The nanoTime suffix makes the code unique for each run, so this is its first use.
        String code = "wx-0405-" + System.nanoTime();
        LoginActivity first = weChatLogin(code);
        next(first, BindActivity.class);
        LoginActivity again = openLogin();
        tap(again, R.id.imageWeChat);
        weChatAnswers(code);
        long end = System.currentTimeMillis() + 2000;
        // A time-only condition turns waitFor into a fixed two-second pause, because the expected
        // outcome is that nothing happens.
        waitFor(() -> System.currentTimeMillis() > end);
        // First's BindActivity intent was already taken by next, so null here means nothing else
        // was started.
        assertNull(shadowOf(first).peekNextStartedActivity());
        assertNull(shadowOf(again).peekNextStartedActivity());
        assertFalse(again.isFinishing());
    }

    @Test
    public void bindingChecksThePhoneTheCodeAndThePasswordFirst() {
        BindActivity bind = next(weChatLogin("wx-0402"), BindActivity.class);
        // With the phone empty, btnCode only toasts incorrect_mobile_phone.
        tap(bind, R.id.btnCode);
        assertEquals(bind.getString(R.string.incorrect_mobile_phone), toast());
        type(bind, R.id.edTextPhone, "13504000002");
        tap(bind, R.id.btnBind);
        assertEquals(bind.getString(R.string.input_verification_code), toast());
        // Binding without a code is refused before any SMS is sent.
        assertNull(server.lastSmsCode("13504000002"));
        requestCode(bind, "13504000002");
        type(bind, R.id.edTextCode, server.lastSmsCode("13504000002"));
        type(bind, R.id.edTextPwd, "123");
        tap(bind, R.id.btnBind);
        assertEquals("密码格式校验不通过", toast());
        // Clearing the password lets the request past the format check, so it reaches the server
        // and fails on the code.
        type(bind, R.id.edTextPwd, "");
        // Picks a code that surely differs from the one sent: "000000", or "111111" if the server
        // sent "000000".
        type(bind, R.id.edTextCode, "000000".equals(server.lastSmsCode("13504000002")) ? "111111" : "000000");
        tap(bind, R.id.btnBind);
        waitFor(() -> "验证码错误或已过期".equals(toast()));
        assertFalse(bind.isFinishing());
    }
}
