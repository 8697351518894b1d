package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * A request on the alternate socket path that starts a relay session: a GET on xhr-polling
 * (polling) starts an HttpStreamSession; otherwise the WebSocket handshake is answered, and the
 * browser's first frame "uniqueid<id>" starts or rebinds the relay (HttpResponder.handleUniqueId).
 */
public final class JwRequestHandler implements Runnable {
    private final ChannelHandlerContext ctx;
    private final HttpRequest req;
    private final String uri;
    private final boolean polling;

    /** extra is not used: the callers pass null. */
    public JwRequestHandler(ChannelHandlerContext ctx, HttpRequest req, String uri, boolean polling, Object extra) {
        this.ctx = ctx;
        this.req = req;
        this.uri = uri;
        this.polling = polling;
    }

    public void run() {
        if (polling) {
            WebSocketServerHandler.startPollingJwThread(req, ctx, uri);
        } else {
            WebStarter.handshake(ctx, req, uri);
        }
    }
}
