/*
 * Shows the current user's family account. A header shows the family name, the icon and three
 * interpretation counters, and below it is a list of bound members that can be unbound. initData
 * builds the list and the header, then asks the presenter for family info. loadFamilyInfoSuccess
 * fills the list and requests interpretation counts for the listed user ids; those counts come
 * back through interpretSuccess. Creating a family or adding a member opens another screen for a
 * result. Any successful change reloads the info and posts a MsgEvent carrying 27 on the default
 * EventBus.
 */
package com.norvorix.ecg4gheart.app.family;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.model.FamilyInfoModel;
import com.norvorix.ecg4gheart.model.UserModel;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.gson.Gson;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FamilyInfoActivity extends MvpBaseActivity<FamilyInfoContract.Presenter> implements FamilyInfoContract.View, OnItemClickListener, OnItemChildClickListener {

    private QMUITopBar topBar;
    private QMUIRoundButton btnMemberAdd;
    private RecyclerView recyclerView;

    /**
     * Backing list shared with memberAdapter. It is changed in place and followed by
     * notifyDataSetChanged, so it must not be swapped for a new list.
     */
    private List<UserModel> userList;
    private FamilyAdapter memberAdapter;
    private InfoHeaderView headerView;

    @Override
    protected FamilyInfoContract.Presenter getPresenter() {
        return new FamilyInfoPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_account_family;
    }

    @Override
    protected void initView() {

        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.family_account));
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());

        btnMemberAdd = findView(R.id.btnMemberAdd);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
        userList = new ArrayList<>();
        memberAdapter = new FamilyAdapter(this, userList);
        recyclerView.setAdapter(memberAdapter);

        // Inflated without a parent. Its btnCreate button goes to onClick, so an account with no
        // members can start creating a family.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_family_empty_view, null);
        view.findViewById(R.id.btnCreate).setOnClickListener(this);
        memberAdapter.setEmptyView(view);

        headerView = new InfoHeaderView(this);
        memberAdapter.addHeaderView(headerView);

        // Must run after the adapter and header are built, because the success callback writes to
        // both.
        mPresenter.familyInfo(this);
    }

    @Override
    protected void initListener() {
        btnMemberAdd.setOnClickListener(this);
        memberAdapter.setOnItemClickListener(this);
        memberAdapter.setOnItemChildClickListener(this);
    }

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    public static final int FAMILY_CREATE_SUCCESS = 10;
    public static final int FAMILY_MEMBER_SUCCESS = 11;

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // The empty view's create button and the add-member button both arrive here, and each
        // opens its own screen for a result under its own request code.
        if (view.getId() == R.id.btnCreate) {
            Intent intent = new Intent(this, FamilyCreateActivity.class);
            startActivityForResult(intent, FAMILY_CREATE_SUCCESS);
        }
        if (view.getId() == R.id.btnMemberAdd) {
            Intent intent = new Intent(this, FamilyMemberActivity.class);
            startActivityForResult(intent, FAMILY_MEMBER_SUCCESS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled child screen changes nothing. For either request code, an OK result reloads
        // family info and posts the same event.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == FAMILY_CREATE_SUCCESS) {
            mPresenter.familyInfo(this);
            MsgEvent<Integer> event = new MsgEvent<>(27);
            EventBus.getDefault().post(event);
        }
        if (requestCode == FAMILY_MEMBER_SUCCESS) {
            mPresenter.familyInfo(this);
            MsgEvent<Integer> event = new MsgEvent<>(27);
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        UserModel model = (UserModel) adapter.getItem(position);
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // Only the unbind control reacts. The confirmation dialog dismisses itself and then calls
        // the presenter's unbind with the tapped member.
        if (view.getId() == R.id.textUnbind) {
            UserModel model = (UserModel) adapter.getItem(position);
            new QMUIDialog.MessageDialogBuilder(this)
                    .setTitle(model.name)
                    .setMessage("确定进行解绑操作吗？")
                    .addAction(getString(R.string.cancel), (dialog, index) -> dialog.dismiss())
                    .addAction(0, getString(R.string.sure), QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                        dialog.dismiss();
                        mPresenter.unbind(this, model);
                    }).create().show();
        }
    }

    @Override
    public void loadFamilyInfoSuccess(FamilyInfoModel infoModel, List<UserModel> users) {
        btnMemberAdd.setVisibility(View.VISIBLE);
        headerView.setInfoData(infoModel);
        userList.clear();
        userList.addAll(users);
        memberAdapter.notifyDataSetChanged();
        // At most three members can be added through this screen. With 2 users the add button is
        // enabled and cyan; with 3 or more it is disabled and gray.
        if (users.size() < 3) {
            btnMemberAdd.setEnabled(true);
            btnMemberAdd.setBackgroundColor(getResources().getColor(R.color.cyan));
        } else {
            btnMemberAdd.setEnabled(false);
            btnMemberAdd.setBackgroundColor(getResources().getColor(R.color.gray));
        }
        // Counts are requested only after the member list is known, because the request is keyed
        // by every listed userId. An empty member list still sends an empty id list.
        List<String> userIds = new ArrayList<>();
        //查询解读次数
        for (UserModel user : users) {
            userIds.add(user.userId);
        }
        System.out.println(new Gson().toJson(userIds));
        mPresenter.dataInterpret(this, userIds);
    }

    @Override
    public void loadFamilyInfoError() {
        // Hides the add button when no family data could be loaded.
        btnMemberAdd.setVisibility(View.GONE);
    }

    @Override
    public void unbidSuccess(UserModel model) {
        // Drops the member locally so the list updates at once, then reloads from the server,
        // which also refreshes the counters, and posts the change event.
        userList.remove(model);
        memberAdapter.notifyDataSetChanged();
        mPresenter.familyInfo(this);
        MsgEvent<Integer> event = new MsgEvent<>(27);
        EventBus.getDefault().post(event);
    }

    @Override
    public void interpretSuccess(int total, int count, int left) {
        headerView.setInterpretData(total, count, left);
    }
}
