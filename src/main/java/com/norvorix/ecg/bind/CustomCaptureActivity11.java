/*
 * Scans a QR code that holds an agent uid and name joined by a colon, and asks the server to bind
 * that agent to the signed-in user. The camera and delegate handling follow the same pattern as
 * the MAC scanner: preview starts in onStart, stops in onStop and is released in onDestroy. The
 * user's fields come from the static User holder, so a session must be loaded before this screen
 * is used. Success, failure and a malformed code all end with finish() and a message.
 */
package com.norvorix.ecg.bind;

import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zbar.ZBarView;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.api.DocApi;
import com.norvorix.ecg.doc.model.DocBind;
import com.norvorix.ecg.report.model.User;
import com.jaeger.library.StatusBarUtil;
import com.lzy.okgo.callback.StringCallback;
import com.namexzh.baselibrary.util.ToastUitl;
import com.namexzh.baselibrary.util.ToastUtils;

import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomCaptureActivity11 extends BaseBusinessActivity implements QRCodeView.Delegate {

    private static final String REGEX_MAC =
            "([A-Fa-f0-9]{2}:){5}[A-Fa-f0-9]{2}";
    private static final Pattern PATTERN_REGEX_MAC = Pattern.compile(REGEX_MAC);


    public static boolean isMac(String value) {
        return isMatch(PATTERN_REGEX_MAC, value);
    }



    /**
     * The empty check comes first so null never reaches the matcher; matches() needs the whole
     * string to fit the pattern.
     */
    public static boolean isMatch(Pattern pattern, String value) {
        return !TextUtils.isEmpty(value) && pattern.matcher(value).matches();
    }

    private ImageView ivLeft1;
    private TextView skip;
    private ZBarView mZBarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_capture11);
        StatusBarUtil.setTranslucent(this);

        initView();
    }

    private void initView() {
        ivLeft1 = (ImageView) findViewById(R.id.ivLeft1);
        ivLeft1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mZBarView = (ZBarView) findViewById(R.id.zbarview);

        // Sends scan results and camera errors to this activity's Delegate methods.
        mZBarView.setDelegate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mZBarView.startCamera();  // 打开后置摄像头开始预览，但是并未开始识别
        mZBarView.startSpotAndShowRect(); // 显示扫描框，并开始识别
    }

    @Override
    protected void onStop() {
        // Releasing the camera here lets onStart reopen it when the screen returns.
        mZBarView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mZBarView.onDestroy();
        super.onDestroy();
    }


    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(200);
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        // Only empty text is turned away here; the toast and vibration run before the content is
        // split, so a malformed code still buzzes.
        if(!TextUtils.isEmpty(result)){
            Toast.makeText(CustomCaptureActivity11.this, getString(R.string.ss220), Toast.LENGTH_LONG).show();
            vibrate();
            // split(":") drops trailing empty parts: "u1:Li" gives two parts, "u1:" gives one and
            // "a:b:c" gives three, so only text with exactly one colon and a non-empty name part
            // goes on.
            String[] s = result.split(":");
            if(s!=null&&s.length==2){
                DocBind docBind = new DocBind();
                docBind.agentUserUid=s[0];
                docBind.agentUserName=s[1];
                // Icon, nickname, phone and access id are read from the static User fields at the
                // moment of the scan.
                docBind.userHeadIcon=User.icon;
                docBind.userName=User.nickname;
                docBind.userPhone=User.userPhone;
                docBind.userUid=User.access_id;
                DocApi.bindDoc(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Only a resultCode of "200" counts as bound; any other code or an
                            // unparsable body closes the screen with the retry message.
                            if("200".equals(jsonObject.optString("resultCode"))){
                                finish();
                                ToastUitl.showToast(activity,"绑定成功");
                            }else{
                                finish();
                                ToastUitl.showToast(activity,"绑定失败，请重试");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            finish();
                            ToastUitl.showToast(activity,"绑定失败，请重试");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        // A transport error also closes the screen, so the user must scan again to
                        // retry.
                        finish();
                        ToastUitl.showToast(activity,"绑定失败，请重试");
                    }
                }, docBind);
            }else{
                // A code without exactly one colon and a name part ends here.
                ToastUtils.show(activity,getString(R.string.ss193),Toast.LENGTH_SHORT);
                finish();
            }
        }else{
            ToastUtils.show(activity,getString(R.string.ss193),Toast.LENGTH_SHORT);
            finish();
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        // If the camera cannot open, a message is shown and the screen closes, since nothing can
        // be scanned.
        ToastUtils.show(activity,getString(R.string.ss194),Toast.LENGTH_SHORT);
        finish();
    }
     @Override
     protected boolean isShowTitleBar() {
         // No base-class title bar; the ivLeft1 back button takes its place.
         return false;
     }

     @Override
     public void onCameraAmbientBrightnessChanged(boolean isDark) {

     }
 }
