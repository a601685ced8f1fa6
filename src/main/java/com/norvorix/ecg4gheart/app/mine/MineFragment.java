/*
 * Drives the account tab. It shows the cached user's name, masked phone and avatar above a
 * three-column grid of title and item nodes built by DataUtils.getMineEntity and shown through
 * MineListAdapter. Taps on grid items are routed by numeric id to an activity, a mall web page, a
 * customer-service chat, a USB device check or a server lookup of screening categories. The user
 * comes from the "user_model" ACache entry and is read again when BaseInfoActivity returns
 * RESULT_OK for request code 10. setView and several click branches read userModel fields
 * directly, so that entry is expected to hold a UserModel.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.udesk.UdeskSDKManager;
import cn.udesk.config.UdeskConfig;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.account.RealNameAuthActivity;
import com.norvorix.ecg4gheart.app.family.FamilyInfoActivity;
import com.norvorix.ecg4gheart.app.health.AidInfoActivity;
import com.norvorix.ecg4gheart.app.health.CurrentMedicationActivity;
import com.norvorix.ecg4gheart.app.health.ExaminationRecordActivity;
import com.norvorix.ecg4gheart.app.health.HabitsCustomsActivity;
import com.norvorix.ecg4gheart.app.health.HealthInfoActivity;
import com.norvorix.ecg4gheart.app.health.MedicalRecordsActivity;
import com.norvorix.ecg4gheart.app.health.ScreenServiceActivity;
import com.norvorix.ecg4gheart.app.mine.message.AppMessageActivity;
import com.norvorix.ecg4gheart.app.web.QuestionnaireActivity;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.common.BaseFragment;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.MineItem;
import com.norvorix.ecg4gheart.model.MineTitle;
import com.norvorix.ecg4gheart.model.ScreenService;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.DataUtils;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.jahnen.libaums.core.UsbMassStorageDevice;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends BaseFragment implements OnItemClickListener {
    /**
     * These ids are compared with MineItem.id in onItemClick, so they must match the ids set on
     * the nodes from DataUtils.getMineEntity. A node whose id matches none of them does nothing
     * when tapped.
     */
    public static final int ITEM_AUTH = 100;
    public static final int ITEM_MALL = 101; //商城购买页
    public static final int ITEM_ORDER = 102; //商城订单列表
    public static final int ITEM_GUIDE = 103; //操作指引
    public static final int ITEM_CUSTOMER = 104;
    public static final int ITEM_ACCOUNT = 105;
    public static final int ITEM_USB = 106;
    public static final int ITEM_CACHE = 107;
    public static final int ITEM_MORE = 108;

    public static final int ITEM_AID = 200;
    public static final int ITEM_MEDICATION = 201;
    public static final int ITEM_MEDICAL = 202;
    public static final int ITEM_BASEINFO = 203;
    public static final int ITEM_PHYSICAL = 204;
    public static final int ITEM_HABITS = 205;
    public static final int ITEM_SCREEN = 206;
    public static final int ITEM_QUESTION = 207;

    private TextView textName;
    private TextView textPhone;
    private ImageView imgHead;
    private ImageView imgMessage;
    private LinearLayout layoutInfo;
    private RecyclerView recyclerView;
    private MineListAdapter listAdapter;
    /**
     * Latest snapshot of the cached user. It is set by initData and refreshUserInfo, and read by
     * setView and the mall, order and customer-service branches.
     */
    private UserModel userModel;

    @Override
    protected void initView() {
        textName = findView(R.id.textName);
        textPhone = findView(R.id.textPhone);
        imgHead = findView(R.id.imgHead);
        imgMessage = findView(R.id.imgMessage);
        layoutInfo = findView(R.id.layoutInfo);
        recyclerView = findView(R.id.recyclerView);
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(manager);
    }

    @Override
    protected void initData() {
        // The adapter is created here, and initListener attaches the item listener to it.
        // initListener therefore needs initData to have run first, or listAdapter is still null.
        listAdapter = new MineListAdapter(requireActivity(), DataUtils.getMineEntity(requireActivity()));
        recyclerView.setAdapter(listAdapter);
        // The cast assumes the cached object is a UserModel. setView dereferences it without a
        // null check.
        userModel = (UserModel)(ACache.get(requireActivity()).getAsObject("user_model"));
        setView(userModel);
    }

    /**
     * Re-reads the cache instead of taking a model as an argument, so whatever BaseInfoActivity
     * saved is what gets shown; onActivityResult calls it after a successful edit.
     */
    public void refreshUserInfo(){
        userModel = (UserModel)(ACache.get(requireActivity()).getAsObject("user_model"));
        setView(userModel);
    }

    private void setView(UserModel userModel){
        textName.setText(userModel.name);
        // An empty phone skips the update, so textPhone keeps its current text, including one from
        // an earlier setView call.
        if(!TextUtils.isEmpty(userModel.phone)){
            //匹配手机号
            String regex = "(\\d{3})\\d*(\\d{4})";
            // The greedy middle \d* backtracks so the groups keep the first three and last four
            // digits, e.g. "13812345678" becomes "138****5678". A phone with fewer than seven
            // consecutive digits does not match and is shown unchanged.
            String maskedPhone = userModel.phone.replaceAll(regex, "$1****$2");
            textPhone.setText(maskedPhone);
        }
        // An empty headPic leaves imgHead as it is.
        if(!TextUtils.isEmpty(userModel.headPic)) {
            String url;
            // Values starting with "http" (which also covers "https") are used as absolute URLs.
            // Any other value is treated as a path and appended to the fixed image host prefix.
            if(userModel.headPic.startsWith("http")){
                url = userModel.headPic;
            }else{
                url = "https://images.server.example/" + userModel.headPic;
            }
            // Glide crops the avatar to a circle and shows icon_user_man both while loading and
            // when the load fails.
            Glide.with(requireActivity())
                    .load(url)
                    .circleCrop()
                    .placeholder(R.mipmap.icon_user_man)
                    .error(R.mipmap.icon_user_man)
                    .into(imgHead);
        }
    }

    @Override
    protected void initListener() {
        // The message icon and the info header both go to onClick below; grid taps go to
        // onItemClick.
        imgMessage.setOnClickListener(this);
        listAdapter.setOnItemClickListener(this);
        layoutInfo.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.imgMessage) {
            startActivity(new Intent(requireActivity(), AppMessageActivity.class));
        }

        if(v.getId() == R.id.layoutInfo){
            // Request code 10 is what onActivityResult checks to decide whether to refresh the
            // header.
            startActivityForResult(new Intent(requireActivity(), BaseInfoActivity.class), 10);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request 10 reloads the user; a cancelled info screen leaves the
        // header unchanged.
        if(resultCode==Activity.RESULT_OK&&requestCode==10){
            refreshUserInfo();
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // Grid positions hold either MineTitle headers, which are ignored, or MineItem entries.
        // The cast below assumes no other node type.
        BaseNode item = (BaseNode) adapter.getItem(position);
        if(item instanceof MineTitle){
            return;
        }

        MineItem mineItem = (MineItem) item;
        // The ids are tested with separate ifs rather than else-if. Because the constants are
        // distinct, each tap runs at most one branch.
        if(mineItem.id==ITEM_AUTH){
            startActivity(new Intent(requireActivity(), RealNameAuthActivity.class));
        }
        if(mineItem.id==ITEM_MALL){
            //商城购买页
            String query = "appKey=MALL_APP_KEY_PLACEHOLDER&userPhone=" + userModel.phone + "&userId=" + userModel.userId
                    + "&from=android";
            String url;
            // The mode_api flag set on the debug screen picks the mall host with the same test as
            // there: any value other than null, empty or "0" selects the http host, and anything
            // else the https one. The query carries the user's phone and id as plain concatenated
            // text.
            String modeApi = ACache.get(BaseApp.getInstance()).getString("mode_api");
            if (!TextUtils.isEmpty(modeApi) && !"0".equals(modeApi)) {
                url = "http://mall-test.shop.example/shop?" + query;
            } else {
                url = "https://mall.shop.example/shop?" + query;
            }

            Intent intent = new Intent(requireActivity(), WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("showTitle", false);
            startActivity(intent);
        }
        if(mineItem.id==ITEM_ORDER){
            //商城订单
            String query = "appKey=MALL_APP_KEY_PLACEHOLDER&userPhone=" + userModel.phone + "&userId=" + userModel.userId
                    + "&from=android";
            String url;
            // Same host choice and query as the mall branch, but it opens the order path.
            String modeApi = ACache.get(BaseApp.getInstance()).getString("mode_api");
            if (!TextUtils.isEmpty(modeApi) && !"0".equals(modeApi)) {
                url = "http://mall-test.shop.example/order?" + query;
            } else {
                url = "https://mall.shop.example/order?" + query;
            }

            Intent intent = new Intent(requireActivity(), WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("showTitle", false);
            startActivity(intent);
        }

        if(mineItem.id==ITEM_GUIDE){
            //操作指引
            Intent intent = new Intent(requireActivity(), WebViewActivity.class);
            // Unlike the mall pages, the guide page passes a title string and no showTitle extra.
            intent.putExtra("url", "http://www.vendor.example/use-ecg");
            intent.putExtra("title", getString(R.string.operation_guide));
            startActivity(intent);
        }

        if(mineItem.id==ITEM_CUSTOMER){
            //客服
            String image = "";
            // A null headPic leaves image empty, so no customer avatar URL is passed to the chat
            // builder. Otherwise the avatar URL is built with the same prefix rule as setView.
            if(userModel.headPic!=null) {
                if (userModel.headPic.startsWith("http")) {
                    image = userModel.headPic;
                } else {
                    image = "https://images.server.example/" + userModel.headPic;
                }
            }
            // nick_name joins the app name string and the user name with no separator, e.g. "A"
            // and "B" give "AB".
            Map map = new HashMap();
            //设置当前登录的用户id
            map.put("sdk_token",userModel.userId);
            //设置当前用户的名称
            map.put("nick_name",getString(R.string.app_name)+userModel.name);
            // 传递自定义用户字段信息
            map.put("cellphone",userModel.phone);
            // 初始化聊天界面设置
            UdeskConfig.Builder builder = new UdeskConfig.Builder();
            // 传入自定义UI初始化设置
            builder.setDefaultUserInfo(map);
            builder.setUsephoto(false);
            builder.setUdeskTitlebarBgResId(R.color.colorE);
            //设置客户头像
            if(!TextUtils.isEmpty(image)) {
                builder.setCustomerUrl(image);
            }
            // userModel.userId is passed both as sdk_token in the user-info map and as the last
            // argument of entryChat.
            UdeskSDKManager.getInstance().entryChat(requireActivity(),builder.build(),userModel.userId);
        }

        if(mineItem.id==ITEM_ACCOUNT){
            //账户管理
            startActivity(new Intent(requireActivity(), FamilyInfoActivity.class));
        }

        if(mineItem.id==ITEM_USB){
            //USB共享数据
            UsbMassStorageDevice[] storageDevices = UsbMassStorageDevice.getMassStorageDevices(requireActivity());
            // getMassStorageDevices lists the attached USB mass-storage devices. With none, a
            // dialog asks the user to check OTG support and the connection. Otherwise a MsgEvent
            // carrying 856 is posted on the default EventBus, and this fragment does nothing
            // further with the devices.
            if(storageDevices.length==0){
                new QMUIDialog.MessageDialogBuilder(requireActivity())
                        .setTitle(getString(R.string.usb_open_fail))
                        .setMessage(getString(R.string.confirm_supports_otg_and_normally_connected))
                        .addAction(0, getString(R.string.sure), 2, (dialog, index) -> dialog.dismiss())
                        .create()
                        .show();
            }else {
                EventBus.getDefault().post(new MsgEvent<>(856));
            }
        }

        if(mineItem.id==ITEM_CACHE){
            //缓存数据
            startActivity(new Intent(requireActivity(), CacheDataActivity.class));
        }

        if(mineItem.id==ITEM_MORE){
            //更多功能
            startActivity(new Intent(requireActivity(), MoreActivity.class));
        }

        if(mineItem.id==ITEM_AID){
            //急救卡
            startActivity(new Intent(requireActivity(), AidInfoActivity.class));
        }

        if(mineItem.id==ITEM_MEDICATION){
            //当前用药
            startActivity(new Intent(requireActivity(), CurrentMedicationActivity.class));
        }

        if(mineItem.id==ITEM_MEDICAL){
            //病历资料
            startActivity(new Intent(requireActivity(), MedicalRecordsActivity.class));
        }

        if(mineItem.id==ITEM_BASEINFO){
            //基本信息
            startActivity(new Intent(requireActivity(), HealthInfoActivity.class));
        }

        if(mineItem.id==ITEM_PHYSICAL){
            //上次体检记录
            startActivity(new Intent(requireActivity(), ExaminationRecordActivity.class));
        }

        if(mineItem.id==ITEM_HABITS){
            //生活习惯
            startActivity(new Intent(requireActivity(), HabitsCustomsActivity.class));
        }

        // Unlike the other entries, screening does not open a screen directly; it first fetches
        // the category list from the server.
        if(mineItem.id==ITEM_SCREEN){
            //心脏筛查
            getClassificationList();
        }

        if(mineItem.id==ITEM_QUESTION){
            //问卷调查
            startActivity(new Intent(requireActivity(), QuestionnaireActivity.class));
        }
    }

    /**
     * 获取筛查分类列表
     */
    private void getClassificationList(){
        // The loading view is shown in onStart and hidden in both onError and onNext, so neither
        // outcome leaves it on screen.
        ApiRequest.getClassificationList(requireActivity(), new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                MineFragment.this.showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                MineFragment.this.hideLoading();
            }

            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                MineFragment.this.hideLoading();
                // resultCode is compared with the string "200". Any other code, or a null
                // resultData, ends the call without feedback.
                if("200".equals(httpResult.resultCode)) {
                    try {
                        if(httpResult.resultData!=null) {
                            // resultData is serialised back to JSON with Gson, parsed as a
                            // JSONArray, and each element is mapped to a ScreenService. If
                            // resultData is not an array, the JSONException is caught, only
                            // logged, and no dialog appears.
                            JSONArray jsonArray = new JSONArray(new Gson().toJson(httpResult.resultData));
                            List<ScreenService> filterBeans = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                ScreenService screenService = new Gson().fromJson(String.valueOf(jsonObject), new TypeToken<ScreenService>() {
                                }.getType());
                                filterBeans.add(screenService);
                            }
                            // An empty list opens nothing. One or more categories go on to
                            // showSelectDialog.
                            if(filterBeans.size()>0){
                                showSelectDialog(filterBeans);
                            }
                        }
                    }catch (JSONException exception){
                        exception.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 筛选项有多个时，弹窗选择筛选项
     */
    private void showSelectDialog(List<ScreenService> filterBeans) {
        // A single category opens ScreenServiceActivity directly, with its name as the title and
        // its id as classificationId. With two or more, a menu is shown first.
        if(filterBeans.size()==1){
            ScreenService screenService = filterBeans.get(0);
            Intent intent = new Intent(requireActivity(), ScreenServiceActivity.class);
            intent.putExtra("title", screenService.name);
            intent.putExtra("classificationId", screenService.id);
            startActivity(intent);
        }else{
            // Menu entries keep list order, so the tapped index "which" maps back to the same
            // position in filterBeans. For example, tapping the second name opens
            // filterBeans.get(1).
            String[] items = new String[filterBeans.size()];
            for (int i = 0; i < filterBeans.size(); i++) {
                items[i] = filterBeans.get(i).name;
            }
            new QMUIDialog.MenuDialogBuilder(getActivity())
                    .addItems(items, (dialog, which) -> {
                        dialog.dismiss();
                        ScreenService screenService = filterBeans.get(which);
                        Intent intent = new Intent(requireActivity(), ScreenServiceActivity.class);
                        intent.putExtra("title", screenService.name);
                        intent.putExtra("classificationId", screenService.id);
                        startActivity(intent);
                    })
                    .create().show();
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }
}
