/*
 * Shows a user's first-aid card. Phone, sex, birthday and avatar come from the cached user_model
 * object in initData. Blood type, allergy, family diseases, current medication and emergency
 * contacts arrive later from AidInfoPresenter through the View callbacks. initData also builds the
 * contacts list and adapter before asking the presenter to load, and initListener relies on that
 * adapter already existing. Adding or editing a contact opens ContactsAddActivity for a result,
 * and any RESULT_OK reloads the whole card.
 */
package com.norvorix.ecg4gheart.app.health;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.model.AidMessageModel;
import com.norvorix.ecg4gheart.model.CurrentMedication;
import com.norvorix.ecg4gheart.model.EmergencyContacts;
import com.norvorix.ecg4gheart.model.FamilyDiseases;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 急救信息
 */
public class AidInfoActivity extends MvpBaseActivity<AidInfoContract.Presenter> implements AidInfoContract.View, OnItemChildClickListener {
    private QMUITopBar topBar;
    private TextView bloodType, disease, medication, allergy, textPhone, textAge, textSex;
    private ImageView userImage, addContacts;
    private RecyclerView recyclerView;
    private ContactsListAdapter listAdapter;
    /**
     * Same instance passed to listAdapter. Reloads refill it in place, and its size drives the
     * four-contact limit in initListener.
     */
    private List<EmergencyContacts> contactsList;
    private UserModel userModel;

    @Override
    protected AidInfoContract.Presenter getPresenter() {
        return new AidInfoPresenter(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_first_aid_info;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.first_aid_info));
        bloodType = findView(R.id.bloodType);
        disease = findView(R.id.disease);
        medication = findView(R.id.medication);
        allergy = findView(R.id.allergy);
        textPhone = findView(R.id.textPhone);
        textAge = findView(R.id.textAge);
        userImage = findView(R.id.userImage);
        addContacts = findView(R.id.addContacts);
        textSex = findView(R.id.textSex);
        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
        userModel = (UserModel) ACache.get(this).getAsObject("user_model");
        if (!TextUtils.isEmpty(userModel.phone)){
            // The greedy middle group backs off to leave exactly four trailing digits, so
            // 12345678901 becomes 123****8901 and 1234567 becomes 123****4567. A number with fewer
            // than seven digits gives no match and is shown unmasked.
            String phone = userModel.phone;
            // 用正则把phone前3位和后4位之间的数字替换成****
            phone = phone.replaceAll("(\\d{3})\\d*(\\d{4})", "$1****$2");
            textPhone.setText(phone);
        }


        // Sex and birthday are shown as cached; textAge gets the birthday string itself, not a
        // computed age.
        textSex.setText(userModel.sex);

        // 设置出生日期
        textAge.setText(userModel.birthday);


        // 设置头像
        if (!TextUtils.isEmpty(userModel.headPic)) {

            String headPicUrl = userModel.headPic;
            // 如果头像地址不是以http开头,就拼接图片服务器地址
            if (!headPicUrl.startsWith("http")) {
                // Only paths that do not start with http get the image host prefix; https
                // addresses also start with http and are kept as they are.
                headPicUrl = "https://images.heartapp.example/" + headPicUrl;
            }

            // The default man icon covers both loading and a failed load, matching the branch used
            // when no avatar is set.
            Glide.with(this)
                    .load(headPicUrl)
                    .circleCrop()
                    .placeholder(R.mipmap.icon_user_man)
                    .error(R.mipmap.icon_user_man)
                    .into(userImage);
        }else {
            userImage.setImageResource(R.mipmap.icon_user_man);
        }

        contactsList = new ArrayList<>();
        listAdapter = new ContactsListAdapter(contactsList);
        recyclerView.setAdapter(listAdapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(this,DividerItemDecoration.VERTICAL));
        mPresenter.firstAidMessage(this);
    }

    @Override
    protected void initListener() {
        listAdapter.setOnItemChildClickListener(this);
        addContacts.setOnClickListener(v ->{
            // Counts 0 to 3 open the add screen; at 4 only the toast shows. The count is that of
            // the last loaded contacts.
            if (contactsList.size() < 4){
                Intent intent = new Intent(this,ContactsAddActivity.class);
                startActivityForResult(intent, 123);
            }else {
                Toast.makeText(this, "最多只能添加4个联系人", Toast.LENGTH_SHORT).show();
            }

        });
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> finish());
    }

    @Override
    public void loadAidInfoSuccess(AidMessageModel model) {
        bloodType.setText(model.abo);
        // A null allergy shows as --, while a null blood type is passed to setText as it is.
        allergy.setText(model.anaphylaxis == null ? "--" : model.anaphylaxis);
    }

    @Override
    public void loadContactSuccess(List<EmergencyContacts> contacts) {
        // The list is cleared and refilled rather than reassigned, which keeps the instance the
        // adapter was built with. An empty result clears all rows.
        contactsList.clear();
        contactsList.addAll(contacts);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void loadDiseasesSuccess(List<FamilyDiseases> list) {
        StringBuilder stringBuilder = new StringBuilder();
        // Each name is followed by two spaces, so diseases A and B render as "A  B  ". An empty
        // list builds an empty string, which leaves the previous text in place; the medication
        // line below works the same way.
        for (FamilyDiseases familyDiseases : list) {
            stringBuilder.append(familyDiseases.diaease).append("  ");
        }
        if (!TextUtils.isEmpty(stringBuilder.toString())){
            disease.setText(stringBuilder.toString());
        }
    }

    @Override
    public void loadMedicationSuccess(List<CurrentMedication> list) {
        StringBuilder stringBuilder = new StringBuilder();

        for (CurrentMedication currentMedication : list) {
            stringBuilder.append(currentMedication.drugName).append("  ");
        }
        if (!TextUtils.isEmpty(stringBuilder.toString())){
            medication.setText(stringBuilder.toString());
        }
    }

    @Override
    public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // Only taps on iconEdit, the single child view the adapter registers, do anything. The
        // tapped contact goes as the contacts extra, which puts ContactsAddActivity in edit mode.
        EmergencyContacts emergencyContacts = (EmergencyContacts) adapter.getItem(position);
        if (view.getId() == R.id.iconEdit){
            Intent intent = new Intent(this,ContactsAddActivity.class);
            intent.putExtra("contacts",emergencyContacts);
            startActivityForResult(intent,456);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode is not checked, so results from both add (123) and edit (456) refresh the
        // card alike. Anything but RESULT_OK skips the reload.
        if (resultCode != Activity.RESULT_OK) return;

        mPresenter.firstAidMessage(this);
    }
}
