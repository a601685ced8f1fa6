/*
 * Serializable user profile. Every field is a String except the int isCreate flag, although the
 * sample JSON above sends several of them, such as sex, height and createTime, as numbers and many
 * as null. Code that reads these fields must therefore compare against text and expect null.
 * toString is the only method.
 */
package com.norvorix.ecg4gheart.model;

import java.io.Serializable;

public class UserModel implements Serializable {

    /*"userId": 37,
              "name": null,
              "username": "+8613800000000",
              "phone": null,
              "sex": 0,
              "height": 0,
              "weight": 0,
              "birthday": null,
              "abo": null,
              "rh": null,
              "headPic": null,
              "diseaseHistory": "无,血管炎",
              "heart": null,
              "realName": null,
              "idType": 1,
              "idNumber": null,
              "createTime": 1562728107000*/
    public String userId;
    public String name;
    public String username;//手机号码
    public String phone;
    /**
     * Held as text, so checks compare it with "1" or "2"; the sample value 0 matches neither.
     */
    public String sex;//1-男；2-女
    public String height;
    public String weight;
    public String birthday;
    public String abo;
    public String rh;
    public String headPic;
    /*1:高血压、糖尿病；2:高血压；3:糖尿病；4：无。*/
    public String heart;
    /*真实（绑定）姓名*/
    public String realName;
    /**
     * A String even though the sample sends a number, so compare it as text.
     */
    public String idType;
    public String idNumber;
    /**
     * The sample sends a large number here, but the field keeps it as text, so any date arithmetic
     * has to parse it first.
     */
    public String createTime;
    /*0：没有填个人信息、未加载本地信息*/
    public int isCreate = 0;
    /**
     * The sample value holds several entries separated by commas in one string, so callers split
     * it themselves.
     */
    public String diseaseHistory;

    /**
     * Prints every field except isCreate and diseaseHistory. Each value is quoted, so a null field
     * shows as 'null'.
     */
    @Override
    public String toString() {
        return "UserModel{" +
                "userId='" + userId + '\'' +
                ", name='" + name + '\'' +
                ", username='" + username + '\'' +
                ", phone='" + phone + '\'' +
                ", sex='" + sex + '\'' +
                ", height='" + height + '\'' +
                ", weight='" + weight + '\'' +
                ", birthday='" + birthday + '\'' +
                ", abo='" + abo + '\'' +
                ", rh='" + rh + '\'' +
                ", headPic='" + headPic + '\'' +
                ", heart='" + heart + '\'' +
                ", realName='" + realName + '\'' +
                ", idType='" + idType + '\'' +
                ", idNumber='" + idNumber + '\'' +
                ", createTime='" + createTime + '\'' +
                '}';
    }
}
