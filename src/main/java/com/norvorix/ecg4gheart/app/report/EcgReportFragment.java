/*
 * Shows an ECG report list for the user ID cached under "user_id", as a paged, pull-to-refresh
 * list filtered by a date window and a report type. Filter changes from the two popups, the
 * calendar range callback, a user-ID event and the refresh or load-more gestures each set the
 * filter fields and pageIndex, then call getReportList, which passes the current fields to the
 * presenter. The presenter answers through reportList or reportError, which replace or append rows
 * and close the refresh state. pageIndex is the shared state that decides between replacing and
 * appending, so it must be set before every request. Tapping a row opens one of two detail screens
 * depending on its ECG type.
 */
package com.norvorix.ecg4gheart.app.report;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.report.adapter.EcgReportListAdapter;
import com.norvorix.ecg4gheart.app.report.detail.ReportActivity;
import com.norvorix.ecg4gheart.app.report.detail.ReportDetailActivity;
import com.norvorix.ecg4gheart.common.MvpBaseFragment;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.TimeUtils;
import com.norvorix.ecg4gheart.view.ProgressView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * @decs: 心电报告列表
 */
public class EcgReportFragment extends MvpBaseFragment<EcgReportContract.Presenter> implements EcgReportContract.View, OnItemClickListener {

    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView textMonth, textType;
    private ProgressView progressView;

    private QMUIPopup popupTime;//时间选择弹窗
    private QMUIPopup popupType;//类型选择弹窗

    /**
     * Backing list shared with listAdapter; it is cleared and filled in place and the adapter
     * notified, so the reference must stay the one handed to the adapter in initData.
     */
    private List<ReportModel> reportModels;
    private EcgReportListAdapter listAdapter;
    /**
     * 1-based page number sent with each request; reportList treats 1 as a fresh load that
     * replaces rows and anything higher as an append.
     */
    private int pageIndex = 1;
    /**
     * Both indexes start at 0, so picking the entry already at position 0 triggers no request
     * until another entry has been chosen.
     */
    private int timeIndex = 0;//时间段
    private int typeIndex = 0;//报告类型

