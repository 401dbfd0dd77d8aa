package com.jalnolix.gsservices.utils;

import android.util.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The encoding of the SDK's payloads and cache files: XOR with the key, Base64, then URL
 * encoding (the alt form leaves the URL step out). The key parts are blank, and with no key the
 * XOR step is left out.
 */
public class Hasher {
    private static final String keyPartA = "", keyPartB = "", keyPartC = "", keyPartD = "";

    private static byte[] xor(byte[] data) {
        byte[] key = (keyPartC + keyPartB + keyPartA + keyPartD).getBytes(StandardCharsets.UTF_8);
        if (key.length > 0)
            for (int i = 0; i < data.length; i++)
                data[i] ^= key[i % key.length];
        return data;
    }

    public static String encodeAlt(String rawData) {
        return Base64.encodeToString(xor(rawData.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decodeAlt(String encoded) {
        return new String(xor(Base64.decode(encoded, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /** "" when the data cannot be encoded. */
    public static String encode(String rawData) {
        try {
            return URLEncoder.encode(encodeAlt(rawData), "UTF-8");
        } catch (Exception e) {
            Logger2.error("Hasher: encode failed: " + e.getMessage());
            return "";
        }
    }

    /** "" when the data is no encoded text. */
    public static String decode(String encoded) {
        try {
            return decodeAlt(URLDecoder.decode(encoded, "UTF-8"));
        } catch (Exception e) {
            Logger2.error("Hasher: decode failed: " + e.getMessage());
            return "";
        }
    }

    /** A 64-bit hash of the text that stays the same across runs (a seed, a key set's id). */
    public static long hash(String text) {
        long h = 1125899906842597L;
        for (int i = 0; i < text.length(); i++)
            h = 31 * h + text.charAt(i);
        return h;
    }
}
