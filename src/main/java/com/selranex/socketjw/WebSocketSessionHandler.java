package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;

/**
 * socket.io WebSocket session: text frames from the browser are delivered to the session's worker
 * (takeMessage), and enqueue sends text frames back.
 */
public final class WebSocketSessionHandler extends ClientSession {
    // set while the rest of an oversized fragmented message is being dropped
    public volatile boolean paused = false;
    // first fragment of a text message still being reassembled
    public volatile WebSocketFrame pendingFrame = null;
    // cap in bytes on a reassembled text message, 0 or less for none
    public int bufferSize = NSIOServer.maxWebSocketFrameSize;
    private final FlowControl flowControl;

    public WebSocketSessionHandler(ChannelHandlerContext ctx, String key) {
        super(ctx, key);
        ctx.setAttachment(this);
        flowControl = new FlowControl(ctx.getChannel());
    }

    @Override
    public FlowControl getFlowControl() {
        return flowControl;
    }

    @Override
    public void enqueue(String msg, boolean polling) {
        ChannelHandlerContext ctx = tertiaryCtx;
        if (ctx != null && ctx.getChannel().isOpen()) {
            ctx.getChannel().write(new TextWebSocketFrame(msg));
        }
    }

    @Override
    public void dispose() {
        if (closed) {
            return;
        }
        markFinished();
        flowControl.close();
        ChannelHandlerContext ctx = tertiaryCtx;
        if (ctx != null) {
            Channel ch = ctx.getChannel();
            if (ch.isOpen()) {
                WebSocketServerHandler.closeChannel(ch);
            }
        }
    }
}
