/*
 * Manages a family group: it shows the family name and icon, its members and three usage counters,
 * and lets the user add or unbind members. get() runs on each resume and after a successful
 * unbind. It chains three requests, each started only from the previous one's success:
 * getFamailList decides whether a family exists, getFamailList1 loads the members, and getJiedu
 * loads counters for those members' usernames. Without a family, the ll panel is swapped for llno,
 * whose button leads to AddFamilyActivity. mDatas and reportAdapter are shared between the load
 * path and the adapter's unbind callback, which reloads through get().
 */
package com.norvorix.ecg.doc;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.api.DocApi;
import com.norvorix.ecg.doc.model.DocBind1;
import com.norvorix.ecg.doc.model.DocBind2;
import com.norvorix.ecg.doc.model.FaBean;
import com.norvorix.ecg.doc.model.FamilyAddBean;
import com.norvorix.ecg.doc.model.FamilyListBean;
import com.norvorix.ecg.report.adapter.FamilyListAdapter;
import com.norvorix.ecg.report.model.User;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.namexzh.baselibrary.util.ToastUitl;
import com.namexzh.baselibrary.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyMemberActivity extends BaseBusinessActivity {

    /**
     * Spinner shown during an unbind. Because it cannot be cancelled by the user, every unbind
     * callback path has to dismiss it.
     */
    KProgressHUD kProgressHUD;
    private RelativeLayout rll,rll1,rll2;
    private ListView listView;
    private TextView btSave,btSave1;
    private LinearLayout ll,llno;
    private SimpleDraweeView photof;
    private TextView tvvv,tvvv1,tvvv11,namef;

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(this,0);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_more1111);
        setTitleBar(getString(R.string.ss226), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        mCustomTitlebar.setLineGone();
        StatusBarUtil.setColorNoTranslucent(this, getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setTitleBarDefaultStyle();
        // Built once here and reused for every unbind. A dim amount of 0 keeps the list visible
        // behind the spinner.
        kProgressHUD = KProgressHUD.create(this).setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.ss150))
                .setCancellable(false)
                .setAnimationSpeed(2)
                .setWindowColor(Color.parseColor("#5BA2D6"))
                .setDimAmount(0f);
        photof=findViewById(R.id.photof);
        namef=findViewById(R.id.namef);
        listView = (ListView) findViewById(R.id.listView);
        btSave = (TextView) findViewById(R.id.bt_save);
        tvvv=findViewById(R.id.tvvv);
        tvvv1=findViewById(R.id.tvvv1);
        tvvv11=findViewById(R.id.tvvv11);
        rll=findViewById(R.id.rll);
        rll1=findViewById(R.id.rll1);
        rll2=findViewById(R.id.rll2);
        // The adapter starts with the empty mDatas from field initialization. Its OnUnbind
        // callback is where this screen sends an unbind request.
        reportAdapter = new FamilyListAdapter(this,mDatas, new FamilyListAdapter.OnUnbind() {
            @Override
            public void onUnbind() {

                // The request carries only a head: a fixed app_key and the current
                // User.access_token as session, read at click time.
                FamilyAddBean familyAddBean=new FamilyAddBean();
                familyAddBean.head = new FamilyAddBean.Head();
                familyAddBean.head.app_key = "a_bmecg";
                familyAddBean.head.session = User.access_token;
                kProgressHUD.show();
                DocApi.unBind(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        kProgressHUD.dismiss();
                        try {
                            // Success needs resultCode "200" in the body. Any other code, a
                            // malformed body or a transport error shows the same failure toast.
                            // Only success calls get(), which redraws the members and counters.
                            if("200".equals(new JSONObject( s).optString("resultCode"))){
                                ToastUitl.showToast(MyMemberActivity.this,"解绑成功");

                                get();
                            }else {
                                ToastUitl.showToast(MyMemberActivity.this,"解绑失败，请重试");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            ToastUitl.showToast(MyMemberActivity.this,"解绑失败，请重试");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        // The spinner is dismissed on the error path too. Otherwise it would stay
                        // over the screen, since the user cannot cancel it.
                        kProgressHUD.dismiss();
                        ToastUitl.showToast(MyMemberActivity.this,"解绑失败，请重试");
                    }
                },familyAddBean);
            }


        });
        listView.setAdapter(reportAdapter);
        ll=findViewById(R.id.ll);
        llno=findViewById(R.id.llno);
        btSave1=findViewById(R.id.bt_save1);
        btSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AddMemberActivity. The list is refreshed by onResume's get() when this
                // screen comes back to the foreground.
                Intent intent = new Intent(MyMemberActivity.this, AddMemberActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Reloads on every resume, so data changed on screens opened from here is shown on return.
        super.onResume();
        get();
    }

    /**
     * Starts the chained load. Each stage updates its views directly inside its own callback.
     */
    void get(){
        DocApi.getFamailList(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    // The body is first read as a JSONObject only to check resultCode, and FaBean
                    // is parsed after that. A body that is not valid JSON lands in the catch and
                    // leaves the views unchanged.
                    if("200".equals(new JSONObject( s).optString("resultCode"))){
                        FaBean faBean=new Gson().fromJson(s,FaBean.class);
                        // The family name is always set. The icon is set only when present; with
                        // no icon, it keeps its previous value.
                        if(faBean!=null && faBean.resultData!=null){
                            namef.setText(faBean.resultData.familyName);
                        }
                        if(faBean!=null && faBean.resultData!=null && !TextUtils.isEmpty(faBean.resultData.familyIcon)){
                            photof.setImageURI(Uri.parse(faBean.resultData.familyIcon));
                        }
                        // A family exists, so the main panel replaces the no-family panel before
                        // the members load. The panel appears even if the member request fails.
                        ll.setVisibility(View.VISIBLE);
                        llno.setVisibility(View.GONE);
                        // Runs only after a 200 family response.
                        DocApi.getFamailList1(new StringCallback() {
                            @Override
                            public void onSuccess(String s, Call call, Response response) {
                                FamilyListBean familyListBean=new Gson().fromJson(s,FamilyListBean.class);
                                // An empty member list clears the adapter and counters. Click
                                // handlers keep the previous load's state.
                                if(familyListBean!=null && familyListBean.resultCode.equals("200") && familyListBean.resultData!=null && familyListBean.resultData.size()>0){
                                    // Collects each member's username in list order. For example,
                                    // members a, b and c give userIdList [a, b, c]. This object is
                                    // both the getJiedu request and, serialized with Gson, the
                                    // idlist extra for the counter screens.
                                    DocBind1 docBind1=new DocBind1();
                                    docBind1.userIdList=new ArrayList<>();
                                    for(int i=0;i<familyListBean.resultData.size();i++){
                                        docBind1.userIdList.add(familyListBean.resultData.get(i).username);
                                    }
                                    DocApi.getJiedu(new StringCallback() {
                                        @Override
                                        public void onSuccess(String s, Call call, Response response) {
                                            DocBind2 docBind2=new Gson().fromJson(s,DocBind2.class);
                                            if("200".equals(docBind2.resultCode) && docBind2.resultData!=null){
                                                // Each counter shows its number with a 次 suffix; for
                                                // example, totalUseNum 4 gives "4次". A non-200 reply
                                                // leaves the previous text in place.
                                                tvvv.setText(docBind2.resultData.totalMonthNum+"次");
                                                tvvv1.setText(docBind2.resultData.totalUseNum+"次");
                                                tvvv11.setText(docBind2.resultData.remainingNum+"次");
                                            }
                                        }
                                    },docBind1);
                                    // These listeners are replaced on every non-empty load and
                                    // capture that load's docBind1, so JieduListAct receives the
                                    // current member ids. type "1" is passed for rll and "2" for
                                    // rll1.
                                    rll.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(MyMemberActivity.this, JieduListAct.class);
                                            intent.putExtra("idlist",new Gson().toJson(docBind1));
                                            intent.putExtra("type","1");
                                            startActivity(intent);
                                        }
                                    });
                                    rll1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(MyMemberActivity.this, JieduListAct.class);
                                            intent.putExtra("idlist",new Gson().toJson(docBind1));
                                            intent.putExtra("type","2");
                                            startActivity(intent);
                                        }
                                    });
                                    // mDatas is replaced, not changed in place, and the new list
                                    // is pushed to the adapter.
                                    mDatas=familyListBean.resultData;
                                    reportAdapter.notifyData(mDatas);
                                    // The add button hides at exactly three members. A later load
                                    // with fewer shows and enables it again.
                                    if(familyListBean.resultData.size()==3){
                                        btSave.setVisibility(View.GONE);
                                    }
                                    if(familyListBean.resultData.size()<3){
                                        btSave.setVisibility(View.VISIBLE);
                                        btSave.setEnabled(true);
                                    }
                                }else if(familyListBean!=null && "200".equals(familyListBean.resultCode)){
                                    // Also reached when the code is 200 but resultData is null.
                                    // The add button is shown and enabled here so the user can add
                                    // a first member.
                                    mDatas=new ArrayList<>();
                                    reportAdapter.notifyData(mDatas);
                                    tvvv.setText("");
                                    tvvv1.setText("");
                                    tvvv11.setText("");
                                    btSave.setVisibility(View.VISIBLE);
                                    btSave.setEnabled(true);
                                }
                            }
                        });
                    }else{
                        // No family (non-200 code), so the main panel is hidden and family
                        // creation is offered instead.
                        ll.setVisibility(View.GONE);
                        llno.setVisibility(View.VISIBLE);
                        btSave1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(MyMemberActivity.this, AddFamilyActivity.class);
                                startActivity(intent);
                                // finish() drops this screen after opening AddFamilyActivity, so
                                // going back from there does not return to the no-family view.
                                finish();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Parse errors are only logged, and the screen keeps its previous state.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                // A failed family request shows the ss202 toast and leaves both panels as they
                // were.
                ToastUtils.show(activity, getString(R.string.ss202), Toast.LENGTH_SHORT);
            }
        });
    }


    /**
     * Initialized at construction so the adapter gets a non-null list in onCreate.
     */
    List<FamilyListBean.ResultDataBean> mDatas =new ArrayList<>();
    FamilyListAdapter reportAdapter;

    @Override
    protected boolean isShowTitleBar() {
        return true;
    }
}
