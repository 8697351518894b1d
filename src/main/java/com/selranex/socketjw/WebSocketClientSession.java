package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import org.jboss.netty.handler.codec.http.websocketx.WebSocketFrame;

import com.Logger;

/**
 * Browser WebSocket relayed to one backend TCP connection ("Jwebsockify"). Backend bytes go to the
 * browser through inQueueHandler as W.rS("<Base64>"); text (or binary frames after the browser
 * sent "binary"); each line the browser sends is Base64 of bytes for the backend, written in order
 * by outQueueHandler. A browser that reconnects with uniqueid<key> is attached again (attach).
 */
public final class WebSocketClientSession extends ClientSession {
    // set while the rest of an oversized fragmented message is being dropped
    public volatile boolean paused = false;
    // first fragment of a text message still being reassembled
    public volatile WebSocketFrame pendingFrame = null;
    // cap in bytes on a reassembled text message, 0 or less for none
    public int bufferSize = NSIOServer.maxWebSocketFrameSize;
    // browser side: its context and channel
    public volatile ChannelHandlerContext inboundCtx;
    public volatile Channel channel;
    // backend side
    public volatile Channel outboundChannel = null;
    public final Object sendLock = new Object();
    public OutboundHandler outboundHandler = null;
    // browser to backend, and backend to browser
    public SendQueue outQueueHandler;
    public WebSocketSendQueue inQueueHandler;
    // pings the browser while the session lives
    public KeepAliveTimer keepAliveTimer = null;
    // true while a browser channel is attached
    public volatile boolean restored = true;
    // true once the browser asked for binary frames
    public volatile boolean binaryFrames = false;
    public volatile boolean webSocketActive = true;
    public volatile boolean writing = false;
    // time the browser side was first seen detached, 0 while attached
    public volatile long detachedSince = 0;
    // frames written to the browser and not yet completed
    private final ConcurrentCounter pendingWrites = new ConcurrentCounter();

    public WebSocketClientSession(ChannelHandlerContext ctx, String key) {
        super(ctx, key);
        inboundCtx = ctx;
        channel = ctx.getChannel();
        ctx.setAttachment(this);
        outQueueHandler = new SendQueue(this);
        inQueueHandler = new WebSocketSendQueue(this);
    }

    /** Opens the backend connection; backend bytes then flow to the browser. */
    public ChannelFuture connect(String host, int port) {
        outboundHandler = new OutboundHandler(this);
        ChannelFuture f = outboundHandler.connect(host, port);
        outboundChannel = f.getChannel();
        keepAliveTimer = KeepAliveTimer.schedule(this, 20000L);
        return f;
    }

    @Override
    public Channel getBackendChannel() {
        return outboundChannel;
    }

    /** Binds a reconnected browser WebSocket to this running session. */
    public void attach(ChannelHandlerContext ctx) {
        synchronized (sendLock) {
            inboundCtx = ctx;
            tertiaryCtx = ctx;
            channel = ctx.getChannel();
            ctx.setAttachment(this);
            pendingWrites.drainPending(pendingWrites.getPending());
            detachedSince = 0;
            restored = true;
        }
        Logger.log("Jwebsockify attached: " + getKey());
        if (outboundChannel != null && outboundChannel.isConnected()) {
            ChannelUtils.setReadable(outboundChannel, true, sendLock);
        }
        inQueueHandler.close();
        outQueueHandler.close();
    }

    /** Frames written to the browser that have not completed yet. */
    public int pendingCount() {
        return pendingWrites.getPending();
    }

    /** Writes one text frame to the browser. */
    public void sendMessage(String msg, boolean polling) {
        Channel ch = channel;
        if (!webSocketActive || ch == null || !ch.isOpen()) {
            return;
        }
        writing = true;
        try {
            pendingWrites.addPending(1);
            ch.write(new TextWebSocketFrame(msg)).addListener(new ChannelFutureListener() {
                public void operationComplete(ChannelFuture future) {
                    pendingWrites.drainPending(1);
                    inQueueHandler.close();
                }
            });
        } catch (Exception ex) {
            pendingWrites.drainPending(1);
            Logger.log("ERROR WHILE WRITING: " + msg.length());
        }
        writing = false;
    }

    @Override
    public void enqueue(String msg, boolean polling) {
        inQueueHandler.enqueue(msg);
    }

    /** Takes what the browser sent: "binary" switches to binary frames, other lines are Base64. */
    @Override
    public void deliver(String msg) {
        String[] lines = FrameParser.parse(msg);
        for (String line : lines) {
            if (line.length() == 0) {
                continue;
            }
            if (line.equals("binary")) {
                binaryFrames = true;
                continue;
            }
            outQueueHandler.enqueue(line);
        }
    }

    @Override
    public void dispose() {
        synchronized (sendLock) {
            if (closed) {
                return;
            }
            closed = true;
            webSocketActive = false;
        }
        if (outboundChannel != null && outboundChannel.isOpen()) {
            outboundChannel.close();
        }
        Channel ch = channel;
        if (ch != null && ch.isOpen()) {
            ch.write(new CloseWebSocketFrame())
                    .addListener(ChannelFutureListener.CLOSE);
        }
        markFinished();
    }
}
