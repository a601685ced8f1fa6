/*
 * Static OkGo wrappers for family disease entries, built the same way as GmfyApi. A GmfyAddBean
 * whose head carries the app key and User.access_token is serialized by Gson and posted as JSON,
 * while the GET call passes those two values as query parameters. Results arrive through the
 * caller's StringCallback.
 */
package com.norvorix.ecg.base.api;

import com.norvorix.ecg.record.model.GmfyAddBean;
import com.norvorix.ecg.report.model.User;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;

public class JzbsApi {
    /**
     * Reuses GmfyAddBean, filling relationship and diaease instead of anaphylaxis. Under Gson's
     * defaults, the unset null fields are left out of the body.
     */
    public static void add( StringCallback callback, String relationship, String diaease) {
        Gson gson = new Gson();
        GmfyAddBean bean = new GmfyAddBean();
        bean.head = new GmfyAddBean.Head();
        bean.head.app_key = "YOUR_APP_KEY";
        bean.head.session = User.access_token;
        bean.relationship = relationship;
        bean.diaease = diaease;
        String json = gson.toJson(bean);
        try {
            PostRequest<String> request = OkGo.<String>post("https://api.health-service.example/roles/familyDisease/addFamilyDisease")
                    .tag(null)
                    .upJson(json);
            request.execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Differs from add only by setting bean.id, which selects the entry to update.
     */
    public static void update( StringCallback callback,String id, String relationship, String diaease) {
        Gson gson = new Gson();
        GmfyAddBean bean = new GmfyAddBean();
        bean.head = new GmfyAddBean.Head();
        bean.head.app_key = "YOUR_APP_KEY";
        bean.head.session = User.access_token;
        bean.relationship = relationship;
        bean.diaease = diaease;
        bean.id = id;
        String json = gson.toJson(bean);
        try {
            PostRequest<String> request = OkGo.<String>post("https://api.health-service.example/roles/familyDisease/updateFamilyDisease")
                    .tag(null)
                    .upJson(json);
            request.execute(callback);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with only h_app_key and h_session and no entry-specific parameter.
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




}
