/*
 * Real-name verification screen: the user enters a name, picks an ID type from a bottom sheet and
 * types an ID number, and the button hands these to the presenter. On success the presenter calls
 * verifySuccess, which writes the three values into ACache and reruns initData. initData treats a
 * non-empty cached "id_type" as proof of an earlier verification and switches the form to a
 * read-only display; otherwise it shows the tips and the button. The expiry date picker only fills
 * a label, and its value is neither checked nor sent.
 */
package com.norvorix.ecg4gheart.app.account;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.DateUtil;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.Calendar;

public class RealNameAuthActivity extends MvpBaseActivity<RealNameContract.Presenter> implements RealNameContract.View {

    private QMUITopBar topBar;
    private AppCompatEditText edName;
    private AppCompatEditText edIdNumber;
    private TextView textIdType;
    private TextView textIdDate;
    private QMUILinearLayout layoutIdType;
    private QMUILinearLayout layoutIdDate;
    private QMUIBottomSheet idTypeSheet;
    private TimePickerView timePickerView;
    private QMUIRoundButton btnAuth;
    private TextView textRealDone;
    private TextView textTips;

    public String[] idTypeArray;
    /**
     * Codes sent as the ID type, parallel by index to the labels in idTypeArray; the sheet
     * position and the search in realNameDone both rely on this shared order.
     */
    public String[] typeString = new String[]{"idcard","h/m","tw"};
    /**
     * Starts as the first code, so a submit without touching the sheet sends "idcard"; only the
     * sheet's click handler changes it.
     */
    private String idType = "idcard";//证件类型

    @Override
    protected RealNameContract.Presenter getPresenter() {
        return new RealNamePresenter(this);
    }

    @Override
    protected void initView() {
        // Loaded before anything else uses it; onClick reads indexes 0 to 2, so the resource must
        // hold at least three labels.
        idTypeArray = getResources().getStringArray(R.array.array_id_type);
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.realname_auth));
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        edName = findView(R.id.edName);
        edIdNumber = findView(R.id.edIdNumber);
        textIdType = findView(R.id.textIdType);
        textIdDate = findView(R.id.textIdDate);
        layoutIdType = findView(R.id.layoutIdType);
        layoutIdDate = findView(R.id.layoutIdDate);
        btnAuth = findView(R.id.btnAuth);
        textRealDone = findView(R.id.textRealDone);
        textTips = findView(R.id.textTips);
    }

    @Override
    protected void initData() {
        // The cached ID type acts as the verified flag; the cached name and number are read only
        // in the else branch.
        String id_type = ACache.get(this).getString("id_type");
        if(TextUtils.isEmpty(id_type)){
            textRealDone.setVisibility(View.GONE);
            textTips.setVisibility(View.VISIBLE);
            btnAuth.setVisibility(View.VISIBLE);
        }else{
            //已认证过
            UserModel userModel = new UserModel();
            userModel.realName = ACache.get(this).getString("real_name");
            userModel.idNumber = ACache.get(this).getString("id_number");
            userModel.idType = id_type;
            realNameDone(userModel);
        }
    }

    private void realNameDone(UserModel userModel){
        textRealDone.setVisibility(View.VISIBLE);
        textTips.setVisibility(View.GONE);
        btnAuth.setVisibility(View.GONE);
        edName.setText(userModel.realName);
        // show the label matching the stored id type
        int typeIndex = 0;
        // Finds the label for the stored code, bounded by both arrays; e.g. "tw" matches at index
        // 2 and shows idTypeArray[2], while an unknown code keeps index 0 and shows the first
        // label.
        for (int i = 0; i < typeString.length && i < idTypeArray.length; i++) {
            if (typeString[i].equals(userModel.idType)) {
                typeIndex = i;
                break;
            }
        }
        textIdType.setText(idTypeArray[typeIndex]);
        edIdNumber.setText(userModel.idNumber);
        // No date is cached, so the date label is blanked rather than restored.
        textIdDate.setText("");
        // Disabling the fields and both layouts keeps verified data from being edited, since a
        // disabled layout no longer fires the click that opens the sheet or the picker.
        edName.setEnabled(false);
        textIdType.setEnabled(false);
        edIdNumber.setEnabled(false);
        textIdDate.setEnabled(false);
        layoutIdDate.setEnabled(false);
        layoutIdType.setEnabled(false);
    }

    @Override
    protected void initListener() {
        // The activity itself listens to all three views, and onClick dispatches on the view id.
        btnAuth.setOnClickListener(this);
        layoutIdType.setOnClickListener(this);
        layoutIdDate.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_realname_auth;
    }

    @Override
    public void verifySuccess(String realName, String idType, String idNumber) {
        // Writing id_type is what sends the next initData down the verified branch, which then
        // shows these cached values read-only.
        ACache.get(this).put("id_type",idType);
        ACache.get(this).put("id_number",idNumber);
        ACache.get(this).put("real_name",realName);
        initData();
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.layoutIdType){
            // Built once on the first tap and reused afterwards.
            if(idTypeSheet == null){
                idTypeSheet = new QMUIBottomSheet.BottomListSheetBuilder(this)
                        .setGravityCenter(true)
                        .setTitle(getString(R.string.select_id_type))
                        .addItem(idTypeArray[0])
                        .addItem(idTypeArray[1])
                        .addItem(idTypeArray[2])
                        .setGravityCenter(true)
                        .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                            dialog.dismiss();
                            // The same position indexes both arrays, so the shown label and the
                            // sent code stay paired.
                            textIdType.setText(idTypeArray[position]);
                            idType = typeString[position];
                            System.out.println(idType);
                        })
                        .build();
            }
            idTypeSheet.show();
        }
        if(v.getId() == R.id.layoutIdDate){
            // Built lazily like the sheet, so its date range is fixed at the first tap.
            if(timePickerView == null){
                //时间选择器
                Calendar start_date = Calendar.getInstance();
                Calendar end_date = Calendar.getInstance();
                // The end date is thirty years on, with the month lowered by one and the same day;
                // e.g. from 15 March the range ends on 15 February thirty years later. Calendar is
                // lenient, so lowering January rolls into December of the year before.
                end_date.set(start_date.get(Calendar.YEAR)+30,start_date.get(Calendar.MONTH)-1,start_date.get(Calendar.DAY_OF_MONTH));
                timePickerView = new TimePickerBuilder(this, (date, v1) -> {
                    // The chosen date only updates the label; nothing stores it or passes it to
                    // verify.
                    textIdDate.setText(DateUtil.getTime(date));
                }).setRangDate(start_date,end_date)
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorGray))
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .build();
            }
            timePickerView.show();
        }
        if(v.getId() == R.id.btnAuth){
            // Checks run in the order name, ID type label, ID number, and the first empty one
            // shows its toast and stops the submit.
            String realName = edName.getText().toString().trim();
            if(TextUtils.isEmpty(realName)){
                ToastUtil.showToast(this,getString(R.string.input_you_real_name));
                return;
            }
            // This tests the shown label, while the request sends the idType field.
            if(TextUtils.isEmpty(textIdType.getText().toString())){
                ToastUtil.showToast(this,getString(R.string.select_id_type));
                return;
            }
            String idNumber = edIdNumber.getText().toString().trim();
            if(TextUtils.isEmpty(idNumber)){
                ToastUtil.showToast(this,getString(R.string.input_identification_number));
                return;
            }
            // Sends the trimmed name and number; the screen changes only once the presenter calls
            // verifySuccess.
            mPresenter.verify(this,realName,idType,idNumber);
        }
    }

}
