/*
 * Encrypts and decrypts UTF-8 text with AES using ECB mode and PKCS5 padding. The key is the UTF-8
 * bytes of a password string, and the ciphertext travels as Base64 text. Both methods use the same
 * transformation, so the output of Encrypt is valid input to decrypt with the same key.
 */
package com.norvorix.ecg4gheart.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * AES 加密操作
     *
     * @param content  待加密内容
     * @param password 加密密码
     * @return 密文（Base64），密码为空或长度不是16位时返回 null
     */
    public static String Encrypt(String content, String password) throws Exception {
        if (password == null) {
            System.out.print("Key为空null");
            return null;
        }
        // The check counts characters, not bytes, so the key is 16 bytes (AES-128) only when every
        // character is a single UTF-8 byte.
        if (password.length() != 16) {
            System.out.print("Key长度不是16位");
            return null;
        }
        byte[] raw = password.getBytes("utf-8");
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");//"算法/模式/补码方式"
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(content.getBytes("utf-8"));
        return Base64Encoder.encode(encrypted);
    }

    /**
     * Checks no key and no input; any exception, such as one for a key byte length AES rejects, is
     * printed and ends in null.
     */
    public static String decrypt(String content, String keyWord) {
        try {
            byte[] privateData = BASE64Decoder.decodeReturnByte(content);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            byte[] key1 = keyWord.getBytes("utf-8");
            SecretKeySpec secretKeySpec = new SecretKeySpec(key1, "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            byte[] original_bytes = cipher.doFinal(privateData);
            return new String(original_bytes, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
