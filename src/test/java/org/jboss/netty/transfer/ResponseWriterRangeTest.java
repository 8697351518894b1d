/*
 * Checks ResponseWriter.parseRange against a 10-byte resource. The range helper prints the start
 * and end it returns, or "whole" when it returns null.
 */
package org.jboss.netty.transfer;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResponseWriterRangeTest {
    static String range(String header, long size) {
        ByteRange r = ResponseWriter.parseRange(header, size);
        return r == null ? "whole" : r.start + "-" + r.end;
    }

    @Test
    public void rangeHeaderRules() {
        assertEquals("2-4", range("bytes=2-4", 10));
        assertEquals("5-9", range("bytes=5-", 10));
        // A suffix gives the last bytes (3 gives 7-9), and suffixes or ends past the size are
        // clipped to byte 9. A start past the end gives -1 for both ends.
        assertEquals("7-9", range("bytes=-3", 10));
        assertEquals("0-9", range("bytes=-30", 10));
        assertEquals("8-9", range("bytes=8-99", 10));
        assertEquals("-1--1", range("bytes=10-12", 10));
        assertEquals("whole", range("bytes=4-2", 10));
        assertEquals("whole", range("bytes=0-1,3-4", 10));
        assertEquals("whole", range("items=0-1", 10));
        assertEquals("whole", range("bytes=x-1", 10));
    }
}
