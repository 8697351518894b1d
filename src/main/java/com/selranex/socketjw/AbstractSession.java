package com.selranex.socketjw;

import java.util.TimerTask;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * Common part of the XHR-polling sessions LongPollSession and HttpStreamSession. The two name the
 * same operations differently and each overrides one name of every pair; the other name here
 * delegates to it.
 */
public abstract class AbstractSession extends ClientSession {
    // channel of the request the session last took over
    public volatile Channel currentChannel;
    // cleared once when the session closes
    public volatile boolean active = true;
    // set while a response is being written
    public volatile boolean sending = false;
    // text of the last response, for the error log
    public volatile String lastResponse = "";
    public volatile TimerTask scheduledTask = null;
    public volatile SessionMonitor monitor = null;
    // told the session's state (2: a poll is held with nothing to send)
    public volatile ProtocolHandler protocolHandler = null;
    // longest message sent in one polling response; longer ones are split at ';'
    public int maxChunkLength = 65536;

    protected AbstractSession(ChannelHandlerContext ctx, String key) {
        super(ctx, key);
        currentChannel = ctx.getChannel();
    }

    /** Messages waiting for a poll. */
    public abstract int queueSize();

    /** End of a close: the session is finished and its held requests are closed. */
    protected void finishClose() {
        markFinished();
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }
        ChannelHandlerContext ctx = tertiaryCtx;
        if (ctx != null && ctx.getChannel().isOpen()) {
            WebSocketServerHandler.closeChannel(ctx.getChannel());
        }
        Channel ch = currentChannel;
        if (ch != null && ch.isOpen()) {
            WebSocketServerHandler.closeChannel(ch);
        }
    }

    @Override
    public void enqueue(String msg, boolean polling) {
        appendAndFlush(msg, polling);
    }

    public void appendAndFlush(String msg, boolean polling) {
        enqueue(msg, polling);
    }

    public void enqueueParts(Object[] dataBytes, int[] frameNums, String[] dividers, int msgCount, String frameHeader, boolean commandCall) {
        handleBatch(dataBytes, frameNums, dividers, msgCount, frameHeader, commandCall);
    }

    public void handleBatch(Object[] dataBytes, int[] frameNums, String[] dividers, int msgCount, String frameHeader, boolean commandCall) {
        enqueueParts(dataBytes, frameNums, dividers, msgCount, frameHeader, commandCall);
    }

    public ChannelBuffer toBuffer(byte[] data, String divider) {
        return encodeBytes(data, divider);
    }

    public ChannelBuffer encodeBytes(byte[] data, String divider) {
        return toBuffer(data, divider);
    }

    public ChannelBuffer toBufferChain(byte[][] dataChunks, String divider) {
        return encodeByteChunks(dataChunks, divider);
    }

    public ChannelBuffer encodeByteChunks(byte[][] dataChunks, String divider) {
        return toBufferChain(dataChunks, divider);
    }

    public ChannelFuture writeBuffer(ChannelBuffer buf) {
        return encodeBuffer(buf);
    }

    public ChannelFuture encodeBuffer(ChannelBuffer buf) {
        return writeBuffer(buf);
    }

    @Override
    public void dispose() {
        close2();
    }

    public void close2() {
        dispose();
    }

    public ChannelHandlerContext getOutputContext() {
        return getLastContext();
    }

    public ChannelHandlerContext getLastContext() {
        return getOutputContext();
    }

    /** True when a response can be written now. */
    public boolean isWritableNow() {
        return !isBackpressured();
    }

    public boolean isBackpressured() {
        return !isWritableNow();
    }

    /** True when a poll is held on an open channel. */
    public boolean isActive() {
        return isReadyToSend();
    }

    public boolean isReadyToSend() {
        return isActive();
    }

    /** A message the browser sent. */
    @Override
    public void deliver(String msg) {
        enqueueMessage(msg);
    }

    public void enqueueMessage(String msg) {
        super.deliver(msg);
    }
}
