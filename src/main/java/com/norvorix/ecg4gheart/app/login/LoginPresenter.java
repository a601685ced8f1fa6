/*
 * Runs the login screen's network and sign-in work. Each method starts an ApiRequest call or a
 * third-party SDK request, and every callback checks mView for null before reporting to the view.
 * Account login and third-party login share one success path. On that path the access and refresh
 * tokens and several parsed UserModel fields are written to ACache under fixed keys before
 * loginSuccess is called, so other code can read them from the cache. getAccessToken is the one
 * method that reports through EventBus instead of the view: it exchanges a WeChat code over a
 * direct OkHttp call.
 */
package com.norvorix.ecg4gheart.app.login;

import android.app.Activity;
import android.util.Log;

import com.norvorix.ecg4gheart.AppConfig;
import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter extends LoginContract.Presenter {

    public LoginPresenter(LoginContract.View view) {
        super(view);
    }

    /**
     * Loading is shown in onStart and hidden on both error and result. The view hears of success
     * only when the result code is "200"; any other code only hides the loading indicator here.
     */
    @Override
    void smsCode(String phone, String smsType, String appSource) {
        ApiRequest.smsCode(phone, smsType, appSource, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) mView.showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) mView.hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null) mView.hideLoading();
                // Calling equals on the literal means a null resultCode simply fails the check
                // instead of throwing.
                if ("200".equals(result.resultCode)) {
                    if (mView != null) mView.codeSuccess();
                    if (mView != null) mView.showSuccess();
                }
            }
        });
    }

    /**
     * Unlike smsCode, both outcomes reach the view through smsCode1Callback, with false for any
     * code other than "200", so the view can also react to a rejected request.
     */
    @Override
    void smsCode1(String phone, String smsType) {
        ApiRequest.smsCode1(phone, smsType, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) mView.showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) mView.hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                if (mView != null) mView.hideLoading();
                if ("200".equals(result.resultCode)) {
                    if (mView != null) mView.smsCode1Callback(true);
                } else {
                    if (mView != null) mView.smsCode1Callback(false);
                }
            }
        });
    }

    /**
     * isPasswordType is passed straight to ApiRequest.login, which picks the login mode from it.
     * The view is told of success only after every cache write below has finished.
     */
    @Override
    void login(boolean isPasswordType, String loginName, String loginPwd) {
        ApiRequest.login(isPasswordType, loginName, loginPwd, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) mView.showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) mView.hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null) mView.hideLoading();
                if ("200".equals(result.resultCode)) {
                    try {
                        // resultData is serialized back to JSON with Gson and reparsed as a
                        // JSONObject, so its fields can be read by name whatever Java type Gson
                        // gave it.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        // optString returns "" for a missing key, so missing tokens are cached as
                        // empty strings. getJSONObject("info") below throws instead, and the catch
                        // then skips everything after it, including loginSuccess, while the tokens
                        // are already stored.
                        String accessToken = jsonObject.optString("access_token");
                        String refreshToken = jsonObject.optString("refresh_token");
                        ACache.get(BaseApp.getInstance()).put("access_token", accessToken);
                        ACache.get(BaseApp.getInstance()).put("refresh_token", refreshToken);
                        jsonObject = jsonObject.getJSONObject("info");
                        Gson gson = new Gson();
                        // The info object is turned back into text and mapped onto UserModel by
                        // Gson.
                        UserModel model = gson.fromJson(String.valueOf(jsonObject), new TypeToken<UserModel>() {
                        }.getType());
                        // userId is stored as it is. The three identity fields are changed from
                        // null to "" before caching, so readers of those keys get an empty string
                        // rather than null.
                        ACache.get(BaseApp.getInstance()).put("user_id", model.userId);
                        ACache.get(BaseApp.getInstance()).put("user_model", model);
                        ACache.get(BaseApp.getInstance()).put("id_type", model.idType == null ? "" : model.idType);
                        ACache.get(BaseApp.getInstance()).put("id_number", model.idNumber == null ? "" : model.idNumber);
                        ACache.get(BaseApp.getInstance()).put("real_name", model.realName == null ? "" : model.realName);
                        // The whole model is logged only when BaseApp.isDebug is set.
                        if (BaseApp.isDebug) Log.i("lsy", model.toString());
                        if (mView != null) mView.loginSuccess(model);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The three empty strings fill the remaining ApiRequest.otherLogin arguments. A "400" result
     * passes the same openId and appSource back to the view through userNotExist.
     */
    @Override
    void otherLogin(String openId, String appSource) {
        ApiRequest.otherLogin(openId, appSource, "", "", "", new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) mView.showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) mView.hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                if (mView != null) mView.hideLoading();
                if ("400".equals(result.resultCode)) {
                    if (mView != null) mView.userNotExist(openId, appSource);
                }
                if ("200".equals(result.resultCode)) {
                    // Only "qq", "wechat" and "apple" have their open id cached, each under its
                    // own key. Any other source skips this step and goes straight to the shared
                    // token and user caching.
                    if ("qq".equals(appSource)) {
                        ACache.get(BaseApp.getInstance()).put("open_id_qq", openId);
                    } else if ("wechat".equals(appSource)) {
                        ACache.get(BaseApp.getInstance()).put("open_id_wechat", openId);
                    } else if ("apple".equals(appSource)) {
                        ACache.get(BaseApp.getInstance()).put("open_id_apple", openId);
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        String accessToken = jsonObject.optString("access_token");
                        String refreshToken = jsonObject.optString("refresh_token");
                        ACache.get(BaseApp.getInstance()).put("access_token", accessToken);
                        ACache.get(BaseApp.getInstance()).put("refresh_token", refreshToken);
                        jsonObject = jsonObject.getJSONObject("info");
                        Gson gson = new Gson();
                        UserModel model = gson.fromJson(String.valueOf(jsonObject), new TypeToken<UserModel>() {
                        }.getType());
                        ACache.get(BaseApp.getInstance()).put("user_id", model.userId);
                        ACache.get(BaseApp.getInstance()).put("user_model", model);
                        ACache.get(BaseApp.getInstance()).put("id_type", model.idType == null ? "" : model.idType);
                        ACache.get(BaseApp.getInstance()).put("id_number", model.idNumber == null ? "" : model.idNumber);
                        ACache.get(BaseApp.getInstance()).put("real_name", model.realName == null ? "" : model.realName);
                        if (BaseApp.isDebug) Log.i("lsy", model.toString());
                        if (mView != null) mView.loginSuccess(model);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The token URL is built by plain concatenation, with the authorization code as a query
     * parameter. A new OkHttpClient sends it asynchronously, so the callbacks run on an OkHttp
     * background thread.
     */
    @Override
    void getAccessToken(String code) {
        StringBuffer getAccessTokenUrl = new StringBuffer();
        getAccessTokenUrl.append(AppConfig.WX_API_HOST + "/sns/oauth2/access_token")
                .append("?appid=").append("YOUR_WX_APP_ID")
                .append("&secret=").append("YOUR_WX_APP_SECRET")
                .append("&code=").append(code)
                .append("&grant_type=authorization_code");
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(getAccessTokenUrl.toString())
                .get()
                .build();
        final Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read as one string; an OkHttp body can be consumed only once.
                String result = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // throws when the response carries no access token
                    jsonObject.getString("access_token");
                    // openid is read only after access_token is present. A missing key of either
                    // kind ends in the catch below, and nothing is posted.
                    String openId = jsonObject.getString("openid");
                    // Subscribers receive the open id as a MsgEvent with code 26.
                    EventBus.getDefault().post(new MsgEvent<>(26, openId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    void wxOAuth() {
        // The request goes through the app-wide wxApi instance with the snsapi_userinfo scope, and
        // the fixed state value is sent along with it.
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "digital-human";
        BaseApp.getInstance().wxApi.sendReq(req);
    }

    @Override
    void qqOAuth(Activity activity) {
        // QQ login starts through the shared mTencent instance with scope "all" and a null
        // listener.
        BaseApp.getInstance().mTencent.login(activity, "all", null);
    }

}
