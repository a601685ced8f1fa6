/*
 * Pairs the main screen's view callbacks with the presenter requests that produce them. A caller
 * invokes a Presenter method, and the implementation later reports the server's answer through the
 * matching View method, such as queryScreeningService leading to showDialog or
 * queryScreeningService1000. The Presenter receives its View in the constructor and hands it to
 * BasePresenter, so each presenter is tied to one view for its whole life.
 */
package com.norvorix.ecg4gheart.app;

import android.content.Context;

import com.norvorix.ecg4gheart.common.BasePresenter;
import com.norvorix.ecg4gheart.common.BaseView;
import com.norvorix.ecg4gheart.model.BindInfoModel;
import com.norvorix.ecg4gheart.model.ScreenService;
import com.norvorix.ecg4gheart.model.UpdateInfo;
import com.norvorix.ecg4gheart.model.UserModel;

import java.util.Map;

public interface MainContract {
    interface View extends BaseView<Presenter> {
        void showDialog(ScreenService data);

        void activateServiceSuccess(String imei, int classificationId);

        void queryScreeningService1000(int classificationId);

        void getAppVersionSuccess(UpdateInfo data);

        /**
         * The final action argument carries back the value given to getChannelInfoByDevice, so the
         * caller can tell which request this answer belongs to.
         */
        void channelInfoSuccess(String mac, int purpose, boolean inService,int whiteStatus, String bindPhone, int action);

        void channelInfoError();

        void appBindDeviceSuccess(String mac);

        void userInfoSuccess(UserModel userInfo);

        void bindListData(BindInfoModel data);

        void symptomAddShortTime(int exist);

        void getTimeByMacSuccess(String userName, String startTime, String systemTime);

        void addPhoneDeviceBindCallback(boolean isSuccess,String mac,boolean isRealTime4G);
    }

    abstract class Presenter extends BasePresenter<MainContract.View> {
        public Presenter(MainContract.View view) {
            super(view);
        }

        /**
         * The request methods have package access, so only classes in this package can call or
         * implement them.
         */
        abstract void queryScreeningService(String deviceMac);

        abstract void activateService(int id, int classificationId, String name);

        abstract void getAppVersion(Map<String, String> map);

        abstract void addChannelEquipment(Context context, String mac);

        abstract void getChannelInfoByDevice(String mac, int pos);

        abstract void appBindDevice(String macId, String rand, String phonemac, boolean enable, boolean loading);

        abstract void appUnBindDevice(String selectMac, String mac);

        abstract void getUserInfo(String userID);

        abstract void bindList();

        abstract void symptomAddShortTime(String token);

        abstract void getTimeByMac(String selectMac);

        abstract void addPhoneDeviceBind(String mac,String version,boolean isRealTime4G);

        abstract void saveLastUseLog(String clientId, String deviceMac);
    }
}
