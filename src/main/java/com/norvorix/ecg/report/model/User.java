/*
 * Process-wide user session state kept in static fields: tokens, profile values and the access_id
 * that is sent as userId with the news request and the shop URL. Weight and sex hold defaults
 * until overwritten.
 */
package com.norvorix.ecg.report.model;

import java.io.Serializable;

public class User implements Serializable {

    public static String access_token;
    public static String token_type;
    public static String refresh_token;
    public static String expires_in;

    public static String nickname;
    public static String icon;
    public static String access_id;
    public static String access_id1;

     public static int weight=60;
     public static String height;
     public static String sex="男";
     public static String birsday;
     public static String userId;
     public static String abo;
     public static String  userPhone;
     public static String rh;
     public static String userEmail;

}
