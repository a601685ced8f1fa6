/*
 * Shows the user's current doctor and a list of earlier doctors, refetched from DocApi.getDocList
 * on every resume so the screen is redrawn after returning from the scan or question screens.
 * onCreate sets up the title bar, the scan icon (opens CustomCaptureActivity11) and the tv link
 * (opens DocQuesActivity), then binds DocListAdapter to the shared mDatas list. The response
 * callback picks one of three states: a doctor card with history, an empty view (noReport), or an
 * error toast.
 */
package com.norvorix.ecg.doc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.api.DocApi;
import com.norvorix.ecg.bind.CustomCaptureActivity11;
import com.norvorix.ecg.doc.model.DocListBean;
import com.norvorix.ecg.report.adapter.DocListAdapter;
import com.norvorix.ecg.report.model.User;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.lzy.okgo.callback.StringCallback;
import com.namexzh.baselibrary.util.ToastUitl;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class MyDocActivity extends BaseBusinessActivity {

    private ListView listView;
    private LinearLayout ll;
    private SimpleDraweeView photo;
    private TextView noReport,sc,tv;
    private TextView name,name1,name2,name3;
    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(this,0);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_more1);
        setTitleBar(getString(R.string.ss227), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        mCustomTitlebar.setLineGone();
        StatusBarUtil.setColorNoTranslucent(this, getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setTitleBarDefaultStyle();
        mCustomTitlebar.setRightIcon(R.drawable.scan);
        mCustomTitlebar.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyDocActivity.this, CustomCaptureActivity11.class);
                startActivity(intent);
            }
        });
        ll=findViewById(R.id.ll);
        photo=findViewById(R.id.photo);
        name=findViewById(R.id.name);
        name1=findViewById(R.id.name1);
        name2=findViewById(R.id.name2);
        name3=findViewById(R.id.name3);
        sc=findViewById(R.id.sc);
        listView = (ListView) findViewById(R.id.listView);
        noReport = (TextView) findViewById(R.id.noReport);
        tv=findViewById(R.id.tv);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyDocActivity.this,DocQuesActivity.class);
                startActivity(intent);
            }
        });
        // The adapter receives mDatas while it is still the empty list from field initialization.
        // Later loads replace mDatas and pass it through notifyData, so the adapter is never
        // rebuilt.
        reportAdapter = new DocListAdapter(this,mDatas);
        listView.setAdapter(reportAdapter);

    }

    /**
     * Holds the latest historyDoctorList. It is initialized at construction, so it is non-null
     * before onCreate hands it to the adapter. Each successful load reassigns it rather than
     * changing its contents.
     */
    List<DocListBean.ResultDataBean.HistoryDoctorListBean> mDatas =new ArrayList<>();
    DocListAdapter reportAdapter;

    @Override
    protected boolean isShowTitleBar() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // User.access_id is read when the call is made, so each resume sends whatever id is
        // current at that moment.
        DocApi.getDocList(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {

                DocListBean docListBean=new Gson().fromJson(s, DocListBean.class);
                // Success needs a parsed bean, non-null resultData and resultCode "200". A bean
                // with no resultData goes to the empty-state branch whatever its code. Anything
                // else, including a null bean or a non-200 code that carries resultData, shows the
                // ss137 toast and leaves the views as they were.
                if (null != docListBean && docListBean.resultData!=null &&  docListBean.resultCode.equals("200")) {
                    // Taken before the doctor check, so the history data reaches the adapter even
                    // when there is no current doctor. In that case the list view is hidden
                    // anyway.
                    mDatas=docListBean.resultData.historyDoctorList;
                    if(docListBean.resultData.doctor!=null){
                        listView.setVisibility(View.VISIBLE);
                        ll.setVisibility(View.VISIBLE);
                        // With an empty headIon the photo keeps its previous image rather than
                        // being cleared.
                        if(!TextUtils.isEmpty(docListBean.resultData.doctor.headIon)){
                            photo.setImageURI(Uri.parse(docListBean.resultData.doctor.headIon));
                        }
                        name.setText(docListBean.resultData.doctor.doctorName);
                        name1.setText(docListBean.resultData.doctor.hospitalName);
                        name3.setText(docListBean.resultData.doctor.hospitalDepartments);
                        name2.setText(docListBean.resultData.doctor.competent);
                        sc.setText(docListBean.resultData.doctor.goodAtDisease);
                        noReport.setVisibility(View.GONE);
                    }else {
                        noReport.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        ll.setVisibility(View.GONE);
                    }
                    reportAdapter.notifyData(mDatas);
                }else if(docListBean!=null && docListBean.resultData==null) {
                    noReport.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.GONE);
                    ll.setVisibility(View.GONE);
                }else {
                    ToastUitl.showToast(MyDocActivity.this, getString(R.string.ss137));
                }

            }
            @Override
            public void onError(Call call, Response response, Exception e) {
                // Only the base callback runs on failure, so every view keeps the state of the
                // last successful load.
                super.onError(call, response, e);
            }
        },User.access_id);
    }
}
