/*
 * MD5 digests of UTF-8 text as hexadecimal strings, used to sign requests to outside services.
 */
package kd.fi.er.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of UTF-8 text as hexadecimal strings, used to sign requests to outside services.
 */
public class MD5 {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MD5() {
    }

    /**
     * Lowercase hexadecimal MD5 of the text; null text is digested as the empty string.
     */
    public static String md5crypt(String text) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        char[] chars = new char[digest.length * 2];
        for (int i = 0; i < digest.length; i++) {
            chars[2 * i] = HEX[(digest[i] >> 4) & 0xF];
            chars[2 * i + 1] = HEX[digest[i] & 0xF];
        }
        return new String(chars);
    }

    /**
     * Uppercase hexadecimal MD5 of the text, the form used for signatures and cache keys.
     */
    public static String getMD5Sign(String text) {
        return md5crypt(text).toUpperCase();
    }
}
