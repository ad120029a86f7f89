package com.lantatra.sgotp.utils;

import java.util.Base64;

/**
 * Bytes of a Base64 text; "" gives an empty array.
 */
public class BASE64Decoder {

    public byte[] decodeBuffer(String val) {
        return Base64.getDecoder().decode(val);
    }
}
