/*
 * Tests the login screen: the agreement sheet shown at launch, SMS-code login, password login by
 * phone, e-mail or user name, a captcha before a repeated code request, the tips for empty input,
 * and the QQ button. The tests that reach the sheet or the unticked state call launch directly;
 * the others start from openLogin. The server field supplies the sent SMS codes (null when none
 * was sent) and registers password users. requestCode types a phone number and waits until the
 * code button is disabled, which here marks the request as taken.
 */
package com.norvorix.ecg4gheart.app.login;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.mine.BaseInfoActivity;
import com.norvorix.ecg4gheart.app.web.WebCodeActivity;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.tencent.tauth.AuthActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    private void requestCode(LoginActivity login, String phone) {
        type(login, R.id.edTextPhone, phone);
        tap(login, R.id.btnCode);
        waitFor(() -> !login.findViewById(R.id.btnCode).isEnabled());
    }

    @Test
    public void agreementSheetNeedsTheTickAndExitCloses() {
        LoginActivity login = launch(LoginActivity.class);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        QMUIRoundButton agree = sheet.findViewById(R.id.btnAgree);
        // Agree stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled());
        ((CheckBox) sheet.findViewById(R.id.checkbox)).setChecked(true);
        assertTrue(agree.isEnabled());
        sheet.findViewById(R.id.textPolicy).performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The policy link opens the web screen with an https address in its url extra.
        assertTrue(web.getStringExtra("url").startsWith("https://"));
        sheet.findViewById(R.id.btnExit).performClick();
        assertTrue(login.isFinishing());
    }

    @Test
    public void smsLoginOfANewUserStoresTheSessionAndOpensTheProfile() {
        LoginActivity login = openLogin();
        requestCode(login, "13800000001");
        // The %d of the countdown text becomes the pattern 5\d, so the button must show a count
        // from 50 to 59.
        assertTrue(((TextView) login.findViewById(R.id.btnCode)).getText().toString()
                .matches(login.getString(R.string.code_later).replace("%d", "5\\d")));
        // The code the server recorded for this number is typed, so the login is accepted.
        type(login, R.id.edTextCode, server.lastSmsCode("13800000001"));
        tap(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        // A new user goes to the profile screen with the showName extra rather than home.
        assertEquals(BaseInfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasExtra("showName"));
        ACache cache = ACache.get(login);
        // The session is kept in ACache: a non-empty token, the user model with the phone, and a
        // user id equal to the model's.
        assertFalse(cache.getString("access_token").isEmpty());
        UserModel user = (UserModel) cache.getAsObject("user_model");
        assertEquals("13800000001", user.phone);
        assertEquals(user.userId, cache.getString("user_id"));
    }

    @Test
    public void aWrongCodeShowsTheServersMessageAndStays() {
        LoginActivity login = openLogin();
        requestCode(login, "13800000002");
        // Whichever of the two codes differs from the sent one is typed, so the code is always
        // wrong.
        type(login, R.id.edTextCode, "000000".equals(server.lastSmsCode("13800000002")) ? "111111" : "000000");
        tap(login, R.id.btnLogin);
        waitFor(() -> "验证码错误或已过期".equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginActionsNeedTheAgreementTicked() {
        // Launched directly, so the agreement sheet is left unticked.
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.edTextPhone, "13800000003");
        tap(login, R.id.btnCode);
        assertEquals(login.getString(R.string.please_agree_agreement_policy), toast());
        // No code was sent for this number.
        assertNull(server.lastSmsCode("13800000003"));
    }

    @Test
    public void aSecondCodeGoesThroughTheGraphicCaptcha() {
        LoginActivity login = openLogin();
        requestCode(login, "13800000004");
        // 61 seconds pass, beyond a countdown that showed values in the fifties, so the button is
        // enabled again.
        idle(61000);
        assertTrue(login.findViewById(R.id.btnCode).isEnabled());
        String first = server.lastSmsCode("13800000004");
        tap(login, R.id.btnCode);
        // The second request starts the captcha screen for a result instead of sending a code at
        // once.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(WebCodeActivity.class.getName(), intent.getComponent().getClassName());
        // The captcha screen is started by hand with the same intent, and the code it shows is
        // typed back.
        WebCodeActivity captcha = launch(WebCodeActivity.class, intent);
        type(captcha, R.id.edTextCode, ((TextView) captcha.findViewById(R.id.textCode)).getText().toString());
        tap(captcha, R.id.btnSure);
        assertTrue(captcha.isFinishing());
        // The captcha's result code and intent are delivered to the login screen as its activity
        // result.
        shadowOf(login).receiveResult(intent, shadowOf(captcha).getResultCode(), shadowOf(captcha).getResultIntent());
        waitFor(() -> !login.findViewById(R.id.btnCode).isEnabled());
        assertNotNull(server.lastSmsCode("13800000004"));
        // A new code was sent, different from the first.
        assertFalse(server.lastSmsCode("13800000004").equals(first));
    }

    @Test
    public void passwordLoginOpensHomeAndAWrongPasswordStays() {
        server.registerUser("13800000005", "张三", "abc12345");
        LoginActivity home = openLogin();
        tap(home, R.id.pwdLayout);
        // Tapping pwdLayout shows the account and password fields.
        assertTrue(home.findViewById(R.id.layoutAccount).isShown());
        type(home, R.id.edTextName, "13800000005");
        type(home, R.id.edTextPwd, "abc12345");
        tap(home, R.id.btnLogin);
        waitFor(home::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // A second login screen is used for the wrong password, since the first one is finishing.
        LoginActivity login = openLogin();
        tap(login, R.id.pwdLayout);
        type(login, R.id.edTextName, "13800000005");
        type(login, R.id.edTextPwd, "wrong999");
        tap(login, R.id.btnLogin);
        waitFor(() -> "账号或密码错误".equals(toast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void passwordLoginFindsTheAccountByItsEmailOrUserName() {
        // This user is also registered with an e-mail address and a user name, the two forms tried
        // below.
        server.registerUser("13817170002", "王明", "abc12345", "wangming17@mail.example", "wangming17");
        LoginActivity login = openLogin();
        tap(login, R.id.pwdLayout);
        type(login, R.id.edTextName, "wangming17@mail.example");
        type(login, R.id.edTextPwd, "abc12345");
        tap(login, R.id.btnLogin);
        waitFor(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        LoginActivity again = openLogin();
        tap(again, R.id.pwdLayout);
        type(again, R.id.edTextName, "wangming17");
        type(again, R.id.edTextPwd, "wrong999");
        tap(again, R.id.btnLogin);
        waitFor(() -> "账号或密码错误".equals(toast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void anEmptyPhoneOrCodeShowsTheTipAndSendsNothing() {
        LoginActivity login = openLogin();
        tap(login, R.id.btnCode);
        // With an empty phone the phone tip shows first; with a phone but no code the code tip
        // shows.
        assertEquals(login.getString(R.string.incorrect_mobile_phone), toast());
        type(login, R.id.edTextPhone, "13504000401");
        tap(login, R.id.btnLogin);
        assertEquals(login.getString(R.string.input_verification_code), toast());
        // Neither tap sent a code.
        assertNull(server.lastSmsCode("13504000401"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void qqSignInIsNotAvailableAndTheScreenStays() {
        LoginActivity login = openLogin();
        tap(login, R.id.imageQQ);
        // The QQ tap must start AuthActivity for a result. Handing that result back leaves the
        // screen open with a tip and no new screen.
        AuthActivity qq = nextForResult(login, AuthActivity.class);
        returnResult(qq, login);
        assertEquals("QQ登录不可用", toast());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
