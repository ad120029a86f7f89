package com.lantatra.sgotp.utils;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password over a step count.
 */
public class TOTP {

    private static final int[] DIGITS_POWER
        // 0 1  2   3    4     5      6       7        8
    = {1, 10,100,1000,10000,100000,1000000,10000000,100000000 };

    /**
     * @param key: HMAC key text.
     * @param time: step count as hex.
     * @param returnDigits: OTP 자릿수.
     * @param crypto: Mac 알고리즘 (HmacSHA1, HmacSHA256, HmacSHA512).
     */
    public static String generateTOTP(String key, String time, String returnDigits, String crypto) {
        int codeDigits = Integer.decode(returnDigits);
        long steps = Long.parseLong(time, 16);
        byte[] msg = new byte[8];
        for (int i = 7; i >= 0; i--) {
            msg[i] = (byte) (steps & 0xFF);
            steps >>= 8;
        }

        byte[] hash;
        try {
            Mac mac = Mac.getInstance(crypto);
            mac.init(new SecretKeySpec(key.getBytes(), "RAW"));
            hash = mac.doFinal(msg);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }

        int offset = hash[hash.length - 1] & 0xf;
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);

        String result = Integer.toString(binary % DIGITS_POWER[codeDigits]);
        while (result.length() < codeDigits) {
            result = "0" + result;
        }
        return result;
    }
}
