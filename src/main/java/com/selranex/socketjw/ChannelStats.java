/*
 * Sends queued output for one HttpStreamSession on a single background thread, which start()
 * creates on demand and waitLock wakes. Byte buffers are batched, Base64-encoded and written as a
 * W.rS(...) script call. Text messages are written as they are, but only while the session is
 * retrying. pendingBytes counts queued bytes and characters and drives flow control: reads on
 * session.channel are paused when the outbound side is broken or backed up, and resumed below
 * 50000. The last ten batches sent are kept in ringBuffers, and the queues are released when the
 * thread exits after the session was removed.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

import com.Logger;
import com.selranex.socketjw.codec.Base64Codec;

public final class ChannelStats implements Runnable {
    HttpStreamSession session = null;
    /**
     * True while run() is executing.
     */
    volatile boolean running = false;
    private volatile boolean stopping = false;
    /**
     * Set while the sender blocks on waitLock; callers read it without the lock, then check again
     * inside it before notifying.
     */
    volatile boolean waiting = false;
    public ConcurrentLinkedQueue<ChannelBuffer> buffers;
    private ConcurrentLinkedQueue<String> messages;
    private Object queueLock = new Object();
    public Object waitLock = new Object();
    public int sentCount = 0;
    /**
     * Holds the last ten sent batches, indexed by ringIndex; set to null when the thread exits for
     * a removed session.
     */
    public ChannelBuffer[] ringBuffers = null;
    /**
     * Starts at -1 so the first batch lands in slot 0.
     */
    public int ringIndex = -1;
    /**
     * Sum of queued buffer bytes and message characters, changed under queueLock; compared with
     * 50000 before reads resume.
     */
    public int pendingBytes = 0;
    /**
     * Checked and set under the session monitor so at most one sender thread is created at a time.
     */
    public volatile boolean threadStarted = false;

    /**
     * Creates the sender for the given session.
     */
    public ChannelStats(HttpStreamSession session) {
        // Every slot starts as an empty buffer, so each slot holds a buffer before the first ten
        // sends.
        ringBuffers = new ChannelBuffer[10];
        for (int i = 0; i < ringBuffers.length; i++) {
            ringBuffers[i] = ChannelBuffers.copiedBuffer("".getBytes());
        }
        buffers = new ConcurrentLinkedQueue<ChannelBuffer>();
        messages = new ConcurrentLinkedQueue<String>();
        this.session = session;
    }

    /**
     * Queues a text message and wakes the sender thread, or starts it if it
     * has not been started yet.
     */
    public final void enqueue(String str) {
        try {
            // A failure while adding is swallowed, but start() still runs.
            messages.add(str);
            synchronized (queueLock) {
                pendingBytes += str.length();
            }
        } catch (Exception ex) {
            // ignored
        }
        start();
    }

    /**
     * Queues bytes for the browser and wakes the sender thread.
     */
    public final void enqueue(ChannelBuffer buf) {
        synchronized (queueLock) {
            // buffers becomes null only when run() ends for a removed session, so bytes queued
            // afterwards are dropped.
            if (buffers == null) {
                return; // session finished
            }
            buffers.add(buf);
            pendingBytes += buf.readableBytes();
        }
        start();
    }

    /**
     * Wakes the sender thread, or starts it if it is not running; undoes stop().
     */
    public final void start() {
        // A removed session gets no wake-up and no new thread.
        if (session.removed) {
            return;
        }
        // Clearing stopping means a start() after stop() keeps the thread running instead of
        // letting it exit at its next wait.
        stopping = false;
        if (waiting) {
            synchronized (waitLock) {
                if (waiting) {
                    try {
                        waitLock.notify();
                    } catch (Exception ex) {
                        // ignored
                    }
                    waiting = false;
                }
            }
        } else if (!threadStarted) { // only one thread must send buffers
            // The second threadStarted check inside the session monitor lets only one caller
            // create the thread.
            synchronized (session) {
                if (!threadStarted) {
                    threadStarted = true;
                    try {
                        Thread thr = new Thread(this,
                                "MessageQueueJWSendPol thread2");
                        thr.start();
                    } catch (Throwable ex) {
                        Logger.log("Thread error: " + ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Call this method to trigger next send call.
     */
    public final void wakeSender() {
        if (waiting) {
            synchronized (waitLock) {
                if (waiting) {
                    waitLock.notify();
                    waiting = false;
                }
            }
        }
    }

    /**
     * Wakes the sender so it sends again.
     */
    public final void close() {
        wakeSender();
    }

    /**
     * The thread exits the next time it would wait on waitLock; the queues are kept unless the
     * session was removed.
     */
    public final void stop() {
        stopping = true; // flag cleanup stage is active!
        wakeSender();
    }

    public final void run() {
        running = true;
        sendLoop:
        while (true) {
            // Waits while nothing is queued, the session is not ready, the context is missing or
            // closed, or more than one write is pending; in all but the first case reads on
            // session.channel are paused.
            while (this.buffers.isEmpty() || !session.ready || session.lastContext == null || !this.session.lastContext.getChannel().isOpen() || this.session.pendingCount() > 1) {
                if (session.lastContext == null || !this.session.lastContext.getChannel().isOpen()) { // broken
                                                                    // connection!
                    this.session.retrying = false;
                    try {
                        ChannelUtils.setReadable(session.channel, false,
                                session.ioLock);
                    } catch (Exception ex) { // backstop
                        // ignored
                    }
                } else if (this.session.pendingCount() > 1 || !session.ready) {
                    try {
                        ChannelUtils.setReadable(session.channel, false,
                                session.ioLock);
                    } catch (Exception ex) { // backstop
                        // ignored
                    }
                }
                // Text leaves the wait only while retrying is true; otherwise each pass waits up
                // to one second and rechecks, or exits once stopping is set.
                if (messages.isEmpty() || !this.session.retrying) { // nothing
                                                                   // left
                    synchronized (waitLock) {
                        if (stopping) {
                            break sendLoop;
                        } else {
                            waiting = true; // only one second for one wait,
                                            // then try again to dequeue next
                                            // ones
                            try {
                                waitLock.wait(1000L);
                            } catch (Exception ex) {
                                // ignored
                            }
                            waiting = false;
                        }
                    }
                } else
                    break; // queued messages to send
            }
            // Reads resume only when the channel can take more data, the session is ready and
            // fewer than 50000 bytes are still queued.
            if (session.lastContext.getChannel().isWritable() && session.ready && pendingBytes < 50000) {
                try {
                    ChannelUtils.setReadable(session.channel, true, session.ioLock);
                } catch (Exception ex) { // backstop
                    // ignored
                }
            }
            // Joins the first buffer with up to five more: queued buffers of 100, 200 and 50
            // readable bytes become one 350-byte array and one W.rS call.
            ChannelBuffer buf = this.buffers.poll();
            if (buf != null) {
                // When the backing array is longer than the readable length, only the first
                // readableBytes bytes of that array are kept.
                byte[] dat = buf.array();
                if (dat.length != buf.readableBytes()) {
                    dat = new byte[buf.readableBytes()];
                    System.arraycopy(buf.array(), 0, dat, 0, dat.length);
                }
                int count = 0;
                while ((buf = this.buffers.poll()) != null) {
                    byte[] dat2 = buf.array();
                    int len = buf.readableBytes();
                    byte[] datB = new byte[dat.length + len];
                    System.arraycopy(dat, 0, datB, 0, dat.length);
                    System.arraycopy(dat2, 0, datB, dat.length, len);
                    dat = datB;
                    if (++count == 5) {
                        break;
                    }
                }
                buf = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, dat);
                // pendingBytes drops by the batch length under queueLock, the same lock the
                // enqueue methods use.
                synchronized (queueLock) {
                    pendingBytes -= buf.readableBytes();
                }
                this.sentCount++;
                // Stores the batch in the next ring slot, wrapping from 9 back to 0.
                this.ringIndex = (this.ringIndex + 1) % 10;
                this.ringBuffers[this.ringIndex] = buf;
                this.session.appendAndFlush("W.rS(\"" + Base64Codec.encode(dat) + "\");", false);
            } else {
                // Reached when no buffer was queued; with no text either, the loop ends and the
                // thread exits.
                if (messages.isEmpty())
                    break;
                String str = "";
                // All queued messages are joined into one string and written in a single call.
                while (!messages.isEmpty()) {
                    str += messages.poll();
                }
                // If retrying was cleared in the meantime, the joined text goes back on the queue
                // as one message and the loop starts over.
                if (!this.session.retrying) {
                    this.enqueue(str);
                    continue;
                } else {
                    synchronized (queueLock) {
                        this.pendingBytes -= str.length();
                    }
                    this.session.appendAndFlush(str, false);
                }
            }
            // After each send, reads are paused again if the channel is no longer writable.
            try {
                if (!this.session.lastContext.getChannel().isWritable())
                    ChannelUtils.setReadable(session.channel, false, session.ioLock);
            } catch (Exception ex) { // backstop
                // ignored
            }
        }
        running = false;
        // Cleared under the session monitor that start() checks, so a later start() can create a
        // new thread.
        synchronized (session) {
            threadStarted = false;
        }
        // For a live session the queues are kept, and unless stopping is set, start() creates a
        // new sender at once because threadStarted is now false.
        if (!session.removed) {
            if (!stopping) {
                start(); // started again while this thread was ending
            }
            return; // stop() only pauses; start() sends the rest
        }
        // Only a removed session gets here: queues and ring are dropped, and
        // enqueue(ChannelBuffer) then returns early.
        synchronized (queueLock) {
            if (buffers != null) {
                buffers.clear();
                ringBuffers = null;
                buffers = null;
            }
        }
    }
}
