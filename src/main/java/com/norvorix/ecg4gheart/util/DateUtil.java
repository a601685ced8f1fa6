/*
 * Formats dates as strings, and reads gender and birth date from a 15- or 18-digit ID card number
 * by character position. Both ID methods reject any other length with IllegalArgumentException.
 */
package com.norvorix.ecg4gheart.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间相关工具类
 */
public class DateUtil {

    /**
     * Date转String
     */
    public static String getTime(Date date) {
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // threads; it uses the default locale and time zone.
        final SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }

    /**
     * Date转String
     */
    public static String getTime1(Date date) {
        final SimpleDateFormat format= new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return format.format(date);
    }

    /**
     * 通过身份证号判断性别
     * @param idCard
     * @return
     */
    public static String judgeGender(String idCard) throws IllegalArgumentException{

        System.out.println(idCard.length());
        if (!(idCard.length()==18 || idCard.length()==15)) {
            throw new IllegalArgumentException("身份证号长度错误");
        }
        int gender = 0;  //接收性别

        //判断是15还是18
        if(idCard.length() == 18){
            // In an 18-digit number the gender digit is second from the end; in a 15-digit number
            // it is the last digit. Odd gives "男" and even gives "女", so a '7' there gives "男". A
            // non-digit makes parseInt throw NumberFormatException.
            gender = Integer.parseInt(String.valueOf(idCard.charAt(idCard.length() - 2)));
        } else {
            gender = Integer.parseInt(String.valueOf(idCard.charAt(idCard.length() - 1)));
        }
        System.out.println("gender = " + gender);
        if (gender%2==1) {
            return "男";
        }else
            return "女";
    }

    /**
     *  传入身份证号，获取出生日期
     * @param id
     * @return
     */
    public static String countAge(String id){
        if (!(id.length()==18 || id.length()==15)) {
            throw new IllegalArgumentException("身份证号长度错误");
        }
        String date = "";   //用于保存生日
        String y = "";   //接收年份
        String m = "";   //接收月份
        String d = "";   //接收天数
        // For 18 digits the year is at indexes 6 to 9, the month at 10 to 11 and the day at 12 to
        // 13. For 15 digits, a two-digit year at 6 to 7 gets the prefix "19", followed by month
        // and day. For example, "850312" at index 6 of a 15-digit number gives "1985-03-12".
        if(id.length() == 18){
            y = id.substring(6).substring(0, 4);
            m = id.substring(10).substring(0, 2);
            d = id.substring(12).substring(0, 2);
        }else{
            y = "19" + id.substring(6, 8);
            m = id.substring(8, 10);
            d = id.substring(10, 12);
        }
        java.util.Date now = new java.util.Date();
        SimpleDateFormat fy = new SimpleDateFormat("yyyy-MM-dd");
        String nowy = fy.format(now).substring(0, 4);
        String nowm = fy.format(now).substring(5, 7);
        String nowd = fy.format(now).substring(8, 10);
        // Returns the birth date in yyyy-MM-dd form, not an age; the digits are not checked as a
        // real calendar date.
        date = y + "-" + m + "-" + d;
        return date;
    }

}
