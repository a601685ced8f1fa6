/*
 * Shows a paged list of ECG recordings for one user, filtered by record type and a date range, and
 * sends a row's buy button to a purchase-status check. Every filter change sets pageIndex to 1 and
 * calls getFileList, which sends userId, isHolter, the page and the range to the presenter. Filter
 * changes come from the time popup, the type popup, calendarTimeSelect or an EventBus user switch.
 * The presenter answers through loadDataSuccess or loadDataError, and both read pageIndex to
 * decide between replacing rows and appending them. The purchase result either opens a
 * WebViewActivity page or shows a toast.
 */
package com.norvorix.ecg4gheart.app.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.report.adapter.EcgDataAdapter;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.common.MvpBaseFragment;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.model.EcgDataModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.TimeUtils;
import com.norvorix.ecg4gheart.view.ProgressView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.Gson;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 数据列表
 */
public class EcgDataFragment extends MvpBaseFragment<EcgDataContract.Presenter> implements EcgDataContract.View, OnItemClickListener {
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;

    private EcgDataAdapter dataAdapter;
    /**
     * One-based page number of the pending request. Filter changes reset it to 1, load-more adds
     * 1, and loadDataError takes the 1 back so a failed page is asked for again.
     */
    private int pageIndex = 1;
    /**
     * Backing list handed to dataAdapter in initData; it is cleared and refilled in place, so
     * notifyDataSetChanged shows new rows without giving the adapter a new list.
     */
    private List<EcgDataModel> dataList;
    private TextView textMonth, textType;//月份，类型
    private ProgressView progressView;

    private QMUIPopup popupTime, popupType;
    /**
     * Positions of the current choice in the time and type popups; picking the same position again
     * is ignored. Both start at 0, matching the one-month range set in initData and the label set
     * in initView.
     */
    private int timeIndex = 0;//时间
    private int typeIndex = 0;//类型
    /**
     * Type flag sent with every list request and given to the adapter: 1 while typeIndex is 0,
     * otherwise 0.
     */
    private int isHolter = 1;

