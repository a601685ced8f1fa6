/*
 * Binds each emergency contact's name and phone into an item row. It registers iconEdit as a
 * clickable child, so AidInfoActivity's onItemChildClick receives taps on that icon.
 */
package com.norvorix.ecg4gheart.app.health;

import androidx.annotation.Nullable;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.EmergencyContacts;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class ContactsListAdapter extends BaseQuickAdapter<EmergencyContacts, BaseViewHolder> {

    public ContactsListAdapter(@Nullable List<EmergencyContacts> data) {
        super(R.layout.item_emergency_contacts, data);
        // Without this registration, taps on iconEdit would not reach the child click listener.
        addChildClickViewIds(R.id.iconEdit);
    }

    @Override
    protected void convert(BaseViewHolder helper, EmergencyContacts item) {
        helper.setText(R.id.textName,item.contactName);
        helper.setText(R.id.textPhone,item.contactPhone);
    }
}
