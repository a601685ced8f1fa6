/*
 * Runs the account screen's five server calls through ApiRequest. Each call uses an HttpSubscriber
 * that shows loading on start and hides it on error or on a response. A reply counts as success
 * only when resultCode is "200". smsCode1 is the only method that reports a non-200 reply to the
 * view, as smsCode1Callback(false). Every use of mView is null-checked, so a reply arriving after
 * the view is gone changes nothing. bind also unpacks the login payload and caches tokens and user
 * fields before calling bindSuccess.
 */
package com.norvorix.ecg4gheart.app.account;

import android.content.Context;
import android.util.Log;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class BindPresenter extends BindContract.Presenter {

    public BindPresenter(BindContract.View view) {
        super(view);
    }

    @Override
    void smsCode1(String phone, String randomStr) {
        // randomStr travels with the phone to the first code endpoint. On error the view only
        // loses its loading indicator and gets no callback.
        ApiRequest.smsCode1(phone, randomStr, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                if (mView != null) {
                    mView.hideLoading();
                }
                // Any code other than "200" goes back as false, and BindActivity answers it by
                // opening image verification.
                if ("200".equals(result.resultCode)) {
                    if (mView != null) {
                        mView.smsCode1Callback(true);
                    }
                } else {
                    if (mView != null) {
                        mView.smsCode1Callback(false);
                    }
                }
            }
        });
    }

    @Override
    void smsCode(String phone, String randstr, String ticket) {
        // Second code request, carrying the randstr and ticket that image verification returned.
        ApiRequest.smsCode(phone, randstr, ticket, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null) {
                    mView.hideLoading();
                }
                // On 200 the view starts its countdown and shows a success notice. Other codes
                // only hide loading.
                if ("200".equals(result.resultCode)) {
                    if (mView != null) {
                        mView.codeSuccess();
                        mView.showSuccess();
                    }
                }
            }
        });
    }

    @Override
    void bind(String openId, String source, String phone, String password, String code) {
        // The phone, the encrypted password and the SMS code are sent through
        // ApiRequest.otherLogin together with the openId and source from the view.
        ApiRequest.otherLogin(openId, source, phone, password, code, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null) {
                    mView.hideLoading();
                }
                if ("200".equals(result.resultCode)) {
                    try {
                        // resultData is re-serialized with Gson so org.json can read fields from
                        // it. optString returns an empty string when a token is missing.
                        JSONObject object = new JSONObject(new Gson().toJson(result.resultData));
                        String accessToken = object.optString("access_token");
                        String refreshToken = object.optString("refresh_token");
                        // Tokens are cached before info is parsed, so they stay stored even if a
                        // missing info object throws below.
                        ACache.get(BaseApp.getInstance()).put("access_token", accessToken);
                        ACache.get(BaseApp.getInstance()).put("refresh_token", refreshToken);

                        // getJSONObject throws JSONException when info is absent or not an object.
                        // The catch then skips bindSuccess, with loading already hidden.
                        JSONObject jsonObject = object.getJSONObject("info");
                        UserModel model = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<UserModel>() {
                        }.getType());
                        ACache.get(BaseApp.getInstance()).put("user_id", model.userId);
                        ACache.get(BaseApp.getInstance()).put("user_model", model);
                        // Null id fields are written as empty strings, so these keys hold "" and
                        // not null.
                        ACache.get(BaseApp.getInstance()).put("id_type", model.idType == null ? "" : model.idType);
                        ACache.get(BaseApp.getInstance()).put("id_number", model.idNumber == null ? "" : model.idNumber);
                        ACache.get(BaseApp.getInstance()).put("real_name", model.realName != null ? model.realName : "");
                        // Logged only when BaseApp.isDebug is set.
                        if (BaseApp.isDebug) Log.i("lsy", model.toString());

                        if (mView != null) {
                            mView.bindSuccess(model);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void cancel(Context context, String phone, String code) {
        // The context is forwarded to ApiRequest.cancel as given.
        ApiRequest.cancel(context, phone, code, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null) {
                    mView.hideLoading();
                }
                if ("200".equals(result.resultCode)) {
                    if (mView != null) {
                        // showSuccess runs before cancelSuccess, which closes the screens and
                        // opens login.
                        mView.showSuccess();
                        mView.cancelSuccess();
                    }
                }
            }
        });
    }

    @Override
    void resetPassword(String phone, String pwd, String code) {
        // pwd arrives already AES-encrypted by BindActivity.
        ApiRequest.resetPassword(phone, pwd, code, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (mView != null) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (mView != null) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (mView != null) {
                    mView.hideLoading();
                }
                // Only 200 reaches resetPwdSuccess. Other codes leave the screen open with loading
                // hidden.
                if ("200".equals(result.resultCode)) {
                    if (mView != null) {
                        mView.resetPwdSuccess();
                    }
                }
            }
        });
    }
}
