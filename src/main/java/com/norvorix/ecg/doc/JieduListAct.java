/*
 * Shows a list of DocBind6.ResultDataBean entries fetched from one of two DocApi endpoints. The
 * intent extra "type" picks the endpoint, and both endpoints receive the intent extra "idlist".
 * Loading happens in onResume and on pull-to-refresh, and each shown call passes isRefresh true.
 * The parsed list is kept in mDatas and pushed to JieduListAdapter through notifyData. On an empty
 * result the list is swapped for the noReport view; other failures show a toast.
 */
package com.norvorix.ecg.doc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.api.DocApi;
import com.norvorix.ecg.doc.model.DocBind6;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.lzy.okgo.callback.StringCallback;
import com.namexzh.baselibrary.util.ToastUitl;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;

import okhttp3.Call;
import okhttp3.Response;

public class JieduListAct extends BaseBusinessActivity {

    private MagicIndicator magicIndicator;
    private SmartRefreshLayout refreshLayout;
    private ListView listView;
    private TextView noReport;
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Handed to getReport, but the two requests made there take only the callback and the idlist
     * extra.
     */
    private final int PAGE_SIZE = 1000;
    int testC = 2;
    private List<Fragment> mFragments = new ArrayList<>();
    private int cachePagers = testC;
    private boolean isFirstEnter = true;

    private List<DocBind6.ResultDataBean> mDatas = new ArrayList<>();
    /**
     * Reset to 1 on refresh and decremented when a non-refresh load fails. Every call shown passes
     * isRefresh true, so the decrement path is not reached from here.
     */
    private int PAGE_NUM = 1;
    private JieduListAdapter reportAdapter;
    private static final String EXTRA = "param";
    private String mExtra;
    View jdheadView;

    @Override
    protected boolean isShowTitleBar() {
        return true;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_ecg_report222);
        StatusBarUtil.setColorNoTranslucent(this, getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setTitleBarDefaultStyle();
        mCustomTitlebar.setTilte("详情");
        mCustomTitlebar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        jdheadView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_train_jd_header,null);

