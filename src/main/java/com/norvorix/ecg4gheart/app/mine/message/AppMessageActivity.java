/*
 * Shows the user's paged message list, with pull-to-refresh, load-more, mark-all-read and
 * tap-to-open. Requests go through the presenter, which answers through loadMessageSuccess and
 * messageStateSuccess. pageIndex is the shared state that decides whether a page replaces
 * messageList or extends it. The user id read from the cache in initData is reused by every later
 * request.
 */
package com.norvorix.ecg4gheart.app.mine.message;

import android.content.Intent;
import android.text.TextUtils;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.android.api.JPushInterface;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.report.detail.ReportActivity;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.model.MessageModel;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class AppMessageActivity extends MvpBaseActivity<MessageContract.Presenter> implements MessageContract.View {

    private QMUITopBar topBar;
    private RecyclerView recyclerView;
    private List<MessageModel> messageList;
    private AppMessageAdapter messageAdapter;
    private SmartRefreshLayout refreshLayout;
    /**
     * Page number starting at 1. Refresh resets it to 1 and load-more increments it before each
     * request; loadMessageSuccess reads it to choose between replacing and appending.
     */
    private int pageIndex = 1;
    private String userId;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_recyclerview_bar_with_refresh;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle("我的消息");
        refreshLayout = findView(R.id.refreshLayout);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
    }

    @Override
    protected void initData() {
        userId = ACache.get(this).getString("user_id");
        messageList = new ArrayList<>();
        messageAdapter = new AppMessageAdapter(messageList);
        recyclerView.setAdapter(messageAdapter);

        mPresenter.appMessagePage(userId, pageIndex);
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back)
                .setOnClickListener(v -> {
                    finish();
                });
        // A null model together with the user id requests that every message be marked read. The
        // push badge and notifications are cleared at once, without waiting for the server's
        // answer.
        topBar.addRightTextButton("一键已读", R.id.right).setOnClickListener(v -> {
            mPresenter.messageState(null, userId);
            JPushInterface.setBadgeNumber(this, 0);
            JPushInterface.clearAllNotifications(this);
        });
        refreshLayout.setOnRefreshListener(refreshLayout -> {
            pageIndex = 1;
            mPresenter.appMessagePage(userId, pageIndex);
        });
        refreshLayout.setOnLoadMoreListener(refreshLayout -> {
            ++pageIndex;
            mPresenter.appMessagePage(userId, pageIndex);
        });
        messageAdapter.setOnItemClickListener((adapter, view, position) -> {
            MessageModel item = messageAdapter.getItem(position);
            // Only type "2" messages open a report, built from the message's file name and user
            // id; every tap still marks the message read.
            if ("2".equals(item.type)) {
                ReportModel model = new ReportModel();
                model.fileName = item.fileName;
                model.userId = item.userId;
                Intent intent = new Intent(this, ReportActivity.class);
                intent.putExtra("data", model);
                intent.putExtra("userId", item.userId);
                startActivity(intent);
            }
            // An empty user id asks for only this message to be marked read, with no loading
            // indicator.
            mPresenter.messageState(item, "");
        });
    }

    @Override
    protected MessageContract.Presenter getPresenter() {
        return new MessagePresenter(this);
    }

    @Override
    public void loadMessageSuccess(int total, List<MessageModel> list) {
        // Page 1 means a first load or a refresh, so old rows are dropped; later pages are
        // appended.
        if (pageIndex == 1) {
            messageList.clear();
            refreshLayout.finishRefresh();
        } else {
            refreshLayout.finishLoadMore();
        }
        if (list != null)
            messageList.addAll(list);
        messageAdapter.notifyDataSetChanged();

        // Load-more stays enabled while fewer rows are held than the server's total. For example,
        // total 25 with 20 loaded enables it, and 25 loaded disables it.
        if (messageList.size() < total)
            refreshLayout.setEnableLoadMore(true);
        else
            refreshLayout.setEnableLoadMore(false);
    }

    @Override
    public void messageStateSuccess(MessageModel model, String userId) {
        // An empty user id means a single message was marked, so only that object changes.
        // Otherwise every loaded message is set to read.
        if (TextUtils.isEmpty(userId)) {
            model.isRead = "1";
        } else {
            for (MessageModel messageModel : messageList) {
                messageModel.isRead = "1";
            }
        }
        messageAdapter.notifyDataSetChanged();
    }
}
