/*
 * Lets the user find another user by phone number and add them as a family member. One button
 * serves both steps, tracked by actionType. In search mode it looks up the phone number, and on
 * success it shows the found user and switches to add mode. In add mode it binds the found user's
 * userId. A successful add returns RESULT_OK to the opening screen and finishes; a rejected add
 * resets the screen to search mode.
 */
package com.norvorix.ecg4gheart.app.family;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.UserModel;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import org.json.JSONException;
import org.json.JSONObject;

public class FamilyMemberActivity extends BaseActivity {

    public static final int ACTION_SEARCH = 0;
    public static final int ACTION_ADD = 1;

    private QMUITopBar topBar;
    private EditText edPhone;
    private QMUIRoundButton btnSearch;
    private LinearLayout layoutInfo;
    private TextView textName;
    private ImageView userImage;

    /**
     * Decides what btnSearch does. It changes only in fillView and resetLayout.
     */
    private int actionType = ACTION_SEARCH;

    /**
     * The user found by the last successful search. addAccountMember reads its userId, so add mode
     * must only be entered after it is set.
     */
    private UserModel model;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_member;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.family_account));
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());

        edPhone = findView(R.id.edPhone);
        btnSearch = findView(R.id.btnSearch);
        layoutInfo = findView(R.id.layoutInfo);
        userImage = findView(R.id.userImage);
        textName = findView(R.id.textName);
    }

    @Override
    protected void initData() {
        // INVISIBLE rather than GONE keeps the info area's space, so the layout does not shift
        // when a user is found.
        layoutInfo.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initListener() {
        btnSearch.setOnClickListener(this);
    }

    /**
     * Enters add mode and shows the found model's name and picture.
     */
    private void fillView() {
        actionType = ACTION_ADD;
        layoutInfo.setVisibility(View.VISIBLE);
        btnSearch.setText(getResources().getString(R.string.add_count_member));
        textName.setText(model.name);

        if (!TextUtils.isEmpty(model.headPic)) {
            String path = model.headPic;
            // Values that do not start with http are treated as paths relative to the image host,
            // and full http or https URLs are used as they are. An empty value shows the default
            // icon without loading anything.
            if (!path.startsWith("http"))
                path = "https://images.app.example/" + path;
            Glide.with(this).load(path).circleCrop().placeholder(R.mipmap.icon_user_man).error(R.mipmap.icon_user_man).into(userImage);
        } else {
            userImage.setImageResource(R.mipmap.icon_user_man);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btnSearch) {
            // Once in add mode, clicks add the user already found, whatever is later typed into
            // the phone field, until resetLayout runs.
            if (actionType == ACTION_SEARCH) {
                String phone = edPhone.getText().toString();
                // An empty phone field sends no request.
                if (TextUtils.isEmpty(phone))
                    return;
                searchUser(phone);
            }
            if (actionType == ACTION_ADD) {
                //添加
                addAccountMember();
            }
        }
    }

    private void searchUser(String phone) {
        ApiRequest.findFamilyUser(this, phone, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                hideLoading();
                // Non-200 results and errors leave the screen in search mode. A JSONException
                // leaves both model and the mode unchanged.
                if ("200".equals(httpResult.resultCode)) {
                    try {
                        JSONObject object = new JSONObject(new Gson().toJson(httpResult.resultData));
                        model = new Gson().fromJson(String.valueOf(object), new TypeToken<UserModel>() {
                        }.getType());
                        fillView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void addAccountMember() {
        ApiRequest.addFamilyMember(this, model.userId, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                hideLoading();
                if ("200".equals(httpResult.resultCode)) {
                    // This OK result is what makes the opening activity reload its family info.
                    FamilyMemberActivity.this.setResult(Activity.RESULT_OK);
                    FamilyMemberActivity.this.finish();
                } else
                    resetLayout();
            }
        });
    }

    /**
     * Returns to the starting state so the user can search again.
     */
    private void resetLayout() {
        actionType = ACTION_SEARCH;
        userImage.setImageResource(R.mipmap.icon_user_man);
        textName.setText("");
        layoutInfo.setVisibility(View.INVISIBLE);
        btnSearch.setText(getResources().getString(R.string.search));
    }
}