        noReport = (TextView) findViewById(R.id.noReport);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            }
        });

        refreshLayout.setEnableLoadmore(true);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setPrimaryColorsId(R.color.colorPrimary, android.R.color.white);
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);//屏幕没有充满时 不加在更多
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // The page is reset before reloading, so the callback treats the result as a full
                // replacement.
                PAGE_NUM = 1;
                getReport(PAGE_NUM, PAGE_SIZE, true);
            }
        });

        reportAdapter = new JieduListAdapter(this, mDatas);
        listView.setAdapter(reportAdapter);
    }
    /**
     * onCreate does not load data, so this call makes the first load. It also reloads every time
     * the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        getReport(PAGE_NUM, PAGE_SIZE, true);
    }

    /**
     * The parameter PAGE_NUM shadows the field, which is why the callbacks write
     * JieduListAct.this.PAGE_NUM to roll the page back.
     */
    private void getReport(int PAGE_NUM, int PAGE_SIZE, boolean isRefresh) {
        //加载onepage的数据
        if ("1".equals(getIntent().getStringExtra("type"))) {
            DocApi.getYueJiedu(new StringCallback() {
                @Override
                public void onSuccess(String t, Call call, Response response) {
                    // The spinners are stopped before parsing, so they end whichever branch the
                    // response takes.
                    if (refreshLayout.isRefreshing())
                        refreshLayout.finishRefresh();
                    if (refreshLayout.isLoading())
                        refreshLayout.finishLoadmore();
                    DocBind6 localSearchHospitalEntity = null;
                    localSearchHospitalEntity = new Gson().fromJson(t, DocBind6.class);
                    // Success needs a parsed object, a non-null list, code "200" and at least one
                    // item. A "200" reply with an empty list therefore falls into the else branch.
                    if (localSearchHospitalEntity != null && localSearchHospitalEntity.resultData!=null&&localSearchHospitalEntity.resultCode.equals("200") && localSearchHospitalEntity.resultData.size()>0){
                        if (isRefresh) {
                            // A refresh replaces the field with the parsed list object itself, and
                            // notifyData then hands that same list to the adapter.
                            mDatas = localSearchHospitalEntity.resultData;
                        } else {
                            mDatas.addAll(localSearchHospitalEntity.resultData);
                            mDatas.size();
                        }
                        if (mDatas.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            noReport.setVisibility(View.GONE);
                        }
                        reportAdapter.notifyData(mDatas);
                    } else {
                        // Suppose a refresh returns code "200" with an empty list: mDatas is
                        // cleared and noReport replaces the list. A null resultData or a non-200
                        // code also clears the list, but shows the ss137 toast instead.
                        if (!isRefresh)//上拉加载失败时回退页码
                            JieduListAct.this.PAGE_NUM--;
                        // Clearing works on whichever list object mDatas currently holds, which
                        // after an earlier refresh is the previous response's list.
                        mDatas.clear();
                        reportAdapter.notifyData(mDatas);
                        if (localSearchHospitalEntity != null && localSearchHospitalEntity.resultData!=null&&localSearchHospitalEntity.resultData.size()==0 && isRefresh) {
                            noReport.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            ToastUitl.showToast(JieduListAct.this, getString(R.string.ss137));
                        }
                    }

                }

                // A network error only stops the spinners and rolls the page back; the current
                // rows and view visibility stay as they were.
                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    if (refreshLayout.isRefreshing())
                        refreshLayout.finishRefresh();
                    if (refreshLayout.isLoading())
                        refreshLayout.finishLoadmore();
                    if (!isRefresh)//上拉加载失败时回退页码
                        JieduListAct.this.PAGE_NUM--;
                }
            },getIntent().getStringExtra("idlist"));
        }else{
            // Mirrors the getYueJiedu callback line for line, so any change to the result handling
            // must be made in both places.
            DocApi.getLeiJiedu(new StringCallback() {
                @Override
                public void onSuccess(String t, Call call, Response response) {
                    if (refreshLayout.isRefreshing())
                        refreshLayout.finishRefresh();
                    if (refreshLayout.isLoading())
                        refreshLayout.finishLoadmore();
                    DocBind6 localSearchHospitalEntity = null;
                    localSearchHospitalEntity = new Gson().fromJson(t, DocBind6.class);
                    // The same success test as above: parsed object, non-null list, code "200" and
                    // a non-empty result.
                    if (localSearchHospitalEntity != null && localSearchHospitalEntity.resultData!=null&&localSearchHospitalEntity.resultCode.equals("200") && localSearchHospitalEntity.resultData.size()>0){
                        if (isRefresh) {
                            mDatas = localSearchHospitalEntity.resultData;
                        } else {
                            mDatas.addAll(localSearchHospitalEntity.resultData);
                            mDatas.size();
                        }
                        if (mDatas.size() > 0) {
                            listView.setVisibility(View.VISIBLE);
                            noReport.setVisibility(View.GONE);
                        }
                        reportAdapter.notifyData(mDatas);
                    } else {
                        if (!isRefresh)//上拉加载失败时回退页码
                            JieduListAct.this.PAGE_NUM--;
                        // This is the same failure path: the list is emptied, then the noReport
                        // view is shown for an empty refresh, or a toast for any other failure.
                        mDatas.clear();
                        reportAdapter.notifyData(mDatas);
                        if (localSearchHospitalEntity != null && localSearchHospitalEntity.resultData!=null&&localSearchHospitalEntity.resultData.size()==0 && isRefresh) {
                            noReport.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                        } else {
                            ToastUitl.showToast(JieduListAct.this, getString(R.string.ss137));
                        }
                    }

                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    if (refreshLayout.isRefreshing())
                        refreshLayout.finishRefresh();
                    if (refreshLayout.isLoading())
                        refreshLayout.finishLoadmore();
                    if (!isRefresh)//上拉加载失败时回退页码
                        JieduListAct.this.PAGE_NUM--;
                }
            },getIntent().getStringExtra("idlist"));
        }
    }
}
