package com.nokia.nac;

import java.security.MessageDigest;

/**
 * Hex digests of strings: SHA-1 for the IMEI, MD5 for session ids and the UUID.
 */
class HashUtil {

    static String getSHA1(String text) {
        return digest("SHA-1", text);
    }

    static String getHash(String text) {
        return digest("MD5", text);
    }

    private static String digest(String algorithm, String text) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                hex.append(Integer.toHexString((hash[i] & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (Exception e) {
            // Both algorithms and UTF-8 are always available.
            throw new RuntimeException(e.getMessage());
        }
    }
}
