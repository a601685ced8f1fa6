package com.norvorix.ecg4gheart.model;

public class HabitsModel {

    /*"id": 214,
              "userId": "20",
              "defecation": 2,
              "threeMeals": 1,
              "smoke": "18",
              "smokeYear": 20,
              "drink": 2,
              "taste": 1,
              "meatVegetable": 1,
              "createTime": null,
              "updateTime": null*/
    public int id;
    /**
     * The sample above shows the coded values as numbers, but they are held as strings; compare
     * with "1", "2" and so on.
     */
    public String userId;
    public String defecation;//排便 1: 规律，2: 不规律
    public String threeMeals;//三餐 1: 规律，2: 不规律
    public String smoke;//抽烟 1: 无，2: 吸烟，3: 吸加烟
    public String smokeYear;//吸烟时长
    public String drink;//饮酒 1: 无，2: 轻，3: 重
    public String taste;//口味 1: 淡口，2: 重口
    public String meatVegetable;//荤蔬 1: 多蔬，2: 多荤
    public String createTime;
    public String updateTime;
}
