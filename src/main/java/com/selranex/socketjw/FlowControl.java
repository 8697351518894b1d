package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

/**
 * Queue of items received on a channel (HTTP chunks of an upload) for a consumer thread; pauses
 * the channel's reads while too many bytes are pending. The role of
 * org.jboss.netty.transfer.ChunkQueue, for the socket paths.
 */
public final class FlowControl {
    public final ConcurrentLinkedQueue<Object> chunks = new ConcurrentLinkedQueue<Object>();
    // 1 once the last chunk was queued
    public volatile int lastReceived = 0;
    public volatile boolean closed = false;
    public volatile boolean waiting = false;
    public final Object waitLock = new Object();
    private final Channel channel;
    private final Object byteLock = new Object();
    private int pendingBytes = 0;
    private boolean readEnabled = true;

    public FlowControl(Channel channel) {
        this.channel = channel;
    }

    /**
     * Adds delta to the pending bytes: reads pause above 2,000,000 and resume below 1,000,000.
     * Wakes a waiting consumer.
     */
    public void accountBytes(int delta) {
        synchronized (byteLock) {
            pendingBytes += delta;
            if (readEnabled && pendingBytes > 2000000) {
                readEnabled = false;
                ChannelUtils.setReadable(channel, false, channel);
            } else if (!readEnabled && pendingBytes < 1000000) {
                readEnabled = true;
                ChannelUtils.setReadable(channel, true, channel);
            }
        }
        wake();
    }

    /** Queues an item; HttpChunks count their bytes and the last one sets lastReceived. */
    public void enqueue(Object item) {
        chunks.add(item);
        if (item instanceof HttpChunk) {
            HttpChunk chunk = (HttpChunk) item;
            if (chunk.isLast()) {
                lastReceived = 1;
            }
            accountBytes(chunk.getContent().readableBytes());
        } else {
            wake();
        }
    }

    /** Next queued item, or null when the queue is empty. */
    public Object dequeue() {
        Object item = chunks.poll();
        if (item instanceof HttpChunk) {
            accountBytes(-((HttpChunk) item).getContent().readableBytes());
        }
        return item;
    }

    /**
     * Next queued item, waiting up to timeoutMs; null on timeout or once closed and empty.
     */
    public Object take(long timeoutMs) {
        Object item = dequeue();
        if (item != null || closed) {
            return item;
        }
        synchronized (waitLock) {
            if (chunks.isEmpty() && !closed) {
                waiting = true;
                try {
                    waitLock.wait(timeoutMs);
                } catch (InterruptedException ex) {
                    // returns what is there
                }
                waiting = false;
            }
        }
        return dequeue();
    }

    /** Drops what is queued and wakes the consumer. */
    public void close() {
        closed = true;
        chunks.clear();
        wake();
    }

    private void wake() {
        synchronized (waitLock) {
            waiting = false;
            waitLock.notifyAll();
        }
    }
}
