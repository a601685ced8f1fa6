/*
 * Screen for looking up a user by phone number and then binding that user to the current account.
 * The single button btSave changes behaviour as the flow moves on. It starts with searchListener,
 * which validates the typed number and calls DocApi.getUserBy. A found user is shown, their
 * username is stored in boundUsername, and the button is switched to bind, which sends a
 * FamilyAddBean1 through DocApi.bindUser. A failed lookup shows noReport and switches the button
 * to can, which only closes the screen.
 */
package com.norvorix.ecg.doc;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.api.DocApi;
import com.norvorix.ecg.doc.model.FamilyAddBean1;
import com.norvorix.ecg.doc.model.UserBean;
import com.norvorix.ecg.report.model.User;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.lzy.okgo.callback.StringCallback;
import com.namexzh.baselibrary.util.ToastUitl;
import com.namexzh.baselibrary.util.ToastUtils;
import com.namexzh.baselibrary.util.ValidateUtil;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddMemberActivity extends BaseBusinessActivity {
    private RelativeLayout rlname1;
    private TextView tvname1;
    private EditText etName1;
    private RelativeLayout rl1;
    private SimpleDraweeView photof;
    private TextView name;
    private TextView name1;
    private TextView noReport;
    private TextView btSave;
    /**
     * Makes the status bar fully translucent, but onCreate afterwards gives it a solid
     * colorPrimary colour.
     */
    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(this,0);
    }

    @Override
    protected boolean isShowTitleBar() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window instead of resizing it when the keyboard opens, so the phone
        // field stays in view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_more11111);
        setTitleBar(getString(R.string.ss226), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        mCustomTitlebar.setLineGone();
        StatusBarUtil.setColorNoTranslucent(this, getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setTitleBarDefaultStyle();
        rlname1 =(RelativeLayout)findViewById(R.id.rlname1);
        tvname1 =(TextView) findViewById(R.id.tvname1);
        etName1=(EditText)findViewById(R.id.etName1);
        rl1=(RelativeLayout)findViewById(R.id.rl1);
        photof=(SimpleDraweeView)findViewById(R.id.photof);
        name=(TextView)findViewById(R.id.name);
        name1=(TextView)findViewById(R.id.name1);
        noReport=(TextView)findViewById(R.id.noReport);
        btSave=(TextView)findViewById(R.id.bt_save);
        // The button begins in search mode, and a completed lookup replaces this listener.
        btSave.setOnClickListener(searchListener);
    }

    /**
     * Used only after a failed lookup: the input row is hidden by then, so the button can only
     * close the screen.
     */
    View.OnClickListener can = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };
    /**
     * Depends on boundUsername having been set by a successful lookup, because this listener is
     * installed only in that branch. The session comes from the static User.access_token.
     */
    View.OnClickListener bind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FamilyAddBean1 familyAddBean1 = new FamilyAddBean1();
            familyAddBean1.username=boundUsername;
            familyAddBean1.head = new FamilyAddBean1.Head();
            familyAddBean1.head.app_key="a_bmecg";
            familyAddBean1.head.session=User.access_token;
            DocApi.bindUser(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        // optString returns an empty string when resultCode is absent, so a reply
                        // without that field counts as a failure.
                        String id =jsonObject.optString("resultCode");
                        if("200".equals(id)){
                            ToastUitl.showToast(activity,"绑定成功");
                            finish();
                        }else{
                            ToastUitl.showToast(activity,"绑定失败，请重试");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        ToastUitl.showToast(activity,"绑定失败，请重试");
                    }

                }
            },familyAddBean1);
        }
    };
    /**
     * Written by the lookup callback and read by bind; it stays null until a lookup succeeds.
     */
    String boundUsername;
    View.OnClickListener searchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The empty check runs before the phone-format check, so a blank field and a malformed
            // number get different messages.
            if (TextUtils.isEmpty(etName1.getText().toString())){
                ToastUtils.show(activity, getString(R.string.ss196), Toast.LENGTH_SHORT);
                return;
            }
            if (!ValidateUtil.isPhone(etName1.getText().toString())){
                ToastUtils.show(activity, getString(R.string.ss198), Toast.LENGTH_SHORT);
                return;
            }
            DocApi.getUserBy(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    UserBean userBean1 = new Gson().fromJson(s, UserBean.class);
                    // Success needs a parsed bean, resultCode "200" and non-null resultData;
                    // anything else goes to the not-found branch.
                    if (userBean1!=null&&userBean1.resultCode.equals("200")&&userBean1.resultData!=null){

                        rlname1.setVisibility(View.GONE);
                        noReport.setVisibility(View.GONE);
                        rl1.setVisibility(View.VISIBLE);
                        name.setText(userBean1.resultData.name);

                        btSave.setText("绑定");
                        boundUsername=userBean1.resultData.username;
                       // Swapping the listener makes the next tap bind the shown user instead of
                       // searching again.
                       btSave.setOnClickListener(bind);
                    }else {
                        rl1.setVisibility(View.GONE);
                        rlname1.setVisibility(View.GONE);
                        noReport.setVisibility(View.VISIBLE);

                        btSave.setText("返回");
                        btSave.setOnClickListener(can);
                    }
                }
            },etName1.getText().toString());
        }
    };
}
