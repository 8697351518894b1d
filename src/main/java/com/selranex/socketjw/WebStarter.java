package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import com.Logger;

/**
 * Starts a server-side session on a WebSocket of the main socket path: the session is created
 * and attached, the WebSocket handshake answered, the browser told its id (W.uniqueid), and the
 * browser's first message, the connect line "host port [more...]", starts the remote-desktop
 * client (WebSocketServerHandler.startNewRdp).
 */
public final class WebStarter implements Runnable {
    // time the browser has to send the connect line
    static final long START_TIMEOUT = 60000L;
    // cap on one WebSocket frame
    static final int MAX_FRAME = 1310720;
    private final HttpRequest req;
    private final ChannelHandlerContext ctx;
    private final String uri;
    private final boolean persistent;

    /** persistent: keep the session in the SessionRegistry until it is removed. */
    public WebStarter(HttpRequest req, ChannelHandlerContext ctx, String uri, boolean persistent) {
        this.req = req;
        this.ctx = ctx;
        this.uri = uri;
        this.persistent = persistent;
    }

    public void run() {
        String key = WebSocketServerHandler.newUuid();
        // attached before the handshake, so the browser's first frame finds the session
        WebSocketSessionHandler sess = new WebSocketSessionHandler(ctx, key);
        WebSocketServerHandler.webSocketSessions.put(key, sess);
        WebSocketServerHandler.sessionsByHandle.put(sess.getHandle(), sess);
        WebSocketServerHandler.sessionIds.put(sess, key);
        if (persistent) {
            WebSocketServerHandler.sessionRegistry.register(sess);
        }
        if (!handshake(ctx, req, uri)) {
            WebSocketServerHandler.removeSession(sess);
            return;
        }
        Logger.log("WebSocket session started: " + sess.getInfo());
        sess.enqueue(HttpResponder.uniqueIdScript(key), false);
        awaitStart(sess, HttpResponder.location(ctx));
    }

    /**
     * Answers the WebSocket handshake of req (URL from buildWebSocketUrl); the HTTP codecs give
     * way to the WebSocket ones. False, with the channel answered and closed, when it fails.
     */
    static boolean handshake(ChannelHandlerContext ctx, HttpRequest req, String uri) {
        Channel ch = ctx.getChannel();
        ChannelPipeline pipeline = ctx.getPipeline();
        // raw-byte capture and compression are for HTTP only
        if (pipeline.get("httpcatch") != null) {
            pipeline.remove("httpcatch");
        }
        if (pipeline.get("deflater") != null) {
            pipeline.remove("deflater");
        }
        String url = WebSocketServerHandler.buildWebSocketUrl(req, ctx, uri, HttpResponder.location(ctx));
        WebSocketServerHandshakerFactory factory = new WebSocketServerHandshakerFactory(url, null, false, MAX_FRAME);
        WebSocketServerHandshaker handshaker = factory.newHandshaker(req);
        if (handshaker == null) {
            factory.sendUnsupportedWebSocketVersionResponse(ch).addListener(ChannelFutureListener.CLOSE);
            return false;
        }
        ChannelFuture f;
        try {
            f = handshaker.handshake(ch, req);
        } catch (Exception exc) {
            Logger.log("WebSocket handshake refused: " + exc.getMessage());
            HttpResponder.reply(ctx, req, HttpResponseStatus.BAD_REQUEST, "");
            return false;
        }
        ch.setAttachment(null);
        f.awaitUninterruptibly(10000L);
        if (!f.isSuccess()) {
            WebSocketServerHandler.closeChannel(ch);
            return false;
        }
        return true;
    }

    /**
     * Waits for the connect line and starts the remote-desktop client with its space-separated
     * words; removes the session when none comes within START_TIMEOUT or the session ends.
     */
    static void awaitStart(ClientSession sess, String conLoc) {
        long end = System.currentTimeMillis() + START_TIMEOUT;
        while (!sess.closed && System.currentTimeMillis() < end) {
            String msg = sess.takeMessage(end - System.currentTimeMillis());
            if (msg != null && msg.trim().length() > 0) {
                String[] args = WebSocketServerHandler.splitTokens(msg.trim(), ' ');
                // rdplist.bin ("host1;host2;"), when not empty, names the only hosts allowed
                if (NSIOServer.rdpList.length() > 0 && (";" + NSIOServer.rdpList.toLowerCase()).indexOf(";" + NSIOServer.toAsciiHost(args[0]).toLowerCase() + ";") < 0) {
                    Logger.log("Server not in allowed list!");
                    sess.enqueue("W.status(\"error\");", sess instanceof LongPollSession);
                    WebSocketServerHandler.removeSession(sess);
                    return;
                }
                WebSocketServerHandler.startNewRdp(sess, args, conLoc);
                return;
            }
        }
        Logger.log("Session not started in time: " + sess.getInfo());
        WebSocketServerHandler.removeSession(sess);
    }
}
