/*
 * Produces counter-based one-time passwords from a seed string. The seed is digested with the
 * configured algorithm and Base64-encoded, and the bytes of that encoded text become the HMAC-SHA1
 * key that HOTP.generateOTP applies to the counter. Settings come from SgnOtpConfig when an
 * instance is built.
 */
package com.lantatra.sgotp.utils;

import android.util.Log;

public class SgnHOTP {

    private static final String TAG = "SgnHOTP";
    int used = 0;
    String hashalg = "HmacSHA1";
    int standard = 0;
    int allowable = 1;
    String returnDigits = "8";
    int generatecount = 0;

    static String debug = "0";


    /**
     * Reads used, hashalg, allowable and debug from the config, and a missing used or allowable
     * value makes parseInt throw NumberFormatException. debug is static, so each new instance
     * overwrites it for all instances.
     */
    public SgnHOTP() {
        //Read Properties
        this.used = Integer.parseInt(SgnOtpConfig.getSgOtpProperty("used"));
        this.hashalg = SgnOtpConfig.getSgOtpProperty("hashalg");
        this.allowable = Integer.parseInt(SgnOtpConfig.getSgOtpProperty("allowable"));
        this.debug = SgnOtpConfig.getSgOtpProperty("debug");
    }

    public String getSgnHOtp(String seed_key , long counter) {
        String crypto = createSgnHOtp(seed_key , counter);
        if(debug.equalsIgnoreCase("1")) System.out.println(crypto);
        return crypto;
    }

    /**
     * HOTP 발행.
     */
    private String createSgnHOtp (String seed_key, long counter) {
        if(debug.equalsIgnoreCase("1")) Log.i(TAG, "createSgnHOtp. server : seed_key(input key) received");

        BASE64Encoder base64 = new BASE64Encoder();
        String encodeSeed = base64.encode(SHA256.hash(seed_key.getBytes() , hashalg));

        String crypto = "";
        try {
            // With returnDigits above 8, the digit table in HOTP.truncate is indexed out of range,
            // and the exception is caught below so that null is returned.
            crypto = HOTP.generateOTP(encodeSeed.getBytes() , counter , Integer.parseInt(returnDigits) , false, -1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return crypto;
    }

    /**
     * Returns the number of 30-second time steps since t0 as an upper-case hex string.
     */
    private String currentTimeSteps(long unixTime) {
        final long t0 = 0;
        long X = 30;
        return Long.toHexString((unixTime - t0) / X).toUpperCase();

    }

    public void setReturnDigits(String returnDigits) {
        this.returnDigits = returnDigits;
    }
}
