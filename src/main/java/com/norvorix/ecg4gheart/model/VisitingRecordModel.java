package com.norvorix.ecg4gheart.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Visit (就诊) record. itemType 0 is a record row, 1 the trailing "add" row.
 * Serializable, so every PictureModel held in pics must remain serializable.
 */
public class VisitingRecordModel implements Serializable, MultiItemEntity {

    public int id;
    /*就诊时间-"yyyy-MM-dd HH:mm:ss"*/
    public String visitingTime;
    /*就诊机构*/
    public String visitingInstitution;
    /*科室*/
    public String department;
    /*病情描述*/
    public String illnessDescription;
    /*诊断结果*/
    public String diagnosticResult;
    public List<PictureModel> pics = new ArrayList<>();

    public int itemType = 0;

    /**
     * Used by Gson, so pics starts as an empty list for records without pictures.
     */
    public VisitingRecordModel() {
    }

    public VisitingRecordModel(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
