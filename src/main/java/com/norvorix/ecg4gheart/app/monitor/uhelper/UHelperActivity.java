/*
 * Lets the user report symptoms for the bound device using a multi-select symptom grid, a
 * single-select grid of four fixed durations and a free-text remark. On confirm, checkData
 * validates the choices, stores the symptom string, duration item and remark in fields, shows
 * loading and asks the device over BLE for its file name. The reply arrives as an EventBus
 * message, and onMsgEvent then passes everything to the presenter along with the cached MAC
 * address. A successful upload closes the screen.
 */
package com.norvorix.ecg4gheart.app.monitor.uhelper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.ble.BLEManager;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.event.FileNameEvent;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.model.DataModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UHelperActivity extends MvpBaseActivity<UHelperContract.Presenter> implements UHelperContract.View{

    private ImageView imgHelp;
    private RecyclerView recyclerView1, recyclerView2;
    private UHelperAdapter helperAdapter1, helperAdapter2;
    private QMUIRoundButton btnSure;
    private EditText edText;
    private List<DataModel> list1, list2;

    /**
     * MAC address of the bound device, read from ACache in initData and sent with each upload.
     */
    private String mac = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration must be in place before checkData sends the BLE request, or the file name
        // reply would be missed; onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected UHelperContract.Presenter getPresenter() {
        return new UHelperPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_u_helper;
    }

    @Override
    protected void initView() {
        btnSure = (QMUIRoundButton) findView(R.id.btnSure);
        edText = (EditText) findView(R.id.edText);
        imgHelp = (ImageView) findView(R.id.imgHelp);

        recyclerView1 = (RecyclerView) findView(R.id.recyclerView1);
        recyclerView2 = (RecyclerView) findView(R.id.recyclerView2);
        recyclerView1.setLayoutManager(new GridLayoutManager(this, 4));
        recyclerView2.setLayoutManager(new GridLayoutManager(this, 4));

    }

    @Override
    protected void initData() {
        mac = ACache.get(this).getAsString("mac_bind");
        list1 = new ArrayList<>();
        list2 = new ArrayList<>();

        // Duration choices are built locally, and the chosen item's index field is what gets sent
        // as the duration.
        list2.add(new DataModel(1, "一过性"));
        list2.add(new DataModel(2, "15分钟内"));
        list2.add(new DataModel(3, "30分钟内"));
        list2.add(new DataModel(4, "大于1小时"));

        helperAdapter1 = new UHelperAdapter(this, list1);
        recyclerView1.setAdapter(helperAdapter1);
        helperAdapter2 = new UHelperAdapter(this, list2);
        recyclerView2.setAdapter(helperAdapter2);

        mPresenter.catalogListByName("心护士小助手症状");
    }

    @Override
    protected void initListener() {
        imgHelp.setOnClickListener((view) -> startActivity(new Intent(this, UHelpDescActivity.class)));
        // Symptoms are multi-select: each tap flips the item's checked flag and redraws only that
        // cell.
        helperAdapter1.setOnItemClickListener((adapter, view, position) -> {
            DataModel model = (DataModel) adapter.getItem(position);
            model.checked = !model.checked;
            helperAdapter1.notifyItemChanged(position);
        });

        helperAdapter2.setOnItemClickListener((adapter, view, position) -> {
            DataModel model = (DataModel) adapter.getItem(position);
            // Durations are single-select: the previously chosen item, remembered in model, is
            // unchecked before the tapped one is checked, and the whole grid is redrawn because
            // two cells change.
            if (this.model != null) {
                this.model.checked = false;
            }
            model.checked = true;
            this.model = model;
            helperAdapter2.notifyDataSetChanged();
        });

        btnSure.setOnClickListener((view) ->
                checkData()
        );

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(MsgEvent event) {
        switch (event.getAction()) {
            // the device answered the file name request sent in checkData()
            case 836:
                FileNameEvent fileNameEvent = (FileNameEvent) event.getT();
                String name = fileNameEvent.name;
                // symptom, mModel and remark were set by checkData just before the file name
                // request, and the returned name goes in as the deviceId argument.
                mPresenter.addUserSymptom(mac, name, symptom, mModel.index, remark);
                break;
        }
    }

    private DataModel mModel = null;

    private String symptom = "";
    private String remark = "";
    private void checkData() {
        mModel = null;
        symptom = "";

        List<DataModel> list = new ArrayList<>();
        for (DataModel dataModel : list1) {
            if (dataModel.checked) {
                list.add(dataModel);
            }
        }
        if (list.size() == 0) {
            ToastUtil.showToast("请选择不适症状");
            return;
        }

        // The first checked duration is taken; the single-select handler keeps at most one
        // checked.
        for (DataModel dataModel : list2) {
            if (dataModel.checked) {
                mModel = dataModel;
                break;
            }
        }
        if (mModel == null) {
            ToastUtil.showToast("请选择持续时间");
            return;
        }
        // Joins the chosen labels with commas and then drops the last one, so items labelled A and
        // B give "A,B," and then "A,B". The earlier empty check ensures the string is never empty
        // here.
        for (DataModel dataModel : list) {
            symptom = symptom + dataModel.arg1 + ",";
        }
        symptom = symptom.substring(0, symptom.length() - 1);
        remark = edText.getText().toString().trim();

        showLoading();
        // The upload continues in onMsgEvent once the device replies, and loading stays visible
        // until the presenter reports back.
        BLEManager.getInstance().getFileNameCommand();
    }

    @Override
    public void addUserSymptomSuccess() {
        hideLoading();
        ToastUtil.showToast(getString(R.string.operation_succeeded));
        finish();
    }

    @Override
    public void addUserSymptomError(String error) {
        hideLoading();

        // A blank error only hides loading and shows no toast.
        if (!TextUtils.isEmpty(error)) {
            ToastUtil.showToast(error);
        }
    }

    @Override
    public void catalogListByNameSuccess(List<DataModel> list) {
        // Replaces the symptom choices in place, which also drops any checked state from earlier
        // items.
        list1.clear();
        list1.addAll(list);
        helperAdapter1.notifyDataSetChanged();
    }

    /**
     * The duration item last tapped in the grid, kept only so the next tap can uncheck it;
     * checkData reads the checked flags instead.
     */
    private DataModel model;
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}
