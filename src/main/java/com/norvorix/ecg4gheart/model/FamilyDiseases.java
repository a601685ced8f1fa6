/*
 * Serializable family-history entry that is also a MultiItemEntity. The itemType fixed by the
 * constructor tells the adapter which row layout to use.
 */
package com.norvorix.ecg4gheart.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;

public class FamilyDiseases implements MultiItemEntity, Serializable {
    public String relationship;
    public String diaease;
    public String id;

    public int itemType = 0;

    @Override
    public int getItemType() {
        return itemType;
    }

    public FamilyDiseases(int itemType) {
        this.itemType = itemType;
    }
}