    /**
     * Date bounds sent to the server; the preset windows format them with TimeUtils.format2, while
     * calendarTimeSelect builds them by hand.
     */
    private String startTime = "", endTime = "";
    /**
     * Passed as the type argument of the request: 1 for the first entry of the type popup, 0 for
     * any other entry, so the initial 1 matches typeIndex 0.
     */
    private int isHolter = 1;//类型
    private String userId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy so the fragment receives user-ID events from
        // creation until destruction.
        EventBus.getDefault().register(this);
    }

    @Override
    protected EcgReportContract.Presenter getPresenter() {
        return new EcgReportPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_report_ecg;
    }

    @Override
    protected void initView() {
        textMonth = (TextView) findView(R.id.textMonth);
        textType = (TextView) findView(R.id.textType);
        refreshLayout = (SmartRefreshLayout) findView(R.id.refreshLayout);
        progressView = (ProgressView) findView(R.id.progressView);
        recyclerView = (RecyclerView) findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
        // Load more starts enabled; reportList turns it off once every row the server reports is
        // held.
        refreshLayout.setEnableLoadMore(true);
    }

    @Override
    protected void initData() {
        textMonth.setText("近一个月");
        // Read before the first request; an action 28 event can replace it later.
        userId = ACache.get(requireActivity()).getString("user_id");
        reportModels = new ArrayList<>();
        listAdapter = new EcgReportListAdapter(reportModels);
        recyclerView.setAdapter(listAdapter);
        // Inflated without a parent; the adapter shows it while reportModels is empty.
        View emptyView = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_empty_view, null);
        TextView textTips = emptyView.findViewById(R.id.textTips);
        textTips.setText(R.string.no_ecg_report);
        listAdapter.setEmptyView(emptyView);
        // Default window runs from one month before now to now, matching the label text above and
        // timeIndex 0.
        Calendar calendar = Calendar.getInstance();
        endTime = TimeUtils.format2.format(calendar.getTime());//获取结束时间，也就是当前时间
        calendar.add(Calendar.MONTH, -1);
        startTime = TimeUtils.format2.format(calendar.getTime());//默认为近一个月
        System.out.println("startTime is " + startTime);
        getReportList();
    }

    /**
     * 日历时间选择返回时间
     *
     * @param calendarStartDay 开始时间
     * @param calendarEndDay   结束时间
     */
    public void calendarTimeSelect(CalendarDay calendarStartDay, CalendarDay calendarEndDay) {
        // Reset to the first page so the answer replaces the list instead of being appended.
        pageIndex = 1;
        // CalendarDay's month is treated as zero-based, hence the +1; no zero padding is added, so
        // single-digit months and days appear as one digit.
        endTime = "" + calendarEndDay.getYear() + "-" + (calendarEndDay.getMonth() + 1) + "-" + calendarEndDay.getDay();
        startTime = "" + calendarStartDay.getYear() + "-" + (calendarStartDay.getMonth() + 1) + "-" + calendarStartDay.getDay();
        getReportList();
    }

    private void getReportList() {
        // Sends whatever filter state is current, so callers must update pageIndex, isHolter and
        // the time bounds before calling.
        mPresenter.reportList(requireActivity(), pageIndex, isHolter, userId, startTime, endTime);
    }

    /**
     * 指定类型时间段
     *
     * @param dateType 时间段下标
     */
    private void getTimeAndReport(int dateType) {
        // Indexes 0, 1, 2 and 3 map to windows of 1, 2, 3 and 6 months back from now; for example
        // index 3 moves the calendar six months back before startTime is formatted. Any other
        // index refreshes only endTime and keeps the previous startTime.
        Calendar calendar = Calendar.getInstance();//获取当前时间
        endTime = TimeUtils.format2.format(calendar.getTime());//获取结束时间
        System.out.println("endTime is " + endTime);
        if (dateType == 0) {
            calendar.add(Calendar.MONTH, -1);//近一个月
            startTime = TimeUtils.format2.format(calendar.getTime());//获取开始时间
            System.out.println("startTime is " + startTime);
        } else if (dateType == 1) {//近两个月
            calendar.add(Calendar.MONTH, -2);
            startTime = TimeUtils.format2.format(calendar.getTime());
        } else if (dateType == 2) {//近三个月
            calendar.add(Calendar.MONTH, -3);
            startTime = TimeUtils.format2.format(calendar.getTime());
        } else if (dateType == 3) {//近六个月
            calendar.add(Calendar.MONTH, -6);
            startTime = TimeUtils.format2.format(calendar.getTime());
        }

        // The spinner is hidden again by reportList or reportError.
        progressView.setVisibility(View.VISIBLE);
        getReportList();
    }

    @Override
    protected void initListener() {
        listAdapter.setOnItemClickListener(this);
        textMonth.setOnClickListener(this);
        textType.setOnClickListener(this);
        // Pull to refresh always restarts at page 1.
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            pageIndex = 1;
            getReportList();
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            // The page is advanced before the request; reportError steps it back if this request
            // fails.
            pageIndex++;
            getReportList();
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // Only action 28 is handled; its payload is cast to String, and an unchanged ID is ignored
        // so no duplicate request is sent.
        switch (event.getAction()) {
            case 28://用户ID改变
                String newUserId = (String) event.getT();
                if (!TextUtils.equals(userId, newUserId)) {
                    userId = newUserId;
                    pageIndex = 1;
                    progressView.setVisibility(View.VISIBLE);
                    getReportList();
                    System.out.println("userId is " + newUserId);
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Each popup is built on its first tap and reused afterwards; its item listener keeps the
        // same strings list, so later taps only show the cached popup anchored to the tapped
        // label.
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.textMonth) {//时间
            if (popupTime == null) {
                List<String> strings = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_report_time)));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.simple_list_item, strings);
                AdapterView.OnItemClickListener onItemClickListener = (parent, view1, position, id1) -> {
                    if (popupTime != null) {
                        popupTime.dismiss();
                    }
                    // Picking the entry already shown only closes the popup.
                    if (timeIndex != position) {//时间段不同，则执行加载逻辑
                        timeIndex = position;
                        textMonth.setText(strings.get(position));//时间段
                        pageIndex = 1;//时间段改变，自动重置
                        // Load more is re-enabled because the new window may hold more pages than
                        // the previous result allowed.
                        refreshLayout.setEnableLoadMore(true);
                        getTimeAndReport(timeIndex);//选择时间段请求
                    }
                };
                popupTime = QMUIPopups.listPopup(requireContext(),
                        QMUIDisplayHelper.dp2px(requireContext(), 120),
                        QMUIDisplayHelper.dp2px(requireContext(), 220),
                        adapter, onItemClickListener)
                        .animStyle(3)
                        .preferredDirection(1)
                        .arrow(false)
                        .radius(4)
                        .shadow(true)
                        .dimAmount(0.4f)
                        .dismissIfOutsideTouch(true)
                        .onDismiss(() -> {
                        })
                        .offsetYIfBottom(QMUIDisplayHelper.dp2px(requireContext(), 5))
                        .offsetYIfTop(QMUIDisplayHelper.dp2px(requireContext(), 5))
                        .skinManager(QMUISkinManager.defaultInstance(requireContext()));
            }
            popupTime.show(textMonth);
        }
        if (id == R.id.textType) {//类型
            if (popupType == null) {
                List<String> strings = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.array_report_type)));
                ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.simple_list_item, strings);
                AdapterView.OnItemClickListener onItemClickListener = (parent, view12, position, id12) -> {
                    if (popupType != null) {
                        popupType.dismiss();
                    }
                    if (typeIndex != position) {//类型不同
                        typeIndex = position;
                        textType.setText(strings.get(position));
                        // Position 0 gives isHolter 1 and every other position gives 0.
                        isHolter = position == 0 ? 1 : 0;
                        pageIndex = 1;//类型改变，自动重置
                        progressView.setVisibility(View.VISIBLE);
                        refreshLayout.setEnableLoadMore(true);
                        getReportList();
                    }
                };
                popupType = QMUIPopups.listPopup(requireContext(),
                        QMUIDisplayHelper.dp2px(requireContext(), 110),
                        QMUIDisplayHelper.dp2px(requireContext(), 220),
                        adapter, onItemClickListener)
                        .animStyle(3)
                        .preferredDirection(1)
                        .arrow(false)
                        .radius(4)
                        .shadow(true)
                        .dimAmount(0.4f)
                        .dismissIfOutsideTouch(true)
                        .onDismiss(() -> {
                        })
                        .offsetYIfBottom(QMUIDisplayHelper.dp2px(requireContext(), 5))
                        .offsetYIfTop(QMUIDisplayHelper.dp2px(requireContext(), 5))
                        .offsetX(QMUIDisplayHelper.dp2px(requireContext(), -8))
                        .skinManager(QMUISkinManager.defaultInstance(requireContext()));
            }
            popupType.show(textType);
        }
    }

    @Override
    public void onItemClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // The ecgType check is case-insensitive, and a null ecgType falls to the else branch.
        // Holter rows open ReportActivity with the whole model; all other rows open
        // ReportDetailActivity with individual fields.
        ReportModel reportModel = (ReportModel) adapter.getItem(position);
        if ("holter".equalsIgnoreCase(reportModel.ecgType)) {//holter
            Intent intent = new Intent(requireActivity(), ReportActivity.class);
            intent.putExtra("data", reportModel);
            intent.putExtra("userId", reportModel.userId);
            startActivity(intent);
        } else {
            Intent intent = new Intent(requireActivity(), ReportDetailActivity.class);
            intent.putExtra("userId", reportModel.userId);
            intent.putExtra("fileName", reportModel.fileName);
            intent.putExtra("id", reportModel.id);
            intent.putExtra("ecgType", reportModel.ecgType);
            intent.putExtra("time", reportModel.uploadTime);
            startActivity(intent);
        }
    }

    @Override
    public void reportList(int total, List<ReportModel> models) {
        progressView.setVisibility(View.GONE);
        //如果是第一分页，先清空数据集合
        if (pageIndex == 1) {
            // The first page replaces all rows, so refresh and filter changes never mix old and
            // new results.
            reportModels.clear();
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadMore();
        }
        // A null list adds nothing, but the adapter is still notified, so a null first page shows
        // the empty view.
        if (models != null) reportModels.addAll(models);
        listAdapter.notifyDataSetChanged();
        // Load more stays on while fewer rows are held than the server's total; for example 20
        // rows against a total of 25 keeps it on, while 25 of 25 turns it off. A total of 0 always
        // turns it off.
        if (reportModels.size() < total) {
            refreshLayout.setEnableLoadMore(true);
        } else {
            refreshLayout.setEnableLoadMore(false);
        }
    }

    @Override
    public void reportError() {
        progressView.setVisibility(View.GONE);
        // A failed page beyond the first is undone by decrementing pageIndex, so the next load
        // more asks for the same page again; a failed first page only ends the refresh and keeps
        // the rows already shown.
        if (pageIndex > 1) {
            pageIndex--;
            refreshLayout.finishLoadMore();
        } else {
            refreshLayout.finishRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
