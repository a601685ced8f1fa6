/*
 * Hosts the report screen: a segmented tab bar kept in step with a view pager of report pages, a
 * name label that opens a family-member list pop-up, and a calendar icon that opens a date-range
 * pop-up. The selected member's userId and the current tab index are shared state: changing tab
 * resets the calendar's type and reloads it, and changing member reloads the calendar and posts
 * event 28 carrying the new userId over EventBus. A confirmed date range is handed to the page of
 * the current tab. The member list is fetched on every resume and on event 27, and the fragment
 * stays registered with EventBus from onCreate to onDestroy.
 */
package com.norvorix.ecg4gheart.app.report;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.report.adapter.MemberListAdapter;
import com.norvorix.ecg4gheart.app.report.adapter.ReportPageAdapter;
import com.norvorix.ecg4gheart.common.BaseFragment;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.listener.MyPageChangeListener;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.flyco.tablayout.SegmentTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.qmuiteam.qmui.skin.QMUISkinManager;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description: 报告
 */
public class ReportFragment extends BaseFragment {

    private ViewPager viewPager;
    private SegmentTabLayout tabLayout;
    private TextView textName;
    private ImageView iconCalendar;

    /**
     * memberIndex is the position in userList of the member shown; tabIndex is the last page
     * handled, used to skip calendar reloads when the same page is selected again.
     */
    private int memberIndex = 0;
    private int tabIndex = 0;
    /**
     * Starts from the cached login user and then follows member selection; it is passed to the
     * calendar and posted in event 28.
     */
    private String userId;
    private UserModel userModel;
    private String[] mTitles;

