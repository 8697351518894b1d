/*
 * Counts the bytes of ChannelBuffer writes that have been requested but not completed. Each write
 * adds to the count, and its future's listener subtracts it again on success, failure or cancel.
 * Reading on the channel stops above HIGH and resumes below LOW.
 */
package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;

/**
 * First handler of a pipeline ("traffic"): counts the bytes written but not yet sent, and stops
 * reading from the peer while more than HIGH bytes wait, until they drop below LOW.
 */
public final class WriteThrottleHandler extends SimpleChannelDownstreamHandler {

    private static final int HIGH = 4194304;
    private static final int LOW = 1048576;
    private int pending = 0;
    private boolean paused = false;

    @Override
    public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        // Messages of other types pass through uncounted.
        if (e.getMessage() instanceof ChannelBuffer) {
            final int size = ((ChannelBuffer) e.getMessage()).readableBytes();
            final Channel channel = e.getChannel();
            update(channel, size);
            e.getFuture().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) {
                    update(channel, -size);
                }
            });
        }
        super.writeRequested(ctx, e);
    }

    private void update(Channel channel, int delta) {
        boolean pause;
        synchronized (this) {
            pending += delta;
            // The gap between the two marks gives hysteresis. At 5 MB pending, reading stops, and
            // it restarts only once completions bring the count under 1 MB. Any count between the
            // marks returns without touching the channel.
            if (!paused && pending > HIGH) {
                paused = pause = true;
            } else if (paused && pending < LOW) {
                paused = pause = false;
            } else {
                return;
            }
        }
        ChannelUtils.setReadable(channel, !pause);
    }
}
