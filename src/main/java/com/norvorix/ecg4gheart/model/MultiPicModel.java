/*
 * Picture entry for multi-type lists: getItemType returns the itemType fixed at construction, and
 * picAddress holds the picture path.
 */
package com.norvorix.ecg4gheart.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

public class MultiPicModel implements MultiItemEntity {
    public int id;
    //相对路径
    public String picAddress;

    public int itemType = 0;

    @Override
    public int getItemType() {
        return itemType;
    }

    public MultiPicModel(int itemType) {
        this.itemType = itemType;
    }
}
