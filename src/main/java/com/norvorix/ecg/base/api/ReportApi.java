/*
 * Upload and query calls for recorded data and reports. The upload and patient-side queries run
 * after Api.doRefreshTokenWork and read User.access_token inside its onSuccess. The doctor-side
 * queries send a userId instead of a session, and some of them skip the refresh.
 * doUploadStaticWork supplies its own callback and deletes the local file only after a reply with
 * resultCode "200".
 */
package com.norvorix.ecg.base.api;

import android.app.Activity;

import com.norvorix.ecg.base.ble.DevManager;
import com.norvorix.ecg.report.model.User;
import com.norvorix.ecg.user.login.ReqChangePasswordHead;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.io.File;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportApi {
    /**
     * Multipart upload of the file and a JSON head. ReqChangePasswordHead is reused only as the
     * head's field layout.
     */
    public static void upLoadStatic(StringCallback stringCallback, File file)
    {

        try {
            Gson gson = new Gson();
            ReqChangePasswordHead reqChangePasswordHead = new ReqChangePasswordHead();
            reqChangePasswordHead.app_key = "YOUR_APP_KEY";
            // A null sign is left out of the JSON by Gson's default settings.
            reqChangePasswordHead.sign = null;
            reqChangePasswordHead.session = User.access_token;
            reqChangePasswordHead.v = "1.0";
            String s=  gson.toJson(reqChangePasswordHead);

            OkGo.<String>post("https://api.ecgcloud.example/bmholter/data/upload")
                    .tag(null)

                    .params("file", file)
                    .params("head", s)

                    .execute(stringCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the token, uploads f, and deletes f only when the reply parses and its resultCode
     * is "200". A failed request, another code or unparsable JSON leaves the file on disk.
     */
    public static void doUploadStaticWork(Activity context,final File f,String createTime
            ,String mac,String filepath)
    {
        Api.doRefreshTokenWork(context, new RefreshListener() {
            @Override
            public void onSuccess() {
                DevManager.getInstance().getBindMac();


                upLoadStatic(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {


                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // optString returns an empty string when the key is missing, so a
                            // reply without resultCode is treated as a failure.
                            String resultCode = jsonObject.optString("resultCode");
                            if ("200".equals(resultCode)){
                                if(f.exists())
                                {
                                    f.delete();
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        e.printStackTrace();
                        if (response != null) {
                            response.body();
                        }
                    }
                },f);
            }
        });
    }

    /**
     * Uploads a log file with app/box versions, time, device MAC, phone type and system version as
     * multipart fields. The request is sent only after a successful token refresh.
     */
    public static void upLoadLog(Activity context,StringCallback stringCallback, final File f,
                                  String appVersion
            ,String boxVersion,String createTime,String deviceMac
    ,String phoneType,String systemVersion)
    {

        // The listener reads these final copies once the refresh completes, long after this method
        // has returned.
        final String appVersion1 = appVersion;
        final String boxVersion1 = boxVersion;
        final String createTime1 = createTime;
        final String deviceMac1 = deviceMac;
        final String phoneType1 = phoneType;
        final String systemVersion1 = systemVersion;
        final File oldPhotoFile1 = f;

        Api.doRefreshTokenWork(context, new RefreshListener() {
            @Override
            public void onSuccess() {

                try {
                    Gson gson = new Gson();
                    ReqChangePasswordHead reqChangePasswordHead = new ReqChangePasswordHead();
                    reqChangePasswordHead.app_key = "YOUR_APP_KEY";
                    reqChangePasswordHead.sign = null;
                    reqChangePasswordHead.session = User.access_token;
                    reqChangePasswordHead.v = "1.0";
                    String s=  gson.toJson(reqChangePasswordHead);
                    OkGo.<String>post("https://api.ecgcloud.example/bmholter/data/log")
                            .tag(null)
                            .params("file", oldPhotoFile1)
                            .params("head", s)
                            .params("appVersion", appVersion1)
                            .params("boxVersion", boxVersion1)
                            .params("createTime", createTime1)
                            .params("deviceMac", deviceMac1)
                            .params("phoneType", phoneType1)
                            .params("systemVersion", systemVersion1)
                            .execute(stringCallback);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Patient-side query for one month, with the session taken after the refresh completes.
     */
    public static void getMonthList(Activity context,StringCallback stringCallback, final String month
            , final String year)
    {

         Api.doRefreshTokenWork(context, new RefreshListener() {
             @Override
             public void onSuccess() {
                 try {
                     // Read inside onSuccess so that a refreshed token is the one sent.
                     String access_token = User.access_token;
                     OkGo.<String>get("https://api.ecgcloud.example/bmholter/report/getReportDateByMonth")
                             .tag(null)
                             .params("h_app_key", "YOUR_APP_KEY")
                             .params("h_session", access_token)
                             .params("month", month)
                             .params("year", year)
                             .execute(stringCallback);

                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }
         });

    }


    /**
     * Doctor-side month query, sent immediately with no refresh and no session; the target user is
     * chosen by userId.
     */
    public static void getMonthList1(Activity context,StringCallback stringCallback, final String month
            , final String year,String userid)
    {
        try{
            String access_token = User.access_token;
            OkGo.<String>get("https://api.ecgcloud.example/bmholter/report/doctor/getReportDateByMonth")
                    .tag(null)
                    .params("h_app_key", "YOUR_APP_KEY")
                    .params("userId", userid)
                    .params("month", month)
                    .params("year", year)
                    .execute(stringCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }






    /**
     * Paged list of the current user's reports, with the page named currPage/pageSize and the
     * version sent as h_v.
     */
    public static void dynamicreportlist(Activity context,StringCallback stringCallback,String currPage,String pagesize)
    {
        Api.doRefreshTokenWork(context, new RefreshListener() {
            @Override
            public void onSuccess() {
                try {
                    String access_token = User.access_token;
                    OkGo.<String>get("https://api.ecgcloud.example/bmholter/report/dynamicreportlist")
                            .tag(null)
                            .params("currPage", currPage)
                            .params("pageSize", pagesize)
                            .params("h_app_key", "YOUR_APP_KEY")
                            .params("h_session", access_token)
                            .params("h_v", "1.0")
                            .execute(stringCallback);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Doctor-side paged list; it still waits for the token refresh although the query carries a
     * userId rather than a session.
     */
    public static void dynamicreportlist1(Activity context,StringCallback stringCallback, String currPage, String pagesize, String userId)
    {
        Api.doRefreshTokenWork(context, new RefreshListener() {
            @Override
            public void onSuccess() {
                try {
                    OkGo.<String>get("https://api.ecgcloud.example/bmholter/report/doctor/dynamicreportlist")
                            .tag(null)
                            .params("currPage", currPage)
                            .params("pageSize", pagesize)
                            .params("h_app_key", "YOUR_APP_KEY")
                            .params("userId", userId)
                            .params("h_v", "1.0")
                            .execute(stringCallback);

                } catch (Exception e) {
                    e.printStackTrace();
                        }
            }
        });
    }


    /**
     * Paged query to a separate server that uses page/size naming plus unscrambleTime. There is no
     * try/catch, so an exception while building the request reaches the caller.
     */
    public static void dynamicreportlist2(Activity context,StringCallback stringCallback, String page, String size, String userId
    ,String unscrambleTime)
    {
            OkGo.<String>get("http://203.0.113.10:8083/verificationServiceLogs/getVerificationServiceLogsReportPageByUserId")
                    .tag(null)
                    .params("page",page)
                    .params("size", size)
                    .params("h_app_key", "YOUR_APP_KEY")
                    .params("userId", userId)
                    .params("unscrambleTime",unscrambleTime)
                    .params("h_v", "1.0")
                    .execute(stringCallback);
    }

    /**
     * Doctor-side reports for one date, sent immediately and chosen by userId.
     */
    public static void getdtreportbydate1(Activity context,StringCallback stringCallback,String date,String userid)

    {
        try{
            String access_token = User.access_token;
            OkGo.<String>get("https://api.ecgcloud.example/bmholter/report/doctor/dynamicreportbydate")
                    .tag(null)
                    .params("date", date)
                    .params("h_app_key", "YOUR_APP_KEY")
                    .params("userId", userid)
                    .execute(stringCallback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }










    /**
     * The current user's reports for one date, sent after the token refresh with the session.
     */
    public static void getdtreportbydate(Activity context,StringCallback stringCallback,String date)
    {
        Api.doRefreshTokenWork(context, new RefreshListener() {
            @Override
            public void onSuccess() {
                try {
                    String access_token = User.access_token;
                    OkGo.<String>get("https://api.ecgcloud.example/bmholter/report/dynamicreportbydate")
                            .tag(null)
                            .params("date", date)
                            .params("h_app_key", "YOUR_APP_KEY")
                            .params("h_session", access_token)
                            .execute(stringCallback);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }






}
