/*
 * Posts visit records built by the caller. Each POST stamps a fresh head with the app key and
 * current User.access_token onto the given JzjlAddBean, serializes it with Gson and sends it as
 * JSON through OkGo. The outcome is reported to the caller's StringCallback, and the GET call
 * sends the same two values as query parameters.
 */
package com.norvorix.ecg.base.api;

import com.norvorix.ecg.record.model.JzjlAddBean;
import com.norvorix.ecg.report.model.User;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

public class JzjlApi {
    public static void add( StringCallback callback, JzjlAddBean bean) {
        // A null bean makes the call a no-op: nothing is sent and the callback is never invoked.
        if (bean!=null){
            Gson gson = new Gson();
            // Replaces any head the caller set, mutating the caller's own object, so the bean
            // keeps this session after the call.
            bean.head = new JzjlAddBean.Head();
            bean.head.app_key = "YOUR_APP_KEY";
            bean.head.session = User.access_token;
            String json = gson.toJson(bean);
            try {
                PostRequest<String> request = OkGo.<String>post("https://api.health-service.example/roles/medicalRecord/addVisitingRecord")
                        .tag(null)
                        .upJson(json);
                request.execute(callback);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
    /**
     * Same flow as add, against the update endpoint. Only the head is filled here, so any id must
     * already be on the bean.
     */
    public static void update( StringCallback callback,JzjlAddBean bean) {
        if (bean!=null){
            Gson gson = new Gson();
            bean.head = new JzjlAddBean.Head();
            bean.head.app_key = "YOUR_APP_KEY";
            bean.head.session = User.access_token;
            String json = gson.toJson(bean);
            try {
                PostRequest<String> request = OkGo.<String>post("https://api.health-service.example/roles/medicalRecord/updateVisitingRecord")
                        .tag(null)
                        .upJson(json);
                request.execute(callback);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


    }

    public static void get( StringCallback callback) {
        try {
            GetRequest<String> request = OkGo.<String>get("https://api.health-service.example/roles/physicalExamination/getPhysicalExaminationByUserId")
                    .tag(null).params("h_app_key", "YOUR_APP_KEY")
                    .params("h_session", User.access_token);
            request.execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
