/*
 * Declares the HTTP endpoints as a Retrofit interface. Each method's parameters become the
 * Authorization header, a request body serialised by the Retrofit instance's converter, or query
 * values. All methods except uploadImage return an RxJava 1 Observable of HttpResult, and no
 * request is sent until that Observable is subscribed. uploadImage instead returns a Retrofit
 * Call, which the caller runs with execute or enqueue.
 */
package com.norvorix.ecg4gheart.http;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import rx.Observable;

/**
 * 接口定义：每个接口都是 POST api/<方法名>，token 放在 Authorization 头，Map 参数为请求体，其余参数为查询参数
 */
public interface ApiService {

    /**
     * Sent without a token, as are login, otherLogin, refreshToken, resetPassword, smsCode and
     * smsCode1. These put everything in the body, so they can run before a session exists.
     */
    @POST("api/accountImport")
    Observable<HttpResult> accountImport(@Body Map<String, Object> map);

    /**
     * The device is named by a mac query value next to the token; isExistScreeningServices uses
     * the same shape.
     */
    @POST("api/activationScreeningServices")
    Observable<HttpResult> activationScreeningServices(@Header("Authorization") String token, @Query("mac") String mac);

    /**
     * Raw Map bodies, here and in several bind, unbind and family calls, have no key or value
     * types checked at compile time. Whatever the caller puts in is handed to the converter as it
     * is.
     */
    @POST("api/addChannelEquipment")
    Observable<HttpResult> addChannelEquipment(@Header("Authorization") String token, @Body Map map);

