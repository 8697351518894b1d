package com.selranex.socketjw;

import java.util.LinkedList;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Keeps a copy of the raw bytes received ahead of the HTTP decoder, so a request can be replayed
 * byte for byte to a proxy handler. At most LIMIT bytes are kept; the oldest chunks go first.
 */
public final class HttpCatchHandler extends SimpleChannelUpstreamHandler {

    private static final int LIMIT = 2621440;
    private final LinkedList<byte[]> chunks = new LinkedList<byte[]>();
    private int total = 0;

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
        if (e.getMessage() instanceof ChannelBuffer) {
            ChannelBuffer data = (ChannelBuffer) e.getMessage();
            byte[] copy = new byte[data.readableBytes()];
            data.getBytes(data.readerIndex(), copy);
            synchronized (this) {
                chunks.addFirst(copy);
                total += copy.length;
                while (total > LIMIT && chunks.size() > 1) {
                    total -= chunks.removeLast().length;
                }
            }
        }
        super.messageReceived(ctx, e);
    }

    /**
     * The kept chunks, newest first.
     */
    public synchronized byte[][] getChunks() {
        return chunks.toArray(new byte[chunks.size()][]);
    }

    /**
     * The length of each chunk, in getChunks order.
     */
    public synchronized int[] getChunkSizes() {
        int[] sizes = new int[chunks.size()];
        int i = 0;
        for (byte[] chunk : chunks) {
            sizes[i++] = chunk.length;
        }
        return sizes;
    }

    public synchronized void reset() {
        chunks.clear();
        total = 0;
    }
}
