package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.util.CharsetUtil;

import com.Logger;

/**
 * HTTP and WebSocket answers of the socket paths for requests that belong to a running session.
 */
public final class HttpResponder {

    private HttpResponder() {
    }

    /**
     * First text frame "uniqueid<id>" on a relay WebSocket. A running session (already attached by
     * WebSocketServerHandler) gets its id confirmed; otherwise a new relay session is started under
     * id (a fresh id when id is empty).
     */
    public static void handleUniqueId(ChannelHandlerContext ctx, String id, WebSocketClientSession sess) {
        if (sess != null) {
            sess.sendMessage(uniqueIdScript(id), false);
            return;
        }
        if (id.length() == 0) {
            id = WebSocketServerHandler.newUuid();
        }
        if (!validKey(id)) {
            Logger.log("Jwebsockify refused id: " + id);
            ctx.getChannel().write(new TextWebSocketFrame("W.status(\"badid\");"));
            WebSocketServerHandler.closeChannel(ctx.getChannel());
            return;
        }
        WebSocketClientSession newSess = new WebSocketClientSession(ctx, id);
        if (WebSocketServerHandler.jwebsockifySessions.putIfAbsent(id, newSess) != null) {
            // the id was taken meanwhile: this connection gets none
            ctx.setAttachment(null);
            WebSocketServerHandler.closeChannel(ctx.getChannel());
            return;
        }
        WebSocketServerHandler.startWebJwThread(ctx, false, id, newSess);
    }

    /** POST on either xhr-polling path: the body goes to the session, the reply is "1". */
    public static void respondPolling(ChannelHandlerContext ctx, HttpRequest req, ClientSession sess) {
        deliverBody(req, sess);
        reply(ctx, req, HttpResponseStatus.OK, "1");
    }

    /**
     * COMPAT/ or CURPAT/<key>/<read>/: for clients that can only GET, read (URL-encoded) is a
     * message for the session, as is a request body. 404 when the session is unknown.
     */
    public static void respondSession(ChannelHandlerContext ctx, HttpRequest req, ClientSession sess, String read) {
        if (sess == null) {
            reply(ctx, req, HttpResponseStatus.NOT_FOUND, "");
            return;
        }
        if (read.length() > 0) {
            sess.deliver(QueryStringDecoder.decodeComponent(read, CharsetUtil.UTF_8));
        }
        deliverBody(req, sess);
        reply(ctx, req, HttpResponseStatus.OK, "1");
    }

    /** The script that tells the browser its session id. */
    static String uniqueIdScript(String id) {
        return "W.uniqueid(\"" + id + "\");";
    }

    /** Session ids come from newUuid or the browser: letters, digits, '-' and '_', 1-64 chars. */
    static boolean validKey(String id) {
        if (id.length() == 0 || id.length() > 64) {
            return false;
        }
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(Character.isLetterOrDigit(c) && c < 128) && c != '-' && c != '_') {
                return false;
            }
        }
        return true;
    }

    /** "_https" on a TLS connection, else "_http" (see buildWebSocketUrl). */
    static String location(ChannelHandlerContext ctx) {
        if (ctx.getPipeline() instanceof PipelineInfo && ((PipelineInfo) ctx.getPipeline()).sslMode != 0) {
            return "_https";
        }
        return "_http";
    }

    /** Text reply with the CORS/cookie headers, through finishResponse. */
    static void reply(ChannelHandlerContext ctx, HttpRequest req, HttpResponseStatus status, String text) {
        HttpResponse res = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        res.headers().set("Content-Type", "text/plain; charset=UTF-8");
        res.headers().set("Cache-Control", "no-cache");
        ChannelUtils.addCorsHeaders(req, ctx, res);
        res.headers().set("Access-Control-Allow-Credentials", "true");
        res.setContent(ChannelBuffers.copiedBuffer(text, CharsetUtil.UTF_8));
        res.headers().set("Content-Length", res.getContent().readableBytes());
        // the request is answered: chunks or polls must not see it as pending
        if (ctx.getChannel().getAttachment() == req) {
            ctx.getChannel().setAttachment(null);
        }
        WebSocketServerHandler.finishResponse(ctx, req, res);
    }

    private static void deliverBody(HttpRequest req, ClientSession sess) {
        if (req.getContent().readable()) {
            sess.deliver(req.getContent().toString(CharsetUtil.UTF_8));
        }
    }
}
