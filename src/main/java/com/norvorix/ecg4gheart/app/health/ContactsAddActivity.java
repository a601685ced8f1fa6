/*
 * Adds or edits one emergency contact. An EmergencyContacts extra named contacts switches the
 * screen to edit mode and sets the title, button text and fields from it; without that extra the
 * screen adds a new contact. Save checks both fields and then calls the add or the update
 * endpoint. A 200 reply returns RESULT_OK, so AidInfoActivity reloads the contact list.
 */
package com.norvorix.ecg4gheart.app.health;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.EmergencyContacts;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;

import java.util.HashMap;
import java.util.Map;

/**
 * 紧急联系人添加编辑页面
 */
public class ContactsAddActivity extends BaseActivity {
    private QMUITopBar topBar;
    private EditText editName,editPhone;
    private QMUIRoundButton btnSave;
    /**
     * Non-null only in edit mode. checkData uses it to choose update over add, and updateContacts
     * reads its id.
     */
    private EmergencyContacts contacts;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_contacts_add;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        editName = findView(R.id.editName);
        editPhone = findView(R.id.editPhone);
        btnSave = findView(R.id.btnSave);
    }

    @Override
    protected void initData() {
        if (getIntent().hasExtra("contacts")){
            // The extra is cast to EmergencyContacts, so the caller must put that type under
            // contacts, as AidInfoActivity does.
            contacts = (EmergencyContacts) getIntent().getSerializableExtra("contacts");
            topBar.setTitle(getString(R.string.edit_emergency_contact));
            btnSave.setText(getString(R.string.save));
            editName.setText(contacts.contactName);
            editPhone.setText(contacts.contactPhone);
        }else {
            topBar.setTitle(getString(R.string.add_emergency_contact));
            btnSave.setText(getString(R.string.add));
        }
    }

    @Override
    protected void initListener() {
        // 返回
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> finish());
        // 确定
        btnSave.setOnClickListener(v -> {
            checkData();
        });
    }

    private void checkData() {
        String name = editName.getText().toString();
        String phone = editPhone.getText().toString();
        // Name and phone must both be non-empty. The phone format is not checked, so any text
        // passes.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(phone)){
            ToastUtil.showToast(this,getString(R.string.name_or_phone_not_null));
            return;
        }
        if (contacts == null){
            addContacts(name,phone);
        }else {
            updateContacts(name,phone);
        }
    }

    private void addContacts(String name, String phone) {
        // Add sends only contactName and contactPhone, with no id.
        Map<String,Object> params = new HashMap<>();
        params.put("contactName",name);
        params.put("contactPhone",phone);
        ApiRequest.addEmergencyContact(this, params, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                hideLoading();
                // On a non-200 reply the screen stays open with the typed values, shows no message
                // and sets no result.
                if ("200".equals(result.resultCode)){
                    Toast.makeText(ContactsAddActivity.this, getString(R.string.operation_succeeded), Toast.LENGTH_SHORT).show();
                    // RESULT_OK is what makes AidInfoActivity refetch; closing without it leaves
                    // that screen unchanged.
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
    }

    private void updateContacts(String name, String phone) {
        Map<String,Object> params = new HashMap<>();
        // The id of the contact passed in is sent with the edited name and phone so the update
        // targets that record.
        params.put("id",contacts.id);
        params.put("contactName",name);
        params.put("contactPhone",phone);
        ApiRequest.updateEmergencyContact(this, params, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                hideLoading();
                if ("200".equals(result.resultCode)){
                    Toast.makeText(ContactsAddActivity.this, getString(R.string.operation_succeeded), Toast.LENGTH_SHORT).show();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }
        });
    }
}