    @POST("api/addEmergencyContact")
    Observable<HttpResult> addEmergencyContact(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/addFamilyDisease")
    Observable<HttpResult> addFamilyDisease(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/addFamilyMember")
    Observable<HttpResult> addFamilyMember(@Header("Authorization") String token, @Body Map map);

    @POST("api/addLifeHabit")
    Observable<HttpResult> addLifeHabit(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/addMedicalRecord")
    Observable<HttpResult> addMedicalRecord(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/addPhoneDeviceBind")
    Observable<HttpResult> addPhoneDeviceBind(@Header("Authorization") String token, @Body Map map);

    @POST("api/addPhysicalExamination")
    Observable<HttpResult> addPhysicalExamination(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/addUseMedicationRecord")
    Observable<HttpResult> addUseMedicationRecord(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/addUserSymptom")
    Observable<HttpResult> addUserSymptom(@Header("Authorization") String token, @Body Map map);

    @POST("api/addVisitingRecord")
    Observable<HttpResult> addVisitingRecord(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/appBindDevice")
    Observable<HttpResult> appBindDevice(@Header("Authorization") String token, @Body Map map);

    /**
     * Paged through query values only, with no Authorization header. page and pageSize are ints,
     * so both are always sent.
     */
    @POST("api/appMessagePage")
    Observable<HttpResult> appMessagePage(@Query("accountId") String accountId, @Query("page") int page, @Query("pageSize") int pageSize);

    @POST("api/appUnBindDevice")
    Observable<HttpResult> appUnBindDevice(@Header("Authorization") String token, @Body Map map);

    /**
     * Identifies the user by a userId query value rather than by token.
     */
    @POST("api/baseInfo")
    Observable<HttpResult> baseInfo(@Query("userId") String userId);

    @POST("api/bind")
    Observable<HttpResult> bind(@Header("Authorization") String token, @Body Map map);

    /**
     * The body is a Map<String, String>, so the doctor id must be put inside it as a string value.
     */
    @POST("api/bindDoctor")
    Observable<HttpResult> bindDoctor(@Header("Authorization") String token, @Body Map<String, String> doctorId);

    /**
     * Sent without a token; appKey and userId both travel as query strings.
     */
    @POST("api/bindList")
    Observable<HttpResult> bindList(@Query("appKey") String appKey, @Query("userId") String userId);

    @POST("api/cancel")
    Observable<HttpResult> cancel(@Header("Authorization") String token, @Body Map map);

    @POST("api/catalogListByName")
    Observable<HttpResult> catalogListByName(@Query("name") String name);

    @POST("api/createFamily")
    Observable<HttpResult> createFamily(@Header("Authorization") String token, @Body Map map);

    /**
     * All three picture deletions share one shape: the record id and picId as query strings, plus
     * the token.
     */
    @POST("api/deletePhysicalExaminationReportPic")
    Observable<HttpResult> deletePhysicalExaminationReportPic(@Header("Authorization") String token, @Query("id") String id, @Query("picId") String picId);

    @POST("api/deleteVisitingRecordMedicationPic")
    Observable<HttpResult> deleteVisitingRecordMedicationPic(@Header("Authorization") String token, @Query("id") String id, @Query("picId") String picId);

    @POST("api/deleteVisitingRecordPic")
    Observable<HttpResult> deleteVisitingRecordPic(@Header("Authorization") String token, @Query("id") String id, @Query("picId") String picId);

    @POST("api/doctorList")
    Observable<HttpResult> doctorList(@Header("Authorization") String token, @Query("id") String id);

    @POST("api/familyInfo")
    Observable<HttpResult> familyInfo(@Header("Authorization") String token, @Query("appKey") String appKey);

    @POST("api/familyUserList")
    Observable<HttpResult> familyUserList(@Header("Authorization") String token);

    /**
     * A device lookup by mac alone, with no token, as in getTimeByMac.
     */
    @POST("api/findChannelInfoByDevice")
    Observable<HttpResult> findChannelInfoByDevice(@Query("mac") String mac);

    @POST("api/findUser")
    Observable<HttpResult> findUser(@Header("Authorization") String token, @Query("username") String username);

    /**
     * fsvn and womd are passed as query strings next to the token.
     */
    @POST("api/firmwareUpdate")
    Observable<HttpResult> firmwareUpdate(@Header("Authorization") String token, @Query("fsvn") String fsvn, @Query("womd") String womd);

    @POST("api/firstAidMessage")
    Observable<HttpResult> firstAidMessage(@Header("Authorization") String token);

    /**
     * Sent without a token; both the ECG fileName and the device mac go in the query string.
     */
    @POST("api/getAIPrejudge")
    Observable<HttpResult> getAIPrejudge(@Query("fileName") String fileName, @Query("mac") String mac);

    /**
     * Typed Map<String, String>, so every body value must already be a string.
     */
    @POST("api/getAppVersion")
    Observable<HttpResult> getAppVersion(@Body Map<String, String> map);

    @POST("api/getClassificationList")
    Observable<HttpResult> getClassificationList(@Header("Authorization") String token);

    /**
     * Eight parameters. The ints page, pageSize, state and type are always sent, while Retrofit
     * leaves a null startTime or endTime out of the query.
     */
    @POST("api/getEcgFileList")
    Observable<HttpResult> getEcgFileList(@Header("Authorization") String token, @Query("mac") String mac, @Query("page") int page, @Query("pageSize") int pageSize, @Query("state") int state, @Query("type") int type, @Query("startTime") String startTime, @Query("endTime") String endTime);

    @POST("api/getInfoByClassificationId")
    Observable<HttpResult> getInfoByClassificationId(@Header("Authorization") String token, @Query("id") String id);

    @POST("api/getMedicalRecord")
    Observable<HttpResult> getMedicalRecord(@Header("Authorization") String token);

    @POST("api/getMessageList")
    Observable<HttpResult> getMessageList(@Header("Authorization") String token, @Query("userId") String userId, @Query("source") String source, @Query("page") int page);

    /**
     * Only a bucket query value is sent, with no Authorization header.
     */
    @POST("api/getOssToken")
    Observable<HttpResult> getOssToken(@Query("bucket") String bucket);

    @POST("api/getPhysicalExamination")
    Observable<HttpResult> getPhysicalExamination(@Header("Authorization") String token);

    @POST("api/getTimeByMac")
    Observable<HttpResult> getTimeByMac(@Query("mac") String mac);

    @POST("api/getUserLastMedicationRecord")
    Observable<HttpResult> getUserLastMedicationRecord(@Header("Authorization") String token);

    @POST("api/getVisitingDrug")
    Observable<HttpResult> getVisitingDrug(@Header("Authorization") String token, @Query("id") String id);

    @POST("api/glossary")
    Observable<HttpResult> glossary(@Query("keyword") String keyword, @Query("type") String type);

    @POST("api/habitsCustomsInfo")
    Observable<HttpResult> habitsCustomsInfo(@Header("Authorization") String token);

    @POST("api/interpret")
    Observable<HttpResult> interpret(@Header("Authorization") String token, @Body Map map);

    @POST("api/isBuyVerificationServiceLogs")
    Observable<HttpResult> isBuyVerificationServiceLogs(@Header("Authorization") String token, @Query("screenId") String screenId, @Query("reportId") String reportId, @Query("reportType") String reportType);

    @POST("api/isExistScreeningServices")
    Observable<HttpResult> isExistScreeningServices(@Header("Authorization") String token, @Query("mac") String mac);

    @POST("api/isServerFileExists")
    Observable<HttpResult> isServerFileExists(@Query("path") String path, @Query("type") String type);

    @POST("api/login")
    Observable<HttpResult> login(@Body Map<String, Object> map);

    @POST("api/logout")
    Observable<HttpResult> logout(@Header("Authorization") String token);

    @POST("api/memberUnbid")
    Observable<HttpResult> memberUnbid(@Header("Authorization") String token, @Body Map map);

    /**
     * Carries neither token nor user id, only the int state and the messageId query values.
     */
    @POST("api/messageState")
    Observable<HttpResult> messageState(@Query("state") int state, @Query("messageId") String messageId);

    /**
     * The body is typed as HashMap rather than Map, so callers must pass a HashMap; updateInfo is
     * declared the same way.
     */
    @POST("api/notifyServer")
    Observable<HttpResult> notifyServer(@Body HashMap<String, String> map);

    @POST("api/otherLogin")
    Observable<HttpResult> otherLogin(@Body Map<String, Object> map);

    @POST("api/queryData")
    Observable<HttpResult> queryData(@Header("Authorization") String token, @Query("mac") String mac, @Query("type") String type, @Query("year") String year);

    @POST("api/refreshToken")
    Observable<HttpResult> refreshToken(@Body Map<String, Object> map);

    /**
     * type is an int and is always sent. The date, sDate and eDate strings are dropped from the
     * query when null.
     */
    @POST("api/reportList")
    Observable<HttpResult> reportList(@Header("Authorization") String token, @Query("page") int page, @Query("pageSize") int pageSize, @Query("type") int type, @Query("date") String date, @Query("sDate") String sDate, @Query("eDate") String eDate);

    @POST("api/resetPassword")
    Observable<HttpResult> resetPassword(@Body Map<String, Object> map);

    @POST("api/saveLastUseLog")
    Observable<HttpResult> saveLastUseLog(@Header("Authorization") String token, @Body Map map);

    @POST("api/savePersonnelData")
    Observable<HttpResult> savePersonnelData(@Header("Authorization") String token, @Body Map<String, String> map);

    @POST("api/smsCode")
    Observable<HttpResult> smsCode(@Body Map<String, Object> map);

    @POST("api/smsCode1")
    Observable<HttpResult> smsCode1(@Body Map<String, Object> map);

    /**
     * Sent with only a name query value and no token.
     */
    @POST("api/symptomAddShortTime")
    Observable<HttpResult> symptomAddShortTime(@Query("name") String name);

    @POST("api/unbind")
    Observable<HttpResult> unbind(@Header("Authorization") String token, @Body Map map);

    @POST("api/updateEmergencyContact")
    Observable<HttpResult> updateEmergencyContact(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/updateFamilyDisease")
    Observable<HttpResult> updateFamilyDisease(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/updateInfo")
    Observable<HttpResult> updateInfo(@Header("Authorization") String token, @Body HashMap<String, String> user);

    @POST("api/updateLifeHabit")
    Observable<HttpResult> updateLifeHabit(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/updateMedicalRecord")
    Observable<HttpResult> updateMedicalRecord(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/updatePhysicalExamination")
    Observable<HttpResult> updatePhysicalExamination(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/updateUseMedicationRecord")
    Observable<HttpResult> updateUseMedicationRecord(@Header("Authorization") String token, @Body Map<String, Object> map);

    @POST("api/updateVisitingRecord")
    Observable<HttpResult> updateVisitingRecord(@Header("Authorization") String token, @Body Map<String, Object> map);

    @Multipart
    @POST("api/uploadImage")
    Call<ResponseBody> uploadImage(@Query("fileName") String fileName, @Part MultipartBody.Part body);

    @POST("api/userInfo")
    Observable<HttpResult> userInfo(@Header("Authorization") String token);

    @POST("api/verify")
    Observable<HttpResult> verify(@Header("Authorization") String token, @Body Map map);

    /**
     * source is a string query value here, the same type as getMessageList's source parameter.
     */
    @POST("api/visitingRecord")
    Observable<HttpResult> visitingRecord(@Header("Authorization") String token, @Query("source") String source);
}
