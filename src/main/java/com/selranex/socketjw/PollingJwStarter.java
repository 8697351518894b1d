package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

/**
 * Starts a relay session on the alternate xhr-polling path: opens the backend connection to this
 * client's route and answers the first GET with the session's id (W.uniqueid), or with 502 when
 * the backend can't be reached.
 */
public final class PollingJwStarter implements Runnable {
    private final HttpRequest req;
    private final ChannelHandlerContext ctx;

    public PollingJwStarter(HttpRequest req, ChannelHandlerContext ctx, String uri) {
        this.req = req;
        this.ctx = ctx;
    }

    public void run() {
        String key = WebSocketServerHandler.newUuid();
        HttpStreamSession sess = new HttpStreamSession(ctx, key, req);
        WebSocketServerHandler.pollingJwByKey.put(key, sess);
        WebSocketServerHandler.pollingJwByHandle.put(sess.getHandle(), sess);
        WebSocketServerHandler.sessionIds.put(sess, key);
        Object[] route = WebJwStarter.route(ctx);
        if (!WebJwStarter.connect(sess.connect((String) route[0], ((int[]) route[1])[0]), sess)) {
            HttpResponder.reply(ctx, req, HttpResponseStatus.BAD_GATEWAY, "");
            WebSocketServerHandler.removeSession(sess);
            return;
        }
        HttpResponder.reply(ctx, req, HttpResponseStatus.OK, HttpResponder.uniqueIdScript(key));
    }
}
