package com.selranex.socketjw;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Byte searches over raw request heads and small text helpers.
 */
public final class TextFileUtils {

    public static final byte[] crlf = { 13, 10 };
    public static final byte[] headerEnd = { 13, 10, 13, 10 };
    public static final byte[] hostHeader = { 13, 10, 72, 111, 115, 116, 58, 32 }; // "\r\nHost: "

    private TextFileUtils() {
    }

    /**
     * Index of the first match of pattern lying wholly within data[from, to), or -1.
     */
    public static int indexOfRange(byte[] data, byte[] pattern, int from, int to) {
        int last = Math.min(to, data.length) - pattern.length;
        outer:
        for (int i = Math.max(from, 0); i <= last; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static int indexOfFrom(byte[] data, byte[] pattern, int from) {
        return indexOfRange(data, pattern, from, data.length);
    }

    public static int findWithin(byte[] data, byte[] pattern, int end) {
        return indexOfRange(data, pattern, 0, end);
    }

    /**
     * Decodes data[start, end) with the named charset.
     */
    public static String decode(byte[] data, int start, int end, String charset) {
        return new String(data, start, end - start, Charset.forName(charset));
    }

    /**
     * Undoes the %XX escapes of a request line as UTF-8; '+' stays as it is. Malformed input is
     * returned unchanged.
     */
    public static String decodeText(String text) {
        try {
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * The share of the presumable total memory in use, for the status page.
     */
    public static String memoryDetails(long allocatedMb, long freeMb) {
        long total = allocatedMb + freeMb;
        return "<br />UsedMemory: " + (total > 0 ? allocatedMb * 100 / total : 0) + "%";
    }
}