    private ReportPageAdapter pageAdapter;
    private PopupCalendarView calendarView;
    private QMUIPopup calendarPopup, memberPopup;
    private List<UserModel> userList;
    private MemberListAdapter memberListAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering in onCreate and unregistering in onDestroy keeps onMsgEvent receiving events
        // for the whole fragment lifetime, including while it is paused.
        EventBus.getDefault().register(this);
    }

    @Override
    protected int getLayoutId() {
        // Besides naming the layout, this makes the host activity's status bar translucent each
        // time the base class asks for the layout.
        QMUIStatusBarHelper.translucent(requireActivity());
        return R.layout.fragment_report;
    }

    @Override
    protected void initView() {
        // The number of titles becomes the tab count that initData passes to the page adapter, so
        // the string array and the pager's pages must agree.
        mTitles = getResources().getStringArray(R.array.array_report_title);
        tabLayout = (SegmentTabLayout) findView(R.id.tabLayout);
        tabLayout.setTabData(mTitles);
        viewPager = (ViewPager) findView(R.id.viewPager);
        textName = (TextView) findView(R.id.textName);
        iconCalendar = (ImageView) findView(R.id.iconCalendar);
    }

    /**
     * Index 2 is cast to EcgFileFragment before refresh is called, so page 2 of ReportPageAdapter
     * must be that type; initData must have run first or pageAdapter is null.
     */
    public void setCurrentPage(int page) {
        viewPager.setCurrentItem(page);
        ((EcgFileFragment) pageAdapter.getItem(2)).refresh();
    }

    @Override
    protected void initData() {
        // The cached user may be absent; then userId stays null and the name label keeps its
        // layout text.
        userModel = (UserModel) ACache.get(requireActivity()).getAsObject("user_model");
        if (null != userModel) {
            userId = userModel.userId;
            textName.setText(userModel.name);
        }

        pageAdapter = new ReportPageAdapter(tabLayout.getTabCount(), getChildFragmentManager());
        viewPager.setAdapter(pageAdapter);
        // Keeps up to three pages on each side of the current one alive instead of letting the
        // pager destroy them when switching tabs.
        viewPager.setOffscreenPageLimit(3);

        userList = new ArrayList<>();
        // This adapter is replaced by a new one over the same userList when the member pop-up is
        // first built.
        memberListAdapter = new MemberListAdapter(requireActivity(), userList);
    }

    @Override
    protected void initListener() {
        // Page 2 hides the calendar icon, so the date pop-up can only be opened from pages 0 and
        // 1. Page 0 maps to calendar type 2 and any other page to type 1; old day decorations are
        // removed before requerying for the new type.
        tabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                viewPager.setCurrentItem(position);
                if (position == 2) {
                    iconCalendar.setVisibility(View.GONE);
                } else {
                    iconCalendar.setVisibility(View.VISIBLE);
                }

                if (tabIndex != position) {
                    if (null != calendarView) {
                        calendarView.setType(position == 0 ? 2 : 1);
                        calendarView.removeDecorators();
                        calendarView.queryData();
                    }
                    tabIndex = position;
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        // Mirrors the tab handler for swipes. setCurrentItem in the tab handler triggers this
        // callback, and because each handler updates tabIndex, the equality check keeps the
        // calendar from being reloaded twice for one change.
        viewPager.addOnPageChangeListener(new MyPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabLayout.setCurrentTab(position);
                if (position == 2) {
                    iconCalendar.setVisibility(View.GONE);
                } else {
                    iconCalendar.setVisibility(View.VISIBLE);
                }

                if (tabIndex != position) {
                    if (null != calendarView) {
                        calendarView.setType(position == 0 ? 2 : 1);
                        calendarView.removeDecorators();
                        calendarView.queryData();
                    }
                    tabIndex = position;
                }
            }
        });

        textName.setOnClickListener(v -> showFamilyMemberDialog());

        iconCalendar.setOnClickListener(v -> showCalendarPopup());
    }

    /**
     * The pop-up and its calendar are built on the first tap only and reused afterwards. Real
     * metrics give the full display width, including system bars, which becomes the pop-up width.
     */
    private void showCalendarPopup() {
        if (null == calendarPopup) {
            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager()
                    .getDefaultDisplay()
                    .getRealMetrics(metrics);

            calendarView = new PopupCalendarView(requireActivity());
            calendarView.setUserId(userId);
            // Same mapping as the tab listeners: tab 0 asks for type 2, every other tab for type
            // 1.
            calendarView.setType(tabIndex == 0 ? 2 : 1);
            calendarView.queryData();
            calendarView.setClickListener(new PopupCalendarView.ClickListener() {
                @Override
                public void cancel() {
                    // calendarPopup is assigned below, before the pop-up is first shown, so it is
                    // set by the time either callback can fire.
                    calendarPopup.dismiss();
                }

                @Override
                public void sure(CalendarDay start, CalendarDay end) {
                    calendarPopup.dismiss();

                    System.out.println("start=" + start.toString());
                    System.out.println("end=" + end.toString());

                    // The range reaches only pages 0 and 1, whose casts tie those indices to
                    // EcgReportFragment and EcgDataFragment.
                    if (tabIndex == 0) {
                        EcgReportFragment reportFragment = (EcgReportFragment) pageAdapter.getItem(0);
                        reportFragment.calendarTimeSelect(start, end);
                    }

                    if (tabIndex == 1) {
                        EcgDataFragment dataFragment = (EcgDataFragment) pageAdapter.getItem(1);
                        dataFragment.calendarTimeSelect(start, end);
                    }
                }
            });

            calendarPopup = QMUIPopups.popup(requireActivity(), metrics.widthPixels)
                    .preferredDirection(1)
                    .offsetYIfBottom(78)
                    .dimAmount(0.6f)
                    .radius(6)
                    .shadow(true)
                    .arrow(false)
                    .view(calendarView);
        }
        // The pop-up is anchored to the view with id show.
        calendarPopup.show(findView(R.id.show));
    }

    /**
     * Delivered on the main thread. Action 27 refetches the member list and, through flag true,
     * posts event 28 afterwards; action 49 switches the pager to page 1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        if (27 == event.getAction()) {
            System.out.println("CONTACTS_MESSAGE_UPDATE");
            getFamilyUserList(true);
        }

        if (49 == event.getAction()) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * 更新成员界面
     *
     * @param flag 是否需要刷新界面
     */
    private void updateView(boolean flag) {
        // Worked example: for members [A, B, C] with userId equal to B's id the loop sets
        // memberIndex to 1 and the label to B. With no match memberIndex keeps its value, which
        // getFamilyUserList has reset to 0, so the first member is chosen. The empty-list branch
        // needs userModel to be non-null.
        memberListAdapter.notifyDataSetChanged();
        if (userList.size() != 0) {
            for (int i = 0; i < userList.size(); i++) {
                if (null != userId && userId.equals(userList.get(i).userId)) {
                    memberIndex = i;
                    break;
                }
            }
            userId = userList.get(memberIndex).userId;
            textName.setText(userList.get(memberIndex).name);
        } else {
            userId = userModel.userId;
            textName.setText(userModel.name);
        }
        // Posting event 28 with the resolved userId lets listeners reload for that member.
        if (flag) {
            EventBus.getDefault().post(new MsgEvent<>(28, userId));
            memberListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 成员界面弹窗
     */
    private void showFamilyMemberDialog() {
        // Without members a tip is shown and no pop-up is created.
        if (userList.size() == 0) {
            showTips("用户尚未加入家庭账户", 4, 1500);
            return;
        }

        // Built once. The new adapter wraps the same userList, and because it replaces the field,
        // later notifyDataSetChanged calls in updateView reach the list shown in the pop-up.
        if (null == memberPopup) {
            memberListAdapter = new MemberListAdapter(requireContext(), userList);
            AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
                if (null != memberPopup)
                    memberPopup.dismiss();

                // Picking the member already shown only dismisses the pop-up; otherwise the label,
                // userId, calendar data and event 28 all follow the new member.
                if (memberIndex != position) {
                    memberIndex = position;

                    textName.setText(userList.get(position).name);
                    userId = userList.get(position).userId;

                    if (null != calendarView) {
                        calendarView.removeDecorators();
                        calendarView.setUserId(userId);
                        calendarView.queryData();
                    }

                    EventBus.getDefault().post(new MsgEvent<>(28, userId));
                }
            };

            memberPopup = QMUIPopups
                    .listPopup(requireContext(),
                            QMUIDisplayHelper.dp2px(requireContext(), 135),
                            QMUIDisplayHelper.dp2px(requireContext(), 220),
                            memberListAdapter,
                            onItemClickListener)
                    .animStyle(3)
                    .preferredDirection(1)
                    .arrow(false)
                    .radius(4)
                    .shadow(true)
                    .dimAmount(0.4f)
                    .dismissIfOutsideTouch(true)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(requireContext(), 18))
                    .offsetX(QMUIDisplayHelper.dp2px(requireContext(), 18))
                    .skinManager(QMUISkinManager.defaultInstance(requireContext()))
                    .onDismiss(() -> {
                    });
        }

        // The list pop-up is anchored to the name label.
        memberPopup.show(textName);
    }

    /**
     * 获取家庭账户列表
     */
    private void getFamilyUserList(final boolean flag) {
        // Only result code "200" is handled. resultData is reserialised with Gson and parsed as a
        // JSON array, and each object is converted back to a UserModel. An empty array leaves the
        // current list and label untouched, and a non-array payload throws JSONException before
        // the list is cleared.
        ApiRequest.familyUserList(requireActivity(), new HttpSubscriber() {
            @Override
            public void onNext(HttpResult result) {
                if ("200".equals(result.resultCode)) {
                    try {
                        JSONArray jsonArray = new JSONArray(new Gson().toJson(result.resultData));
                        if (jsonArray.length() > 0) {
                            userList.clear();
                            // Resetting to 0 makes updateView fall back to the first member when
                            // the current userId is not in the new list.
                            memberIndex = 0;
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                UserModel model = new Gson().fromJson(
                                        String.valueOf(jsonObject),
                                        new TypeToken<UserModel>() {
                                        }.getType()
                                );
                                System.out.println(model.toString());
                                userList.add(model);
                            }
                            updateView(flag);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the member list on every resume, with flag false, so no event 28 is posted.
        getFamilyUserList(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

}
