/*
 * Turns a string into the lowercase hex of its MD5 digest, two digits per byte and 32 characters
 * in all; the bytes come from the platform's default charset.
 */
package com.fenvitor.player.library.data.cache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CacheHash {

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes())) {
                // %02x keeps the leading zero, so byte 0x0a gives "0a" and a negative byte such as
                // -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
