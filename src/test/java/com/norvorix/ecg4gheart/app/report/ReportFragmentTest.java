/*
 * Drives the home screen's Report tab under Robolectric against the server object of AppTest, and
 * exports the helpers that the report detail tests import statically. Static helpers build
 * ten-second uploads, reach the tab and its child pages, read visible texts, tap popup and list
 * entries, and drive a list page's pull and load-more. Each test signs in, uploads recordings,
 * opens the tab, and then works its filters, popups and rows. A page must be created and showing
 * before its rows, refresh layout or popups are used, so openReportTab always comes first.
 */
package com.norvorix.ecg4gheart.app.report;

import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.report.detail.ReportActivity;
import com.norvorix.ecg4gheart.app.report.detail.ReportDetailActivity;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.view.MyTabLayout;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportFragmentTest extends AppTest {
    /**
     * Device address attached to every recording that upload sends.
     */
    private static final String MAC = "C4:7F:0E:11:22:33";

    /** int16 samples of one lead at 256 Hz: a sine wave, which the server rates as a good signal. */
    public static byte[] ecg(int seconds) {
        // Two bytes per sample at 256 samples per second: ecg(10) gives 5120 bytes, which is 2560
        // samples.
        byte[] data = new byte[seconds * 256 * 2];
        for (int i = 0; i < data.length / 2; i++) {
            // One full sine cycle every 256 samples, so one cycle per second, peaking at ±800. For
            // example, i = 64 gives sin(π/2) = 1, so v = 800.
            int v = (int) (800 * Math.sin(i * 2 * Math.PI / 256));
            // Little-endian: the low byte comes first, then the high byte from an arithmetic
            // shift, so negative values stay two's complement. For example, v = 800 (0x320) is
            // stored as 0x20, 0x03, and v = -800 as 0xE0, 0xFC.
            data[2 * i] = (byte) v;
            data[2 * i + 1] = (byte) (v >> 8);
        }
        return data;
    }

    /** A recording start ("yyyy.MM.dd HH:mm", as the file header gives it) on the day {@code days} before today. */
    public static String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        // The time is fixed at 00:01 of that day, so recordings from the same day share one start
        // inside that calendar day whatever the clock says when the test runs. Seconds are left as
        // they are, but the format drops them.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 1);
        // Locale.ROOT keeps the digits and separators independent of the device's default locale.
        return new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.ROOT).format(c.getTime());
    }

    public static void upload(String type, String userId, String fileName, String startTime) {
        // Every upload carries ecg(10), ten seconds of signal, which the data rows and the report
        // screen show as a duration of 00:00:10.
        server.uploadEcgFile(type, userId, fileName, MAC, startTime, 1, ecg(10));
    }

    /** Taps the Report tab of the home screen. */
    public static ReportFragment openReportTab(MainActivity main) {
        // The Report tab is the third child of MyTabLayout. The short idle lets the fragment
        // transaction and first layout run before the fragment is looked up.
        find(main.getWindow().getDecorView(), MyTabLayout.class).getChildAt(2).performClick();
        idle(100);
        return (ReportFragment) page(main.getSupportFragmentManager().getFragments(), ReportFragment.class);
    }

    public static <T extends Fragment> T page(List<Fragment> fragments, Class<T> type) {
        // Returns the first fragment of the given class in list order. When there is none, it
        // fails the test with an AssertionError naming the class instead of returning null.
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public static <T extends Fragment> T page(ReportFragment tab, Class<T> type) {
        // The report list and the data list are children of the Report tab, so they are found in
        // its child fragment manager, not in the activity's.
        return page(tab.getChildFragmentManager().getFragments(), type);
    }

    /** The visible texts under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Pre-order walk: a view that is not VISIBLE hides itself and its whole subtree, so texts
        // in gone or invisible parts never appear.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty TextViews are skipped, so blank labels do not shift the indexes that tests compare
        // with subList.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    public static PopupWindow popup() {
        // Robolectric's record of the most recently shown PopupWindow. It is null until a popup
        // has been shown, which is why one wait tests for null first.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps an entry of the list popup on screen. */
    public static void pick(int position) {
        // The list is searched for from the popup content's root view, so any wrapping layout is
        // covered. The position doubles as the item id. getChildAt only reaches rows that are laid
        // out, so the position must be a shown entry.
        ListView list = find(popup().getContentView().getRootView(), ListView.class);
        list.performItemClick(list.getChildAt(position), position, position);
        idle(100);
    }

    public static BaseQuickAdapter<?, ?> rows(Fragment page) {
        // Assumes the page's list has the id recyclerView and a BaseQuickAdapter. getData is the
        // backing list whose size the tests poll.
        return (BaseQuickAdapter<?, ?>) ((RecyclerView) page.getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    /**
     * Taps a row (or the view {@code id} in it) of a list page, once the list holds it: the page's
     * first answer, asked when the page was made, can end a pull before the pull's own answer.
     */
    public static void tapRow(Fragment page, int position, int id) {
        waitFor(() -> rows(page).getData().size() > position);
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        // Only the data size is awaited; the row view is then taken by child index, which matches
        // the data position while the list is at its top. An id of 0 taps the whole row; any other
        // id taps that child, such as the buy button.
        View row = list.getChildAt(position);
        (id == 0 ? row : row.findViewById(id)).performClick();
        idle(100);
    }

    /** Pulls a list page down and waits until the answer is shown. */
    public static void pullToRefresh(Fragment page) {
        SmartRefreshLayout refresh = page.getView().findViewById(R.id.refreshLayout);
        // autoRefresh returns false when the layout does not start a pull, and that fails the test
        // here rather than later.
        assertTrue(refresh.autoRefresh());
        // The idle lets the pull and its request begin. The wait below then ends once the layout
        // is back in its idle None state.
        idle(1000);
        waitFor(() -> refresh.getState() == RefreshState.None);
    }

    /** Asks a list page for its next page (as scrolling to its end does); false when it has no more. */
    public static boolean loadMore(Fragment page) {
        SmartRefreshLayout refresh = page.getView().findViewById(R.id.refreshLayout);
        // Waiting for None first lets a pull still in progress finish, so the returned flag
        // reflects whether the list can load more.
        waitFor(() -> refresh.getState() == RefreshState.None);
        boolean asked = refresh.autoLoadMore();
        idle(1000);
        return asked;
    }

    /**
     * A day counts as marked when its cell is shown and its text carries at least one DotSpan, the
     * calendar library's dot decoration. A day not on screen gives false.
     */
    private static boolean marked(View popup, CalendarDay day) {
        TextView view = dayView(popup, day);
        return view != null && view.getText() instanceof Spanned
                && ((Spanned) view.getText()).getSpans(0, view.getText().length(), DotSpan.class).length > 0;
    }

    /** The shown day cell of the calendar (the library's DayView, a CheckedTextView that knows its date). */
    private static TextView dayView(View view, CalendarDay day) {
        // Only visible CheckedTextViews are checked, and each must have a public getDate, or the
        // search fails with an AssertionError.
        if (view instanceof CheckedTextView && view.getVisibility() == View.VISIBLE) {
            try {
                // getMethod finds public methods only. setAccessible still lets the call go
                // through when the declaring class itself is not public.
                java.lang.reflect.Method getDate = view.getClass().getMethod("getDate");
                getDate.setAccessible(true);
                if (day.equals(getDate.invoke(view))) return (TextView) view;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // The search is depth-first and returns the first cell with that date; null means no shown
        // cell has it.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = dayView(((ViewGroup) view).getChildAt(i), day);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void tapDay(View popup, CalendarDay day) {
        // Waits until the cell is rendered, because a month change lays the calendar out again.
        // The cell is then looked up afresh.
        waitFor(() -> dayView(popup, day) != null);
        dayView(popup, day).performClick();
        idle(100);
    }

    private static CalendarDay monthsAgo(int months, int day) {
        Calendar c = Calendar.getInstance();
        // Day 1 is set before the month shift, so the shift never starts from a day the target
        // month lacks. For example, from 31 March, one month back gives 1 February, and then the
        // requested day is set.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -months);
        c.set(Calendar.DAY_OF_MONTH, day);
        // The month inside CalendarDay is zero-based here, as the +1 in the end-time check of
        // calendarAsksForTwoDaysInOrderWithinSixMonths shows.
        return CalendarDay.from(c);
    }

    @Test
    public void memberSwitchShowsTheChosenMembersReportsAndData() {
        // The second user exists and owns one holter recording before the signed-in user opens the
        // tab, so both pages start with their empty-state text.
        String member = server.registerUser("13507100002", "李四", null);
        upload("holter", member, "M0000001.ms1", daysAgo(0));
        MainActivity main = signIn("13507100001", "张三");
        ReportFragment tab = openReportTab(main);
        EcgReportFragment reports = page(tab, EcgReportFragment.class);
        EcgDataFragment data = page(tab, EcgDataFragment.class);
        assertTrue(texts(reports.getView()).contains("暂无心电报告"));
        assertTrue(texts(data.getView()).contains("暂无数据"));

        // the family screens make the family and then tell the Report tab (event 27)
        boolean[] added = new boolean[1];
        // A one-element array lets the anonymous callback set a flag that the waiting lambda
        // reads. The member is added only once the family exists, inside the first answer's
        // callback.
        ApiRequest.createFamily(main, "我的家", "", new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                ApiRequest.addFamilyMember(main, "13507100002", new HttpSubscriber() {
                    @Override
                    public void onNext(HttpResult result) {
                        // The flag turns true only for result code "200"; any other answer leaves
                        // the wait below unfinished.
                        added[0] = "200".equals(result.resultCode);
                    }
                });
            }
        });
        waitFor(() -> added[0]);
        EventBus.getDefault().post(new MsgEvent<>(27));
        tab.getView().findViewById(R.id.textName).performClick();
        // The popup is awaited until it lists exactly two texts: the signed-in user first, then
        // the member.
        waitFor(() -> popup() != null && texts(popup().getContentView().getRootView()).size() == 2);
        assertEquals(List.of("张三", "李四"), texts(popup().getContentView().getRootView()));
        // Entry 1 is the added member. Choosing it relabels the tab and reloads both child pages
        // for that member.
        pick(1);
        assertEquals("李四", ((TextView) tab.getView().findViewById(R.id.textName)).getText().toString());
        waitFor(() -> rows(reports).getData().size() == 1 && rows(data).getData().size() == 1);
        assertEquals("M0000001.ms1", ((ReportModel) rows(reports).getData().get(0)).fileName);
        // The duration of the member's ten-second upload.
        assertTrue(texts(data.getView()).contains("00:00:10"));
    }

    @Test
    public void reportListFiltersRefreshesLoadsMoreAndOpensEachKindOfReport() {
        MainActivity main = signIn("13507100003", "王五");
        String userId = ACache.get(main).getString("user_id");
        // One holter recording 40 days back and eleven routine ones today, named T0000010 to
        // T0000020.
        upload("holter", userId, "H0000040.ms1", daysAgo(40));
        for (int i = 0; i < 11; i++) {
            upload("timer", userId, "T00000" + (10 + i) + ".ecg", daysAgo(0));
        }
        EcgReportFragment reports = page(openReportTab(main), EcgReportFragment.class);
        pullToRefresh(reports);
        // With the default filters the list is empty. Its type is holter, and the only holter
        // recording, 40 days old, lies outside the default range.
        assertTrue(rows(reports).getData().isEmpty());
        assertTrue(texts(reports.getView()).contains("暂无心电报告"));

        reports.getView().findViewById(R.id.textMonth).performClick();
        // Month option 1 widens the range enough to reach the 40-day recording.
        pick(1);
        waitFor(() -> rows(reports).getData().size() == 1);
        assertEquals(List.of("近两个月", "Holter报告", "Holter报告"), texts(reports.getView()).subList(0, 3));
        tapRow(reports, 0, 0);
        // Holter rows open ReportActivity with the whole ReportModel as the serializable "data"
        // extra.
        Intent holter = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), holter.getComponent().getClassName());
        assertEquals("H0000040.ms1", ((ReportModel) holter.getSerializableExtra("data")).fileName);

        reports.getView().findViewById(R.id.textType).performClick();
        // Type option 1 switches to routine reports while the wider month range stays. The first
        // page holds 10 of the 11 rows.
        pick(1);
        waitFor(() -> rows(reports).getData().size() == 10);
        // The first loadMore fetches the eleventh row; the second returns false because nothing is
        // left.
        assertTrue(loadMore(reports));
        waitFor(() -> rows(reports).getData().size() == 11);
        assertFalse(loadMore(reports));
        tapRow(reports, 0, 0);
        Intent routine = shadowOf(main).getNextStartedActivity();
        // Routine rows open ReportDetailActivity with separate string extras instead of the model.
        assertEquals(ReportDetailActivity.class.getName(), routine.getComponent().getClassName());
        assertEquals("常规", routine.getStringExtra("ecgType"));
        // The row order is not fixed by this test, so any of the eleven names is accepted.
        assertTrue(routine.getStringExtra("fileName").matches("T000001\\d\\.ecg|T0000020\\.ecg"));
    }

    @Test
    public void calendarMarksTheDaysWithDataAndFiltersTheListByTheChosenDays() {
        MainActivity main = signIn("13507100004", "赵六");
        String userId = ACache.get(main).getString("user_id");
        // Recordings today and 45 days back. Month option 2 is the range wide enough to list both.
        upload("holter", userId, "H0000000.ms1", daysAgo(0));
        upload("holter", userId, "H0000045.ms1", daysAgo(45));
        ReportFragment tab = openReportTab(main);
        EcgReportFragment reports = page(tab, EcgReportFragment.class);
        reports.getView().findViewById(R.id.textMonth).performClick();
        pick(2);
        waitFor(() -> rows(reports).getData().size() == 2);

        tab.getView().findViewById(R.id.iconCalendar).performClick();
        View calendar = find(popup().getContentView().getRootView(), PopupCalendarView.class);
        CalendarDay today = CalendarDay.today();
        // The dot on today shows that the calendar has received the days with data.
        waitFor(() -> marked(calendar, today));
        // Tapping the same day twice makes it both the start and the end, a one-day range.
        tapDay(calendar, today);
        tapDay(calendar, today);
        calendar.findViewById(R.id.btnSure).performClick();
        // Confirming filters the list to that range, which leaves only today's recording, and
        // closes the popup.
        waitFor(() -> rows(reports).getData().size() == 1);
        assertEquals("H0000000.ms1", ((ReportModel) rows(reports).getData().get(0)).fileName);
        assertFalse(popup().isShowing());
    }

    @Test
    public void calendarAsksForTwoDaysInOrderWithinSixMonths() {
        ReportFragment tab = openReportTab(signIn("13507100005", "孙七"));
        tab.getView().findViewById(R.id.iconCalendar).performClick();
        View calendar = find(popup().getContentView().getRootView(), PopupCalendarView.class);
        // Confirming with no day chosen is refused with a toast.
        calendar.findViewById(R.id.btnSure).performClick();
        assertEquals("请选择开始时间和结束时间", toast());

        // Switching to last month puts its day cells on screen for tapDay.
        calendar.findViewById(R.id.previous).performClick();
        // The second tap sets the end even when it falls before the first, so day 2 then day 1
        // gives a start after the end.
        tapDay(calendar, monthsAgo(1, 2));
        tapDay(calendar, monthsAgo(1, 1));
        // The end field shows year-month-day with a one-based month and no zero padding.
        assertEquals(monthsAgo(1, 1).getYear() + "-" + (monthsAgo(1, 1).getMonth() + 1) + "-1",
                ((TextView) calendar.findViewById(R.id.endTime)).getText().toString());
        calendar.findViewById(R.id.btnSure).performClick();
        assertEquals("开始时间不能大于结束时间", toast());

        // Six more steps back, seven in all, match monthsAgo(7, ...).
        for (int i = 0; i < 6; i++) calendar.findViewById(R.id.previous).performClick();
        tapDay(calendar, monthsAgo(7, 1));
        tapDay(calendar, monthsAgo(7, 2));
        // The span is only one day, yet it is refused, because the start lies seven months back.
        // The popup stays open after each refusal.
        calendar.findViewById(R.id.btnSure).performClick();
        assertEquals("时间范围已超6个月，不支持查询！", toast());
        assertTrue(popup().isShowing());
    }

    @Test
    public void dataListFiltersLoadsMoreAndThePaidReadingOfAnUnpaidRecordOpensTheMall() {
        MainActivity main = signIn("13507100006", "周八");
        String userId = ACache.get(main).getString("user_id");
        // One holter recording yesterday and nine routine ones today, named T0000000 to T0000008.
        upload("holter", userId, "H0000001.ms1", daysAgo(1));
        for (int i = 0; i < 9; i++) {
            upload("timer", userId, "T000000" + i + ".ecg", daysAgo(0));
        }
        // openReportTab shows the report page; the segment control's second button switches to the
        // data page.
        ReportFragment tab = openReportTab(main);
        ((ViewGroup) find(tab.getView(), com.flyco.tablayout.SegmentTabLayout.class).getChildAt(0)).getChildAt(1).performClick();
        EcgDataFragment data = page(tab, EcgDataFragment.class);
        pullToRefresh(data);
        // the page's first answer may end the pull before the pull's own (see tapRow)
        waitFor(() -> rows(data).getData().size() == 1);
        // Layout order puts the month label first, ahead of the type label and the row.
        assertEquals(List.of("近一个月", "Holter数据", "ms1", "Holter数据"), texts(data.getView()).subList(0, 4));
        assertTrue(texts(data.getView()).contains("00:00:10"));

        data.getView().findViewById(R.id.textType).performClick();
        pick(1);
        // Routine data pages hold 8 rows, so the ninth needs one loadMore.
        waitFor(() -> rows(data).getData().size() == 8);
        assertTrue(texts(data.getView()).contains("质量良好"));
        assertTrue(loadMore(data));
        waitFor(() -> rows(data).getData().size() == 9);

        // The buy button of the first routine row opens the mall in WebViewActivity for the
        // signed-in user.
        tapRow(data, 0, R.id.reportBuy);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent mall = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), mall.getComponent().getClassName());
        // The URL must carry the fixed query id=16 and freeType=0 as well as the user id, and the
        // unscramble extra must be true.
        assertTrue(mall.getStringExtra("url").startsWith("https://mall.example/shopServeDetails?id=16&freeType=0&"));
        assertTrue(mall.getStringExtra("url").contains("&userId=" + userId));
        assertTrue(mall.getBooleanExtra("unscramble", false));
    }
}
