/*
 * Shows two report lists for either the signed-in account or a chosen family member, with two tabs
 * (rll and rll2) that switch between the rlList and rlList1 containers. Each list loads pages from
 * its own API through getReport or getReport1. Both are driven by one SmartRefreshLayout: a
 * refresh resets that list's page counter to 1, a load-more raises it, and a failed load-more
 * lowers it again. A load with NeedList true also fetches the family list, and when more than one
 * member comes back, tapping the title opens a bottom dialog that sets the static User.access_id1
 * and reloads. onResume starts an automatic refresh of the visible tab, and tapping a row either
 * checks service state first (first list) or opens the report detail (second list).
 */
package com.norvorix.ecg;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.norvorix.ecg.base.BaseBusinessFragment;
import com.norvorix.ecg.base.api.DocApi;
import com.norvorix.ecg.base.api.LoginApi;
import com.norvorix.ecg.base.api.ReportApi;
import com.norvorix.ecg.doc.ReportAct;
import com.norvorix.ecg.doc.WeiJiedu;
import com.norvorix.ecg.doc.model.DocBind7;
import com.norvorix.ecg.doc.model.FamilyListBean;
import com.norvorix.ecg.report.ECGCalendarActivity;
import com.norvorix.ecg.report.adapter.ECGReportAdapter;
import com.norvorix.ecg.report.adapter.ECGReportAdapter1;
import com.norvorix.ecg.report.adapter.FamilyListAdapter1;
import com.norvorix.ecg.report.model.AllReportBeanV11;
import com.norvorix.ecg.report.model.AllReportBeanV3;
import com.norvorix.ecg.report.model.User;
import com.norvorix.ecg.user.ShopAct;
import com.google.gson.Gson;
import com.lzy.okgo.callback.StringCallback;
import com.namexzh.baselibrary.util.DisplayUtil;
import com.namexzh.baselibrary.util.ToastUitl;
import com.namexzh.baselibrary.view.widget.CustomTitlebar;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import me.shaohui.bottomdialog.BottomDialog;

import net.lucode.hackware.magicindicator.MagicIndicator;

import okhttp3.Call;
import okhttp3.Response;

public class ECGReportFragment extends BaseBusinessFragment {

    /**
     * Bundle key under which newInstance stores the title text; onCreate reads it back into
     * mExtra.
     */
    private static final String EXTRA = "param";
    /**
     * Page size sent by refresh, load-more and tab taps; the family dialog passes the literal
     * 1000, which is the same value.
     */
    private final int PAGE_SIZE = 1000;
    CustomTitlebar mCustomTitlebar;
    int testC = 0;
    /**
     * Name of the family member picked in the dialog, or null for the account holder; when
     * non-empty, each load that reaches the title step shows it as the title.
     */
    String pp = null;
    private TextView noReport;
    private RelativeLayout rll;
    private TextView tvvv;
    private ViewPager viewPager;
    private MagicIndicator magicIndicator;
    private RelativeLayout rll2;
    private TextView tvvv1;
    View jdheadView1;
    private String mExtra;
    private List<Fragment> mFragments = new ArrayList<>();
    private FragmentPagerAdapter pagerAdapter;
    private int cachePagers = 2;  //需要缓存的页的数量
    private boolean isFirstEnter = true;
    private RelativeLayout rlList;
    private RelativeLayout rlList1;
    private SmartRefreshLayout refreshLayout;
    private ListView listView;
    private ListView listView1;
    private ECGReportAdapter reportAdapter;
    private ECGReportAdapter1 reportAdapter1;
    private TextView noReport1;
    /**
     * Rows of the first list; a refresh replaces this reference with the server's list and a
     * load-more appends to it, so the adapter is handed the current list through notifyData after
     * each successful load.
     */
    private List<AllReportBeanV3.ResultDataBean.DatasBean> mDatas = new ArrayList<>();
    /**
     * Rows of the second list, kept in step with reportAdapter1 in the same replace-or-append way
     * as mDatas.
     */
    private List<AllReportBeanV11.ResultDataBean.DataBean> mDatass = new ArrayList<>();
    /**
     * 1-based page of the first list. For example, at 1 a load-more requests page 2; if that fails
     * the counter drops back to 1, so the next load-more asks for page 2 again.
     */
    private int PAGE_NUM = 1;
    /**
     * Page counter for the second list, handled like PAGE_NUM by getReport1 and the refresh and
     * load-more listeners.
     */
    private int PAGE_NUM1 = 1;
    /**
     * Family members for the title dialog; getReport assigns it only when the server returns more
     * than one member.
     */
    private List<FamilyListBean.ResultDataBean> mDatas1 = new ArrayList<>();
    private List<FamilyListBean.ResultDataBean> mDatas11 = new ArrayList<>();

