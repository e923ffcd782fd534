/*
 * Encrypts a string with AES in CBC mode with PKCS7 padding, using the platform-default bytes of
 * the key and IV strings, and returns the ciphertext as Base64, or null if any step throws.
 */
package com.github.tvbox.osc.cms;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    /**
     * AES加密
     * @param data   要加密的数据
     * @param key    密钥
     * @param iv   密钥偏移量
     * @return String
     */
    public static String encrypt(String data ,String key ,String iv ){
        try {
            // The key must encode to 16, 24 or 32 bytes and the IV to exactly 16, or init throws
            // and null is returned.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding"); //"算法/模式/补码方式
            SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
            byte[] encrypted = cipher.doFinal(data.getBytes());
            // Base64.DEFAULT breaks long output into lines, so callers that need a single line
            // must strip the newlines.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }
}
