/*
 * Produces time-based one-time passwords whose seed is either a given string or the device MAC
 * address from SgnOtpConfig. A time rounded down to the whole minute and shifted by customTimeZone
 * hours is turned into a hex step string. That string is passed with the digested, Base64-encoded
 * seed to TOTP.generateTOTP. In MOBILE mode the constructor starts a timer that periodically
 * creates the current OTP and checks it with verifySgnOtp. verifySgnOtp searches a window of
 * minutes around standard and moves standard to the minute that matched.
 */
package com.lantatra.sgotp.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class SgnTOTP {

    private static final String TAG = "SgnTOTP";
    int used = 0;
    String hashalg = "HmacSHA1";
    int standard = 0;
    int allowable = 1;
    String returnDigits = "8";
    float customTimeZone = 0;

    static String debug = "0";


    public SgnTOTP() {
        //Read Properties
        this.used = Integer.parseInt(SgnOtpConfig.getSgOtpProperty("used"));
        this.hashalg = SgnOtpConfig.getSgOtpProperty("hashalg");
        this.allowable = Integer.parseInt(SgnOtpConfig.getSgOtpProperty("allowable"));
        this.debug = SgnOtpConfig.getSgOtpProperty("debug");

        // Building an instance with used equal to SgnOtpConfig.MOBILE starts a non-daemon timer
        // thread, which keeps the JVM alive while the timer runs.
        if (used == SgnOtpConfig.MOBILE) {
            sgnOtpMobile();
        }

    }


    /**
     * Only MOBILE
     * Once a minute creates the current OTP and verifies it.
     */
    private void sgnOtpMobile() {
        final int curSec = Calendar.getInstance().get(Calendar.SECOND);
        Timer timer = new Timer(false);
        timer.scheduleAtFixedRate(new TimerTask() {

            // sec starts at the wall-clock second at start-up and drops by one each run. With a
            // start at second 45, the first OTP is made on the 45th run, about 44 seconds in.
            // After that sec is reset to 60, so an OTP is made every 60 runs.
            int sec = curSec;

            @Override
            public void run() {
                if (debug.equalsIgnoreCase("1")) System.out.print(" " + sec);
                sec--;
                if (sec == 0) {
                    if (debug.equalsIgnoreCase("1")) {
                        System.out.println("");
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Log.i(TAG, "Sysdate :" + formater.format(cal.getTime()));
                    }
                    Calendar calendar = Calendar.getInstance();
                    // customTimeZone is in hours, so 9.5 becomes 570 minutes added to the local
                    // time.
                    calendar.add(Calendar.MINUTE,  Math.round(customTimeZone * 60) );
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);

                    long currentTime = calendar.getTimeInMillis();
                    String crypto = createSgnOtp( currentTime);
                    if (debug.equalsIgnoreCase("1")) System.out.println(crypto);
                    verifySgnOtp( crypto, "jdoe");
                    sec = 60;
                }
            }

        }, 0, 1000);

    }

    /**
     * OTP 발행.
     */
    public String createSgnOtp(long unixTime) {

        String seed_key = SgnOtpConfig.getMacAddr();
        if (debug.equalsIgnoreCase("1")) Log.i(TAG, "mobile : seed_key(macaddr) loaded");

        return createSgnOtp(unixTime, seed_key);
    }

    /**
     * 생성된 Key 비교.
     *
     * @param key
     */
    public void verifySgnOtp(String key, String userId) {
        // With standard 0 and allowable 1, the loop tries offsets of -1, 0 and 1 minutes, since
        // end is exclusive.
        int start = standard + (allowable * (-1));
        int end = standard + (allowable + 1);

        for (int i = start; i < end; i++) {
            Calendar calendar = Calendar.getInstance();
            if (debug.equalsIgnoreCase("1")) System.out.println("i : " + i);

            // A minute outside 0 to 59 is normalised by the lenient Calendar, so minute 59 plus 1
            // rolls into the next hour.
            if (i != 0) calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + i);
            calendar.add(Calendar.MINUTE,  Math.round(customTimeZone * 60) );

            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long currentTime = calendar.getTimeInMillis();

            String crypto = createSgnOtp( currentTime);

            if (!crypto.equalsIgnoreCase(key)) {

                if (debug.equalsIgnoreCase("1")) {
                    SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    System.out.println(formater.format(calendar.getTime()));
                    System.out.println(crypto);
                }

            } else {
                // Keeping the matching offset centres the next search window on the clock drift
                // just found.
                this.standard = i;
                if (debug.equalsIgnoreCase("1")) {
                    System.out.println(crypto);
                    Log.i(TAG, "verifySgnOtp. Success !!! : " + i);
                }
                break;
            }
        }
    }

    public String getSgnOtp(String seed_key) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE,  Math.round(customTimeZone * 60) );
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long currentTime = calendar.getTimeInMillis();
        String crypto = createSgnOtp(currentTime, seed_key);
        if (debug.equalsIgnoreCase("1")) System.out.println(crypto);

        return crypto;
    }


    /**
     * OTP 발행.
     */
    private String createSgnOtp(long unixTime, String seed_key) {

        String steps = currentTimeSteps( unixTime);
        if (debug.equalsIgnoreCase("1")) Log.i(TAG, "createSgnOtp. server : seed_key(input key) received");

        BASE64Encoder base64 = new BASE64Encoder();
        String encodeSeed = base64.encode(SHA256.hash(seed_key.getBytes(), hashalg));

        return TOTP.generateTOTP(encodeSeed, steps, returnDigits, hashalg);
    }


    /**
     * @return the number of 30-second time steps since T0 as an upper-case hex string.
     */
    private String currentTimeSteps(long unixTime) {
        // unixTime here comes from getTimeInMillis, so the quotient counts 30-millisecond units:
        // 60000 ms gives 2000, which is returned as "7D0". Because callers zero the seconds, the
        // result changes once per minute.
        long T0 = 0;
        long X = 30;
        long T = (unixTime - T0) / X;
        return Long.toHexString(T).toUpperCase();
    }


    public void setReturnDigits(String returnDigits) {
        this.returnDigits = returnDigits;
    }
}
