/*
 * Caches the app's on/off switches in static fields, parsed from string values in the SGOTP_INFO
 * preferences. WriteToProperty updates only the stored value, so ReadToProperty must run again
 * before the fields reflect it.
 */
package com.lantatra.sgotp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's switches, kept in the SharedPreferences "SGOTP_INFO".
 */
public class SgotpProperties {

    public static boolean isSimpled = false;
    public static boolean isCapLock = false;
    public static boolean isEvent = false;
    public static boolean islock = false;
    public static boolean istouchid = false;

    private static SharedPreferences pref() {
        return SGApplication.getContext().getSharedPreferences("SGOTP_INFO", Context.MODE_PRIVATE);
    }

    public static void ReadToProperty() {
        SharedPreferences pref = pref();
        // Boolean.parseBoolean gives false for any text other than "true" in any case, so a
        // missing key reads as off.
        isSimpled = Boolean.parseBoolean(pref.getString("SGOTP_IS_OTP_SIMPLIFIED", "false"));
        isCapLock = Boolean.parseBoolean(pref.getString("SGOTP_IS_CAPLOCK", "false"));
        isEvent = Boolean.parseBoolean(pref.getString("SGOTP_IS_OTP_EVENT", "false"));
        islock = Boolean.parseBoolean(pref.getString("SGOTP_IS_PC", "false"));
        istouchid = Boolean.parseBoolean(pref.getString("SGOTP_IS_FP", "false"));
    }

    public static void WriteToProperty(String key, String value) {
        // commit writes synchronously, so a ReadToProperty right after this call sees the new
        // value.
        pref().edit().putString(key, value).commit();
    }
}
