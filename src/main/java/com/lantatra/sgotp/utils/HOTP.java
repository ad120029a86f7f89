package com.lantatra.sgotp.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP one-time password generation and verification.
 */

public class HOTP {

    public String getOTPNumber(String clientIP, String userId, String algorithm, String counter) {
        return null;
    }

    public String getOTPNumber(String clientIP, String userId, String initVector, String algorithm, Long counter) {
        try {
            if (initVector==null ||  "".equals(initVector)) initVector = "8";
            if (algorithm==null ||  "".equals(algorithm)) algorithm = "HmacSHA1";  //minimum standard

            BASE64Encoder base64 = new BASE64Encoder();
            byte[] encodeSeed = base64.encode(SHA256.hash(userId.getBytes(), algorithm)).getBytes();
            int digit = Integer.decode(initVector);
            return(HOTP.generateOTP(encodeSeed, counter , digit , false , -1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean verifyOTPNumber(String clientIP, String userId, String otpString, String algorithm, String counter) {
        return false;
    }

    /**
     * 사용자 인증
     * @param clientIP: 사용자 IP
     * @param threshold: 사용하지 않음.
     * @param resync: 사용하지 않음.
     * @param otpString: 사용자 입력.
     * @param userId: 사용자 seed.
     * @param initVector: OTP 자릿수 (기본 8).
     * @param algorithm: 사용할 해쉬 알고리즘 (기본 HmacSHA1).
     * @param counter: 카운터.
     * @return 인증 성공 여부
     */
    public boolean verifyOTPNumber(String clientIP, int threshold, int resync, String otpString, String userId, String initVector, String algorithm, Long counter) {

        String defaultValue = "";
        if (initVector==null ||  "".equals(initVector)) initVector = "8";
        if (algorithm==null ||  "".equals(algorithm)) algorithm = "HmacSHA1";  //minimum standard

        BASE64Encoder base64 = new BASE64Encoder();
        byte[] encodeSeed = base64.encode(SHA256.hash(userId.getBytes(), algorithm)).getBytes();
        int digit = Integer.decode(initVector);
        try {
            //gen OTP
            defaultValue = HOTP.generateOTP(encodeSeed, counter, digit, false, -1);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if(otpString.equals(defaultValue)) {
            return true;
        }
        return false;
    }

    public boolean verifyOTPNumber(String clientIP, int threshold, int resync, String otpString, String userId, String initVector, String algorithm) {
        return false;
    }

    /**
     * These are used to calculate the check-sum digits.
     */
    private static final int[] doubleDigits =
            { 0, 2, 4, 6, 8, 1, 3, 5, 7, 9 };

    /**
     * Calculates the checksum using the credit card algorithm. This algorithm has the advantage
     * that it detects any single mistyped digit and any single transposition of adjacent digits.
     *
     * @param num the number to calculate the checksum for
     * @param digits number of significant places in the number
     *
     * @return the checksum of <b>num</b>
     */
    public static int calcChecksum(long num, int digits) {
        boolean doubleDigit = true;
        int total = 0;
        while (0 < digits--) {
            int digit = (int) (num % 10);
            num /= 10;
            if (doubleDigit) {
                digit = doubleDigits[digit];
            }
            total += digit;
            doubleDigit = !doubleDigit;
        }
        int result = total % 10;
        if (result > 0) {
            result = 10 - result;
        }
        return result;
    }

    private static final int[] DIGITS_POWER
        // 0 1  2   3    4     5      6       7        8
    = {1, 10,100,1000,10000,100000,1000000,10000000,100000000 };

    public static byte[] hmac_sha1(byte[] keyByte, byte[] valueByte) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA1");
        } catch (NoSuchAlgorithmException ne) {
            mac = Mac.getInstance("HMAC-SHA-1");
        }
        SecretKeySpec signingKey = new SecretKeySpec(keyByte, "RAW");
        mac.init(signingKey);
        return mac.doFinal(valueByte);
    }

    public static String generateOTP(byte[] seed, long counter, int codeDigits, boolean addChecksum, int truncationOffset)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return truncate(hmac_sha1(seed, counterBytes(counter)), codeDigits, addChecksum, truncationOffset);
    }

    /**
     * The counter as 8 big-endian bytes, the message that is hashed.
     */
    static byte[] counterBytes(long counter) {
        byte[] value = new byte[8];
        for (int i = 7; i >= 0; i--) {
            value[i] = (byte) (counter & 0xFF);
            counter >>= 8;
        }
        return value;
    }

    /**
     * The OTP of codeDigits digits (and the check digit when asked) cut from an HMAC, zero-padded.
     */
    static String truncate(byte[] hash, int codeDigits, boolean addChecksum, int truncationOffset) {
        int otp;
        String result;
        int digits = addChecksum ? (codeDigits + 1) : codeDigits;
        // Use truncationOffset when it is in range, otherwise dynamic truncation from the last byte
        int offset = truncationOffset;
        if ((offset < 0) || (offset >= hash.length - 4)) {
            offset = hash[hash.length - 1] & 0xF;
        }
        // put selected bytes into result int
        int binary = ((hash[offset] & 0x7f) << 24)
                | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8)
                | (hash[offset + 3] & 0xff);

        otp = binary % DIGITS_POWER[codeDigits];
        if (addChecksum) {
            otp = (otp * 10) + calcChecksum(otp, codeDigits);
        }
        result = Integer.toString(otp);
        while (result.length() < digits) {
            result = "0" + result;
        }
        return result;
    }

    public String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for(byte b: a)
            sb.append(String.format("%02x ", b&0xff));
        return sb.toString();
    }

}
