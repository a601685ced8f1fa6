/*
 * Drives one screen that serves three account flows, chosen by the "type" intent extra: binding a
 * phone (0), cancelling the account (1) and resetting the password (2). pageType is set once in
 * initData. It decides which fields show, which checks checkData runs and which presenter call it
 * makes. Clicks are validated here and handed to BindContract.Presenter, which calls the server
 * and answers through the View callbacks in this class. Requesting an SMS code can detour through
 * WebCodeActivity for image verification, then retry with the randstr and ticket it returns.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Intent;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.app.mine.BaseInfoActivity;
import com.norvorix.ecg4gheart.app.web.WebCodeActivity;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.serivce.BleService;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.AESUtil;
import com.norvorix.ecg4gheart.util.MD5Util;
import com.norvorix.ecg4gheart.util.RegexUtil;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.Objects;

public class BindActivity extends MvpBaseActivity<BindContract.Presenter> implements BindContract.View {

    /**
     * Values of the "type" extra. initData compares against the literals 0, 2 and 1, so those
     * literals and these constants must stay equal.
     */
    public static final int ACTION_BIND = 0;
    public static final int ACTION_CANCEL = 1;
    public static final int ACTION_RESET_PWD = 2;
    /**
     * Request code for the WebCodeActivity launch; onActivityResult ignores results that carry any
     * other code.
     */
    public static final int CODE_IMAGE_REQUEST = 1;
    /**
     * Key handed to AESUtil.Encrypt for the password in the bind and reset flows.
     */
    private static final String AES_KEY = "AES_KEY_16_BYTES";
    protected QMUITopBar topBar;
    private QMUIRoundButton btnBind;
    /**
     * Overwritten from the intent in initData; a missing extra also yields 0, which is the bind
     * flow.
     */
    private int pageType = ACTION_BIND;
    private AppCompatEditText edTextPhone, edTextPwd, edTextCode;
    private ImageView icon;
    private boolean seePwd = false;
    private QMUILinearLayout pwdLayout;
    protected QMUIRoundButton btnCode;
    /**
     * openId and source are read only in the bind flow and are forwarded unchanged to the bind
     * request.
     */
    private String openId;
    private String source;
    /**
     * Cached user, loaded only in the cancel flow to prefill the locked phone field.
     */
    private UserModel userModel;
    //定义倒计时类CountDownTimer，返回的单位是ms
    protected CountDownTimer timerCode = new CountDownTimer(60000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division drops the fraction, so 42500 ms remaining shows 42 in the
            // code_later text.
            btnCode.setText(String.format(getString(R.string.code_later), millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Runs once the 60-second countdown, ticking each second, ends, and undoes the
            // disabled gray look set by smsCode1Callback and codeSuccess.
            btnCode.setEnabled(true);
            btnCode.setTextColor(getResources().getColor(R.color.cyan));
            btnCode.setBackgroundColor(getResources().getColor(R.color.white));
            btnCode.setText(getResources().getString(R.string.verification_code));
        }
    };

    @Override
    protected BindContract.Presenter getPresenter() {
        return new BindPresenter(this);
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        btnBind = findView(R.id.btnBind);
        edTextPhone = findView(R.id.edTextPhone);
        edTextPwd = findView(R.id.edTextPwd);
        edTextCode = findView(R.id.edTextCode);
        btnCode = findView(R.id.btnCode);
        icon = findView(R.id.icon);
        pwdLayout = findView(R.id.pwdLayout);

        topBar.setBackgroundColor(getResources().getColor(R.color.pageBackground));
    }

    @Override
    protected void initData() {
        pageType = getIntent().getIntExtra("type", 0);
        // 绑定
        if (pageType == 0) {
            openId = getIntent().getStringExtra("openId");
            source = getIntent().getStringExtra("source");
            topBar.setTitle(getString(R.string.bind_phone));
            btnBind.setText(R.string.bind);
            pwdLayout.setVisibility(View.VISIBLE);
        }

        // 忘记、重置密码
        if (pageType == 2) {
            // The caller supplies both the title and the phone, and the phone field is locked, so
            // a reset always targets that number.
            String title = getIntent().getStringExtra("title");
            String phone = getIntent().getStringExtra("phone");
            edTextPhone.setText(phone);
            edTextPhone.setEnabled(false);
            topBar.setTitle(title);
            btnBind.setText(getString(R.string.sure));
            pwdLayout.setVisibility(View.VISIBLE);
        }

        // 注销页面
        if (pageType == 1) {
            topBar.setTitle(getString(R.string.account_cancellation));
            btnBind.setText(R.string.cancellation);
            pwdLayout.setVisibility(View.GONE);
            // The logged-in user comes from ACache. The password row is hidden because checkData
            // sends only the phone and code for this flow.
            userModel = (UserModel) ACache.get(this).getAsObject("user_model");
            edTextPhone.setText(userModel.phone == null ? "" : userModel.phone);
            edTextPhone.setTextColor(getResources().getColor(R.color.colorGray));
            edTextPhone.setEnabled(false);
        }
    }

    @Override
    protected void initListener() {
        btnCode.setOnClickListener(this);
        btnBind.setOnClickListener(this);
        icon.setOnClickListener(this);
        // The back button is added in code with its own listener, so onClick never sees it.
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnCode) {
            // The number is checked locally first, so an invalid phone never reaches the server.
            String phone = Objects.requireNonNull(edTextPhone.getText()).toString().trim();
            if (!RegexUtil.isMobile(phone)) {
                ToastUtil.showToast(this, getString(R.string.incorrect_mobile_phone));
                return;
            }
            //随机字符串
            String randomString = MD5Util.getRandomString(6);
            // Each request to the first code endpoint carries a fresh 6-character random string;
            // the outcome arrives in smsCode1Callback.
            mPresenter.smsCode1(phone, randomString);
        }

        if (v.getId() == R.id.btnBind) {
            checkData();
        }

        if (v.getId() == R.id.icon) {
            // Each tap flips seePwd. HideReturnsTransformationMethod shows the typed text and
            // PasswordTransformationMethod masks it again.
            seePwd = !seePwd;
            if (seePwd) {
                icon.setImageResource(R.drawable.ic_baseline_show);
                edTextPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
                icon.setImageResource(R.drawable.ic_baseline_hide);
                edTextPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }

    }

    @Override
    public void smsCode1Callback(boolean success) {
        // success is true only for resultCode 200. The button is then locked and grayed until the
        // timer's onFinish restores it.
        if (success) {
            btnCode.setEnabled(false);
            btnCode.setTextColor(getResources().getColor(R.color.white));
            btnCode.setBackgroundColor(getResources().getColor(R.color.gray));
            timerCode.start();
        } else {
            // 打开图形验证页面，结果在 onActivityResult 中处理
            startActivityForResult(new Intent(this, WebCodeActivity.class), CODE_IMAGE_REQUEST);
        }
    }

    @Override
    public void codeSuccess() {
        // Same lockout as a successful smsCode1Callback, reached after image verification and the
        // second code request.
        btnCode.setEnabled(false);
        btnCode.setTextColor(getResources().getColor(R.color.white));
        btnCode.setBackgroundColor(getResources().getColor(R.color.gray));
        timerCode.start();
    }

    @Override
    public void bindSuccess(UserModel model) {
        // Stores the user and the logged-in flag, then checkNullValue picks the next screen.
        ACache.get(this).put("user_model", model);
        ACache.get(this).put("user_login", true);
        checkNullValue(model);
    }

    @Override
    public void cancelSuccess() {
        // Cached session data is cleared, BaseApp finishes its activities and BleService is
        // stopped, all before the login screen is opened.
        BaseApp.getInstance().clearCacheData();
        BaseApp.getInstance().finishAllActivity();
        stopService(new Intent(this, BleService.class));
        // 去登录页
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TOP opens login as a fresh entry point, since this screen finishes
        // right after.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void resetPwdSuccess() {
        Toast.makeText(this, getString(R.string.operation_succeeded), Toast.LENGTH_SHORT).show();
        // RESULT_OK tells the caller that started this screen for a result that the password was
        // changed.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Routes on isCreate. A value of 0 opens BaseInfoActivity with home and showName=false extras,
     * and any other value goes straight to MainActivity. This screen finishes in both cases.
     */
    private void checkNullValue(UserModel model) {
        Intent intent = new Intent();
        if (model.isCreate == 0) {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the verification page ends with anything other than RESULT_OK, the code button stays
        // enabled, so the user can tap it again.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CODE_IMAGE_REQUEST && data != null) {
            String randstr = data.getStringExtra("randstr");
            String ticket = data.getStringExtra("ticket");
            String phone = edTextPhone.getText().toString().trim();
            // An empty or missing ticket stops here, so smsCode is never called without one. The
            // phone is re-read from the field and not carried over from the first request.
            if (TextUtils.isEmpty(ticket)) {
                return;
            }
            mPresenter.smsCode(phone, randstr, ticket);
        }
    }

    /**
     * Checks run in this order: phone format, then a non-empty code, then the flow's password
     * rule. The first failure shows a toast and nothing is sent.
     */
    private void checkData() {
        String phone = Objects.requireNonNull(edTextPhone.getText()).toString().trim();
        if (!RegexUtil.isMobile(phone)) {
            ToastUtil.showToast(this, getString(R.string.incorrect_mobile_phone));
            return;
        }
        String code = Objects.requireNonNull(edTextCode.getText()).toString().trim();
        if (TextUtils.isEmpty(code)) {
            ToastUtil.showToast(this, getString(R.string.input_verification_code));
            return;
        }
        if (pageType == ACTION_BIND) {
            String password = edTextPwd.getText().toString();
            // In the bind flow the password is optional: an empty one skips the isPwd format
            // check.
            if (!TextUtils.isEmpty(password)) {
                if (!RegexUtil.isPwd(password)) {
                    ToastUtil.showToast(this, "密码格式校验不通过");
                    return;
                }
            }
            // The password is AES-encrypted with AES_KEY before it reaches the presenter.
            try {
                // AES加密
                password = AESUtil.Encrypt(password, AES_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPresenter.bind(openId, source, phone, password, code);
        }

        if (pageType == ACTION_RESET_PWD) {
            String password = edTextPwd.getText().toString();
            // Reset needs a password that is non-empty and passes isPwd.
            if (!RegexUtil.isPwd(password) || TextUtils.isEmpty(password)) {
                ToastUtil.showToast(this, "密码格式校验不通过");
                return;
            }
            try {
                password = AESUtil.Encrypt(password, AES_KEY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPresenter.resetPassword(phone, password, code);
        }

        if (pageType == ACTION_CANCEL) {
            // Cancel sends only the phone and code; initData prefilled the phone from the cached
            // user.
            mPresenter.cancel(this, phone, code);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending onTick and onFinish calls, which would otherwise keep updating
        // btnCode after the screen is destroyed.
        if (timerCode != null) {
            timerCode.cancel();
            timerCode = null;
        }
    }

}
