package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Starts a server-side session on the xhr-polling path: the first GET is answered with the new
 * session's id (W.uniqueid), and the first message POSTed to the session, the connect line,
 * starts the remote-desktop client (see WebStarter.awaitStart).
 */
public final class PollingStarter implements Runnable {
    private final HttpRequest req;
    private final ChannelHandlerContext ctx;

    public PollingStarter(HttpRequest req, ChannelHandlerContext ctx, String uri) {
        this.req = req;
        this.ctx = ctx;
    }

    public void run() {
        String key = WebSocketServerHandler.newUuid();
        LongPollSession sess = new LongPollSession(ctx, key, req);
        WebSocketServerHandler.pollingSessions.put(key, sess);
        WebSocketServerHandler.sessionsByHandle.put(sess.getHandle(), sess);
        WebSocketServerHandler.sessionIds.put(sess, key);
        // the id, not the placeholder, answers this poll
        sess.clearQueue();
        sess.enqueue(HttpResponder.uniqueIdScript(key), true);
        sess.bindChannel(ctx, req);
        WebStarter.awaitStart(sess, HttpResponder.location(ctx));
    }
}
