/*
 * Three GET calls that each delete one picture from a record. Each passes app key and current
 * session as h_app_key/h_session query parameters, plus the picture url and the record id. Build
 * errors are printed and swallowed.
 */
package com.norvorix.ecg.base.api;

import com.norvorix.ecg.report.model.User;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

public class PhotoApi {

    /**
     * Removes one picture, identified by url, from the record with this id.
     */
    public static void deleteTjjl(StringCallback stringCallback,String url,String id)
    {
        try{
            OkGo.<String>get("https://api.ecgcloud.example/roles/physicalExamination/deletePhysicalExaminationReportPic")
                    .tag(null)
                    .params("h_app_key", "YOUR_APP_KEY")
                    .params("h_session", User.access_token)
                    .params("url", url)
                    .params("id", id)
                    .execute(stringCallback);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same parameters as deleteTjjl, sent to a different deletion path.
     */
    public static void deleteYyjl(StringCallback stringCallback,String url,String id)
    {
        try{
            OkGo.<String>get("https://api.ecgcloud.example/roles/medicalRecord/deleteVisitingRecordMedicationPic")
                    .tag(null)
                    .params("h_app_key", "YOUR_APP_KEY")
                    .params("h_session", User.access_token)
                    .params("url", url)
                    .params("id", id)
                    .execute(stringCallback);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same parameters again, for a third record type.
     */
    public static void deleteJzjl(StringCallback stringCallback,String url,String id)
    {
        try{
            OkGo.<String>get("https://api.ecgcloud.example/roles/medicalRecord/deleteVisitingRecordPic")
                    .tag(null)
                    .params("h_app_key", "YOUR_APP_KEY")
                    .params("h_session", User.access_token)
                    .params("url", url)
                    .params("id", id)
                    .execute(stringCallback);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
