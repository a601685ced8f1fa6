/*
 * Wraps ApiService endpoints in static helpers that assemble the request arguments, start the call
 * and hand the outcome to the caller. Almost every helper follows one path: it builds a HashMap
 * body or plain arguments, gets the service from ServiceFactory, applies
 * RxTransformer.defaultSchedulers() and subscribes the caller's Subscriber<HttpResult>.
 * Subscribing both starts the request and delivers its result. Authenticated helpers read the
 * access token, and sometimes the user id, from ACache at call time and send "Bearer " + token, so
 * the token must already be cached when a helper is called. Most bodies built here carry the fixed
 * appKey "a_bmecg". uploadImage alone goes through ServiceUpload and a Retrofit Callback instead
 * of the Rx chain.
 */
package com.norvorix.ecg4gheart.http;

import android.content.Context;
import android.text.TextUtils;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.MD5Util;
import com.norvorix.ecg4gheart.util.RegexUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Callback;
import retrofit2.http.Body;

import rx.Subscriber;

/**
 * Holds no instance state. Each helper creates a fresh HashMap and asks the factory for the
 * service again on every call, so concurrent calls share only what ServiceFactory and ACache
 * themselves keep.
 */
public class ApiRequest {
    public static final String TAG = "ApiRequest";

    /**
     * 刷新token
     *
     * @param refreshToken
     */
    public static void refreshToken(String refreshToken, Subscriber<HttpResult> subscriber) {
        // Unlike the token-carrying helpers further down, no Authorization header is sent here;
        // the refresh token travels in the body beside the app key.
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        map.put("refreshToken", refreshToken);
        // Nothing here writes the new tokens back to ACache. What the subscriber does with the
        // result decides which access token every later helper reads from the cache.
        ServiceFactory.getInstance().createService(ApiService.class).refreshToken(map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(subscriber);
    }

    /**
     * 获取短信验证码
     *
     * @param phone    手机
     * @param randstr
     * @param ticket
     * @param listener
     */
    public static void smsCode(String phone, String randstr, String ticket, Subscriber<HttpResult> listener) {
        // randstr and ticket go to the server exactly as the caller gave them, whereas smsCode1
        // derives its own ticket from the phone and randstr.
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        map.put("phone", phone);
        map.put("randstr", randstr);
        map.put("ticket", ticket);
        ServiceFactory.getInstance().createService(ApiService.class).smsCode(map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取短信验证码
     *
     * @param phone    手机号
     * @param randstr
     * @param listener
     */
    public static void smsCode1(String phone, String randstr, Subscriber<HttpResult> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        map.put("phone", phone);
        map.put("randstr", randstr);
        // ticket = reversed MD5 of phone, app key and randstr
        String ticket = MD5Util.md5(phone + "_a_bmecg_" + randstr);
        // reverse() flips the digest character by character: a digest starting "9f3c" gives a
        // ticket ending "c3f9", and the length stays the same.
        StringBuffer stringBuffer = new StringBuffer(ticket);
        map.put("ticket", stringBuffer.reverse().toString());
        // Goes to the separate smsCode1 service method, not to the one used by smsCode, although
        // both bodies carry the same four keys.
        ServiceFactory.getInstance().createService(ApiService.class).smsCode1(map).compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 登录
     *
     * @param isSmsLogin 是否短信登录
     * @param phone      手机号
     * @param pwd        密码
     * @param listener
     */
    public static void login(boolean isSmsLogin, String phone, String pwd, Subscriber<HttpResult> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        // In SMS mode the pwd argument is really the verification code and is sent as "code". The
        // phone is used as given and is not checked against any pattern.
        if (isSmsLogin) {
            map.put("phone", phone);
            map.put("code", pwd);
        } else {
            // Password mode picks the identifier key from the text's shape. Email is tested before
            // mobile, so a string that both checks accept goes out as "email". Text neither check
            // accepts, such as "doctor01", goes out as "username".
            if (RegexUtil.isEmail(phone)) {
                map.put("email", phone);
            } else if (RegexUtil.isMobile(phone)) {
                map.put("phone", phone);
            } else {
                map.put("username", phone);
            }
            // The password is added under "password" whichever of the three identifier keys was
            // chosen above, so exactly one identifier key plus the password reach the server.
            map.put("password", pwd);
        }
        ServiceFactory.getInstance().createService(ApiService.class).login(map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 第三方登录
     *
     * @param openId      openId
     * @param source      第三方来源
     * @param phoneNumber 手机号码
     * @param pwd         密码
     * @param smsCode     短信验证码
     * @param listener
     */
    public static void otherLogin(String openId, String source, String phoneNumber, String pwd,
                                  String smsCode, Subscriber<HttpResult> listener) {
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        map.put("openId", openId);
        map.put("source", source);
        // TextUtils.isEmpty treats null and "" alike, so an absent phone, password or code leaves
        // its key out of the body instead of sending an empty value. openId and source are always
        // put, even when null, because HashMap accepts null values.
        if (!TextUtils.isEmpty(phoneNumber)) {
            map.put("phoneNumber", phoneNumber);
        }
        if (!TextUtils.isEmpty(pwd)) {
            map.put("password", pwd);
        }
        if (!TextUtils.isEmpty(smsCode)) {
            map.put("code", smsCode);
        }
        ServiceFactory.getInstance().createService(ApiService.class).otherLogin(map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 重置密码
     *
     * @param phone    手机号
     * @param pwd      密码
     * @param smsCode  短信验证码
     * @param listener
     */
    public static void resetPassword(String phone, String pwd, String smsCode, Subscriber<HttpResult> listener) {
        // All three fields are put unconditionally, unlike otherLogin. The SMS code uses the key
        // "code", the same key that login uses in SMS mode.
        Map<String, Object> map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        map.put("phone", phone);
        map.put("password", pwd);
        map.put("code", smsCode);
        ServiceFactory.getInstance().createService(ApiService.class).resetPassword(map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 注册
     *
     * @param map
     * @param listener
     */
    public static void accountImport(Map<String, Object> map, Subscriber<HttpResult> listener) {
        // The caller's map is forwarded untouched, and no appKey is added here, so the caller
        // supplies every field the body needs.
        ServiceFactory.getInstance().createService(ApiService.class).accountImport(map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 检测版本
     *
     * @param map
     * @param listener
     */
    public static void getAppVersion(Map<String, String> map, Subscriber<HttpResult> listener) {
        // Takes a Map<String, String>, unlike the Map<String, Object> of accountImport, and adds
        // nothing to it; no token is read for this call.
        ServiceFactory.getInstance().createService(ApiService.class).getAppVersion(map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取登录用户的个人信息
     *
     * @param context
     * @param listener
     */
    public static void userInfo(Context context,Subscriber<HttpResult> listener) {
        // The token is read from ACache at the moment of the call, not kept in this class, so a
        // token stored again between calls is used by the next call. If the lookup yields null,
        // Java string concatenation sends the header text "Bearer null".
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).userInfo("Bearer " + token)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取用户信息
     *
     * @param context
     * @param listener
     */
    public static void baseInfo(Context context,Subscriber<HttpResult> listener) {
        // Identifies the user by the cached user id instead of a token. getUserInfo below reaches
        // the same baseInfo service method with an id the caller supplies.
        String userId = ACache.get(context).getString("user_id");
        ServiceFactory.getInstance().createService(ApiService.class).baseInfo(userId)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取第三方绑定列表
     *
     * @param listener
     */
    public static void bindList(Subscriber<HttpResult> listener) {
        // Reads the cache through BaseApp.getInstance() rather than a caller's Context, so it
        // needs no Context argument. The app key is sent as its own argument instead of inside a
        // map.
        String userId = ACache.get(BaseApp.getInstance()).getString("user_id");
        ServiceFactory.getInstance().createService(ApiService.class).bindList("a_bmecg", userId)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 绑定第三方
     *
     * @param context
     * @param source
     * @param openId
     * @param listener
     */
    public static void bind(Context context,String source, String openId, Subscriber<HttpResult> listener) {
        // The Bearer header goes with a body of app key, source and openId. unbind below sends the
        // same body without openId.
        String token = ACache.get(context).getString("access_token");
        Map map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        map.put("source", source);
        map.put("openId", openId);
        ServiceFactory.getInstance().createService(ApiService.class).bind("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 解绑第三方
     *
     * @param context
     * @param source
     * @param listener
     */
    public static void unbind(Context context,String source, Subscriber<HttpResult> listener) {
        // Only the source and app key identify what to unbind; no openId is sent.
        String token = ACache.get(context).getString("access_token");
        Map map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        map.put("source", source);
        ServiceFactory.getInstance().createService(ApiService.class).unbind("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 登出
     *
     * @param context
     * @param listener
     */
    public static void logout(Context context,Subscriber<HttpResult> listener) {
        // Only sends the request. Nothing here removes the token or user id from ACache, so any
        // local sign-out is up to the subscriber.
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).logout("Bearer " + token)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 注销用户
     *
     * @param context
     * @param phone    手机号码
     * @param smsCode  短信验证码
     * @param listener
     */
    public static void cancel(Context context, String phone, String smsCode, Subscriber<HttpResult> listener) {
        // Sends the Bearer token together with the phone and SMS code in the body, using the same
        // "phone" and "code" keys as resetPassword.
        String token = ACache.get(context).getString("access_token");
        Map map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        map.put("phone", phone);
        map.put("code", smsCode);
        ServiceFactory.getInstance().createService(ApiService.class).cancel("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 实名认证
     *
     * @param context
     * @param name             真实姓名
     * @param identityMode     证件类型
     * @param identityNum      证件号码
     * @param listener
     */
    public static void verify(Context context , String name, String identityMode, String identityNum, Subscriber<HttpResult> listener) {
        // One of the bodies without appKey: only realName, idType and idNumber are sent, filled
        // from name, identityMode and identityNum.
        String token = ACache.get(context).getString("access_token");
        Map map = new HashMap<>();
        map.put("realName", name);
        map.put("idType", identityMode);
        map.put("idNumber", identityNum);
        ServiceFactory.getInstance().createService(ApiService.class).verify("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 添加渠道设备
     *
     * @param context
     * @param phone    手机号码
     * @param mac      mac地址
     * @param listener
     */
    public static void addChannelEquipment(Context context, String phone, String mac, Subscriber<HttpResult> listener) {
        // The phone argument is sent under "lastUserPhone", not "phone", next to the mac and app
        // key.
        String token = ACache.get(context).getString("access_token");
        Map map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        map.put("lastUserPhone", phone);
        map.put("mac", mac);
        ServiceFactory.getInstance().createService(ApiService.class).addChannelEquipment("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 判断筛查服务是否存在
     *
     * @param mac
     * @param listener
     */
    public static void isExistScreeningServices(String mac, Subscriber<HttpResult> listener) {
        // Uses the application instance for the cache, so no Context parameter is needed; the mac
        // goes as a separate argument, not in a body.
        String token = ACache.get(BaseApp.getInstance()).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).isExistScreeningServices("Bearer " + token, mac)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 根据标签编号获items
     *
     * @param context
     * @param id
     * @param listener
     */
    public static void getInfoByClassificationId(Context context, String id, Subscriber<HttpResult> listener) {
        // The classification id is forwarded unchanged as its own argument after the token.
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).getInfoByClassificationId("Bearer " + token, id)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取标签列表
     *
     * @param context
     * @param listener
     */
    public static void getClassificationList(Context context, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).getClassificationList("Bearer " + token)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 保存个人资料
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void savePersonnelData(Context context, Map<String, String> map, Subscriber<HttpResult> listener) {
        // The caller's Map<String, String> is passed on without an app key or any other field
        // added.
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).savePersonnelData("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 激活筛查
     *
     * @param mac mac地址
     * @param listener
     */
    public static void activationScreeningServices(String mac, Subscriber<HttpResult> listener) {
        // Takes the same token-and-mac pair of arguments as isExistScreeningServices, again read
        // through the application instance.
        String token = ACache.get(BaseApp.getInstance()).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).activationScreeningServices("Bearer " + token, mac)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 查询数据
     *
     * @param context
     * @param mac mac地址
     * @param type
     * @param year
     * @param listener
     */
    public static void queryData(Context context,String mac, String type,String year, Subscriber<HttpResult> listener) {
        // The service receives token, mac, type and year in the same order as this method's
        // parameters.
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).queryData("Bearer " + token, mac, type,year)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取报告列表
     *
     * @param context
     * @param page pageNumber页码
     * @param type
     * @param date
     * @param sDate 开始时间
     * @param eDate 结束时间
     * @param listener
     */
    public static void reportList(Context context,int page ,int type,String date,String sDate,String eDate,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Page size is fixed at 10 and placed right after page. If pages are counted from 1, page
        // 3 covers items 21 to 30. The three date strings are forwarded as given, including null.
        ServiceFactory.getInstance().createService(ApiService.class).reportList("Bearer " + token, page, 10,type,date,sDate,eDate)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 是否购买了认证报告
     *
     * @param context
     * @param screenId 筛查id
     * @param reportId 报告id
     * @param reportType
     * @param listener
     */
    public static void isBuyVerificationServiceLogs(Context context,String screenId,String reportId,String reportType,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // The three identifiers are forwarded in the order screenId, reportId, reportType,
        // matching the parameters.
        ServiceFactory.getInstance().createService(ApiService.class).isBuyVerificationServiceLogs("Bearer " + token, screenId,reportId,reportType)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }


    /**
     * 上传头像
     *
     * @param file      文件
     * @param callback
     */
    public static void uploadImage(File file, Callback<ResponseBody> callback) {
        // RequestBody.create wraps the File itself, so the file must still exist when the request
        // body is written, which can be after this method returns because the call is enqueued.
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/*"), file);
        // The multipart field is named "photo" and carries the file's name; the same name is also
        // passed separately as the first service argument.
        MultipartBody.Part body = MultipartBody.Part.createFormData("photo", file.getName(), requestFile);
        // Uses ServiceUpload and a Retrofit Call with enqueue instead of the Rx chain, so no
        // RxTransformer is applied and the caller receives the raw ResponseBody through its
        // Callback. No token header is added here.
        ServiceUpload.getInstance().createService(ApiService.class).uploadImage(file.getName(), body).enqueue(callback);
    }

    /**
     * 保存用户数据
     *
     * @param context
     * @param user
     * @param listener
     */
    public static void updateInfo(Context context, HashMap<String, String> user,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Takes a concrete HashMap rather than a Map, so callers must pass that type; its contents
        // are sent as they are.
        ServiceFactory.getInstance().createService(ApiService.class).updateInfo("Bearer " + token, user)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * Sends the caller's map with no token and no app key added.
     */
    public static void notifyServer(HashMap<String, String> map, Subscriber<HttpResult> listener)
    {
        ServiceFactory.getInstance().createService(ApiService.class).notifyServer(map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
    /**
     * Forwards path and type as given, without a token.
     */
    public static void isServerFileExists(String path,String type,Subscriber<HttpResult> listener){
        ServiceFactory.getInstance().createService(ApiService.class).isServerFileExists(path,type)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
    /**
     * 获取心电文件列表
     *
     * @param mac
     * @param page  页码
     * @param pageSize
     * @param type
     * @param startTime  开始时间
     * @param endTime  结束时间
     * @param listener
     */
    public static void getEcgFileList(Context context, String mac, int page, int pageSize, int type,String startTime,String endTime, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Unlike reportList, the caller chooses pageSize here. A constant 0 is inserted after
        // pageSize, ahead of type, and none of this method's parameters can change it.
        ServiceFactory.getInstance().createService(ApiService.class).getEcgFileList("Bearer " + token, mac, page, pageSize, 0, type,startTime,endTime)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 固件在线升级
     *
     * @param context
     * @param fsvn     版本号
     * @param womd     硬件版本号
     * @param listener
     */
    public static void firmwareUpdate(Context context ,String fsvn, String womd, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // fsvn and womd are forwarded in that order after the Bearer header.
        ServiceFactory.getInstance().createService(ApiService.class).firmwareUpdate("Bearer " + token, fsvn, womd)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
    
    /**
     * Sends the app key as a plain argument next to the token instead of in a body map.
     */
    public static void familyInfo(Context context,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).familyInfo("Bearer " + token, "a_bmecg")
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 家庭成员
     *
     * @param context
     * @param listener
     */
    public static void familyUserList(Context context,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).familyUserList("Bearer " + token)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 查询单个或多个会员的心电报告
     *
     * @param context
     * @param list
     * @param listener
     */
    public static void interpret(Context context, List<String> list, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        Map map = new HashMap();
        // The list is stored whole under "userIdList", so the body holds a collection value
        // instead of a string; an empty list is still put and sent.
        map.put("userIdList",list);
        ServiceFactory.getInstance().createService(ApiService.class).interpret("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 成员解绑
     *
     * @param context
     * @param userId
     * @param listener
     */
    public static void memberUnbid(Context context, String userId, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        Map map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        // The userId comes from the caller, not from the cache, so it can name a member other than
        // the signed-in user.
        map.put("userId", userId);
        ServiceFactory.getInstance().createService(ApiService.class).memberUnbid("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 新增家庭
     *
     * @param context
     * @param familyName
     * @param familyIcon
     * @param listener
     */
    public static void createFamily(Context context,String familyName, String familyIcon, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        Map map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        // Icon and name are put as given, with the app key, even when null.
        map.put("familyIcon", familyIcon);
        map.put("familyName", familyName);
        ServiceFactory.getInstance().createService(ApiService.class).createFamily("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 新增家庭成员
     *
     * @param context
     * @param username
     * @param listener
     */
    public static void addFamilyMember(Context context,String username, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        Map map = new HashMap<>();
        map.put("appKey", "a_bmecg");
        // The account is sent under "username" alongside the app key.
        map.put("username", username);
        ServiceFactory.getInstance().createService(ApiService.class).addFamilyMember("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }


    /**
     * 添加家庭成员，搜索账号
     *
     * @param context
     * @param username
     * @param listener
     */
    public static void findFamilyUser(Context context, String username, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Calls the service method findUser, whose name differs from this helper's; the username
        // goes as a separate argument, not in a body.
        ServiceFactory.getInstance().createService(ApiService.class).findUser("Bearer " + token, username)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 紧急救护指南
     *
     * @param context
     * @param listener
     */
    public static void firstAidMessage(Context context, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).firstAidMessage("Bearer " + token)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 创建联系人
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void addEmergencyContact(Context context, Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Create and update share one shape: the caller's map is the entire body. Any id that
        // tells the server which contact to update must therefore already be in the map.
        ServiceFactory.getInstance().createService(ApiService.class).addEmergencyContact("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 更新联系人数据
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void updateEmergencyContact(Context context, Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Same body handling as addEmergencyContact; only the service method differs.
        ServiceFactory.getInstance().createService(ApiService.class).updateEmergencyContact("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取会员我的—健康档案—日常习惯与禁忌
     *
     * @param context
     * @param listener
     */
    public static void habitsCustomsInfo(Context context,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).habitsCustomsInfo("Bearer " + token)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 日常习惯与禁忌—新增
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void addLifeHabit(Context context, Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // The habit fields come entirely from the caller's map; nothing is added here, not even
        // the app key.
        ServiceFactory.getInstance().createService(ApiService.class).addLifeHabit("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 修改日常习惯与禁忌
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void updateLifeHabit(Context context, Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // As with the other update helpers, any record id must be inside the caller's map, since
        // no separate id argument exists.
        ServiceFactory.getInstance().createService(ApiService.class).updateLifeHabit("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 会员我的—健康档案—体检报告
     *
     * @param context
     * @param listener
     */
    public static void getPhysicalExamination(Context context,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).getPhysicalExamination("Bearer " + token)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 添加体检报告
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void addPhysicalExamination(Context context, Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // The caller's map is the whole body; no appKey is merged in.
        ServiceFactory.getInstance().createService(ApiService.class).addPhysicalExamination("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 修改体检报告
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void updatePhysicalExamination(Context context, Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).updatePhysicalExamination("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 消息列表
     *
     * @param context
     * @param page，分页,
     * @param source
     * @param listener
     */
    public static void getMessageList(Context context,int page, String source, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Reads both the token and the user id from the cache. The service receives token, userId,
        // source, page, which differs from this method's page-then-source parameter order.
        String userId = ACache.get(context).getString("user_id");
        ServiceFactory.getInstance().createService(ApiService.class).getMessageList("Bearer " + token,userId,source,page)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 会员我的—健康档案—病历
     *
     * @param context
     * @param listener
     */
    public static void getMedicalRecord(Context context,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).getMedicalRecord("Bearer " + token)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 添加病历
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void addMedicalRecord(Context context, Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // The caller's map is forwarded unchanged as the body.
        ServiceFactory.getInstance().createService(ApiService.class).addMedicalRecord("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 修改病历
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void updateMedicalRecord(Context context, Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Any record id needed for the update must be in the caller's map.
        ServiceFactory.getInstance().createService(ApiService.class).updateMedicalRecord("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 疾病史新增
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void addFamilyDisease(Context context,Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Add and update disease helpers differ only in the service method they call.
        ServiceFactory.getInstance().createService(ApiService.class).addFamilyDisease("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 疾病史修改
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void updateFamilyDisease(Context context,Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).updateFamilyDisease("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 会员我的—健康档案—就诊记录
     *
     * @param context
     * @param source
     * @param listener
     */
    public static void visitingRecord(Context context,String source, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // source is the only argument after the token.
        ServiceFactory.getInstance().createService(ApiService.class).visitingRecord("Bearer " + token, source)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 添加就诊记录
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void addVisitingRecord(Context context,Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).addVisitingRecord("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 修改就诊记录
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void updateVisitingRecord(Context context,Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).updateVisitingRecord("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 删除体检报告图片
     *
     * @param context
     * @param id
     * @param picId
     * @param listener
     */
    public static void deletePhysicalExaminationReportPic(Context context,String id,String picId,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // The record id comes before the picture id in the call; swapping the two arguments would
        // target a different pair of identifiers.
        ServiceFactory.getInstance().createService(ApiService.class).deletePhysicalExaminationReportPic("Bearer " + token,id,picId)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取用药提醒
     *
     * @param context
     * @param id  recordId
     * @param listener
     */
    public static void getVisitingDrug(Context context,String id,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // id is forwarded unchanged as the only argument after the token.
        ServiceFactory.getInstance().createService(ApiService.class).getVisitingDrug("Bearer " + token,id)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 删除就诊记录对应的图片
     *
     * @param context
     * @param id  就诊记录Id
     * @param picId
     * @param listener
     */
    public static void deleteVisitingRecordPic(Context context,String id,String picId,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Same argument order as the physical-examination picture delete: record id first, picture
        // id second.
        ServiceFactory.getInstance().createService(ApiService.class).deleteVisitingRecordPic("Bearer " + token,id,picId)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
    /**
     * 删除用药记录对应的图片
     *
     * @param context
     * @param id  就诊用药Id
     * @param picId
     * @param listener
     */
    public static void deleteVisitingRecordMedicationPic(Context context,String id,String picId,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Same id-then-picId order as the other picture deletes, sent to its own service method.
        ServiceFactory.getInstance().createService(ApiService.class).deleteVisitingRecordMedicationPic("Bearer " + token,id,picId)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 会员我的—健康档案—用药记录
     *
     * @param context
     * @param listener
     */
    public static void getUserLastMedicationRecord(Context context,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Takes no arguments beyond the cached token.
        ServiceFactory.getInstance().createService(ApiService.class).getUserLastMedicationRecord("Bearer " + token)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }


    /**
     * 新建用药记录
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void addUseMedicationRecord(Context context,@Body Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        ServiceFactory.getInstance().createService(ApiService.class).addUseMedicationRecord("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     *  编辑用药记录
     *
     * @param context
     * @param map
     * @param listener
     */
    public static void updateUseMedicationRecord(Context context, Map<String, Object> map,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // The caller's map is the whole body, with any record id already inside it.
        ServiceFactory.getInstance().createService(ApiService.class).updateUseMedicationRecord("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     *  获取可以绑定的医生列表
     *
     * @param context
     * @param id
     * @param listener
     */
    public static void doctorList(Context context, String id,Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // id is passed through unchanged after the token.
        ServiceFactory.getInstance().createService(ApiService.class).doctorList("Bearer " + token,id)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
    /**
     *  绑定医生
     *
     * @param context
     * @param doctorId
     * @param listener
     */
    public static void bindDoctor(Context context, Map<String, String> doctorId, Subscriber<HttpResult> listener) {
        String token = ACache.get(context).getString("access_token");
        // Despite its name, doctorId is a whole Map<String, String> body passed on unchanged.
        ServiceFactory.getInstance().createService(ApiService.class).bindDoctor("Bearer " + token,doctorId)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     *  根据mac地址获取channel信息
     *
     * @param mac
     * @param listener
     */
    public static void getChannelInfoByDevice(String mac,Subscriber<HttpResult> listener) {
        // Calls findChannelInfoByDevice with only the mac; no token is read or sent.
        ServiceFactory.getInstance().createService(ApiService.class).findChannelInfoByDevice(mac)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
    /**
     *  根据名称获取目录列表
     *
     * @param name
     * @param listener
     */
    public static void catalogListByName(String name,Subscriber<HttpResult> listener) {
        // The name string is the only argument; no token or map is built.
        ServiceFactory.getInstance().createService(ApiService.class).catalogListByName(name)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
    /**
     *  添加症状数据
     *
     * @param name
     * @param listener
     */
    public static void symptomAddShortTime(String name,Subscriber<HttpResult> listener) {
        // Sends only the name string, with no token or map.
        ServiceFactory.getInstance().createService(ApiService.class).symptomAddShortTime(name)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * APP端绑定设备
     *
     * @param mac  mac地址
     * @param fileName  文件名
     * @param userId  用户Id
     * @param isOpenGuard  是否开通守护平台
     * @param listener
     */
    public static void appBindDevice(String mac,String fileName,String userId,boolean isOpenGuard,Subscriber<HttpResult> listener) {
        String token = ACache.get(BaseApp.getInstance()).getString("access_token");
        Map map = new HashMap<>();
        // The body is built from scratch, with the mac under the key "realMac".
        map.put("realMac",mac);
        map.put("userId",userId);
        // String.valueOf turns the flag into the text "true" or "false", so the body holds a
        // String, not a Boolean.
        map.put("isOpenGuard",String.valueOf(isOpenGuard));
        // fileName is optional: null or "" leaves the key out, while realMac, userId and
        // isOpenGuard are always present, even when mac or userId is null.
        if(!TextUtils.isEmpty(fileName))map.put("fileName",fileName);
        ServiceFactory.getInstance().createService(ApiService.class).appBindDevice("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * APP端绑定设备
     *
     * @param mac  mac地址
     * @param userId
     * @param listener
     */
    public static void addPhoneDeviceBind(String mac,String userId,Subscriber<HttpResult> listener) {
        String token = ACache.get(BaseApp.getInstance()).getString("access_token");
        Map map = new HashMap<>();
        map.put("realMac",mac);
        map.put("userId",userId);
        // Same body as appBindDevice without isOpenGuard and fileName, sent to a different service
        // method.
        ServiceFactory.getInstance().createService(ApiService.class).addPhoneDeviceBind("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 解绑
     *
     * @param mac  mac地址
     * @param userId
     * @param listener
     */
    public static void appUnBindDevice(String mac,String userId,Subscriber<HttpResult> listener) {
        String token = ACache.get(BaseApp.getInstance()).getString("access_token");
        Map map = new HashMap<>();
        map.put("realMac",mac);
        map.put("userId",userId);
        // Uses the identical realMac and userId body as addPhoneDeviceBind.
        ServiceFactory.getInstance().createService(ApiService.class).appUnBindDevice("Bearer " + token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取用户信息
     *
     * @param userId
     * @param listener
     */
    public static void getUserInfo(String userId,Subscriber<HttpResult> listener) {
        // Same baseInfo service call as baseInfo above, but the caller supplies the id, so it can
        // fetch a user other than the cached one.
        ServiceFactory.getInstance().createService(ApiService.class).baseInfo(userId)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     *  添加用户症状
     *
     * @param listener
     */
    public static void addUserSymptom(String mac,String fileName,String symptomLevel,int durationDays,String remark,Subscriber<HttpResult> listener) {
        String token = ACache.get(BaseApp.getInstance()).getString("access_token");
        Map map = new HashMap<>();
        map.put("mac",mac);
        map.put("fileName",fileName);
        // symptomLevel is stored under the key "symptom".
        map.put("symptom",symptomLevel);
        // The day count becomes text, so 3 is sent as "3" under "duration". remark and fileName
        // are put even when null, unlike appBindDevice, which skips an empty fileName.
        map.put("duration",String.valueOf(durationDays));
        map.put("remark",remark);
        ServiceFactory.getInstance().createService(ApiService.class).addUserSymptom("Bearer " +token,map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取AI预诊断结果
     *
     * @param fileName
     * @param mac
     * @param listener
     */
    public static void getAIPrejudge(String fileName,String mac,Subscriber<HttpResult> listener) {
        // No token is sent; fileName comes before mac in the call.
        ServiceFactory.getInstance().createService(ApiService.class).getAIPrejudge(fileName,mac)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 根据关键字获取词条详情
     *
     * @param keyword 关键词
     * @param type
     */
    public static void glossary(String keyword, String type, Subscriber<HttpResult> listener) {
        // keyword and type are forwarded in that order, with no token.
        ServiceFactory.getInstance().createService(ApiService.class).glossary(keyword, type)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
    /**
     * 消息列表
     */
    public static void appMessagePage(String accountId, int page, Subscriber<HttpResult> listener) {
        // Page size is fixed at 10 here too. The account id comes from the caller rather than from
        // ACache, unlike getMessageList.
        ServiceFactory.getInstance().createService(ApiService.class).appMessagePage(accountId, page,10)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 更新消息状态
     */
    public static void messageState(int state, String messageId, Subscriber<HttpResult> listener) {
        // The int state is passed before the message id, with no token.
        ServiceFactory.getInstance().createService(ApiService.class).messageState(state, messageId)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
    /**
     * 根据mac获取时间
     */
    public static void getTimeByMac(String mac, Subscriber<HttpResult> listener) {
        // Only the mac is sent, without a token.
        ServiceFactory.getInstance().createService(ApiService.class).getTimeByMac(mac)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 获取OSS 凭证
     */
    public static void getOssToken(Subscriber<HttpResult> listener) {
        // Passes a fixed string argument that callers cannot change.
        ServiceFactory.getInstance().createService(ApiService.class).getOssToken("Bmecg_patch")
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }

    /**
     * 记录登录用户最后使用的手机型号、操作系统版本号
     */
    public static void saveLastUseLog(String phoneType,String version, Subscriber<HttpResult> listener) {
        String token = ACache.get(BaseApp.getInstance()).getString("access_token");
        Map map = new HashMap<>();
        map.put("phoneType", phoneType);
        // version is sent under "phoneVersion", phoneType under "phoneType", and the app key is
        // added as well. Key order in a HashMap carries no meaning for the body.
        map.put("phoneVersion", version);
        map.put("appKey", "a_bmecg");
        ServiceFactory.getInstance().createService(ApiService.class).saveLastUseLog("Bearer " + token, map)
                .compose(RxTransformer.defaultSchedulers())
                .subscribe(listener);
    }
}
