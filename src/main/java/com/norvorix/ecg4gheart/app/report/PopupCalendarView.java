/*
 * Popup view for choosing a start day and an end day on a month calendar, with highlights on the
 * days the server returns for the month shown. Taps alternate between setting the start and the
 * end, and the confirm button checks the pair before passing it to ClickListener.sure. Each month
 * change updates currentTime and calls queryData, which sends type, userId and currentTime to
 * ApiRequest.queryData and passes the returned day strings to setMarkData. userId and type are
 * read when each query is sent, so they must be set before months are paged.
 */
package com.norvorix.ecg4gheart.app.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.EventDecorator;
import com.norvorix.ecg4gheart.util.DateUtil;
import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PopupCalendarView extends FrameLayout {
    private Context context;
    private TextView startTime, endTime,textDate;
    private Button btnCancel, btnSure;
    private MaterialCalendarView calendarView;
    private ImageView previous, next;
    private TextView text;
    private Calendar calendar;
    private List<CalendarDay> calendarDays = new ArrayList<>();
    private CalendarDay start, end;
    /**
     * Counts date taps since construction; its parity decides whether a tap sets start or end.
     */
    private int selectCount = 0;
    /**
     * Sent as a string with each query; stays 2 until setType changes it.
     */
    private int type = 2;
    public String userId;//用户id
    /**
     * Year and month of the page shown, written as unpadded year-month with the month already
     * 1-based.
     */
    public String currentTime;//当前日期
    public ClickListener clickListener;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public PopupCalendarView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_popup_calendar_select, this);//添加view
        initView();
    }

    private void initView() {
        startTime = findViewById(R.id.startTime);
        endTime = findViewById(R.id.endTime);
        textDate = findViewById(R.id.textDate);
        previous = findViewById(R.id.previous);
        btnCancel = findViewById(R.id.btnCancel);
        btnSure = findViewById(R.id.btnSure);
        next = findViewById(R.id.next);
        text = findViewById(R.id.text);
        calendarView = findViewById(R.id.calendarView_month_mode);
        calendarView.setSelectionColor(context.getResources().getColor(R.color.cyan));
        calendarView.setTopbarVisible(false);
        initCurrentDate();
        addListener();
    }

    private void initCurrentDate(){
        calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        textDate.setText(year + "年" + month + "月");
        calendarView.setDateSelected(calendar.getTime(), true);//默认选中当前日期
        // Starts at the present month, so a queryData call before any paging asks for that month.
        currentTime = year + "-" + month;
    }

    private void addListener() {
        calendarView.setOnMonthChangedListener((widget, date) -> {//添加月改变事件
            int year = date.getYear();
            int month = date.getMonth() + 1;
            currentTime = year + "-" + month;
            textDate.setText(year + "年" + month + "月");
            queryData();
        });
        calendarView.setOnDateChangedListener((widget, date, selected) -> {//添加日期选择事件
            // Parity example: the first tap sets start and clears end, the second sets end, and
            // the third starts a new range. A second tap earlier than the first still goes into
            // end; the confirm check rejects that pair.
            selectCount++;//记录选择日期次数
            int year = date.getYear();
            int month = date.getMonth() + 1;
            int day = date.getDay();
            if (selectCount % 2 == 0) {//当前为偶数次选择，表示为结束时间
                end = date;
                endTime.setText(year + "-" + month + "-" + day);
            } else {//当前为奇数次选择，表示开始时间，每次重新选择都重置之前的时间
                start = date;
                end = null;
                startTime.setText(year + "-" + month + "-" + day);
                endTime.setText("");
            }
        });
        previous.setOnClickListener(view -> calendarView.goToPrevious());
        next.setOnClickListener(view -> calendarView.goToNext());
        btnCancel.setOnClickListener(view -> {
            if(clickListener != null) clickListener.cancel();//执行取消操作
        });
        btnSure.setOnClickListener(view -> {
            // Confirm needs both days, a start not after the end, and a start no earlier than 180
            // days before now. A start equal to the end passes, and each failure shows a toast and
            // leaves the popup open.
            if(start != null && end != null){//时间区间都选择好了
                //判断所选的开始时间是否比所选的结束时间早
                if(start.isAfter(end)){
                    Toast.makeText(context, "开始时间不能大于结束时间", Toast.LENGTH_SHORT).show();
                    return;
                }
                //查询的开始时间必须在180天内
                Calendar calendar = Calendar.getInstance();
                // A local calendar is used here, so the field set in initCurrentDate is unchanged.
                calendar.add(Calendar.DATE, -180);
                CalendarDay calendarDay = new CalendarDay(calendar);
                if(start.isBefore(calendarDay)) {//在180天外
                    Toast.makeText(context, "时间范围已超6个月，不支持查询！", Toast.LENGTH_SHORT).show();
                    return;
                }
                if(clickListener != null) clickListener.sure(start, end);//执行确定操作
            } else {
                Toast.makeText(context, "请选择开始时间和结束时间", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 设置日历上标记
     */
    public void setMarkData(JSONArray childCalendarDays) {
        // Replaces all marks: the list and decorators are cleared, then each entry, read as
        // dash-separated year, month and day numbers, becomes a CalendarDay, and all of them go
        // into one EventDecorator. An entry with fewer than three parts or a non-numeric part
        // throws before any decorator is added.
        calendarDays.clear();
        calendarView.removeDecorators();//去除所有装饰时间
        for (int i = 0; i < childCalendarDays.length(); i++) {
            String[] split = childCalendarDays.optString(i).split("-");//格式为年-月-日
            int day = Integer.parseInt(split[2]);
            String year = split[0];
            String month = split[1];
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, Integer.parseInt(split[0]));
            // The 1-based month from the string is converted back to Calendar's zero-based month.
            calendar.set(Calendar.MONTH, Integer.parseInt(split[1]) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendarDays.add(new CalendarDay(calendar));
        }
        //添加新的装饰时间
        calendarView.addDecorator(new EventDecorator(context.getResources().getColor(R.color.cyan), calendarDays));
    }

    /**
     * 移除装饰
     */
    public void removeDecorators() {
        calendarView.removeDecorators();
    }

    /**
     * 设置类型
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * 查询日期
     */
    public void queryData(){
        // Prints the field calendar, which keeps the time set at construction, next to the month
        // being queried.
        System.out.println("当前年月" + DateUtil.getTime(calendar.getTime()));
        System.out.println("查询年月" + currentTime);
        // Only onNext is handled; a code other than "200" leaves the previous marks in place.
        ApiRequest.queryData(context, String.valueOf(type), userId, currentTime, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                if("200".equals(result.resultCode)){//请求成功
                    try {
                        // resultData is serialized again with Gson so org.json can read it as an
                        // array of day strings; a JSONException is only printed.
                        JSONArray jsonArray = new JSONArray(new Gson().toJson(result.resultData));
                        setMarkData(jsonArray);//设置日期标记
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 选择点击监听事件
     */
    public interface ClickListener{

        /**
         * Called from the cancel button; sure receives the checked start and end days.
         */
        void cancel();
        void sure(CalendarDay start, CalendarDay end);

    }
}
