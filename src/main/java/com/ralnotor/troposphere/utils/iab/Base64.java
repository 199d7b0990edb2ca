package com.ralnotor.troposphere.utils.iab;

/**
 * Base64 text of bytes, for the store's key material.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
