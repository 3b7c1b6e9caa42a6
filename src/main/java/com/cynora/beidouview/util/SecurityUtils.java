/*
 * Encrypts a string with password-based PBEWITHMD5andDES and returns uppercase hex. encrypt draws
 * a fresh 8-byte salt, buildSecretKey turns the key string into a SecretKey, and encryptWithSalt
 * runs the cipher and prefixes the hex salt to the hex ciphertext. Failures are logged and surface
 * as null results.
 */
package com.cynora.beidouview.util;

import android.util.Log;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * 安全工具
 */
public class SecurityUtils {

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        } else {
            StringBuffer sb = new StringBuffer(bytes.length * 2);
            for (int i = 0; i < bytes.length; ++i) {
                // Masking with 0xFF maps the signed byte to 0..255, e.g. -1 becomes 255 and prints
                // "FF"; single digits are left-padded, so 10 prints "0A".
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() == 1) {
                    hex = '0' + hex;
                }
                sb.append(hex.toUpperCase());
            }
            return sb.toString();
        }
    }


    /**
     * @param salt       种子
     * @param strKey     密钥
     * @param strPadData 输入字符串
     *
     * @return 输出结果
     */
    public static String encryptWithSalt(byte[] salt, String strKey, String strPadData) {
        String encryptString = null;
        // Null or empty input returns null without touching the cipher.
        if (strPadData == null || strPadData.length() == 0) {
            return null;
        }
        try {
            //生成cipher
            Cipher c = Cipher.getInstance("PBEWITHMD5andDES");
            // Uses the supplied salt with an iteration count of 128.
            c.init(Cipher.ENCRYPT_MODE, buildSecretKey(strKey), new PBEParameterSpec(salt, 128));
            //加密数据
            byte[] enPadData = c.doFinal(strPadData.getBytes("UTF-8"));
            //拼装种子和加密数据的字节数组
            encryptString = bytesToHex(salt) + bytesToHex(enPadData);
        } catch (Exception e) {
            Log.d("SecurityTools", e.toString());
        }
        return encryptString;
    }

    /**
     * 创建密匙
     * @param key 密钥
     * @return 密钥对象
     */
    public static SecretKey buildSecretKey(String key) {
        SecretKey secretKey = null;
        // A null or empty key returns null, as does any exception from the key factory.
        if (key == null || key.length() == 0) {
            return null;
        }
        try {
            // PBEKeySpec parameter ==> PBE 机制加密密钥密码的规范（the password used by the PBE key）
            PBEKeySpec pbeKeySpec = new PBEKeySpec(key.toCharArray());
            // this class can create ... SecretKey objects ==> 基于指定的keyspec规范创建SecretKey
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWITHMD5andDES");
            // ==> generateSecret ==> 从指定规范的密钥material生成一个SecretKey对象
            secretKey = factory.generateSecret(pbeKeySpec);
        } catch (Exception e) {
            Log.d("SecurityTools", e.toString());
        }
        return secretKey;
    }


    /**
     * 生成8字节的种子
     */
    private static byte[] generateSalt() {
        byte[] salt;
        try {
            // 生成一个安全计算的随机数
            SecureRandom saltGen = SecureRandom.getInstance("SHA1PRNG");
            // return a specified number of random bytes.
            salt = new byte[8];
            // If SHA1PRNG is unavailable the catch returns a null salt.
            saltGen.nextBytes(salt);
        } catch (Exception e) {
            salt = null;
            Log.d("SecurityTools", e.toString());
        }
        return salt;
    }

    /**
     * 加密字符串
     *
     * @param field 待加密的字符串
     */
    public static String encrypt(String field) {
        String key = "YOUR_ENCRYPTION_KEY";
        // A new random salt per call means the same field encrypts to different output each time.
        return encryptWithSalt(generateSalt(), key, field);
    }


}
