/*
 * Hashes byte arrays with SHA-1, SHA-256, SHA-512 or MD5 through MessageDigest, and hash maps an
 * Hmac algorithm name to the digest of the same family. Each digest method catches its own
 * exceptions, prints the stack trace and hands back the input array unchanged instead of a digest,
 * so callers never see a checked exception.
 */
package com.lantatra.sgotp.utils;

import java.security.MessageDigest;

public class SHA256 {
    public static void main(String[] args) {
        String message = "admin123_jdoe";

        BASE64Encoder base64 = new BASE64Encoder();

        byte[] hashsha1 = sha1(message.getBytes());
        base64.encode(hashsha1);

        byte[] hashsha256 = sha256(message.getBytes());
        base64.encode(hashsha256);

        byte[] hashsha512 = sha512(message.getBytes());
        base64.encode(hashsha512);

    }

    public static byte[] sha256(byte[] val) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // digest(val) hashes the whole array in one step, and SHA-256 always yields 32 bytes.
            return md.digest(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static byte[] sha512(byte[] val) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            return md.digest(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static byte[] sha1(byte[] val) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1"); //SHA1
            return md.digest(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * Picks the digest by case-insensitive name, so "hmacsha256" selects sha256. Any other name,
     * including one without the Hmac prefix, gives null, and a null alg throws
     * NullPointerException.
     */
    public static byte[] hash(byte[] val, String alg) {
        if (alg.equalsIgnoreCase("HmacSHA1")) {
            return sha1(val);
        } else if (alg.equalsIgnoreCase("HmacSHA256")) {
            return sha256(val);
        } else if (alg.equalsIgnoreCase("HmacSHA512")) {
            return sha512(val);
        }
        return null;
    }

    public static byte[] aes128(byte[] val) {
        try {
            MessageDigest md = MessageDigest.getInstance("AES128");
            return md.digest(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static byte[] hashmd5(byte[] val) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return md.digest(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }
}
