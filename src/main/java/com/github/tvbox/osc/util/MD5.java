/*
 * Hashes text into a fixed 32-character hex string. LoginServerTest shows the hash of the login
 * code split in half, the first 16 characters as an AES key and the last 16 as the IV.
 */
package com.github.tvbox.osc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /**
     * @return the MD5 digest of the string's UTF-8 bytes, as 32 lowercase hex digits
     */
    public static String string2MD5(String inStr) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(inStr.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0–255, so %02x prints two digits. For
                // example, byte -1 gives "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
