package com.selranex.socketjw;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.util.CharsetUtil;

import com.Logger;

/**
 * Sits ahead of the HTTP handlers and ends the connection on an exception while active; an
 * inactive one passes exceptions on. With reply set (a pipeline with an HTTP decoder), a request
 * the decoder or aggregator rejects gets "400 Bad Request" first.
 */
public final class HttpErrorHandler extends SimpleChannelUpstreamHandler {

    public volatile boolean active = true;
    private final boolean reply;

    public HttpErrorHandler() {
        this(false);
    }

    public HttpErrorHandler(boolean reply) {
        this.reply = reply;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
        if (!active) {
            super.exceptionCaught(ctx, e);
            return;
        }
        Throwable cause = e.getCause();
        if (!(cause instanceof IOException)) {
            Logger.log("HTTP error: " + cause);
        }
        if (!e.getChannel().isConnected() || cause instanceof ClosedChannelException) {
            return;
        }
        if (reply && (cause instanceof TooLongFrameException || cause instanceof IllegalArgumentException)) {
            // written from this handler's position, so no HTTP encoder after it sees the bytes
            ChannelFuture future = Channels.future(e.getChannel());
            future.addListener(ChannelFutureListener.CLOSE);
            Channels.write(ctx, future, ChannelBuffers.copiedBuffer(
                    "HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n", CharsetUtil.US_ASCII));
            return;
        }
        e.getChannel().close();
    }
}
