/*
 * Sends a WebSocket ping over the tertiaryCtx channel of every socket.io session in
 * webSocketSessions, skipping sessions without that context or with a closed channel.
 */
package com.selranex.socketjw;

import java.util.TimerTask;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.websocketx.PingWebSocketFrame;

/**
 * Pings the browser of every socket.io WebSocket session.
 */
public final class PingTask extends TimerTask {

    @Override
    public void run() {
        // An exception ends this run early; the remaining sessions wait for the next run.
        try {
            for (WebSocketSessionHandler sess : WebSocketServerHandler.webSocketSessions.values()) {
                if (sess.tertiaryCtx != null) {
                    Channel ch = sess.tertiaryCtx.getChannel();
                    if (ch.isOpen()) {
                        ch.write(new PingWebSocketFrame());
                    }
                }
            }
        } catch (Exception ex) {
            // next run tries again
        }
    }
}
