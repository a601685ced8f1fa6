/*
 * Lists the user's current doctor followed by earlier linked doctors, links a new doctor from a
 * scanned QR code, and opens an IM chat with the current doctor. getDoctorList fills
 * doctorInfoList, the same list the adapter displays, and both bindDoctor and the first load go
 * through it. Tapping the first row imports the doctor's chat account and opens the chat; if the
 * user is not logged into IM, the user's own account is imported first, loginIm signs in with the
 * returned signature and then imports the doctor. The IM unread total is written onto the first
 * row on resume and on every SDK change.
 */
package com.norvorix.ecg4gheart.app.mine.doctor;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.ble.QRScannerActivity;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.DoctorInfo;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;
import com.tencent.imsdk.v2.V2TIMConversationListener;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.imsdk.v2.V2TIMValueCallback;
import com.tencent.qcloud.tuicore.TUICore;
import com.tencent.qcloud.tuicore.TUILogin;
import com.tencent.qcloud.tuicore.interfaces.TUICallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDoctorActivity extends BaseActivity {

    // SDKAppID of the Tencent IM application
    private static final int IM_SDK_APP_ID = 0;

    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    private View emptyView;
    private MyDoctorListAdapter listAdapter;
    /**
     * The adapter is built on this same instance, and getTotalUnreadMessageCount edits its rows
     * directly, so refreshes clear and refill it in place rather than assigning a new list.
     */
    private List<DoctorInfo> doctorInfoList;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.my_doctor));
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        layoutQuestion = findView(R.id.layoutQuestion);
        // Inflated with no parent so it can be handed to the adapter as the view shown while the
        // list has no rows, both before the first response and when the server returns no doctors.
        emptyView = LayoutInflater.from(this).inflate(R.layout.layout_empty_view, null);
    }

    @Override
    protected void initData() {
        ((TextView) (emptyView.findViewById(R.id.textTips))).setText(getString(R.string.no_data));
        doctorInfoList = new ArrayList<>();
        listAdapter = new MyDoctorListAdapter(doctorInfoList);
        recyclerView.setAdapter(listAdapter);
        listAdapter.setEmptyView(emptyView);
        // The user's own profile from the cache; accountSelfImport reads its id, username and
        // avatar when registering the user's IM account.
        model = (UserModel) ACache.get(this).getAsObject("user_model");
        getDoctorList();

    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back)
                .setOnClickListener(v -> finish());
        topBar.addRightImageButton(R.drawable.ic_baseline_scan_black, R.id.right)
                .setOnClickListener(v -> {

                    // The explanation popup appears only while camera permission is not yet
                    // granted, so it stays on screen next to the system permission dialog; it is
                    // the real screen width minus 100 pixels wide.
                    if (!rxPermissions.isGranted(Manifest.permission.CAMERA)) {
                        DisplayMetrics outMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
                        int widthPixels = outMetrics.widthPixels;
                        TextView textView = new TextView(this);
                        textView.setLineSpacing(QMUIDisplayHelper.dp2px(this, 4), 1f);
                        int padding = QMUIDisplayHelper.dp2px(this, 20);
                        textView.setPadding(padding, padding, padding, padding);
                        textView.setText("相机权限使用说明：\n 用于扫描设备二维码以及拍照上传图片等场景");
                        // Kept in a field so both outcomes of the permission request below can
                        // dismiss it; it stays null if permission was already granted.
                        popupDesc = QMUIPopups.popup(this, widthPixels - 100)
                                .preferredDirection(1)
                                .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 30))
                                .shadow(true)
                                .arrow(false)
                                .view(textView)
                                .show(findView(R.id.view));
                    }

                    // The request is made on every tap; only its result decides whether the
                    // scanner opens or a denial tip is shown.
                    rxPermissions.request(Manifest.permission.CAMERA)
                            .subscribe(granted -> {
                                if (granted) {
                                    // 已经获取权限
                                    if (popupDesc != null) {
                                        popupDesc.dismiss();
                                    }
                                    Intent intent = new Intent(this, QRScannerActivity.class);
                                    intent.putExtra("title", getString(R.string.scan_doctor_rq_code));
                                    // Request code 11 is the value onActivityResult matches to
                                    // read the scanned text.
                                    startActivityForResult(intent, 11);
                                } else {
                                    showTips("相机权限被拒绝\n请在设置-权限管理中打开", 3, 1500);
                                    // After a denial the tip is shown first and the explanation
                                    // popup is removed two seconds later on the main thread.
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        if (popupDesc != null) {
                                            popupDesc.dismiss();
                                        }
                                    }, 2000);
                                }
                            });

                });

        // The help row opens the image screen that explains how to link a doctor.
        layoutQuestion.setOnClickListener(v -> startActivity(new Intent(this, DoctorDescActivity.class)));

        listAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
                // Only position 0, the current doctor row, reacts to taps; taps on history rows
                // fall through the switch and do nothing.
                switch (position) {
                    case 0:
                        // Saved in a field because, on the login path, loginIm's success callback
                        // calls accountImport(info) with this same doctor.
                        info = ((BaseQuickAdapter<DoctorInfo, BaseViewHolder>) adapter).getItem(position);
                        // Already logged in means the doctor's account can be imported and the
                        // chat opened at once; otherwise the user's own account must be imported
                        // first to get a login signature.
                        if (V2TIMManager.getInstance().getLoginStatus() == V2TIMManager.V2TIM_STATUS_LOGINED) {
                            accountImport(info);
                        } else {
                            accountSelfImport();
                        }
                        break;
                }
            }
        });

        // Each change re-queries the total instead of using the passed value; the listener is
        // removed in onDestroy so the SDK stops calling into a finished activity.
        conversationListener = new V2TIMConversationListener() {
            @Override
            public void onTotalUnreadMessageCountChanged(long totalUnreadCount) {
                super.onTotalUnreadMessageCountChanged(totalUnreadCount);
                getTotalUnreadMessageCount();
            }
        };
        V2TIMManager.getConversationManager().addConversationListener(conversationListener);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 11:
                // Data is null when the scanner closes without a result, and the mac extra may be
                // absent; both cases leave the list unchanged.
                if (data != null) {
                    String macStr = data.getStringExtra("mac");
                    if (macStr != null) {
                        // For example "uid123:DrName" splits into ["uid123", "DrName"], so
                        // bindDoctor reads mac[0] as the uid and mac[1] as the name; "uid123" or
                        // "uid123:" gives one element, since split drops trailing empty strings,
                        // and is ignored; parts beyond the second are not used.
                        String[] mac = macStr.split(":");
                        // the code must carry the doctor's uid and name
                        if (mac.length >= 2) {
                            bindDoctor(mac);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Set in initData from the cache; accountSelfImport depends on it.
     */
    private UserModel model;

    /**
     * Loads current and historical doctors for the cached user_id, showing the loading indicator
     * from the start of the request until a response or an error arrives.
     */
    private void getDoctorList() {
        ApiRequest.doctorList(this, ACache.get(this).getString("user_id"), new HttpSubscriber() {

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
                // A non-200 result code leaves the current rows as they are.
                if ("200".equals(httpResult.resultCode)) {
                    // The response can arrive after the screen has closed, so all UI work is
                    // skipped then.
                    if (!isDestroyed()) {
                        try {
                            // The result data is turned back into JSON text with Gson and then
                            // parsed, so its fields can be read with the optional getters whatever
                            // type Gson produced.
                            JSONObject resultData = new JSONObject(new Gson().toJson(httpResult.resultData));
                            JSONObject doctor = resultData.optJSONObject("doctor");
                            List<DoctorInfo> mDoctorList = new ArrayList<>();
                            // The current doctor goes in first so it lands at index 0, the row the
                            // adapter labels as current and that the unread badge and tap handler
                            // use; a missing "doctor" object just leaves it out.
                            if (doctor != null) {
                                DoctorInfo doctorInfo = new Gson().fromJson(String.valueOf(doctor), new TypeToken<DoctorInfo>() {
                                }.getType());
                                mDoctorList.add(doctorInfo);
                            }
                            // History entries are appended in server order after the current
                            // doctor; a missing array adds nothing.
                            JSONArray historyDoctorList = resultData.optJSONArray("historyDoctorList");
                            if (historyDoctorList != null) {
                                for (int i = 0; i < historyDoctorList.length(); i++) {
                                    JSONObject item = historyDoctorList.optJSONObject(i);
                                    DoctorInfo doctorInfo = new Gson().fromJson(String.valueOf(item), new TypeToken<DoctorInfo>() {
                                    }.getType());
                                    mDoctorList.add(doctorInfo);
                                }
                            }
                            // The shared list is replaced only after parsing finishes, so a
                            // JSONException leaves the previous rows on screen.
                            doctorInfoList.clear();
                            doctorInfoList.addAll(mDoctorList);
                            listAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
    }


    /**
     * Sends the scanned doctor uid and name together with the user's cached avatar, name, phone
     * and id; on a 200 result it shows a success tip and reloads the list, and any other result
     * code shows nothing.
     */
    private void bindDoctor(String[] mac) {
        UserModel userModel = (UserModel) ACache.get(this).getAsObject("user_model");
        HashMap<String, String> params = new HashMap<>();
        params.put("agentUserUid", mac[0]);
        params.put("agentUserName", mac[1]);
        params.put("userHeadIcon", userModel.headPic);
        params.put("userName", userModel.name);
        params.put("userPhone", userModel.phone);
        params.put("userUid", userModel.userId);

        ApiRequest.bindDoctor(MyDoctorActivity.this, params, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if ("200".equals(httpResult.resultCode)) {
                    if (!isDestroyed()) {
                        showTips("关联成功", 2, 1000);
                        getDoctorList();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // The failure tip is shown only while the activity is still alive.
                if (!isDestroyed()) {
                    showTips("关联失败，请重试", 3, 1500);
                }
            }
        });
    }


    /**
     * Registers the user's own IM account through the server with needSign true; the userId and
     * sign in the reply go to loginIm, which on success continues with accountImport, so the chain
     * ends in the chat opening.
     */
    private void accountSelfImport() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", model.userId);
        params.put("userName", model.username);
        params.put("faceUrl", model.headPic);
        params.put("needSign", true);
        ApiRequest.accountImport(params, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if ("200".equals(httpResult.resultCode)) {
                    if (!isDestroyed()) {
                        try {
                            JSONObject resultData = new JSONObject(new Gson().toJson(httpResult.resultData));
                            String userId = resultData.optString("userId");
                            String nickName = resultData.optString("nickName");
                            String sign = resultData.optString("sign");
                            // The server-returned userId is used for the login, not the id sent in
                            // the request.
                            loginIm(userId, sign);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private DoctorInfo info;

    /**
     * Imports the doctor's chat account with needSign false; only userId and nickName are read
     * from the reply and passed to startChatActivity as chat type 1, titled with the nickname.
     */
    private void accountImport(DoctorInfo info) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", info.agentUserUid);
        params.put("userName", info.doctorName);
        params.put("faceUrl", info.headIon);
        params.put("needSign", false);
        ApiRequest.accountImport(params, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if ("200".equals(httpResult.resultCode)) {
                    if (!isDestroyed()) {
                        try {
                            JSONObject resultData = new JSONObject(new Gson().toJson(httpResult.resultData));
                            String userId = resultData.optString("userId");
                            String nickName = resultData.optString("nickName");
                            startChatActivity(userId, 1, nickName, "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void loginIm(String userId, String sign) {
        int status = V2TIMManager.getInstance().getLoginStatus();
        // When the user is already logged in nothing happens here, so the doctor import is not
        // started from this path.
        if (status != V2TIMManager.V2TIM_STATUS_LOGINED) {

            TUILogin.login(this, IM_SDK_APP_ID, userId, sign, new TUICallback() {
                @Override
                public void onSuccess() {
                    System.out.println("登录成功");
                    // Continues with the doctor saved in info by the tap handler.
                    accountImport(info);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    System.out.println("登录失败" + errorMsg);
                    // The callback can run after the screen has closed, so the tip is shown only
                    // while the activity is alive.
                    if (!isDestroyed()) {
                        showTips("聊天账号登录失败", 3, 1500);
                    }
                }
            });
        }

    }

    /**
     * The camera explanation popup, created only when permission was missing at tap time.
     */
    private QMUIPopup popupDesc;

    private V2TIMConversationListener conversationListener;

    @Override
    protected void onDestroy() {
        // Null until initListener registers the listener.
        if (conversationListener != null) {
            V2TIMManager.getConversationManager().removeConversationListener(conversationListener);
        }
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the total on every resume, so the badge reflects messages read while the chat
        // screen was open.
        getTotalUnreadMessageCount();

    }

    /**
     * The count is the total across all conversations and is written onto the first row only,
     * including zero so a cleared count removes the badge.
     */
    private void getTotalUnreadMessageCount() {
        V2TIMManager.getConversationManager().getTotalUnreadMessageCount(new V2TIMValueCallback<Long>() {
            @Override
            public void onSuccess(Long aLong) {
                // If the total arrives before the doctor list has loaded, it is dropped until the
                // next resume or SDK change; query errors are ignored.
                if (aLong != null && !doctorInfoList.isEmpty()) {
                    doctorInfoList.get(0).unreadMessage = aLong;
                    listAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int code, String desc) {

            }
        });
    }

    public void startChatActivity(String chatId, int chatType, String title, String quote) {
        // An empty id, as optString gives for a missing field, returns without opening anything.
        if (TextUtils.isEmpty(chatId)) {
            return;
        }
        int status = V2TIMManager.getInstance().getLoginStatus();
        // Login is checked again here because the chat screen needs a logged-in IM session;
        // otherwise only a toast is shown.
        if (status == V2TIMManager.V2TIM_STATUS_LOGINED) {
            Bundle bundle = new Bundle();
            bundle.putString("chatId", chatId);
            bundle.putString("chatName", title);
            bundle.putInt("chatType", chatType);
            // The chat screen is opened by its registered name through TUICore, with the id, title
            // and chat type in the bundle.
            TUICore.startActivity("TUIC2CChatActivity", bundle);
        } else {
            Toast.makeText(this, "聊天账号未登录,请退出登录后再试", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_doctor;
    }

    /**
     * The help row that opens DoctorDescActivity.
     */
    private LinearLayout layoutQuestion;

}
