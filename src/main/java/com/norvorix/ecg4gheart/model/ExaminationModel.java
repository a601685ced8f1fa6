package com.norvorix.ecg4gheart.model;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Physical examination record. itemType 0 is a record row, 1 the trailing "add" row.
 * Serializable, so every PictureModel held in pics must remain serializable.
 */
public class ExaminationModel implements Serializable, MultiItemEntity {

    public int id;
    /*体检时间-"yyyy-MM-dd HH:mm:ss"*/
    public String examinationTime;
    /*体检机构*/
    public String examinationDept;
    /*收缩压*/
    public String sp;
    /*舒张压*/
    public String dp;
    /*空腹血糖*/
    public String fbg;
    /*总胆固醇*/
    public String tc;
    /*高密度脂蛋白*/
    public String hdl;
    /*甘油三酯*/
    public String tg;
    /*尿酸*/
    public String ua;
    public List<PictureModel> pics = new ArrayList<>();

    public int itemType = 0;

    /**
     * Used by Gson, so pics starts as an empty list for records without pictures.
     */
    public ExaminationModel() {
    }

    public ExaminationModel(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public int getItemType() {
        return itemType;
    }
}
