/*
 * A pop-up panel holding two three-column grids of options, five time ranges and three report
 * kinds, plus cancel and confirm buttons. Each grid has its own list of DataModel items, drawn by
 * a shared adapter that paints an item cyan when its checked flag is set and grey-on-white
 * otherwise. The view listens for taps on the time grid and moves the checked flag from the
 * previously marked item to the tapped one, then redraws the grid.
 */
package com.norvorix.ecg4gheart.app.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.DataModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.ArrayList;
import java.util.List;

public class PopupTimeView extends FrameLayout implements OnItemClickListener {

    private Context context;

    private QMUIRoundButton btnCancel, btnSure;
    private RecyclerView recyclerTime, recyclerType;
    private List<DataModel> timeList, typeList;
    private TimeListAdapter timeAdapter, typeAdapter;

    /**
     * Each holds the item currently marked in its list, starting on the first entry, which is the
     * one created with checked set to true.
     */
    private DataModel modeTime, modeType;
    /**
     * Position of the last tapped time option, overwritten on each tap in onItemClick.
     */
    private int selectIndex = 1;

    public PopupTimeView(Context context) {
        super(context);
        this.context = context;
        // Inflating with this view as the root attaches the layout's children directly to this
        // FrameLayout, so this must run before initView, whose findViewById calls would otherwise
        // return null.
        LayoutInflater.from(context).inflate(R.layout.view_popup_time_select, this);
        initView();
    }

    /**
     * 初始化 UI 组件
     */
    private void initView() {
        btnCancel = findViewById(R.id.btnCancel);
        btnSure = findViewById(R.id.btnSure);
        recyclerTime = findViewById(R.id.recyclerTime);
        recyclerType = findViewById(R.id.recyclerType);

        // With three columns the five time options wrap into two rows (3 + 2) and the three report
        // kinds fill one row.
        recyclerTime.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerType.setLayoutManager(new GridLayoutManager(context, 3));

        timeList = new ArrayList<>();
        timeList.add(new DataModel(0, "本月", true));
        timeList.add(new DataModel(1, "近一个月"));
        timeList.add(new DataModel(2, "近两个月"));
        timeList.add(new DataModel(3, "近三个月"));
        timeList.add(new DataModel(4, "全部"));
        // modeTime must start on the item created as checked, so that the first tap clears its
        // mark.
        modeTime = timeList.get(0);
        timeAdapter = new TimeListAdapter(context, timeList);
        recyclerTime.setAdapter(timeAdapter);

        typeList = new ArrayList<>();
        typeList.add(new DataModel(0, "Holter报告", true));
        typeList.add(new DataModel(1, "常规报告"));
        typeList.add(new DataModel(2, "不限"));
        modeType = typeList.get(0);
        typeAdapter = new TimeListAdapter(context, typeList);
        recyclerType.setAdapter(typeAdapter);

        addListener();
    }

    /**
     * 为各个按钮控件添加事件监听器
     */
    private void addListener() {
        // Taps on the time grid are routed to onItemClick below.
        timeAdapter.setOnItemClickListener(this);

        btnCancel.setOnClickListener(v -> {
        });

        btnSure.setOnClickListener(v -> {
        });
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // Worked example: with item 0 marked, tapping position 3 clears checked on item 0, sets it
        // on item 3, and notifyDataSetChanged rebinds every cell so convert repaints both.
        // Clearing must come before modeTime is reassigned; tapping the already marked item clears
        // and sets the same flag, so it stays marked.
        selectIndex = position;

        modeTime.checked = false;
        modeTime = (DataModel) adapter.getItem(position);
        modeTime.checked = true;
        timeAdapter.notifyDataSetChanged();
    }

    /**
     * 自定义时间选择的 RecyclerView 适配器
     */
    private static class TimeListAdapter extends BaseQuickAdapter<DataModel, BaseViewHolder> {

        private Context context;

        public TimeListAdapter(Context context, List<DataModel> data) {
            super(R.layout.item_time_select, data);
            this.context = context;
        }

        @Override
        protected void convert(BaseViewHolder holder, DataModel model) {
            // Runs on every bind, including after notifyDataSetChanged, and both branches set the
            // text, border and background colours because recycled cells keep whatever colours
            // they were last given.
            holder.setText(R.id.textTime, model.arg1);

            // The cast requires the view with id rootView in item_time_select to be a
            // QMUILinearLayout, otherwise binding throws ClassCastException.
            QMUILinearLayout layout = (QMUILinearLayout) holder.findView(R.id.rootView);
            if (model.checked) {
                holder.setTextColor(R.id.textTime,
                        context.getResources().getColor(R.color.white));
                layout.setBorderColor(
                        context.getResources().getColor(R.color.cyan));
                layout.setBackgroundColor(
                        context.getResources().getColor(R.color.cyan));
            } else {
                holder.setTextColor(R.id.textTime,
                        context.getResources().getColor(R.color.black7));
                layout.setBorderColor(
                        context.getResources().getColor(R.color.black7));
                layout.setBackgroundColor(
                        context.getResources().getColor(R.color.white));
            }
        }
    }
}
