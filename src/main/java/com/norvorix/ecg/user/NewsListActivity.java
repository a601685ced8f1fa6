/*
 * Shows one category of messages in a pull-to-refresh list, with the title and type code taken
 * from the launching intent. A refresh or load-more gesture calls getReport, which requests a
 * page, parses it with Gson into NewsBean1, and then replaces or extends mDatas before handing it
 * to NewListAdapter. PAGE_NUM is shared between the gesture listeners and the request callbacks,
 * which roll it back when a load-more fails.
 */
package com.norvorix.ecg.user;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.api.LoginApi;
import com.norvorix.ecg.report.model.User;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.lzy.okgo.callback.StringCallback;
import com.namexzh.baselibrary.util.ToastUitl;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;

import okhttp3.Call;
import okhttp3.Response;

public class NewsListActivity extends BaseBusinessActivity {
    /**
     * Sent as the page size on every request, for refresh and load-more alike.
     */
    private final int PAGE_SIZE = 1000;
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private MagicIndicator magicIndicator;
    View jdheadView;
    private TextView noReport;
    private ListView listView;
    private SmartRefreshLayout refreshLayout;
    private NewListAdapter reportAdapter;
    private RelativeLayout rl1, rl2;
    private TextView tv1, tv2, tv3, tv4;
    int testC = 0;
    private List<Fragment> mFragments = new ArrayList<>();
    private int cachePagers = 2;//预缓存的页面个数
    private boolean isFirstEnter = true;
    /**
     * Backing list shared with reportAdapter. A refresh replaces this reference with the parsed
     * list, so later load-more results are appended to that new list.
     */
    private List<NewsBean1.ResultDataBean.DatasBean> mDatas = new ArrayList<>();
    private String mExtra;
    private static final String EXTRA = "param";

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(this, 0);
    }
    @Override
    protected boolean isShowTitleBar() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_news_list);
        // The title extra from the launching screen becomes the heading.
        setTitleBar(getIntent().getStringExtra("title"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        StatusBarUtil.setColorNoTranslucent(this, getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setTitleBarDefaultStyle();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        jdheadView = inflater.inflate(R.layout.item_train_jd_header, null);
        noReport = (TextView) findViewById(R.id.noReport);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.refreshLayout);
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        refreshLayout.setEnableLoadmore(true);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setPrimaryColorsId(R.color.colorPrimary, android.R.color.white);
        // Load-more is not offered while the list is shorter than the screen.
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                // A refresh always restarts at page 1 and asks getReport to replace the list.
                PAGE_NUM = 1;
                getReport(PAGE_NUM, PAGE_SIZE, true);

            }
        });
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshlayout) {
                // The counter advances before the request. For example, from page 1 this requests
                // page 2; if that request fails, PAGE_NUM goes back to 1, so the next attempt asks
                // for page 2 again.
                getReport(++PAGE_NUM, PAGE_SIZE, false);
            }
        });

        reportAdapter = new NewListAdapter(NewsListActivity.this, mDatas);
        listView.setAdapter(reportAdapter);

        // isFirstEnter starts true for each new instance, so the first onCreate calls autoRefresh.
        // That runs the refresh listener above and loads page 1.
        if (isFirstEnter) {
            isFirstEnter = false;
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Current page. The getReport parameter of the same name shadows it, so the callbacks reach
     * this field through NewsListActivity.this.
     */
    private int PAGE_NUM = 1;
    private void getReport(final int PAGE_NUM, final int pageSize, final boolean isFresh) {
        LoginApi.getNews(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                // Both spinners are stopped first, so the layout leaves its refreshing or loading
                // state whatever the response holds.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.finishRefresh();
                }
                if (refreshLayout.isLoading()) {
                    refreshLayout.finishLoadmore();
                }
                NewsBean1 bean = new Gson().fromJson(s, NewsBean1.class);
                // Data is used only when parsing produced a bean, resultData and datas are
                // present, and resultCode is "200".
                if (bean != null && bean.resultData != null
                        && bean.resultCode.equals("200") && bean.resultData.datas != null) {
                    if (isFresh) {
                        mDatas =bean.resultData.datas;
                    } else {
                        mDatas.addAll(bean.resultData.datas);
                        mDatas.size();
                    }
                    // An empty result leaves the visibility of the list and of the empty-state
                    // text unchanged.
                    if (mDatas.size()>0) {
                        listView.setVisibility(View.VISIBLE);
                        noReport.setVisibility(View.GONE);
                    }
                    // The adapter is re-pointed each time because a refresh replaced mDatas with a
                    // new list object.
                    reportAdapter.notifyData(mDatas);

                } else {
                    // Undoes the page advance made in onLoadmore, so the same page is requested
                    // again next time.
                    if (!isFresh) {
                        (NewsListActivity.this.PAGE_NUM)--;
                    }
                    // A refresh answered with no resultData shows the empty-state text; every
                    // other failure only shows a toast.
                    if (bean != null && bean.resultData == null && isFresh) {
                        noReport.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    } else {
                        ToastUitl.showToast(NewsListActivity.this, getString(R.string.ss137));
                    }
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.finishRefresh();
                }
                if (refreshLayout.isLoading()) {
                    refreshLayout.finishLoadmore();
                }
                // A network error rolls back a load-more in the same way, and the list and its
                // visibility stay as they were.
                if (!isFresh) {
                    --NewsListActivity.this.PAGE_NUM;
                }
            }
        }, User.access_id,getIntent().getStringExtra("type"),String.valueOf(PAGE_NUM),String.valueOf(pageSize));
    }
}
