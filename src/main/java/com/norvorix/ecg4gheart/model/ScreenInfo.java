package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

public class ScreenInfo implements Serializable {
    /*id	筛查id
    age	年龄
    female	性别(0 = 男，1 = 女)
    sbp	收缩压
    dbp	舒张压
    fbg	空腹血糖
    hdl	高密度脂蛋白
    ace	服用抗高血压药
    drk	饮酒
    smk	吸烟
    tc	总胆固醇*/

    public int id;
    public int age;
    /**
     * The notes above call this field female, with 0 for male and 1 for female.
     */
    public int sex;
    public int sbp;
    public int dbp;
    public double fbg;
    public double hdl;
    public int ace;
    public int drink;
    public int smoke;
    public double tc;
}
