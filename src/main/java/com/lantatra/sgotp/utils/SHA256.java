package com.lantatra.sgotp.utils;

import java.security.MessageDigest;

public class SHA256 {
    public static void main(String[] args) {
        String message = "admin123_jdoe";

        BASE64Encoder base64 = new BASE64Encoder();

        byte[] hashsha1 = hash1(message.getBytes());
        base64.encode(hashsha1);

        byte[] hashsha256 = hash2(message.getBytes());
        base64.encode(hashsha256);

        byte[] hashsha512 = hash3(message.getBytes());
        base64.encode(hashsha512);

    }

    public static byte[] hash2(byte[] val) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static byte[] hash3(byte[] val) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            return md.digest(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static byte[] hash1(byte[] val) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1"); //SHA1
            return md.digest(val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    public static byte[] hash(byte[] val, String alg) {
        if (alg.equalsIgnoreCase("HmacSHA1")) {
            return hash1(val);
        } else if (alg.equalsIgnoreCase("HmacSHA256")) {
            return hash2(val);
        } else if (alg.equalsIgnoreCase("HmacSHA512")) {
            return hash3(val);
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
