package com.selranex.socketjw.codec;

import java.util.Base64;

public class Base64Codec {
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    // decodes the leading run of Base64 characters and stops at the first other character
    public static byte[] decode(String text) {
        int end = 0;
        while (end < text.length() && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=".indexOf(text.charAt(end)) >= 0) {
            end++;
        }
        return Base64.getMimeDecoder().decode(text.substring(0, end));
    }
}
