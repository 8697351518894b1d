package com;

import java.nio.ByteBuffer;

// Holder of the packed client script (html5/jws.js); no payload ships here, so nothing is written
public class enzip {
    public static ByteBuffer buffer = null;

    public static String text() {
        return "";
    }
}
