package com.selranex.socketjw;

import java.net.IDN;

/**
 * A route remembered for a client key in NSIOServer.codecMap, and the IDN label encoder used by
 * NSIOServer.toAsciiHost.
 */
public final class HttpCodec {

    public final String key;
    private volatile Object[] route;

    public HttpCodec(String key, Object[] route) {
        this.key = key;
        this.route = route;
    }

    public void update(Object[] route) {
        this.route = route;
    }

    public Object[] getRoute() {
        return route;
    }

    /**
     * Punycode form of one host label without the "xn--" prefix; an ASCII label comes back
     * unchanged.
     */
    public static String encode(String label) {
        String ascii = IDN.toASCII(label, IDN.ALLOW_UNASSIGNED);
        return !ascii.equals(label) && ascii.startsWith("xn--") ? ascii.substring(4) : ascii;
    }
}