    /**
     * Android recreates fragments through this no-argument constructor, so the title text must
     * travel in the arguments Bundle rather than in constructor parameters.
     */
    public ECGReportFragment() {
    }

    /**
     * Puts the title text in the arguments so that it survives recreation; onCreate copies it into
     * mExtra.
     */
    public static ECGReportFragment newInstance(String extra) {
        ECGReportFragment fragment = new ECGReportFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA, extra);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is built with the bare constructor; mExtra then
        // stays null and the title bar starts with null text.
        if (getArguments() != null) {
            mExtra = getArguments().getString(EXTRA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView runs before the view is returned, so refreshLayout and the lists are set up
        // before onResume calls autoRefresh.
        View view = inflater.inflate(R.layout.fragment_ecg_report1, container, false);
        initView(view);

        return view;
    }

    /**
     * Binds every view and listener, connects both adapters to their initial empty lists, and sets
     * the start state: first tab selected, request id set to the account holder, no member chosen.
     */
    private void initView(View view) {
        mCustomTitlebar = (CustomTitlebar) view.findViewById(R.id.titleBar);
        mCustomTitlebar.setLineGone();

        mCustomTitlebar.setTitleListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens only when at least two family members have loaded; with zero or
                // one, tapping the title does nothing.
                if (mDatas1.size() > 1) {
                    final BottomDialog bottomDialog = BottomDialog.create(getActivity().getSupportFragmentManager());
                    // The dialog is rebuilt on each tap, so its list always shows the current
                    // mDatas1; the 345 dp height is converted to pixels with DisplayUtil.dip2px,
                    // and the background is dimmed to 0.6.
                    bottomDialog.setLayoutRes(R.layout.dialog_photo111)
                            .setViewListener(new BottomDialog.ViewListener() {
                                public void bindView(View contentView) {
                                    ListView listView = (ListView) contentView.findViewById(R.id.listView);
                                    listView.setAdapter(new FamilyListAdapter1(getActivity(), mDatas1));
                                    TextView cancelAction = (TextView) contentView.findViewById(R.id.cancel_action);
                                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                                            // Choosing a member switches the static
                                            // User.access_id1 used by every later request and
                                            // keeps the member's name in pp for the title. It
                                            // reloads the visible list from page 1 with NeedList
                                            // false, so the family list is not fetched again.
                                            User.access_id1 = ((FamilyListBean.ResultDataBean) mDatas1.get(position)).username;
                                            pp = ((FamilyListBean.ResultDataBean) mDatas1.get(position)).name;
                                            if (rlList.getVisibility() == View.VISIBLE) {
                                                PAGE_NUM = 1;
                                                getReport(PAGE_NUM, 1000, true, User.access_id1, pp, false);
                                            } else {
                                                PAGE_NUM1 = 1;
                                                getReport1(PAGE_NUM1, 1000, true, User.access_id1, pp, false);
                                            }
                                            // Dismissing happens right after the request is
                                            // started; the reload's result arrives later through
                                            // getReport or getReport1.
                                            bottomDialog.dismiss();
                                        }
                                    });
                                    contentView.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View cancelView) {
                                            bottomDialog.dismiss();
                                        }
                                    });
                                }
                            }).setDimAmount(0.6F).setHeight(DisplayUtil.dip2px(getActivity(), 345.0F)).show();
                }

            }

        });

        // The first title is mExtra; a later load may replace it with User.nickname or with the
        // chosen member's name.
        mCustomTitlebar.setTilte(mExtra);
        mCustomTitlebar.setTitle_textColor(Color.WHITE);
        mCustomTitlebar.setTitleTextSize(getResources().getInteger(R.integer.title_text_size));
        mCustomTitlebar.setTitleBarBackground(getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setLeftIcon(R.drawable.icon_left_menu);
        mCustomTitlebar.setRightIcon(R.drawable.icon_calendar);
        // mContext is cast to MainActivity, so the fragment must be hosted by MainActivity or this
        // tap throws ClassCastException.
        mCustomTitlebar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) mContext).openDrawer();
            }
        });
        // The calendar icon opens ECGCalendarActivity with no extras.
        mCustomTitlebar.setRightListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ECGCalendarActivity.class);
                startActivity(intent);
            }
        });
        noReport = (TextView) view.findViewById(R.id.noReport);
        rll = (RelativeLayout) view.findViewById(R.id.rll);
        tvvv = (TextView) view.findViewById(R.id.tvvv);
        rll2 = (RelativeLayout) view.findViewById(R.id.rll2);
        tvvv1 = (TextView) view.findViewById(R.id.tvvv1);
        rlList = (RelativeLayout) view.findViewById(R.id.rlList);
        rlList1 = (RelativeLayout) view.findViewById(R.id.rlList1);
        listView1 = (ListView) view.findViewById(R.id.listView1);
        noReport1 = (TextView) view.findViewById(R.id.noReport1);
        // Selecting the first tab highlights its label in blue, greys out the other label, shows
        // rlList and reloads page 1 with NeedList true, so the family list is fetched again.
        rll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvvv.setTextColor(Color.parseColor("#0B78E3"));
                tvvv1.setTextColor(Color.parseColor("#999999"));
                rlList.setVisibility(View.VISIBLE);
                rlList1.setVisibility(View.GONE);
                PAGE_NUM = 1;
                getReport(PAGE_NUM, PAGE_SIZE, true, User.access_id1, pp, true);
            }
        });
        // Mirror of the first tab: shows rlList1 and reloads the second list from page 1 through
        // getReport1.
        rll2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvvv1.setTextColor(Color.parseColor("#0B78E3"));
                tvvv.setTextColor(Color.parseColor("#999999"));
                rlList.setVisibility(View.GONE);
                rlList1.setVisibility(View.VISIBLE);
                PAGE_NUM1 = 1;
                getReport1(PAGE_NUM1, PAGE_SIZE, true, User.access_id1, pp, true);
            }
        });

        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refreshLayout);
        listView = (ListView) view.findViewById(R.id.listView);

        // Tapping a first-list row sends its fileName, userId and device to DocApi.getSFJD, then
        // routes on the reply's resultCode.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemView, final int position, long id) {

                // The reply is handled asynchronously, so the tapped record is taken from mDatas
                // at tap time.
                final AllReportBeanV3.ResultDataBean.DatasBean item = mDatas.get(position);
                // Routing: "0" does nothing; "200" with resultData checks serviceOrderId, isBuy,
                // unscrambleDoctorTime and remainingTime; "500" opens ShopAct as in the not-bought
                // case; any other code shows resultMsg when it is present.
                DocApi.getSFJD(new StringCallback() {
                    public void onSuccess(String s, Call call, Response response) {
                        DocBind7 docBind7 = new Gson().fromJson(s, DocBind7.class);
                        // resultCode "0" leads to no action at all.
                        if (docBind7 != null && "0".equals(docBind7.resultCode)) {

                        } else if (docBind7 != null && "200".equals(docBind7.resultCode) && docBind7.resultData != null) {
                            // A serviceOrderId of "0" ends in the same toast that the
                            // finished-service branches below also show.
                            if ("0".equals(docBind7.resultData.serviceOrderId)) {
                                ToastUitl.showToast(mContext, "\u670d\u52a1\u5df2\u5b8c\u6210\u3002\u53bb\u62a5\u544a\u5217\u8868\u67e5\u770b\u8be6\u60c5");
                            } else {
                                // With isBuy "1", a non-empty unscrambleDoctorTime shows the
                                // finished toast; otherwise the remaining time decides what
                                // happens.
                                if ("1".equals(docBind7.resultData.isBuy)) {
                                    if (!TextUtils.isEmpty(docBind7.resultData.unscrambleDoctorTime)) {
                                        ToastUitl.showToast(mContext, "\u670d\u52a1\u5df2\u5b8c\u6210\u3002\u53bb\u62a5\u544a\u5217\u8868\u67e5\u770b\u8be6\u60c5");
                                    } else {
                                        // An empty remainingTime leads to no action at all.
                                        if (!TextUtils.isEmpty(docBind7.resultData.remainingTime)) { //剩余时间
                                            // remainingTime must be a decimal integer string,
                                            // since parseLong throws NumberFormatException on
                                            // anything else. For example, "120" gives 120 > 0 and
                                            // opens WeiJiedu with the long extra "time" set to
                                            // 120, while "0" shows the finished toast.
                                            long remainingTimel = Long.parseLong(docBind7.resultData.remainingTime);
                                            if (remainingTimel > 0) {
                                                Intent intent = new Intent(mContext, WeiJiedu.class);
                                                intent.putExtra("time", remainingTimel);
                                                startActivity(intent);
                                            } else {
                                                ToastUitl.showToast(mContext, "\u670d\u52a1\u5df2\u5b8c\u6210\u3002\u53bb\u62a5\u544a\u5217\u8868\u67e5\u770b\u8be6\u60c5");

                                            }

                                        }

                                    }
                                } else { //未购买

                                    // The purchase screen gets id "1" when ecgType equals the
                                    // fixed string, otherwise "2"; both branches pass the same
                                    // fileName, id and device extras.
                                    Intent intent = new Intent(mContext, ShopAct.class);
                                    if ("\u5e38\u89c4".equals(item.ecgType)) {
                                        intent.putExtra("id", "1");
                                        intent.putExtra("electrocardiogramName", item.fileName);
                                        intent.putExtra("dataId", item.id);
                                        intent.putExtra("equipmentMac", item.device);
                                    } else {
                                        intent.putExtra("id", "2");
                                        intent.putExtra("electrocardiogramName", item.fileName);
                                        intent.putExtra("equipmentMac", item.device);
                                        intent.putExtra("dataId", item.id);
                                    }
                                    startActivity(intent);
                                }
                            }
                        } else if (docBind7 != null && "500".equals(docBind7.resultCode)) {
                            Intent intent = new Intent(mContext, ShopAct.class);
                            if ("\u5e38\u89c4".equals(item.ecgType)) {
                                intent.putExtra("id", "1");
                                intent.putExtra("electrocardiogramName", item.fileName);
                                intent.putExtra("dataId", item.id);
                                intent.putExtra("equipmentMac", item.device);
                            } else {
                                intent.putExtra("id", "2");
                                intent.putExtra("electrocardiogramName", item.fileName);
                                intent.putExtra("equipmentMac", item.device);
                                intent.putExtra("dataId", item.id);
                            }
                            startActivity(intent);
                        } else {
                            if (docBind7 != null && !TextUtils.isEmpty(docBind7.resultMsg)) {
                                ToastUitl.showToast(mContext, docBind7.resultMsg);
                            }
                        }
                    }

                    // Network or parse failures of the status request show a fixed toast, and no
                    // screen opens.
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUitl.showToast(mContext, "\u670d\u52a1\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
                    }
                }, mDatas.get(position).fileName, mDatas.get(position).userId, mDatas.get(position).device);

            }
        });

        // Second-list rows open ReportAct directly, passing the row's sId as "id" and its
        // replyContent as "yizhu".
        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, ReportAct.class);
                intent.putExtra("id", mDatass.get(position).sId);
                intent.putExtra("yizhu", mDatass.get(position).replyContent);
                startActivity(intent);
            }
        });
        // Load-more is turned off while the rows do not fill the screen, so a short first page
        // cannot trigger a request for page 2.
        refreshLayout.setEnableLoadmore(true);
        refreshLayout.setEnableRefresh(true);
        refreshLayout.setPrimaryColorsId(R.color.colorPrimary, android.R.color.white);
        refreshLayout.setEnableLoadmoreWhenContentNotFull(false);
        // Pull-to-refresh reloads whichever container is visible from page 1 with NeedList true;
        // rlList's visibility is the only thing that tells the two tabs apart.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                if (rlList.getVisibility() == View.VISIBLE) {
                    PAGE_NUM = 1;
                    getReport(PAGE_NUM, PAGE_SIZE, true, User.access_id1, pp, true);
                } else {
                    PAGE_NUM1 = 1;
                    getReport1(PAGE_NUM1, PAGE_SIZE, true, User.access_id1, pp, true);
                }
            }
        });
        // Load-more pre-increments the visible tab's counter before the call, so at page 1 it
        // requests page 2; isRefresh false makes the callback append rows and undo the increment
        // on failure.
        refreshLayout.setOnLoadmoreListener(new OnLoadmoreListener() {
            @Override
            public void onLoadmore(RefreshLayout refreshLayout) {
                if (rlList.getVisibility() == View.VISIBLE) {
                    getReport(++PAGE_NUM, PAGE_SIZE, false, User.access_id1, pp, true);
                } else {
                    getReport1(++PAGE_NUM1, PAGE_SIZE, false, User.access_id1, pp, true);
                }

            }
        });
        // Both adapters start on the empty field lists; because loads may replace those fields,
        // the callbacks call notifyData with the new list instead of relying on the first
        // reference.
        reportAdapter = new ECGReportAdapter(mContext, mDatas);
        listView.setAdapter(reportAdapter);
        reportAdapter1 = new ECGReportAdapter1(mContext, mDatass);
        listView1.setAdapter(reportAdapter1);

        // Start state matches a tap on the first tab: blue label on tvvv, grey on tvvv1, rlList
        // shown.
        tvvv.setTextColor(Color.parseColor("#0B78E3"));
        tvvv1.setTextColor(Color.parseColor("#999999"));
        rlList.setVisibility(View.VISIBLE);
        rlList1.setVisibility(View.GONE);
        // Each time the view is created, requests go back to the account holder's own id, and any
        // member name picked earlier is dropped.
        User.access_id1 = User.access_id;
        pp = null;

    }

    /**
     * Each resume reloads the visible tab through the refresh listener, which also fetches the
     * family list again.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshLayout.autoRefresh();
    }

    /**
     * Requests one page of the first list for access_id. isRefresh chooses between replacing and
     * appending, pp is the member name for the title, and NeedList adds a family-list fetch after
     * a successful reply.
     */
    private void getReport(final int pageNum, int pageSize, boolean isRefresh, String access_id, final String pp, final boolean NeedList) {
        LoginApi.getDataList(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                // Stops whichever indicator started this request, whether the reply is good or
                // bad.
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.finishRefresh();
                }
                if (refreshLayout.isLoading()) {
                    refreshLayout.finishLoadmore();
                }
                AllReportBeanV3 info = new Gson().fromJson(s, AllReportBeanV3.class);
                // Success needs resultData to be present and resultCode to be "200"; every other
                // reply goes to the failure branch below.
                if (info != null && info.resultData != null && info.resultCode.equals("200")) {
                    // For example, a refresh that returns 10 rows shows 10; a following load-more
                    // that returns 5 appends them, giving 15.
                    if (isRefresh) {
                        mDatas = info.resultData.datas;
                    } else {
                        mDatas.addAll(info.resultData.datas);
                        int csort = mDatas.size();
                    }
                    // An empty result hides the list and shows the noReport text instead.
                    if (mDatas.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        noReport.setVisibility(View.GONE);
                    } else {
                        noReport.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }

                    // A chosen member's name replaces the title and setIvTitle is called, so a
                    // member switch becomes visible as soon as that member's data arrives.
                    if (!TextUtils.isEmpty(pp)) {
                        mCustomTitlebar.setIvTitle();
                        mCustomTitlebar.setTilte(pp);

                    }

                    // The family list is stored only when it has more than one member; the
                    // nickname title is set only when no member is chosen, so a chosen name is not
                    // overwritten.
                    if (NeedList) {
                        DocApi.getFamailList1(new StringCallback() {
                            public void onSuccess(String body, Call listCall, Response listResponse) {
                                FamilyListBean familyListBean = (FamilyListBean) new Gson().fromJson(body, FamilyListBean.class);
                                if (familyListBean != null && familyListBean.resultCode.equals("200") && familyListBean.resultData != null && familyListBean.resultData.size() > 1) {
                                    mDatas1 = familyListBean.resultData;
                                    if (TextUtils.isEmpty(pp)) {
                                        mCustomTitlebar.setTilte(User.nickname);
                                        mCustomTitlebar.setIvTitle();
                                    }
                                }
                            }
                        });
                    }

                    // Passes the possibly new list reference to the adapter after the
                    // replace-or-append step.
                    reportAdapter.notifyData(mDatas);
                } else {
                    //如果获取失败，页码减一
                    if (!isRefresh) {
                        // Only a load-more raised the counter, so only that case steps it back; a
                        // refresh stays on page 1.
                        PAGE_NUM--;
                    }
                    // A refresh reply whose resultData is null counts as an empty list and still
                    // updates the title and family list; any other failure shows the ss137 toast.
                    if (info != null && info.resultData == null && isRefresh) {
                        noReport.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(pp)) {
                            mCustomTitlebar.setIvTitle();
                            mCustomTitlebar.setTilte(pp);

                        }
                        if (NeedList) {
                            DocApi.getFamailList1(new StringCallback() {
                                public void onSuccess(String body, Call listCall, Response listResponse) {
                                    FamilyListBean familyListBean = (FamilyListBean) new Gson().fromJson(body, FamilyListBean.class);
                                    if (familyListBean != null && familyListBean.resultCode.equals("200") && familyListBean.resultData != null && familyListBean.resultData.size() > 1) {
                                        mDatas1 = familyListBean.resultData;
                                        if (TextUtils.isEmpty(pp)) {
                                            mCustomTitlebar.setTilte(User.nickname);
                                            mCustomTitlebar.setIvTitle();
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        ToastUitl.showToast(mContext, mContext.getString(R.string.ss137));
                    }
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                // On a network error both indicators are stopped as well, so the layout never
                // stays in a loading state.
                super.onError(call, response, e);
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.finishRefresh();
                }
                if (refreshLayout.isLoading()) {
                    refreshLayout.finishLoadmore();
                }

                //如果请求失败，页码减一
                if (!isRefresh) {
                    // Undoes the pre-increment from the load-more listener so that the same page
                    // is requested next time.
                    PAGE_NUM--;
                }
                // A fixed toast is shown after both indicators are stopped and the counter is
                // corrected.
                ToastUitl.showToast(mContext, "\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
        }, pageNum + "", pageSize + "", access_id);
    }

    /**
     * Same flow as getReport for the second list: it calls ReportApi.dynamicreportlist2 with the
     * activity, reads AllReportBeanV11's data field, and updates PAGE_NUM1, listView1 and
     * noReport1.
     */
    private void getReport1(final int pageNum, int pageSize, boolean isRefresh, String access_id, final String pp, final boolean NeedList) {
        ReportApi.dynamicreportlist2(getActivity(),new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.finishRefresh();
                }
                if (refreshLayout.isLoading()) {
                    refreshLayout.finishLoadmore();
                }
                AllReportBeanV11 info = new Gson().fromJson(s, AllReportBeanV11.class);
                // The same success test as the first list: a present resultData and resultCode
                // "200".
                if (info != null && info.resultData != null && info.resultCode.equals("200")) {
                    // Replaces mDatass on refresh and appends to it on load-more, mirroring mDatas
                    // in getReport.
                    if (isRefresh) {
                        mDatass = info.resultData.data;
                    } else {
                        mDatass.addAll(info.resultData.data);
                        int csort = mDatass.size();
                    }
                    if (mDatass.size() > 0) {
                        listView1.setVisibility(View.VISIBLE);
                        noReport1.setVisibility(View.GONE);
                    } else {
                        noReport1.setVisibility(View.VISIBLE);
                        listView1.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(pp)) {
                        mCustomTitlebar.setIvTitle();
                        mCustomTitlebar.setTilte(pp);

                    }

                    // Family members fetched here go into mDatas11; the title dialog reads
                    // mDatas1, which only getReport fills.
                    if (NeedList) {
                        DocApi.getFamailList1(new StringCallback() {
                            public void onSuccess(String body, Call listCall, Response listResponse) {
                                FamilyListBean familyListBean = (FamilyListBean) new Gson().fromJson(body, FamilyListBean.class);
                                if (familyListBean != null && familyListBean.resultCode.equals("200") && familyListBean.resultData != null && familyListBean.resultData.size() > 1) {
                                    mDatas11 = familyListBean.resultData;
                                    if (TextUtils.isEmpty(pp)) {
                                        mCustomTitlebar.setTilte(User.nickname);
                                        mCustomTitlebar.setIvTitle();
                                    }
                                }
                            }
                        });
                    }

                    reportAdapter1.notifyData(mDatass);
                } else {
                    //如果获取失败，页码减一
                    if (!isRefresh) {
                        // Steps PAGE_NUM1 back only after a load-more, keeping the second list's
                        // counter on the last page that loaded.
                        PAGE_NUM1--;
                    }
                    // A refresh with null resultData shows noReport1 in place of the list; other
                    // failed replies show the ss137 toast.
                    if (info != null && info.resultData == null && isRefresh) {
                        noReport1.setVisibility(View.VISIBLE);
                        listView1.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(pp)) {
                            mCustomTitlebar.setIvTitle();
                            mCustomTitlebar.setTilte(pp);

                        }
                        if (NeedList) {
                            DocApi.getFamailList1(new StringCallback() {
                                public void onSuccess(String body, Call listCall, Response listResponse) {
                                    FamilyListBean familyListBean = (FamilyListBean) new Gson().fromJson(body, FamilyListBean.class);
                                    if (familyListBean != null && familyListBean.resultCode.equals("200") && familyListBean.resultData != null && familyListBean.resultData.size() > 1) {
                                        mDatas11 = familyListBean.resultData;
                                        if (TextUtils.isEmpty(pp)) {
                                            mCustomTitlebar.setTilte(User.nickname);
                                            mCustomTitlebar.setIvTitle();
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        ToastUitl.showToast(mContext, mContext.getString(R.string.ss137));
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

                //如果请求失败，页码减一
                if (!isRefresh) {
                    // Undoes the load-more increment of PAGE_NUM1 after a network error, just as
                    // getReport does for PAGE_NUM.
                    PAGE_NUM1--;
                }
                ToastUitl.showToast(mContext, "\u8bf7\u6c42\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
            }
        }, pageNum + "", pageSize + "",access_id,null);
    }
}
