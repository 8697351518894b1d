package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;

import com.Logger;

/**
 * Starts a relay session on a browser WebSocket: tells the browser its id (W.uniqueid) and opens
 * the backend connection to this client's route (route()); a failed connect ends the session.
 */
public final class WebJwStarter implements Runnable {
    // time allowed for the backend connect
    static final long CONNECT_TIMEOUT = 15000L;
    private final ChannelHandlerContext ctx;
    private final String id;
    private final WebSocketClientSession sess;

    /** coreFile is not used: the callers pass false. id is the session's key. */
    public WebJwStarter(ChannelHandlerContext ctx, boolean coreFile, String id, WebSocketClientSession sess) {
        this.ctx = ctx;
        this.id = id;
        this.sess = sess;
    }

    public void run() {
        sess.sendMessage(HttpResponder.uniqueIdScript(id), false);
        Object[] route = route(ctx);
        if (!connect(sess.connect((String) route[0], ((int[]) route[1])[0]), sess)) {
            sess.sendMessage("W.status(\"noconnect\");", false);
            WebSocketServerHandler.removeSession(sess);
        } else {
            // data the browser sent while the backend connected
            sess.outQueueHandler.start();
        }
    }

    /**
     * Backend of a relay for this client: the route CLI (or the front door) chose for its address
     * in codecMap, else rdpHost:rdpPort. Returns { host, int[] { port } }.
     */
    static Object[] route(ChannelHandlerContext ctx) {
        ChannelPipeline p = ctx.getPipeline();
        if (p instanceof PipelineInfo) {
            PipelineInfo info = (PipelineInfo) p;
            HttpCodec codec = NSIOServer.codecMap.get("1" + (NSIOServer.balancedIpCheckDisabled ? "127.0.0.1" : info.remoteHost) + info.localAddress);
            if (codec != null && codec.getRoute() != null) {
                return codec.getRoute();
            }
        }
        return new Object[] { NSIOServer.rdpHost, new int[] { NSIOServer.rdpPort } };
    }

    /** Waits for the backend connect; false (logged) when it failed. */
    static boolean connect(ChannelFuture f, ClientSession sess) {
        f.awaitUninterruptibly(CONNECT_TIMEOUT);
        if (!f.isSuccess()) {
            Logger.log("Relay connect failed for " + sess.getKey() + ": " + f.getCause());
            return false;
        }
        return true;
    }
}
