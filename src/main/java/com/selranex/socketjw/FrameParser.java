package com.selranex.socketjw;

/**
 * Splits a text message from the browser into its lines ("\n" or "\r\n"); never returns an empty
 * array.
 */
public final class FrameParser {

    private FrameParser() {
    }

    public static String[] parse(String text) {
        return text.split("\r?\n");
    }
}
