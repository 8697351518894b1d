package com.selranex.socketjw;

import java.util.TimerTask;

/**
 * Removes WebSocket sessions whose browser is gone: a socket.io WebSocket session at once, a relay
 * session when its backend closed or its browser stayed away longer than DETACH_TIMEOUT.
 */
public final class SessionCleanupTask extends TimerTask {
    static final long DETACH_TIMEOUT = 60000L;

    @Override
    public void run() {
        try {
            for (WebSocketSessionHandler sess : WebSocketServerHandler.webSocketSessions.values()) {
                if (sess.tertiaryCtx == null || !sess.tertiaryCtx.getChannel().isOpen()) {
                    WebSocketServerHandler.removeSession(sess);
                }
            }
            long now = System.currentTimeMillis();
            for (WebSocketClientSession sess : WebSocketServerHandler.jwebsockifySessions.values()) {
                if (sess.outboundChannel != null && !sess.outboundChannel.isOpen()) {
                    WebSocketServerHandler.removeSession(sess);
                } else if (sess.channel == null || !sess.channel.isOpen()) {
                    if (sess.detachedSince == 0) {
                        sess.detachedSince = now;
                    } else if (now - sess.detachedSince > DETACH_TIMEOUT) {
                        WebSocketServerHandler.removeSession(sess);
                    }
                }
            }
        } catch (Exception ex) {
            // next run tries again
        }
    }
}
