/*
 * Static wrappers around OkGo requests to the health-service backend. The POST methods fill a
 * GmfyAddBean with a head holding the app key and the current User.access_token, serialize it with
 * Gson and send it as a JSON body. The GET methods pass the same two values as the h_app_key and
 * h_session query parameters. Each request runs asynchronously, and its response or failure
 * reaches the caller's StringCallback. The catch blocks cover only errors raised while building or
 * enqueuing the request.
 */
package com.norvorix.ecg.base.api;

import com.norvorix.ecg.record.model.GmfyAddBean;
import com.norvorix.ecg.report.model.User;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

public class GmfyApi {
    /**
     * Sends the anaphylaxis value to the add endpoint. Gson's default settings drop null fields,
     * so the JSON holds the head, anaphylaxis and any non-null bean defaults.
     */
    public static void add( StringCallback callback, String anaphylaxis) {
        Gson gson = new Gson();
        GmfyAddBean bean = new GmfyAddBean();
        bean.head = new GmfyAddBean.Head();
        bean.head.app_key = "YOUR_APP_KEY";
        // The token is read at call time, so a request made after a new login carries the new
        // session.
        bean.head.session = User.access_token;
        bean.anaphylaxis = anaphylaxis;
        String json = gson.toJson(bean);
        try {
            // tag(null) leaves the request untagged, so OkGo's cancel-by-tag has nothing to match
            // it with.
            PostRequest<String> request = OkGo.<String>post("https://api.health-service.example/roles/medicalRecord/addMedicalRecord")
                    .tag(null)
                    .upJson(json);
            request.execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the same body as add and sends it to the update endpoint; no record id is set here.
     */
    public static void update( StringCallback callback, String anaphylaxis) {
        Gson gson = new Gson();
        GmfyAddBean bean = new GmfyAddBean();
        bean.head = new GmfyAddBean.Head();
        bean.head.app_key = "YOUR_APP_KEY";
        bean.head.session = User.access_token;
        bean.anaphylaxis = anaphylaxis;
        String json = gson.toJson(bean);
        try {
            PostRequest<String> request = OkGo.<String>post("https://api.health-service.example/roles/medicalRecord/updateMedicalRecord")
                    .tag(null)
                    .upJson(json);
            request.execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Identifies the caller only through the app key and session token; no other parameter is
     * sent.
     */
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

    /**
     * Same two query parameters as get, sent to the medical record lookup.
     */
    public static void getYljl( StringCallback callback) {
        try {
            GetRequest<String> request = OkGo.<String>get("https://api.health-service.example/roles/medicalRecord/getMedicalRecordByUserId")
                    .tag(null).params("h_app_key", "YOUR_APP_KEY")
                    .params("h_session", User.access_token);
            request.execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds medicalRecordId as a third query parameter to select which record's visits are
     * returned.
     */
    public static void getJzjl( StringCallback callback,String medicalRecordId) {
        try {
            GetRequest<String> request = OkGo.<String>get("https://api.health-service.example/roles/medicalRecord/getVisitingRecordBymedicalRecordId")
                    .tag(null).params("h_app_key", "YOUR_APP_KEY")
                    .params("h_session", User.access_token)
                    .params("medicalRecordId",medicalRecordId);
            request.execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern, keyed by visitingRecordId.
     */
    public static void getJzjlYY( StringCallback callback,String visitingRecordId) {
        try {
            GetRequest<String> request = OkGo.<String>get("https://api.health-service.example/roles/medicalRecord/getVisitingRecordMedicationByvisitingRecordId")
                    .tag(null).params("h_app_key", "YOUR_APP_KEY")
                    .params("h_session", User.access_token)
                    .params("visitingRecordId",visitingRecordId);
            request.execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }




}
