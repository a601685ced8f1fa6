/*
 * Serializable drug entry that is also a MultiItemEntity, so one adapter list can mix row layouts
 * chosen by itemType. The rows hold prescription fields and attached pictures.
 */
package com.norvorix.ecg4gheart.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DrugModel implements Serializable, MultiItemEntity {

    public int id;
    public String treatment;
    public String medicineTime;
    /*药物名-国产*/
    public String drugName;
    /*药物剂量-110/50ml*/
    public String drugDose;
    /*药物数量-包*/
    public String drugNumber;
    /*疗程-周*/
    public String treatmentTotal;
    /*就诊id-本条数据被哪次就诊生成*/
    public int visitingId;
    /**
     * Starts as an empty list rather than null, so callers can add pictures straight away.
     */
    public List<PictureModel> pics = new ArrayList<>();

    public int itemType = 0;

    public DrugModel(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
