package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

import com.Logger;
import com.selranex.socketjw.codec.Base64Codec;

/**
 * Data from the browser for the backend connection of a relay session, written in order once the
 * backend is connected; held while the queue is stopped (stop/start) and dropped once it is
 * stopped for good (stopped).
 */
public final class SendQueue {
    private volatile ClientSession session;
    private final ConcurrentLinkedQueue<ChannelBuffer> queue = new ConcurrentLinkedQueue<ChannelBuffer>();
    // set when the session is removed: nothing more is written
    public volatile boolean stopped = false;
    private volatile boolean paused = false;

    public SendQueue(ClientSession session) {
        this.session = session;
    }

    /** Queues text from the browser: each line is Base64 of bytes for the backend. */
    public void enqueue(String text) {
        for (String line : FrameParser.parse(text)) {
            if (line.length() == 0) {
                continue;
            }
            try {
                queue.add(ChannelBuffers.wrappedBuffer(Base64Codec.decode(line)));
            } catch (IllegalArgumentException ex) {
                Logger.log("Relay bad data from browser: " + session.getKey());
            }
        }
        flush();
    }

    /** Queues bytes for the backend. */
    public void enqueue(ChannelBuffer buf) {
        queue.add(buf);
        flush();
    }

    /**
     * A new poll of the session was attached: the session may send again (keep-alive pings too),
     * answers the poll at once if messages wait and otherwise holds it.
     */
    public void attach(HttpStreamSession session) {
        this.session = session;
        synchronized (session.stateLock) {
            session.retrying = true;
        }
        session.resumeSending();
        session.appendAndFlush("", true);
        flush();
    }

    /** Resumes writing after stop(). */
    public void start() {
        paused = false;
        flush();
    }

    /** Holds the queued data until start(). */
    public void stop() {
        paused = true;
    }

    /** Writes what is queued if the backend can take it; drops it once stopped. */
    public void close() {
        flush();
    }

    private synchronized void flush() {
        if (stopped) {
            queue.clear();
            return;
        }
        Channel ch = session.getBackendChannel();
        if (paused || ch == null || !ch.isConnected()) {
            return;
        }
        ChannelBuffer buf;
        while ((buf = queue.poll()) != null) {
            ch.write(buf);
        }
    }
}
