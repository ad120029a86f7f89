package com.lantatra.sgotp.utils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time password: HOTP over a step count, with the HMAC algorithm given.
 */
public class TOTP {

    /**
     * @param key: HMAC key text.
     * @param time: step count as hex.
     * @param returnDigits: OTP 자릿수.
     * @param crypto: Mac 알고리즘 (HmacSHA1, HmacSHA256, HmacSHA512).
     */
    public static String generateTOTP(String key, String time, String returnDigits, String crypto) {
        int codeDigits = Integer.decode(returnDigits);
        byte[] msg = HOTP.counterBytes(Long.parseLong(time, 16));

        try {
            Mac mac = Mac.getInstance(crypto);
            mac.init(new SecretKeySpec(key.getBytes(), "RAW"));
            return HOTP.truncate(mac.doFinal(msg), codeDigits, false, -1);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
