/*
 * Loads the com.lantatra.sgotp.SgnOtpConfig resource bundle once into a Properties object held by
 * a lazily created single instance, and serves its values by key through getSgOtpProperty. It also
 * builds a device identifier from a network hardware address, which SgnTOTP uses as an OTP seed.
 * SERVER and MOBILE are the values compared against the used property.
 */
package com.lantatra.sgotp.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

public class SgnOtpConfig {
    private static SgnOtpConfig soc;

    public static int SERVER = 0;
    public static int MOBILE = 1;

    private static String debug = "0";

    private Properties properties = null;

    public static SgnOtpConfig getInstance() {
        // soc is assigned before loading so that the nested getSgOtpProperty call gets this
        // instance instead of recursing into getInstance again. Any exception from loading is
        // swallowed.
        if (soc == null) {
            try {
                soc = new SgnOtpConfig();
                soc.loadProperties();
                debug = getSgOtpProperty("debug");
            } catch (Exception ee) {

            }
        }
        return soc;
    }


    private void loadProperties() {
        ResourceBundle res = ResourceBundle.getBundle("com.lantatra.sgotp.SgnOtpConfig");
        properties = new Properties();

        // Copies every bundle key, including keys supplied by a parent bundle, into properties.
        for (Enumeration<String> keys = res.getKeys(); keys.hasMoreElements(); ) {
            String key = keys.nextElement();
            properties.setProperty(key, res.getString(key));
        }
    }

    public String getProperty(String key){
        return this.properties.getProperty(key);
    }

    public static String getSgOtpProperty(String key){
        return getInstance().getProperty(key);
    }

    public static String getMacAddr() {

        String macHex = "";
        try {

            InetAddress ip = InetAddress.getLocalHost();
            if(debug.equalsIgnoreCase("1")) System.out.println("Current IP address : " + ip.getHostAddress());

            NetworkInterface network = NetworkInterface.getByInetAddress(ip);

            // The loopback has no hardware address: take the first interface that has one. With
            // none, the seed is empty.
            byte[] mac = network == null ? null : network.getHardwareAddress();
            for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); mac == null && nis.hasMoreElements(); ) {
                mac = nis.nextElement().getHardwareAddress();
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; mac != null && i < mac.length; i++) {
                // Writes two upper-case hex digits per byte, so a six-byte address gives a
                // 12-character string.
                sb.append(String.format("%02X", mac[i]));
            }
            macHex = sb.toString();
            if(debug.equalsIgnoreCase("1")) System.out.println("Current MAC address : " + macHex);

        } catch (UnknownHostException e) {
            // A lookup failure returns null, not the empty string used when no interface has an
            // address.
            e.printStackTrace();
            return null;
        } catch (SocketException e) {
            e.printStackTrace();
            return null;
        }

        return macHex;
    }


}
