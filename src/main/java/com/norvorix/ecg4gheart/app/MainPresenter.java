/*
 * Implements the main screen's server calls. Each method starts one ApiRequest call with an
 * anonymous HttpSubscriber, and that subscriber turns the HttpResult into arguments for a View
 * callback. Most handlers act only when resultCode is the string "200". Several convert resultData
 * by serialising it with Gson, wrapping it in a JSONObject, and then either reading fields or
 * deserialising it again into a model. Every call into the view first checks mView for null, so a
 * reply arriving while mView is null is dropped.
 */
package com.norvorix.ecg4gheart.app;

import android.content.Context;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.BindInfoModel;
import com.norvorix.ecg4gheart.model.ScreenService;
import com.norvorix.ecg4gheart.model.UpdateInfo;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPresenter extends MainContract.Presenter {
    public MainPresenter(MainContract.View view) {
        super(view);
    }

    @Override
    void queryScreeningService(String deviceMac) {
        // The mac is the only request input; the reply code decides which of two view callbacks,
        // if any, fires.
        ApiRequest.isExistScreeningServices(deviceMac, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                // A 200 reply carries the service details. Because of the round trip through
                // JSONObject, a resultData that does not form a JSON object throws JSONException,
                // which is only printed.
                if ("200".equals(result.resultCode)) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        ScreenService phoneInfo = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<ScreenService>() {
                        }.getType());
                        if (null != mView) {
                            mView.showDialog(phoneInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // A 1000 reply is handled only when resultData lacks a personnelDatas object. In
                // that case classificationId is read, defaulting to 0 when missing, and passed to
                // queryScreeningService1000. With personnelDatas present, nothing reaches the
                // view.
                if("1000".equals(result.resultCode)){
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        JSONObject jsonDatas = jsonObject.optJSONObject("personnelDatas");
                        if(null == jsonDatas){
                            int classificationId = jsonObject.optInt("classificationId");
                            if(null != mView){
                                mView.queryScreeningService1000(classificationId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void activateService(int id, int classificationId, String name) {
        // The service id is sent as a string; classificationId and name are not sent but are kept
        // by the subscriber and handed back on success.
        ApiRequest.activationScreeningServices(String.valueOf(id), new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                if (null != mView) {
                    mView.showLoading();
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // hideLoading runs on both error and reply, so the indicator shown in onStart is
                // cleared whichever way the request ends.
                if (null != mView) {
                    mView.hideLoading();
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (null != mView) {
                    mView.hideLoading();
                }
                // Only a 200 code reports success; any other code just clears the loading
                // indicator.
                if ("200".equals(result.resultCode)) {
                    if (null != mView) {
                        mView.activateServiceSuccess(name,classificationId);
                    }
                }
            }
        });
    }

    @Override
    void getAppVersion(Map<String, String> map) {
        ApiRequest.getAppVersion(map, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                if ("200".equals(result.resultCode)) {
                    try {
                        // A 200 reply is deserialised into UpdateInfo by the same Gson to
                        // JSONObject to Gson round trip used for the screening service.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        UpdateInfo updateInfo = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<UpdateInfo>() {
                        }.getType());
                        if (null != mView) {
                            mView.getAppVersionSuccess(updateInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void addChannelEquipment(Context context, String mac) {
        // The phone number stored under user_phone in ACache is sent along with the device mac.
        ApiRequest.addChannelEquipment(context, ACache.get(BaseApp.getInstance()).getString("user_phone"), mac, new HttpSubscriber() {

            @Override
            public void onNext(HttpResult result) {

            }
        });
    }

    @Override
    void getChannelInfoByDevice(String mac, int action) {
        ApiRequest.getChannelInfoByDevice(mac, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                if ("200".equals(result.resultCode)) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        // Missing fields fall back to defaults of purpose 2, inService false and
                        // whiteStatus 0, so a reply of {"purpose":1} yields purpose 1, inService
                        // false and whiteStatus 0.
                        int purpose = jsonObject.optInt("purpose", 2);
                        boolean inService = jsonObject.optBoolean("inService", false);
                        String bindPhone = jsonObject.optString("bindPhone");
                        int whiteStatus = jsonObject.optInt("whiteStatus");
                        if (null != mView) {
                            mView.channelInfoSuccess(mac, purpose, inService,whiteStatus, bindPhone, action);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (null != mView) {
                        mView.channelInfoError();
                    }
                }
            }
        });
    }

    @Override
    void appBindDevice(final String mac, String rand, String phonemac, boolean enable, final boolean loading) {
        ApiRequest.appBindDevice(mac, rand, phonemac, enable, new HttpSubscriber() {
            @Override
            public void onStart() {
                if (loading) {
                    if (null != mView) {
                        mView.showLoading();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (loading) {
                    if (null != mView) {
                        mView.hideLoading();
                    }
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if (loading) {
                    if (null != mView) {
                        mView.hideLoading();
                    }
                }
                if ("200".equals(result.resultCode)) {
                    if (loading) {
                        if (null != mView) {
                            mView.appBindDeviceSuccess(mac);
                        }
                    }
                }
            }
        });
    }

    @Override
    void appUnBindDevice(String phone, String mac) {
        ApiRequest.appUnBindDevice(phone, mac, new HttpSubscriber() {

            @Override
            public void onNext(HttpResult result) {
            }
        });
    }

    @Override
    void getUserInfo(String clientId) {
        ApiRequest.getUserInfo(clientId, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                // The user record is rebuilt as a UserModel through Gson; a non-200 reply leaves
                // the view without a callback.
                if ("200".equals(result.resultCode)) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        UserModel userInfo = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<UserModel>() {
                        }.getType());
                        if (null != mView) {
                            mView.userInfoSuccess(userInfo);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void bindList() {
        ApiRequest.bindList(new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if ("200".equals(result.resultCode)) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        // The server keys wechat, qq and password are copied into BindInfoModel; a
                        // missing key becomes 0 through optInt.
                        int weixin = jsonObject.optInt("wechat");
                        int qq = jsonObject.optInt("qq");
                        int pwd = jsonObject.optInt("password");

                        BindInfoModel model = new BindInfoModel();
                        model.wechatBind = weixin;
                        model.qqBind = qq;
                        model.password = pwd;
                        if (null != mView) {
                            mView.bindListData(model);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void symptomAddShortTime(String token) {
        ApiRequest.symptomAddShortTime(token, new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if ("200".equals(result.resultCode)) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        // exist defaults to 0 when the reply omits it.
                        int exist = jsonObject.optInt("exist");
                        if (null != mView) {
                            mView.symptomAddShortTime(exist);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void getTimeByMac(String selectMac) {
        ApiRequest.getTimeByMac(selectMac, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if ("200".equals(result.resultCode)) {
                    try {
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                        // optString returns text even when the server sends a number, so the view
                        // receives startTime and systemTime as strings.
                        String startTime = jsonObject.optString("startTime");
                        String systemTime = jsonObject.optString("systemTime");
                        String userName = jsonObject.optString("userName");
                        if (null != mView) {
                            mView.getTimeByMacSuccess(userName, startTime, systemTime);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    void addPhoneDeviceBind(String mac,String version,boolean isRealTime4G) {
        // Only the mac and version go to the server; isRealTime4G is captured and echoed to
        // addPhoneDeviceBindCallback.
        ApiRequest.addPhoneDeviceBind(mac, version, new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if(null != mView){
                    mView.addPhoneDeviceBindCallback(false,mac,isRealTime4G);
                }
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                // A transport error reports false and a 200 reply reports true, but any other code
                // reports nothing, so the view does not hear back for every request.
                if ("200".equals(result.resultCode)) {
                    if(null != mView){
                        mView.addPhoneDeviceBindCallback(true,mac,isRealTime4G);
                    }
                }
            }
        });
    }

    @Override
    void saveLastUseLog(String clientId, String deviceMac) {
        ApiRequest.saveLastUseLog(clientId, deviceMac, new HttpSubscriber() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(HttpResult result) {
                // The whole HttpResult is written to standard output as JSON; neither handler here
                // reaches the view.
                System.out.println(new Gson().toJson(result));
            }
        });
    }
}
