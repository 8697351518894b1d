package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Channel helpers: read toggling and the CORS headers of polling replies.
 */
public final class ChannelUtils {

    private ChannelUtils() {
    }

    /**
     * Turns reading on the channel on or off, holding the lock while doing so when one is given.
     */
    public static void setReadable(Channel channel, boolean readable, Object lock) {
        if (lock == null) {
            channel.setReadable(readable);
            return;
        }
        synchronized (lock) {
            channel.setReadable(readable);
        }
    }

    public static void setReadable(Channel channel, boolean readable) {
        setReadable(channel, readable, null);
    }

    /**
     * Allows the web_origin setting, else ("" or "+") the request's Origin (any origin when the
     * request has none) to read the reply. Callers that send credentials add
     * Access-Control-Allow-Credentials themselves.
     */
    public static void addCorsHeaders(HttpRequest request, ChannelHandlerContext ctx, HttpResponse response) {
        String origin = request != null ? request.headers().get("Origin") : null;
        if (NSIOServer.webOrigin.length() > 0 && !NSIOServer.webOrigin.equals("+")) {
            origin = NSIOServer.webOrigin;
        }
        if (origin != null && origin.length() > 0) {
            response.headers().set("Access-Control-Allow-Origin", origin);
        } else {
            response.headers().set("Access-Control-Allow-Origin", "*");
        }
    }
}
