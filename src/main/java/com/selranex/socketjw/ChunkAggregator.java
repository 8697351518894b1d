package com.selranex.socketjw;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.frame.TooLongFrameException;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMessage;

/**
 * Joins the chunks of a request whose Content-Length is at most maxContentLength into one
 * request. Bodies without a length, or longer, pass on as request and chunks (streamed
 * uploads). A HelperBase attached to this handler's context retires it: messages are dropped.
 */
public class ChunkAggregator extends SimpleChannelUpstreamHandler {

    private final int maxContentLength;
    private HttpMessage current = null;

    public ChunkAggregator(int maxContentLength) {
        this.maxContentLength = maxContentLength;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (ctx.getAttachment() instanceof HelperBase) {
            return;
        }
        Object msg = e.getMessage();
        if (msg instanceof HttpMessage) {
            HttpMessage message = (HttpMessage) msg;
            long length = HttpHeaders.getContentLength(message, -1L);
            current = null;
            if (message.isChunked() && length >= 0L && length <= maxContentLength) {
                HttpHeaders.removeTransferEncodingChunked(message);
                message.setChunked(false);
                message.setContent(ChannelBuffers.dynamicBuffer((int) length));
                current = message;
                return;
            }
        } else if (msg instanceof HttpChunk && current != null) {
            HttpChunk chunk = (HttpChunk) msg;
            ChannelBuffer content = current.getContent();
            if (content.readableBytes() + chunk.getContent().readableBytes() > maxContentLength) {
                current = null;
                throw new TooLongFrameException("HTTP content length exceeded " + maxContentLength + " bytes.");
            }
            content.writeBytes(chunk.getContent());
            if (chunk.isLast()) {
                HttpMessage message = current;
                current = null;
                HttpHeaders.setContentLength(message, content.readableBytes());
                Channels.fireMessageReceived(ctx, message, e.getRemoteAddress());
            }
            return;
        }
        ctx.sendUpstream(e);
    }
}
