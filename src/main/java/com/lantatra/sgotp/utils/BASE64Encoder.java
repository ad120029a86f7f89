package com.lantatra.sgotp.utils;

import java.util.Base64;

/**
 * Base64 text of a byte array.
 */
public class BASE64Encoder {

    public String encode(byte[] val) {
        return Base64.getEncoder().encodeToString(val);
    }
}
