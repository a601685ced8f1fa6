/*
 * Shows the account security settings: a masked phone number, WeChat and QQ bind switches, and
 * entries for setting a password, cancelling the account and logging out. initData reads the
 * cached UserModel and asks the presenter for bind status, and the answer sets the switches.
 * Turning a switch on starts a third-party login whose openId is then bound through the presenter;
 * turning it off asks for confirmation before unbinding. The WeChat path runs through EventBus: an
 * action 25 event carries the auth code to getAccessToken, and an action 26 event carries the
 * openId back.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.LogManager;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.model.BindInfoModel;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.serivce.BleService;
import com.norvorix.ecg4gheart.util.ACache;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountSecurityActivity extends MvpBaseActivity<AccountContract.Presenter> implements AccountContract.View {

    private QMUITopBar topBar;
    private QMUILinearLayout layoutLogOff;  // 注销
    private QMUILinearLayout layoutLogout;  // 退出登录
    private TextView textPhone;             // 手机号
    private TextView textReset;             // 重置密码  设置密码
    private SwitchCompat switchQQ;          // 是否绑定QQ
    private SwitchCompat switchWechat;      // 是否绑定微信
    private QMUILinearLayout layoutResetPwd;// 重置密码
    /**
     * The cached user, read in initData; onClick uses its phone for the reset-password screen.
     */
    private UserModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so onMsgEvent receives the WeChat code
        // and openId events only while this screen exists.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_security;
    }

    @Override
    protected AccountContract.Presenter getPresenter() {
        return new AccountPresenter(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.account_security));
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v->{
            finish();
        });

        layoutLogOff = findView(R.id.layoutLogOff);
        layoutLogout = findView(R.id.layoutLogout);
        textPhone = findView(R.id.textPhone);
        textReset = findView(R.id.textReset);
        switchQQ = findView(R.id.switchQQ);
        switchWechat = findView(R.id.switchWechat);
        layoutResetPwd = findView(R.id.layoutResetPwd);
    }

    @Override
    protected void initData() {
        model = (UserModel) ACache.get(this).getAsObject("user_model");
        if(!TextUtils.isEmpty(model.phone)){
            // Keeps the first three and the last four digits. The greedy \d* backs off to leave
            // four digits for the second group, so "12345678901" becomes "123****8901". A number
            // with fewer than seven digits does not match and is shown as it is.
            String s = model.phone.replaceAll("(\\d{3})\\d*(\\d{4})", "$1****$2");
            textPhone.setText(s);
        }
        // The switch states and the password label are filled in once bindListData answers.
        mPresenter.bindList();
    }

    @Override
    protected void initListener() {
        layoutLogout.setOnClickListener(this);
        layoutLogOff.setOnClickListener(this);
        layoutResetPwd.setOnClickListener(this);

        // By the time the click listener runs, the switch has already toggled, so isChecked
        // reports the state the user asked for.
        switchWechat.setOnClickListener(v->{
            if(switchWechat.isChecked()){
                // 微信登录
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "com.norvorix.singlelead";
                // The WeChat reply is not handled here; its auth code arrives later as an action
                // 25 event in onMsgEvent.
                BaseApp.getInstance().wxApi.sendReq(req);
            }else{
                // Turning a switch off takes effect only after the user confirms, and
                // unbindSuccess then sets the final state.
                new QMUIDialog.MessageDialogBuilder(this)
                        .setTitle(getResources().getString(R.string.unbind_account))
                        .setMessage(getString(R.string.unbind_wechat_tips))
                        .addAction(getString(R.string.cancel), (dialog, index) -> {
                            dialog.dismiss();
                            // Cancelling re-checks the switch, because the click has already
                            // turned it off; the QQ dialog does the same.
                            switchWechat.setChecked(true);
                        })
                        .addAction(0, getResources().getString(R.string.unbind), QMUIDialogAction.ACTION_PROP_NEGATIVE,
                                (dialog, index) -> {dialog.dismiss();mPresenter.unbind(this,"wechat");}).create().show();
            }
        });
        switchQQ.setOnClickListener(v->{
            if(switchQQ.isChecked()){
                // The QQ login result comes back through onActivityResult.
                BaseApp.getInstance().mTencent.login(this, "all", null);
            }else{
                new QMUIDialog.MessageDialogBuilder(this)
                        .setTitle(getResources().getString(R.string.unbind_account))
                        .setMessage(getString(R.string.unbind_qq_tips))
                        .addAction(getString(R.string.cancel), (dialog, index) -> {
                            dialog.dismiss();
                            switchQQ.setChecked(true);
                        })
                        .addAction(0, getResources().getString(R.string.unbind), QMUIDialogAction.ACTION_PROP_NEGATIVE,
                                (dialog, index) -> {dialog.dismiss();mPresenter.unbind(this,"qq");}).create().show();
            }
        });
    }

    @Override
    public void bindListData(BindInfoModel model) {
        // A source counts as bound only when its flag equals 1. A password flag of 0 means none is
        // set, so the entry offers to set one instead of resetting it.
        switchWechat.setChecked(model.wechatBind==1);
        switchQQ.setChecked(model.qqBind==1);
        textReset.setText(getString(model.password==0?R.string.set_pwd:R.string.reset_pwd));
    }

    @Override
    public void bindListError() {
        // 不可用 暂时禁用
        switchWechat.setEnabled(false);
        switchQQ.setEnabled(false);
    }

    @Override
    public void bindSuccess(String source,boolean success) {
        // The switch is set to the outcome, so a failed bind turns the just-checked switch back
        // off. Any other source string changes no switch.
        if(success){
            showSuccess();
        }
        if("wechat".equals(source)){
            switchWechat.setChecked(success);
        }
        if("qq".equals(source)){
            switchQQ.setChecked(success);
        }
    }

    @Override
    public void unbindSuccess(String source, boolean success) {
        if(success){
            showSuccess();
        }
        if("wechat".equals(source)){
            // This is the inverse of bindSuccess: a successful unbind leaves the switch off, and a
            // failed one turns it back on.
            switchWechat.setChecked(!success);
        }
        if("qq".equals(source)){
            switchQQ.setChecked(!success);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11101: QQ login request
        if (requestCode == 11101) {
            if (data != null) {
                String response = data.getStringExtra("key_response");
                try {
                    // key_response holds the QQ login reply as JSON. optString gives an empty
                    // openid when the key is missing, and that empty value is still passed to
                    // bind.
                    JSONObject object = new JSONObject(response);
                    String openId = object.optString("openid");
                    mPresenter.bind(this,"qq",openId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Without result data there is no openId to bind, so the switch is turned back
                // off.
                switchQQ.setChecked(false);
            }
        }
    }

    /**
     * With BACKGROUND delivery, events posted from the main thread are handled off it.
     * getAccessToken only starts an OkHttp call, so it can run here. bind shows a loading
     * indicator, so it is moved to the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMsgEvent(MsgEvent event) {
        // 25: WeChat auth code received
        if (25 == event.getAction()) {
            String data = (String) event.getT();
            System.out.println("received code");
            mPresenter.getAccessToken(data);
        }
        // 26: WeChat openId received
        if(26 == event.getAction()){
            String openId = (String) event.getT();
            System.out.println("received openId is "+openId);
            runOnUiThread(()->{
                mPresenter.bind(this,"wechat",openId);
            });
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.layoutLogOff){   // 注销账号
            new QMUIDialog.MessageDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.cancellation_account))
                    .setMessage(getString(R.string.cancellation_account_tips))
                    .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(0, getResources().getString(R.string.logoff), QMUIDialogAction.ACTION_PROP_NEGATIVE,
                        (dialog, index) -> {
                            dialog.dismiss();
                            // Account cancellation itself is carried out in BindActivity, opened
                            // with type 1.
                            Intent intent = new Intent(this,BindActivity.class);
                            intent.putExtra("type",1);
                            startActivity(intent);
                        }).show();
        }
        if(v.getId()==R.id.layoutLogout){   // 退出登录
            new QMUIDialog.MessageDialogBuilder(this)
                    .setTitle(getResources().getString(R.string.logout))
                    .setMessage(getResources().getString(R.string.sure_to_logout))
                    .addAction(getResources().getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(getResources().getString(R.string.sure), (dialog, index) -> {
                        dialog.dismiss();
                        LogManager.getInstance().addLogMessage("用户主动退出登录");
                        LogManager.getInstance().saveLogFile();
                        // imLogout and the presenter's logout both return at once, and their
                        // outcomes are only printed or ignored, so the teardown below does not
                        // wait for them.
                        imLogout();
                        mPresenter.logout(this);
                        BaseApp.getInstance().clearCacheData();
                        BaseApp.getInstance().finishAllActivity();
                        Intent bleIntent = new Intent(this,BleService.class);
                        // The BLE service is stopped explicitly, because finishing activities does
                        // not stop a started service.
                        stopService(bleIntent);
                        Intent intent = new Intent(this, LoginActivity.class);
                        // CLEAR_TOP removes any activities stacked above an existing LoginActivity
                        // in its task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                    }).show();
        }
        if(v.getId()==R.id.layoutResetPwd){ // 设置密码
            // Without a phone number the reset screen is not opened, and nothing is shown to the
            // user.
            if(TextUtils.isEmpty(model.phone)){
                return;
            }
            Intent intent = new Intent(this,BindActivity.class);
            intent.putExtra("type",2);  // 重置密码
            // The title passes on whichever label bindListData chose: set password or reset
            // password.
            intent.putExtra("title",textReset.getText());
            intent.putExtra("phone",model.phone);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /** IM系统退出登录 */
    public void imLogout(){
        // The IM logout result is only printed; the rest of logout does not depend on it.
        TUILogin.logout(new TUICallback() {
            @Override
            public void onSuccess() {
                System.out.println("IM退出账号成功");
            }
            @Override
            public void onError(int errorCode, String errorMessage) {
                System.out.println("IM 退出账号失败");
            }
        });
    }

}
