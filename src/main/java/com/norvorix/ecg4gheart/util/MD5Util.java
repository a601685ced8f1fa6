/*
 * Computes lowercase hexadecimal MD5 digests of strings and builds random alphanumeric strings of
 * a given length.
 */
package com.norvorix.ecg4gheart.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

/**
 * MD5工具类
 */
public class MD5Util {

    /**
     * md5加密
     * @param pwd 原字符串密码
     * @return 密文密码
     */
    public static String md5(String pwd) {
        // Null or empty input returns "" rather than the digest of an empty string.
        if (TextUtils.isEmpty(pwd)) {
            return "";
        }
        try {
            //拿到一个MD5转换器（如果想要SHA1参数换成”SHA1”）
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            //输入的字符串转换成字节数组
            byte[] inputByteArray = pwd.getBytes();
            //inputByteArray是输入字符串转换得到的字节数组
            byte[] outputByteArray = messageDigest.digest(inputByteArray);
            //转换并返回结果，也是字节数组，includes16 elements
            // 字符数组转换成字符串返回
            int len = outputByteArray.length;
            String str = "";
            for (int i = 0; i < len; i++) {
                // Masking with 0xFF makes the byte unsigned, and single-digit results get a
                // leading zero, so 0x0A becomes "0a". The 16 digest bytes therefore always give 32
                // characters.
                int num = outputByteArray[i] & 0xFF;
                String hexStr = Integer.toHexString(num);
                if (hexStr.length() == 1) {
                    hexStr = "0" + hexStr;
                }
                str += hexStr;
            }
            return str;
        } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
        }
        // Reached only when the MD5 algorithm is unavailable.
        return "";
    }
    /**
     * 获得指定长度的随机字符串
     * @return 随机字符串
     */
    public static String getRandomString(int length){
        // The alphabet has 62 characters (a to z, A to Z, 0 to 9), each picked with equal chance;
        // a length of zero or less gives "".
        String str = "abcdefghijklmnopqrstuvwxyz";
        str += str.toUpperCase();
        str += "0123456789";

        StringBuffer sb = new StringBuffer();
        for(int i=0; i<length; i++){
            sb.append(str.charAt(new Random().nextInt(str.length())));
        }
        return sb.toString();
    }


}
