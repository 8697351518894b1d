package com.selranex.socketjw;

import java.util.Timer;
import java.util.TimerTask;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;

/**
 * Per-session keep-alive on a shared timer: a WebSocket relay session pings its browser, an HTTP
 * stream session sends its keep-alive message (sendKeepAlivePing).
 */
public final class KeepAliveTimer extends TimerTask {
    private static final Timer timer = new Timer("KeepAliveTimer", true);
    private final ClientSession session;

    private KeepAliveTimer(ClientSession session) {
        this.session = session;
    }

    /** Starts a keep-alive for the session, running every periodMs. */
    public static KeepAliveTimer schedule(ClientSession session, long periodMs) {
        KeepAliveTimer task = new KeepAliveTimer(session);
        timer.schedule(task, periodMs, periodMs);
        return task;
    }

    @Override
    public void run() {
        try {
            if (session instanceof HttpStreamSession) {
                ((HttpStreamSession) session).sendKeepAlivePing();
            } else if (session instanceof WebSocketClientSession) {
                Channel ch = ((WebSocketClientSession) session).channel;
                if (ch != null && ch.isOpen()) {
                    ch.write(new PingWebSocketFrame());
                }
            }
        } catch (Exception ex) {
            // next run tries again
        }
    }
}
