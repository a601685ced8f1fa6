/*
 * Drives the login screen, which offers phone plus SMS code login, account plus password login,
 * and WeChat or QQ sign-in, and hands each request to a LoginContract.Presenter while taking
 * results back through the View callbacks. The typeFlag field, shared by onClick, showLoginMode
 * and login, decides which form is shown and which credentials are sent. The SMS path runs from
 * btnCode to smsCode1 to smsCode1Callback; when that callback reports failure, WebCodeActivity is
 * opened and its result goes through onActivityResult to smsCode. WeChat results arrive as
 * MsgEvents on the EventBus registered in onCreate, and QQ results arrive in onActivityResult.
 * loginSuccess caches the user and routes to profile setup or the main screen.
 */
package com.norvorix.ecg4gheart.app.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.LogManager;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.account.BindActivity;
import com.norvorix.ecg4gheart.app.mine.BaseInfoActivity;
import com.norvorix.ecg4gheart.app.web.WebCodeActivity;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.AESUtil;
import com.norvorix.ecg4gheart.util.MD5Util;
import com.norvorix.ecg4gheart.util.RegexUtil;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login
 */
public class LoginActivity extends MvpBaseActivity<LoginContract.Presenter> implements LoginContract.View {

    /**
     * Request code used to start WebCodeActivity in smsCode1Callback and matched in
     * onActivityResult to read back randstr and ticket.
     */
    public static final int CODE_IMAGE_REQUEST = 1;
    private TextView textAgreement, textPolicy, pwdLogin, codeLogin;
    private AppCompatEditText edTextName, edTextPhone, edTextCode, edTextPwd;
    private View pwdLine, codeLine;
    private QMUIRoundButton btnCode, btnLogin;
    private CheckBox checkbox;
    private ImageView icon, imageWeChat, imageQQ, imagePwdLogin;
    private LinearLayout layoutPhone, layoutAccount, pwdLayout, codeLayout;
    private QMUIBottomSheet bottomSheet;
    /**
     * typeFlag true means the phone and SMS code form, false means the account and password form.
     * isInit makes BaseApp.init run at most once across OAuth clicks and loginSuccess. seePwd
     * tracks whether the password field shows plain text.
     */
    private boolean typeFlag = true, isInit = false, seePwd = false;//流程标记

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed for onMsgEvent to receive the WeChat results; onDestroy undoes
        // it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected LoginContract.Presenter getPresenter() {
        return new LoginPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        // Besides returning the layout, this applies a translucent, light-mode status bar as a
        // side effect.
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);
        return R.layout.actvity_login;
    }

    @Override
    protected void initView() {
        btnLogin = findView(R.id.btnLogin);
        imageWeChat = findView(R.id.imageWeChat);
        imageQQ = findView(R.id.imageQQ);
        imagePwdLogin = findView(R.id.imagePwdLogin);
        layoutPhone = findView(R.id.layoutPhone);
        layoutAccount = findView(R.id.layoutAccount);
        textAgreement = findView(R.id.textAgreement);
        textPolicy = findView(R.id.textPolicy);
        edTextName = findView(R.id.edTextName);
        edTextPhone = findView(R.id.edTextPhone);
        edTextCode = findView(R.id.edTextCode);
        edTextPwd = findView(R.id.edTextPwd);
        btnCode = findView(R.id.btnCode);
        checkbox = findView(R.id.checkbox);
        icon = findView(R.id.icon);
        pwdLayout = findView(R.id.pwdLayout);
        codeLayout = findView(R.id.codeLayout);
        pwdLogin = findView(R.id.pwdLogin);
        codeLogin = findView(R.id.codeLogin);
        pwdLine = findView(R.id.pwdLine);
        codeLine = findView(R.id.codeLine);
    }

    @Override
    protected void initData() {
        // Prefills both the phone field and the account field with the last cached phone and moves
        // the cursor to the end. loginSuccess writes this entry, storing an empty string when the
        // phone is null, so the isEmpty check also skips that case.
        String phone = ACache.get(this).getAsString("user_phone");
        if (!TextUtils.isEmpty(phone)) {
            edTextPhone.setText(phone);
            edTextPhone.setSelection(phone.length());
            edTextName.setText(phone);
            edTextName.setSelection(phone.length());
        }
        textAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        textPolicy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        // The agreement sheet is shown each time initData runs, whatever was agreed before.
        showBottomDialog();

        showLoginMode(typeFlag);
    }

    @Override
    protected void initListener() {
        btnLogin.setOnClickListener(this);
        imageWeChat.setOnClickListener(this);
        imageQQ.setOnClickListener(this);
        imagePwdLogin.setOnClickListener(this);
        textAgreement.setOnClickListener(this);
        textPolicy.setOnClickListener(this);
        btnCode.setOnClickListener(this);
        icon.setOnClickListener(this);
        codeLayout.setOnClickListener(this);
        pwdLayout.setOnClickListener(this);
    }


    /**
     * Highlights the tab for the active mode in cyan and gives the other tab the default text
     * color and a transparent underline. It only recolors the tabs; the form visibility is
     * switched by the callers in onClick.
     */
    private void showLoginMode(boolean flag) {
        if (flag) {
            codeLogin.setTextColor(getResources().getColor(R.color.cyan));
            codeLine.setBackgroundResource(R.color.cyan);
            pwdLogin.setTextColor(getResources().getColor(R.color.colorText));
            pwdLine.setBackgroundResource(R.color.trans);
        } else {
            codeLogin.setTextColor(getResources().getColor(R.color.colorText));
            codeLine.setBackgroundResource(R.color.trans);
            pwdLogin.setTextColor(getResources().getColor(R.color.cyan));
            pwdLine.setBackgroundResource(R.color.cyan);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnLogin://登陆
                login();
                break;
            case R.id.textAgreement:
                goWebView("https://testenv.heartapp.example/user-protocol/#/fileView?url=https://cdn.heartapp.example/files/pdf/user_agreement_cn.pdf",
                        getString(R.string.user_agreement));
                break;
            case R.id.textPolicy:
                goWebView("https://resource.mallsite.example/personageOne/#/policyAgreementTemplate?code=NO000003",
                        getString(R.string.privacy_policy));
                break;
            case R.id.imagePwdLogin:
                // Toggles between the two modes. The icon shows the mode the user can switch to: a
                // password icon while in SMS mode and a phone icon while in password mode.
                typeFlag = !typeFlag;
                layoutPhone.setVisibility(typeFlag ? View.VISIBLE : View.GONE);
                layoutAccount.setVisibility(typeFlag ? View.GONE : View.VISIBLE);
                imagePwdLogin.setImageResource(typeFlag ? R.drawable.ic_baseline_password : R.drawable.ic_baseline_phone);
                showLoginMode(typeFlag);
                break;
            case R.id.imageWeChat:
                // The third-party buttons and the SMS button all require the form's agreement
                // checkbox before doing anything.
                if (!checkbox.isChecked()) {
                    ToastUtil.showToast(this, getString(R.string.please_agree_agreement_policy));
                    return;
                }
                // BaseApp is initialised lazily, before the first OAuth call needs it, and only
                // once.
                if (!isInit) {
                    isInit = true;
                    BaseApp.getInstance().init();
                }
                mPresenter.wxOAuth();
                break;
            case R.id.imageQQ:
                if (!checkbox.isChecked()) {
                    ToastUtil.showToast(this, getString(R.string.please_agree_agreement_policy));
                    return;
                }
                if (!isInit) {
                    isInit = true;
                    BaseApp.getInstance().init();
                }
                mPresenter.qqOAuth(this);
                break;
            case R.id.btnCode:
                if (!checkbox.isChecked()) {
                    ToastUtil.showToast(this, getString(R.string.please_agree_agreement_policy));
                    return;
                }
                // The number is trimmed and checked with RegexUtil.isMobile before any request.
                // MD5Util supplies a 6-character random key for the request.
                String phone = edTextPhone.getText().toString().trim();
                if (!RegexUtil.isMobile(phone)) {
                    ToastUtil.showToast(this, getString(R.string.incorrect_mobile_phone));
                    return;
                }

                mPresenter.smsCode1(phone, MD5Util.getRandomString(6));
                break;
            case R.id.icon:
                // Switches the password field between plain text and masked text, with the icon
                // matching the current state.
                seePwd = !seePwd;
                if (seePwd) {
                    icon.setImageResource(R.drawable.ic_baseline_show);
                    edTextPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    icon.setImageResource(R.drawable.ic_baseline_hide);
                    edTextPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
            case R.id.codeLayout:
                // Selecting a tab sets the mode directly rather than toggling it, so tapping the
                // active tab again changes nothing.
                typeFlag = true;
                showLoginMode(typeFlag);
                layoutPhone.setVisibility(typeFlag ? View.VISIBLE : View.GONE);
                layoutAccount.setVisibility(typeFlag ? View.GONE : View.VISIBLE);
                imagePwdLogin.setImageResource(typeFlag ? R.drawable.ic_baseline_password : R.drawable.ic_baseline_phone);
                break;
            case R.id.pwdLayout:
                typeFlag = false;
                showLoginMode(typeFlag);
                layoutPhone.setVisibility(typeFlag ? View.VISIBLE : View.GONE);
                layoutAccount.setVisibility(typeFlag ? View.GONE : View.VISIBLE);
                imagePwdLogin.setImageResource(typeFlag ? R.drawable.ic_baseline_password : R.drawable.ic_baseline_phone);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result is dropped before either request code is checked.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == CODE_IMAGE_REQUEST) {
            if (data != null) {
                String randstr = data.getStringExtra("randstr");
                String ticket = data.getStringExtra("ticket");
                String phone = edTextPhone.getText().toString().trim();
                // A missing ticket ends the flow quietly, so no SMS request is sent and the button
                // stays enabled.
                if (TextUtils.isEmpty(ticket)) {
                    return;
                }
                //获取验证码
                mPresenter.smsCode(phone, randstr, ticket);
            }
        }
        //QQ登录请求码
        if (requestCode == 11101) {
            if (null != data) {
                String response = data.getStringExtra("key_response");
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optString returns an empty string when openid is absent, so otherLogin can
                    // still be called with "". A malformed response is printed and no login call
                    // is made.
                    String openId = jsonObject.optString("openid");
                    //QQ第三方登录
                    mPresenter.otherLogin(openId, "qq");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The raw QQ response is logged only in debug builds.
                if (BaseApp.isDebug)
                    Log.i(TAG, response);
            }
        }
    }

    private void login() {
        // SMS mode checks the agreement, then the phone format, then a non-empty code, and stops
        // at the first failure with a toast. Password mode checks the name, then the password,
        // then the agreement. Both modes pass typeFlag so the presenter can tell which kind of
        // credential it receives.
        if (typeFlag) {
            String phone = edTextPhone.getText().toString().trim();
            if (!checkbox.isChecked()) {
                ToastUtil.showToast(this, getString(R.string.please_agree_agreement_policy));
                return;
            }
            if (!RegexUtil.isMobile(phone)) {
                ToastUtil.showToast(this, getString(R.string.incorrect_mobile_phone));
                return;
            }
            String code = edTextCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                ToastUtil.showToast(this, getString(R.string.input_verification_code));
                return;
            }
            LogManager.getInstance().addLogMessage("用户" + phone + "开始登录....");
            mPresenter.login(typeFlag, phone, code);
        } else {
            String name = edTextName.getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showToast(this, getString(R.string.username_can_not_empty));
                return;
            }

            String password = edTextPwd.getText().toString().trim();
            if (TextUtils.isEmpty(password)) {
                ToastUtil.showToast(this, getString(R.string.password_can_not_empty));
                return;
            }
            if (!checkbox.isChecked()) {
                ToastUtil.showToast(this, getString(R.string.please_agree_agreement_policy));
                return;
            }
            try {
                // The password is AES-encrypted before it is sent. If Encrypt throws, the error is
                // printed and no login request is made, with nothing shown to the user.
                mPresenter.login(typeFlag, name, AESUtil.Encrypt(password, "AES_KEY_16_CHARS"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * EventBus delivers these events on a background thread. Action 25 hands its string to
     * getAccessToken on that thread, while action 26 moves otherLogin onto the UI thread through
     * runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMsgEvent(MsgEvent event) {
        if (25 == event.getAction()) {
            String code = (String) event.getT();
            System.out.println("received code");
            mPresenter.getAccessToken(code);
        }

        if (26 == event.getAction()) {
            String openId = (String) event.getT();
            System.out.println("received openId is " + openId);
            runOnUiThread(() -> {
                mPresenter.otherLogin(openId, "wechat");
            });
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops later onTick and onFinish calls from touching btnCode after
        // the screen is gone.
        super.onDestroy();
        bottomSheet = null;
        timerCode.cancel();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 显示用户协议与隐私政策弹窗
     */
    private void showBottomDialog() {
        // The sheet is built only once, but the lines below look up its views and set their
        // listeners again on every call.
        if (bottomSheet == null) {
            bottomSheet = new QMUIBottomSheet(this);
            bottomSheet.addContentView(R.layout.layout_agreement_view);
            bottomSheet.setCanceledOnTouchOutside(true);
        }
        bottomSheet.show();
        // This checkbox is a local lookup inside the sheet, separate from the form's checkbox
        // field. Checking it only enables Agree and does not tick the form's checkbox.
        CheckBox checkbox = bottomSheet.getRootView().findViewById(R.id.checkbox);
        QMUIRoundButton btnExit = bottomSheet.getRootView().findViewById(R.id.btnExit);
        QMUIRoundButton btnAgree = bottomSheet.getRootView().findViewById(R.id.btnAgree);
        // Agree starts disabled and is enabled, and recolored cyan on white, only while the
        // sheet's checkbox is checked.
        btnAgree.setEnabled(false);
        TextView textAgreement = bottomSheet.getRootView().findViewById(R.id.textAgreement);
        TextView textPolicy = bottomSheet.getRootView().findViewById(R.id.textPolicy);
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            btnAgree.setEnabled(isChecked);
            btnAgree.setBackgroundColor(getResources().getColor(isChecked ? R.color.cyan : R.color.colorE));
            btnAgree.setTextColor(getResources().getColor(isChecked ? R.color.white : R.color.colorGray));
        });
        textAgreement.setOnClickListener(v -> {
            goWebView("https://testenv.heartapp.example/user-protocol/#/fileView?url=https://cdn.heartapp.example/files/pdf/user_agreement_cn.pdf",
                    getString(R.string.user_agreement));
        });
        textPolicy.setOnClickListener(v -> {
            goWebView("https://resource.mallsite.example/personageOne/#/policyAgreementTemplate?code=NO000003",
                    getString(R.string.privacy_policy));
        });
        btnExit.setOnClickListener(v -> {
            // Declining the agreement closes the sheet and finishes the login activity.
            bottomSheet.dismiss();
            finish();
        });
        btnAgree.setOnClickListener(v -> {
            bottomSheet.dismiss();
        });
    }

    /**
     * 跳转webView
     *
     * @param url
     * @param title
     */
    private void goWebView(String url, String title) {
        // WebViewActivity receives the page address and title as the url and title extras.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        startActivity(intent);
    }

    @Override
    public void loginSuccess(UserModel userModel) {
        if (!isInit) {
            isInit = true;
            BaseApp.getInstance().init();
        }

        // The phone is set on LogManager before the success message is added to its log.
        LogManager.getInstance().setPhone(userModel.phone);
        LogManager.getInstance().addLogMessage("登录成功....");

        ACache.get(this).put("user_model", userModel);
        // A null phone is cached as an empty string, which makes the next initData leave the
        // fields blank.
        ACache.get(this).put("user_phone", userModel.phone == null ? "" : userModel.phone);
        // The user_login flag is cached only for accounts with a nonzero isCreate. A new account
        // (isCreate 0) is not marked until later.
        if (userModel.isCreate != 0) {
            ACache.get(this).put("user_login", true);
        }
        checkNullValue(userModel);
    }

    private void checkNullValue(UserModel userModel) {
        Intent intent = new Intent();
        // An isCreate of 0 routes to BaseInfoActivity with home and showName=false extras; any
        // other value goes to MainActivity. In both cases this activity finishes, so back does not
        // return to login.
        if (userModel.isCreate == 0) {
            intent.putExtra("home", "home");
            intent.putExtra("showName", false);
            intent.setClass(this, BaseInfoActivity.class);
        } else {
            intent.setClass(this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }


    @Override
    public void codeSuccess() {
        // Gives the same disabled look and timer as a successful smsCode1Callback.
        btnCode.setEnabled(false);
        btnCode.setTextColor(getResources().getColor(R.color.white));
        btnCode.setBackgroundColor(getResources().getColor(R.color.gray));
        timerCode.start();
    }

    @Override
    public void smsCode1Callback(boolean success) {
        if (success) {
            btnCode.setEnabled(false);
            btnCode.setTextColor(getResources().getColor(R.color.white));
            btnCode.setBackgroundColor(getResources().getColor(R.color.gray));
            timerCode.start();
        } else {
            // When the first SMS request fails, WebCodeActivity is started for a result; its
            // randstr and ticket come back through onActivityResult to smsCode.
            startActivityForResult(new Intent(this, WebCodeActivity.class), LoginActivity.CODE_IMAGE_REQUEST);
        }
    }

    @Override
    public void userNotExist(String openId, String source) {
        // Opens BindActivity with the third-party openId, its source ("qq" or "wechat" from the
        // calls in this class) and type 0. This activity is not finished, so back returns to
        // login.
        Intent intent = new Intent(this, BindActivity.class);
        intent.putExtra("openId", openId);
        intent.putExtra("source", source);
        intent.putExtra("type", 0);
        startActivity(intent);
    }

    /**
     * 验证码是否过了一分钟
     */
    protected CountDownTimer timerCode = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // The remaining time is shown in whole seconds by integer division; for example, 45300
            // ms left gives 45.
            btnCode.setText(String.format(getString(R.string.code_later), (millisUntilFinished / 1000)));
        }

        @Override
        public void onFinish() {
            // Restores the enabled button with cyan text on white and the default label, undoing
            // the disabled look set when the code was sent.
            btnCode.setEnabled(true);
            btnCode.setTextColor(getResources().getColor(R.color.cyan));
            btnCode.setBackgroundColor(getResources().getColor(R.color.white));
            btnCode.setText(getResources().getString(R.string.verification_code));
        }
    };

}
