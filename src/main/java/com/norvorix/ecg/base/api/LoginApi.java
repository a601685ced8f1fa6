/*
 * Static request helpers that build a JSON "head" with Gson, send it through OkGo and pass the
 * reply to the caller's StringCallback. Most requests read the shared static User.access_token, so
 * a login must have filled it first. loginOnSuccess handles the login reply: it parses it, copies
 * tokens and profile into User, persists them through UserMrg, then routes the activity to profile
 * entry, camera capture or the main screen. updateInfo waits for Api.doRefreshTokenWork before
 * posting, while the other calls read the token as it stands when they are called.
 */
package com.norvorix.ecg.base.api;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;

import com.norvorix.ecg.MainActivity;
import com.norvorix.ecg.base.ble.DevManager;
import com.norvorix.ecg.bind.CustomCaptureActivity1;
import com.norvorix.ecg.report.model.ReqUpdateInfo;
import com.norvorix.ecg.report.model.ReqUpdateInfoHead;
import com.norvorix.ecg.report.model.User;
import com.norvorix.ecg.user.UpLoadInfoActivity;
import com.norvorix.ecg.user.UserMrg;
import com.norvorix.ecg.user.login.ReqLoginHead;
import com.norvorix.ecg.user.login.ReqLoginHead1;
import com.norvorix.ecg.user.login.ReqRegisterHead;
import com.norvorix.ecg.user.login.ReqWifiHead;
import com.norvorix.ecg.user.login.ResultLogin;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.namexzh.baselibrary.permissions.ActivityPermissionsListener;
import com.namexzh.baselibrary.permissions.PermissionsManager;
import com.namexzh.baselibrary.util.ToastUitl;
import com.namexzh.baselibrary.util.ToastUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class LoginApi {

    /**
     * Prefix that loginOnSuccess puts before icon names not starting with "http". It ends in a
     * slash, so a stored name like "u/7.png" becomes this prefix followed directly by "u/7.png".
     */
    public static final String icon_head="https://images.ecgcloud.example/";
    /**
     * Sends a multipart POST with the file under "photo" and the serialised head under "head" as a
     * form field. The head carries app key, version and whatever session User holds at this
     * moment. An exception thrown while the request is built is only printed, so in that case the
     * callback is never invoked.
     */
    public static void upPhoto(StringCallback stringCallback, File oldPhotoFile)
    {

        Gson gson = new Gson();

        ReqUpdateInfoHead reqUpdateInfoHead = new ReqUpdateInfoHead();

        reqUpdateInfoHead.app_key = "YOUR_APP_KEY";
        // Read at call time; before any login this is null, and Gson leaves null fields out of the
        // JSON by default.
        reqUpdateInfoHead.session = User.access_token;
        reqUpdateInfoHead.v = "1.0";


        String s=  gson.toJson(reqUpdateInfoHead);




        try {
            OkGo.<String>post("https://api.ecgcloud.example/users/center/upload/head").tag(null)
                    .params("photo", oldPhotoFile).params("head", s)
                    .execute(stringCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }














    /**
     * Same multipart shape and head as upPhoto, only posted to a different upload path.
     */
    public static void upPhoto1(StringCallback stringCallback, File oldPhotoFile)
    {

        Gson gson = new Gson();

        ReqUpdateInfoHead reqUpdateInfoHead = new ReqUpdateInfoHead();

        reqUpdateInfoHead.app_key = "YOUR_APP_KEY";
        reqUpdateInfoHead.session = User.access_token;
        reqUpdateInfoHead.v = "1.0";


        String s=  gson.toJson(reqUpdateInfoHead);




        try {
            OkGo.<String>post("https://api.ecgcloud.example/users/center/upload").tag(null)
                    .params("photo", oldPhotoFile).params("head", s)
                    .execute(stringCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }














    /**
     * Multipart image upload whose file part is named "picFile" rather than "photo".
     */
    public static void upImage(StringCallback stringCallback, File oldPhotoFile)
    {

        Gson gson = new Gson();

        ReqUpdateInfoHead reqUpdateInfoHead = new ReqUpdateInfoHead();

        // No v is assigned here, so the serialised head carries only the app key and session.
        reqUpdateInfoHead.app_key = "YOUR_APP_KEY";
        reqUpdateInfoHead.session = User.access_token;


        String s=  gson.toJson(reqUpdateInfoHead);




        try {
            OkGo.<String>post("https://api.ecgcloud.example/roles/file/uploadImage").tag(null)
                    .params("picFile", oldPhotoFile).params("head", s)
                    .execute(stringCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

















    /**
     * Requests an SMS code for the given phone number. The head is a fixed literal with no
     * session, so this call does not depend on a prior login.
     */
    public static void getCode(StringCallback stringCallback,String phone)
    {

        try{
        OkGo.<String>post("https://api.ecgcloud.example/sendSMS")
                .tag(null)
                .params("head", "{'app_key':'YOUR_APP_KEY','v':'1.0'}")
                .params("phoneNumber", phone)
                .execute(stringCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Paged GET where every value, page and size included, is passed as a string query parameter.
     * The caller formats the numbers, and no session or app key is sent.
     */
    public static void getNews(StringCallback stringCallback,String userId,String topicId,String page,String size)
    {


        try{
            OkGo.<String>get("https://test3.ecgcloud.example/message/notify/list")
                    .tag(null)
                    .params("topicId", topicId)
                    .params("userId", userId)
                    .params("page", page)
                    .params("size", size)

                    .execute(stringCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET for one record by dataId, with no session or app key in the query.
     */
    public static void getDataDetial(StringCallback stringCallback,String dataId)
    {
        try{
            OkGo.<String>get("https://test3.ecgcloud.example/bmecg/data/detail")
                    .tag(null)
                    .params("dataId", dataId)

                    .execute(stringCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }







    /**
     * Paged record list for one userId, sent as plain query parameters on the same host as
     * getDataDetial.
     */
    public static void getDataList(StringCallback stringCallback,String page,String size,String userId)
    {
        try{
            OkGo.<String>get("https://test3.ecgcloud.example/bmecg/data/list")
                    .tag(null)
                    .params("page", page)
                    .params("size", size)
                    .params("userId", userId)

                    .execute(stringCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }







    /**
     * The caller computes sign and sign_method, and both go into the head. The code, phone,
     * timestamp and username go as separate form fields, and no session is involved.
     */
    public static void login(StringCallback stringCallback
            ,String code,String sign,String sign_method,String phone,String time,String username)
    {

        Gson gson = new Gson();

        ReqLoginHead reqLoginHead = new ReqLoginHead();

        reqLoginHead.app_key = "YOUR_APP_KEY";
        reqLoginHead.sign = sign;
        reqLoginHead.sign_method = sign_method;
        reqLoginHead.v = "1.0";


        String s=  gson.toJson(reqLoginHead);




        try {
            OkGo.<String>post("https://api.ecgcloud.example/login")
                    .tag(null)
                    .params("head", s)
                    .params("code", code)
                    .params("phoneNumber", phone)
                    .params("timestamp", time)
                    .params("username", username)
                    .execute(stringCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the form-based calls, this sends the whole nested head/body object as a raw JSON
     * request body through upJson.
     */
    public static void register(StringCallback stringCallback,String email,String pwd)
    {
        Gson gson = new Gson();

        ReqRegisterHead reqRegisterHead = new ReqRegisterHead();

        reqRegisterHead.head = new ReqRegisterHead.Head();
        reqRegisterHead.head.app_key = "YOUR_APP_KEY";

        reqRegisterHead.body = new ReqRegisterHead.Body();
        reqRegisterHead.body.email = email;
        reqRegisterHead.body.password = pwd;


        String s=  gson.toJson(reqRegisterHead);

        try {
            OkGo.<String>post("https://api.ecgcloud.example/registerEmail")
                    .tag(null)
                    .upJson(s)
                    .execute(stringCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * JSON body with the token in its nested head. Note that the state argument is stored in the
     * upTime field.
     */
    public static void upLoadWifiState(StringCallback stringCallback,String mac,String state)
    {

        Gson gson = new Gson();

        ReqWifiHead reqWifiHead = new ReqWifiHead();

        reqWifiHead.head = new ReqWifiHead.Head();
        reqWifiHead.head.app_key = "YOUR_APP_KEY";
        reqWifiHead.head.session = User.access_token;

        reqWifiHead.mac = mac;
        reqWifiHead.upTime = state;


        String s=  gson.toJson(reqWifiHead);

        try {
            OkGo.<String>post("https://api.ecgcloud.example/bmholter/ga/upWifi")
                    .tag(null)
                    .upJson(s)
                    .execute(stringCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts a nested head (app key plus current session) and the given code as a JSON body.
     */
    public static void loginoff(StringCallback stringCallback,String code)
    {

        Gson gson = new Gson();

        ReqLoginHead1 reqLoginHead1 = new ReqLoginHead1();

        reqLoginHead1.head = new ReqLoginHead();
        reqLoginHead1.head.app_key = "YOUR_APP_KEY";
        reqLoginHead1.head.session= User.access_token;
        reqLoginHead1.code = code;


        String s=  gson.toJson(reqLoginHead1);

        try {
            OkGo.<String>post("https://api.ecgcloud.example/service-marine/center/cancel")
                    .tag(null)
                    .upJson(s)
                    .execute(stringCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }















    /**
     * Parses the login reply and drives the UI. Failures dismiss the HUD and re-enable loginBtn so
     * the user can try again. Success stores tokens and profile, dismisses the HUD and then always
     * starts another activity and finishes this one, except that a denied camera permission only
     * finishes it.
     */
    public static void loginOnSuccess(String s, Activity context, Button loginBtn,KProgressHUD hud)
    {
        Gson gson = new Gson();

        ResultLogin resultLogin = null;
        // Malformed JSON is caught here so that it falls into the null branch below instead of
        // crashing. Gson also returns null for null or empty input.
        try {
            resultLogin = gson.fromJson(s,ResultLogin.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }


        // A reply without resultData is reported with the same wrong-credentials toast as a parse
        // failure.
        if (resultLogin == null||resultLogin.resultData==null) {

            ToastUitl.showToast(context,"登录用户名或密码有误");
            hud.dismiss();
            loginBtn.setEnabled(true);
            return;
        }
        // Only a resultCode of "200" counts as success. Writing it as "200".equals(...) means a
        // missing resultCode goes to the else branch rather than throwing.
        if("200".equals(resultLogin.resultCode))
        {
            //token
            User.access_token = resultLogin.resultData.access_token;
            // All five token fields are assigned before UserMrg.saveToken and saveAccssId run.
            User.refresh_token = resultLogin.resultData.refresh_token;
            User.access_id = resultLogin.resultData.access_id;
            User.expires_in = resultLogin.resultData.expires_in;
            User.token_type = resultLogin.resultData.token_type;

            UserMrg.saveToken();
            UserMrg.saveAccssId();
            //将电话或邮箱保存到历史列表

                    if(context.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                        UserMrg.addPhone(User.userPhone);
                    }else{UserMrg.addEmail(User.userEmail);}

            //user info
            if(resultLogin.resultData.userInfo.sex == null) //第一次登录，用户信息没有补充
            {
                // Taken when the server has no sex for the user. User.sex becomes null, and weight
                // and icon are not copied on this path.
                User.birsday = resultLogin.resultData.userInfo.birthday;
                User.height = resultLogin.resultData.userInfo.height;
                User.nickname = resultLogin.resultData.userInfo.nickname;
                User.sex = resultLogin.resultData.userInfo.sex;


                User.userId = resultLogin.resultData.userInfo.userId;

                // Uses the same locale rule as above to choose between persisting the phone or the
                // email.
                if(context.getResources().getConfiguration().locale.getLanguage().equals("zh")) {
                    UserMrg.savePhone();
                }else{ UserMrg.saveEmail();}

                UserMrg.saveUserId();
                hud.dismiss();
                // Opens profile entry and finishes the login screen, so Back does not return to
                // it.
                context.startActivity(new Intent(context,UpLoadInfoActivity.class));
                context.finish();
            }else
            {
                // Full profile path: unlike the branch above, weight and icon are copied here too.
                User.birsday = resultLogin.resultData.userInfo.birthday;
                User.height = resultLogin.resultData.userInfo.height;
                User.weight = resultLogin.resultData.userInfo.weight;
                User.nickname = resultLogin.resultData.userInfo.nickname;
                User.sex = resultLogin.resultData.userInfo.sex;

                // relative icon names get the image host prepended
                if(!TextUtils.isEmpty(resultLogin.resultData.userInfo.icon))
                {
                    // An icon starting with "http" is kept as is; anything else gets icon_head in
                    // front. An empty or null icon leaves User.icon at its previous static value.
                    if(resultLogin.resultData.userInfo.icon.startsWith("http"))
                    {
                        User.icon = resultLogin.resultData.userInfo.icon;
                    }else{  User.icon = icon_head + resultLogin.resultData.userInfo.icon;}
                }


                User.userId = resultLogin.resultData.userInfo.userId;

                // Profile and user id are saved, and the HUD is dismissed, before either
                // navigation path below runs.
                UserMrg.saveInfo();

                UserMrg.saveUserId();
                hud.dismiss();

                //如果连接设备过，进入主页
                if(!DevManager.getInstance().isBindMac(context)) {

                    // When no device MAC is bound, camera permission is requested first. On grant
                    // the capture activity is opened; on denial a toast is shown and the login
                    // screen just finishes.
                    PermissionsManager.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, new ActivityPermissionsListener() {
                        @Override
                        public void onGranted(Activity activity) {
                            //申请成功
                            Intent intent = new Intent(context, CustomCaptureActivity1.class);
                            context.startActivity(intent);
                            context.finish();
                        }

                        @Override
                        public void onDenied(Activity activity) {
                            //申请失败
                            ToastUtils.show(context, "权限被拒绝", 0);
                            context.finish();
                        }
                    });

                }else
                {
                    // A bound device skips the camera step and goes straight to MainActivity.
                    context.startActivity(new Intent(context,MainActivity.class));
                    context.finish();
                }

            }
        }else
        {
            // Non-"200" code: the same reset as a parse failure, except the HUD is dismissed
            // before the toast.
            hud.dismiss();
            loginBtn.setEnabled(true);
            ToastUitl.showToast(context,"登录用户名或密码有误");
        }
    }
    /**
     * The body is built and posted only inside onSuccess of the token refresh, so it picks up the
     * refreshed session. If refresh does not reach onSuccess, nothing is sent.
     */
    public static void updateInfo(Activity context, StringCallback stringCallback
            , final String city, final String birthday,
                                  final String height, final String nickname, final String sex, final String tel,
                                  final String weight, final String abo, final String rh)
    {
        Api.doRefreshTokenWork(context, new RefreshListener() {
            @Override
            public void onSuccess() {
                Gson gson = new Gson();

               ReqUpdateInfo reqUpdateInfo = new ReqUpdateInfo();
               reqUpdateInfo.city = city;
               reqUpdateInfo.birthday = birthday;
               reqUpdateInfo.height = height;
               reqUpdateInfo.nickname = nickname;
               reqUpdateInfo.abo = abo;
               reqUpdateInfo.rh = rh;
               reqUpdateInfo.sex = sex;
               reqUpdateInfo.tel = tel;
               reqUpdateInfo.weight = weight;
               reqUpdateInfo.head = new ReqUpdateInfoHead();
               reqUpdateInfo.head.app_key = "YOUR_APP_KEY";
               // The session is read here, after the refresh, not when updateInfo was called.
               reqUpdateInfo.head.session = User.access_token;
               reqUpdateInfo.head.v = "1.0";


               // A single JSON body holds the profile fields alongside the nested head.
               String s=  gson.toJson(reqUpdateInfo);




               try {
                   OkGo.<String>post("https://api.ecgcloud.example/users/center/update").tag(null)
                           .upJson(s)
                           .execute(stringCallback);
               } catch (Exception e) {
                   e.printStackTrace();
               }
            }
        });


    }



    /**
     * Whole years between birthDay and now. Start from the year difference and subtract one if
     * this year's birthday has not yet come. Example: a year difference of 34, the same month,
     * today day 10 and birth day 15 gives 33.
     */
    public static int getAge(Date birthDay)  {
        Calendar cal = Calendar.getInstance();
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);

            cal.setTime(birthDay);
            int yearBirth = cal.get(Calendar.YEAR);
            int monthBirth = cal.get(Calendar.MONTH);
            int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);

            int age = yearNow - yearBirth;

            // Calendar.MONTH is zero-based for both values, so comparing them directly is
            // consistent. Only an earlier month, or the same month with an earlier day, lowers the
            // age; on the birthday itself it stays unchanged.
            if (monthNow <= monthBirth) {
                if (monthNow == monthBirth) {
                    // monthNow==monthBirth
                    if (dayOfMonthNow < dayOfMonthBirth) {
                        age--;
                    }
                } else {
                    // monthNow<monthBirth
                    age--;
                }
            }
            return age;

    }
}
