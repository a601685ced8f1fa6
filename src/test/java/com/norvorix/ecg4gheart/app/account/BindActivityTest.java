package com.norvorix.ecg4gheart.app.account;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.app.mine.BaseInfoActivity;
import com.norvorix.ecg4gheart.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BindActivityTest extends AppTest {

    private LoginActivity openAndAgree() {
        LoginActivity login = launch(LoginActivity.class);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((CheckBox) sheet.findViewById(R.id.checkbox)).setChecked(true);
        sheet.findViewById(R.id.btnAgree).performClick();
        ((CheckBox) login.findViewById(R.id.checkbox)).setChecked(true);
        return login;
    }

    /** WeChat, after the user allowed the sign-in, opens the app's callback screen with the auth code. */
    private void weChatAnswers(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "digital-human";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(null, Build.SDK_INT, "com.tencent.mm"));
        WXEntryActivity entry = launch(WXEntryActivity.class, intent);
        assertTrue(entry.isFinishing());
    }

    @Test
    public void weChatLoginOfAnUnboundAccountBindsAPhoneAndOpensTheProfile() {
        LoginActivity login = openAndAgree();
        tap(login, R.id.imageWeChat);
        weChatAnswers("wxcode-0401");
        BindActivity bind = waitForNext(login, BindActivity.class);
        type(bind, R.id.edTextPhone, "13504000001");
        tap(bind, R.id.btnCode);
        waitFor(() -> server.lastSmsCode("13504000001") != null);
        type(bind, R.id.edTextCode, server.lastSmsCode("13504000001"));
        type(bind, R.id.edTextPwd, "abc12345");
        tap(bind, R.id.btnBind);
        waitFor(bind::isFinishing);
        BaseInfoActivity info = next(bind, BaseInfoActivity.class);
    }

    private <T extends android.app.Activity> T waitForNext(android.app.Activity from, Class<T> type) {
        waitFor(() -> org.robolectric.Shadows.shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }
}
