/*
 * Carries out the account screen's network calls and turns each reply into a View callback.
 * bindList, bind, unbind and logout go through ApiRequest with an HttpSubscriber, and a resultCode
 * of "200" counts as success. getAccessToken instead calls the WeChat OAuth endpoint directly with
 * OkHttp, and it passes the resulting openId on through EventBus rather than to the View. Every
 * View call is guarded by a null check on mView, the View held through BasePresenter.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norvorix.ecg4gheart.AppConfig;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.BindInfoModel;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountPresenter extends AccountContract.Presenter{

    public AccountPresenter(AccountContract.View view) {
        super(view);
    }

    @Override
    void bindList() {
        ApiRequest.bindList(new HttpSubscriber(){
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(mView!=null){
                    mView.bindListError();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if("200".equals(result.resultCode)){
                    try {
                        // resultData is serialised back to JSON with Gson so that org.json can
                        // read it. optInt yields 0 for a missing key, so an absent flag reads as
                        // not bound or not set.
                        JSONObject object = new JSONObject(new Gson().toJson(result.resultData));
                        int wechatBind = object.optInt("wechat"); //是否用户微信绑定
                        int qqBind = object.optInt("qq"); //是否绑定QQ
                        int passwordBind = object.optInt("password"); //是否设置密码
                        BindInfoModel model = new BindInfoModel();
                        model.wechatBind = wechatBind;
                        model.qqBind = qqBind;
                        model.password = passwordBind;
                        if(mView!=null){
                            mView.bindListData(model);
                        }
                    } catch (JSONException e) {
                        // A parse failure is reported the same way as a non-200 code or a network
                        // error, through bindListError.
                        e.printStackTrace();
                        if(mView!=null){
                            mView.bindListError();
                        }
                    }
                }else{
                    if(mView!=null){
                        mView.bindListError();
                    }
                }
            }
        });
    }

    /** 用户绑定 */
    @Override
    void bind(Context context, String source,String openId) {
        ApiRequest.bind(context, source, openId, new HttpSubscriber(){
            @Override
            public void onStart() {
                // The loading indicator shown here is hidden again on both the error path and the
                // reply path.
                super.onStart();
                if(mView!=null){
                    mView.showLoading();
                }
            }
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(mView!=null){
                    mView.hideLoading();
                    // A network failure reports false for the same source, which lets the View
                    // turn the switch the user just flipped back off.
                    mView.bindSuccess(source,false);
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if(mView!=null){
                    mView.hideLoading();
                }
                if(mView!=null){
                    // Success is true only for resultCode "200"; any other code reports false.
                    mView.bindSuccess(source,"200".equals(result.resultCode));
                }
            }
        });
    }

    /** 用户解除绑定 */
    @Override
    void unbind(Context context, String  source) {
        ApiRequest.unbind(context, source, new HttpSubscriber(){
            @Override
            public void onStart() {
                super.onStart();
                if(mView!=null){
                    mView.showLoading();
                }
            }
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(mView!=null){
                    mView.hideLoading();
                    // Reporting false makes unbindSuccess turn the switch back on.
                    mView.unbindSuccess(source,false);
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if(mView!=null){
                    mView.hideLoading();
                }
                if(mView!=null){
                    mView.unbindSuccess(source,"200".equals(result.resultCode));
                }
            }
        });
    }

    @Override
    void logout(Context context) {
        // The reply is not inspected, and the callbacks only run the base class handling, so the
        // caller never waits on this request.
        ApiRequest.logout(context,new HttpSubscriber(){
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
            }
        });
    }

    @Override
    void getAccessToken(String code) {
        // Builds the OAuth access-token URL from the authorization code; this request goes
        // straight to the WeChat API host instead of through ApiRequest.
        StringBuffer sb = new StringBuffer();
        sb.append(AppConfig.WX_API_HOST + "/sns/oauth2/access_token")
                .append("?appid=").append("YOUR_WECHAT_APP_ID")
                .append("&secret=").append("YOUR_WECHAT_APP_SECRET")
                .append("&code=").append(code)
                .append("&grant_type=authorization_code");

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(sb.toString()).get().build();
        Call call = client.newCall(request);
        // enqueue runs the request on an OkHttp worker thread and returns at once.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp answers on its own thread; the switch goes back off on the main one
                new Handler(Looper.getMainLooper()).post(() -> { if(mView!=null){ mView.bindSuccess("wechat",false); } });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full as a string; a body that is not JSON also ends up in
                // the JSONException branch below.
                String s = response.body().string();
                try {
                    JSONObject object = new JSONObject(s);
                    // throws if the response carries no access token
                    object.getString("access_token");
                    // getString throws when openid is missing, giving the same failure report as a
                    // missing token. The openId is not sent to the View; the posted event reaches
                    // AccountSecurityActivity.onMsgEvent, which calls bind with source "wechat".
                    String openId = object.getString("openid");
                    // 26: WeChat openId received
                    EventBus.getDefault().post(new MsgEvent<String>(26,openId));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // As in onFailure, the report is posted to the main looper, with source
                    // "wechat" so that the WeChat switch is reset.
                    new Handler(Looper.getMainLooper()).post(() -> { if(mView!=null){ mView.bindSuccess("wechat",false); } });
                }

            }
        });
    }

}