    private String userId = "";
    /**
     * Range strings for the request, made by TimeUtils.format2 or by calendarTimeSelect; they stay
     * empty until initData fills in a one-month range.
     */
    private String startTime = "";
    private String endTime = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts the fragment's whole life and is paired with the unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected EcgDataContract.Presenter getPresenter() {
        return new EcgDataPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_report_ecg;
    }

    @Override
    protected void initView() {
        textMonth = findView(R.id.textMonth);
        textType = findView(R.id.textType);
        textType.setText(getResources().getString(R.string.holter_data));

        progressView = findView(R.id.progressView);

        refreshLayout = findView(R.id.refreshLayout);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
    }

    @Override
    protected void initData() {
        textMonth.setText("近一个月");
        userId = ACache.get(requireActivity()).getString("user_id");
        dataList = new ArrayList<>();
        dataAdapter = new EcgDataAdapter(requireActivity(), dataList);
        recyclerView.setAdapter(dataAdapter);
        // The adapter shows this view whenever dataList is empty, such as for a range with no
        // records.
        View emptyView = LayoutInflater.from(requireActivity()).inflate(R.layout.layout_empty_view, null);
        dataAdapter.setEmptyView(emptyView);
        // The default range is the last calendar month, matching timeIndex 0: endTime is now and
        // startTime is one month back. Calendar.add clamps the day, so from a 31st it lands on the
        // previous month's last day.
        Calendar calendar = Calendar.getInstance();
        endTime = TimeUtils.format2.format(calendar.getTime());
        calendar.add(Calendar.MONTH, -1);
        startTime = TimeUtils.format2.format(calendar.getTime());
        getFileList();
    }

    public void getFileList() {
        // Page size is fixed at 8. loadDataSuccess compares the rows held so far against the
        // server total to tell whether more pages exist.
        mPresenter.getEcgFileList(requireActivity(), userId, 8, isHolter, pageIndex, startTime, endTime);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        // Only events with action 28 are handled, and their payload is read as the new user id
        // string. An equal id is ignored, so a repeated event does not refetch. A new id restarts
        // at page 1, so the previous user's rows are replaced rather than appended to.
        if (28 == event.getAction()) {
            String userIdStr = (String) event.getT();
            if (!TextUtils.equals(userId, userIdStr)) {
                userId = userIdStr;
                pageIndex = 1;
                progressView.setVisibility(View.VISIBLE);
                getFileList();
                System.out.println("userId is " + userIdStr);
            }
        }
    }

    @Override
    protected void initListener() {
        textMonth.setOnClickListener(this);
        textType.setOnClickListener(this);
        textMonth.setOnClickListener(this);
        dataAdapter.setOnItemClickListener(this);
        // Pull-to-refresh restarts from page 1 and keeps the current filters.
        refreshLayout.setOnRefreshListener(m -> {
            pageIndex = 1;
            getFileList();
        });
        // Load-more asks for the next page; loadDataError undoes the increment if the request
        // fails.
        refreshLayout.setOnLoadMoreListener(m -> {
            pageIndex = pageIndex + 1;
            getFileList();
        });
        // Only taps on a row's reportBuy view act; that row's model goes to the presenter for the
        // purchase check.
        dataAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            if (view.getId() == R.id.reportBuy) {
                EcgDataModel model = (EcgDataModel) adapter.getItem(position);
                mPresenter.isBuyVerificationServiceLogs(requireActivity(), model);
            }
        });
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        EcgDataModel model = (EcgDataModel) adapter.getItem(position);
    }


    /**
     * Builds year-month-day strings from a calendar range, adding 1 to getMonth as a zero-based
     * month. Parts are not zero-padded, so month index 2 and day 5 give a string ending in -3-5.
     * timeIndex and the month label stay unchanged.
     */
    public void calendarTimeSelect(CalendarDay startDate, CalendarDay endDate) {
        pageIndex = 1;
        endTime = endDate.getYear() + "-" + (endDate.getMonth() + 1) + "-" + endDate.getDay();
        startTime = startDate.getYear() + "-" + (startDate.getMonth() + 1) + "-" + startDate.getDay();
        getFileList();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.textMonth) {
            // The popup is built on the first tap and reused afterwards; the entry list is
            // captured so the click handler can copy the chosen text into textMonth.
            if (null == popupTime) {
                String[] timeList = getResources().getStringArray(R.array.array_report_time1);
                List<String> list = new ArrayList<>(Arrays.asList(timeList));
                ArrayAdapter adapter = new ArrayAdapter<String>(requireContext(), R.layout.simple_list_item, list);
                AdapterView.OnItemClickListener onItemClickListener = (parent, view12, position, id) -> {
                    if (popupTime != null) {
                        popupTime.dismiss();
                    }
                    // A new position updates the label, restarts at page 1 and re-enables
                    // load-more, which an exhausted earlier range may have turned off.
                    // getTimeAndReport then recomputes the range and fetches.
                    if (timeIndex != position) {

                        timeIndex = position;
                        textMonth.setText(list.get(position));
                        pageIndex = 1;
                        refreshLayout.setEnableLoadMore(true);
                        getTimeAndReport(position);
                    }
                };
                popupTime = QMUIPopups.listPopup(requireContext(),
                        QMUIDisplayHelper.dp2px(requireContext(), 120),
                        QMUIDisplayHelper.dp2px(requireContext(), 220),
                        adapter,
                        onItemClickListener)
                        .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
                        .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                        .arrow(false)
                        .radius(4)
                        .shadow(true)
                        .dimAmount(0.4f)
                        .dismissIfOutsideTouch(true)
                        .offsetYIfBottom(QMUIDisplayHelper.dp2px(requireContext(), 5))
                        .offsetYIfTop(QMUIDisplayHelper.dp2px(requireContext(), 5))
                        .skinManager(QMUISkinManager.defaultInstance(requireContext()))
                        .onDismiss(() -> {
                        });

            }
            popupTime.show(textMonth);
        }

        if (v.getId() == R.id.textType) {
            if (null == popupType) {
                String[] typeList = getResources().getStringArray(R.array.array_data_type);
                List<String> list = new ArrayList<>(Arrays.asList(typeList));
                ArrayAdapter adapter = new ArrayAdapter<String>(requireContext(), R.layout.simple_list_item, list);
                AdapterView.OnItemClickListener onItemClickListener = (parent, view1, position, id) -> {
                    if (popupType != null) {
                        popupType.dismiss();
                    }
                    if (typeIndex != position) {
                        typeIndex = position;
                        textType.setText(list.get(position));
                        // Position 0 maps to isHolter 1 and any other position to 0. The adapter
                        // gets the same flag, and the list restarts at page 1 with load-more
                        // re-enabled.
                        isHolter = typeIndex == 0 ? 1 : 0;
                        pageIndex = 1;
                        progressView.setVisibility(View.VISIBLE);
                        dataAdapter.setIsHolter(isHolter);
                        refreshLayout.setEnableLoadMore(true);
                        getFileList();
                    }
                };
                popupType = QMUIPopups.listPopup(requireContext(),
                        QMUIDisplayHelper.dp2px(requireContext(), 110),
                        QMUIDisplayHelper.dp2px(requireContext(), 220),
                        adapter,
                        onItemClickListener)
                        .animStyle(QMUIPopup.ANIM_GROW_FROM_CENTER)
                        .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                        .arrow(false)
                        .radius(4)
                        .shadow(true)
                        .dimAmount(0.4f)
                        .dismissIfOutsideTouch(true)
                        .offsetYIfBottom(QMUIDisplayHelper.dp2px(requireContext(), 5))
                        .offsetYIfTop(QMUIDisplayHelper.dp2px(requireContext(), 5))
                        .offsetX(QMUIDisplayHelper.dp2px(requireContext(), -8))
                        .skinManager(QMUISkinManager.defaultInstance(requireContext()))
                        .onDismiss(() -> {
                        });

            }
            popupType.show(textType);
        }
    }


    @Override
    public void loadDataSuccess(int total, List<EcgDataModel> models) {
        progressView.setVisibility(View.GONE);
        // Page 1 replaces the rows and ends a refresh; a later page appends and ends a load-more.
        if (pageIndex == 1) {
            dataList.clear();
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadMore();
        }
        dataList.addAll(models);
        dataAdapter.notifyDataSetChanged();
        // Load-more stays on while fewer rows than total are held. With total 20 and page size 8,
        // pages 1 and 2 leave 16 rows, and page 3 brings 20, which turns it off.
        if (dataList.size() < total) {
            refreshLayout.setEnableLoadMore(true);
        } else {
            refreshLayout.setEnableLoadMore(false);
        }
    }

    @Override
    public void loadDataError() {
        progressView.setVisibility(View.GONE);
        // A failed later page steps pageIndex back, so the next load-more asks for the same page;
        // a failed first page only ends the refresh.
        if (pageIndex > 1) {
            pageIndex--;
            refreshLayout.finishLoadMore();
        } else {
            refreshLayout.finishRefresh();
        }
    }



    /**
     * 获取开始和结束时间
     */
    private void getTimeAndReport(int position) {
        // endTime is always now, and positions 0 to 3 set startTime 1, 2, 3 or 6 months earlier.
        // Any other position leaves startTime at its previous value while endTime moves to now.
        // The spinner shown here is hidden by either load callback.
        Calendar calendar = Calendar.getInstance();
        endTime = TimeUtils.format2.format(calendar.getTime());//结束时间
        System.out.println("endTime is " + endTime);
        if (position == 0) {//近一个月
            calendar.add(Calendar.MONTH, -1);
            startTime = TimeUtils.format2.format(calendar.getTime());//开始时间
            System.out.println("startTime is " + startTime);
        } else if (position == 1) {//近两个月
            calendar.add(Calendar.MONTH, -2);
            startTime = TimeUtils.format2.format(calendar.getTime());//开始时间
        } else if (position == 2) {//近三个月
            calendar.add(Calendar.MONTH, -3);
            startTime = TimeUtils.format2.format(calendar.getTime());//开始时间
        } else if (position == 3) {//近半年
            calendar.add(Calendar.MONTH, -6);
            startTime = TimeUtils.format2.format(calendar.getTime());//开始时间
        }
        progressView.setVisibility(View.VISIBLE);
        getFileList();
    }

    @Override
    public void isBuyVerificationServiceLogsResult(HttpResult result, EcgDataModel model) {
        // Result code 0 opens the service page at once with freeType=0. The page id is 16 when the
        // record's ecgType equals the fixed literal, otherwise 17. Phone and user id are read from
        // the cache rather than the userId field, and every value taken from data goes through
        // Uri.encode.
        if ("0".equals(result.resultCode)) {
            String userPhone = ACache.get(requireActivity()).getString("user_phone");
            String userId = ACache.get(requireActivity()).getString("user_id");
            String url = "https://mall.example/shopServeDetails?" +
                    "id=" + ("常规".equals(model.ecgType) ? 16 : 17) +
                    "&freeType=0&type=has" +
                    "&appKey=" + "YOUR_APP_KEY" +
                    "&userPhone=" + Uri.encode(userPhone) +
                    "&electrocardiogramName=" + Uri.encode(model.fileName) +
                    "&equipmentMac=" + Uri.encode(model.device) +
                    "&dataId=" + Uri.encode(String.valueOf(model.id)) +
                    "&userId=" + Uri.encode(userId);
            Intent intent = new Intent(requireActivity(), WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("showTitle", false);
            intent.putExtra("unscramble", true);
            startActivity(intent);
        }
        if ("200".equals(result.resultCode)) {
            try {
                // resultData is re-serialized with Gson so org.json can read it. optString returns
                // an empty string for a missing key, so a missing serviceOrderId or isBuy falls
                // into the non-matching branch.
                JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));
                if ("0".equals(jsonObject.optString("serviceOrderId"))) {//说明免费服务已经完成
                    Toast.makeText(requireActivity(), "服务已完成。去报告列表查看详情", Toast.LENGTH_SHORT).show();
                } else {
                    String isBuy = jsonObject.optString("isBuy");
                    String unscrambleDoctorTime = jsonObject.optString("unscrambleDoctorTime");
                    String remainingTime = jsonObject.optString("remainingTime");
                    // With isBuy 1, a non-empty unscrambleDoctorTime gives the finished toast.
                    // Otherwise remainingTime decides: a positive value gives the submitted toast,
                    // and zero or less gives the finished one. An empty remainingTime shows
                    // nothing, and a non-empty one must parse as a long.
                    if ("1".equals(isBuy)) {
                        if (TextUtils.isEmpty(unscrambleDoctorTime)) {
                            if (!TextUtils.isEmpty(remainingTime)) {
                                long remain = Long.parseLong(remainingTime);
                                if (remain > 0) {//数据已提交
                                    Toast.makeText(requireActivity(), "数据已提交，请耐心等待！", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(requireActivity(), "服务已完成。去报告列表查看详情", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            Toast.makeText(requireActivity(), "服务已完成。去报告列表查看详情", Toast.LENGTH_SHORT).show();
                        }
                    } else {//免费解读试用或填写服务
                        String userPhone = ACache.get(requireActivity()).getString("user_phone");
                        String userId = ACache.get(requireActivity()).getString("user_id");
                        String url = "https://mall.example/shopServeDetails?" +
                                "id=" + ("常规".equals(model.ecgType) ? 16 : 17) +
                                "&freeType=1&type=has" +
                                "&appKey=" + "YOUR_APP_KEY" +
                                "&userPhone=" + Uri.encode(userPhone) +
                                "&electrocardiogramName=" + Uri.encode(model.fileName) +
                                "&equipmentMac=" + Uri.encode(model.device) +
                                "&dataId=" + Uri.encode(String.valueOf(model.id)) +
                                "&userId=" + Uri.encode(userId);
                        Intent intent = new Intent(requireActivity(), WebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("showTitle", false);
                        intent.putExtra("unscramble", true);
                        startActivity(intent);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
