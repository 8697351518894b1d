package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;

final class ChannelCloseListener implements ChannelFutureListener {

    private Channel channel = null;

    ChannelCloseListener(Channel c) {
        channel = c;
    }

    /**
     * Re-enables reads once the operation succeeds and the channel is still open. The reference is
     * dropped on first completion, so one listener serves one future.
     */
    @Override
    final public void operationComplete(ChannelFuture future) {
        Channel ch = channel;
        channel = null;
        if (future.isSuccess() && ch.isOpen()) {
            ChannelUtils.setReadable(ch, true);
        }
    }
}
