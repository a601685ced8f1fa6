/*
 * Receives the sign-in SDK's callback intent and passes it to the application's API object, which
 * calls onReq or onResp on this screen. A successful auth response is posted on the default
 * EventBus as message 25 carrying the auth code. The screen finishes after any request or
 * response, and at once when the intent is not handled.
 */
package com.norvorix.ecg4gheart.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import org.greenrobot.eventbus.EventBus;

/**
 * 微信回调页：授权成功时把 code 发给登录/账号安全页（事件 25），然后关闭。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the intent that a reused instance was just given.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        BaseApp app = BaseApp.getInstance();
        if (app == null || app.wxApi == null || !app.wxApi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            EventBus.getDefault().post(new MsgEvent<>(25, ((SendAuth.Resp) resp).code));
        }
        finish();
    }
}
