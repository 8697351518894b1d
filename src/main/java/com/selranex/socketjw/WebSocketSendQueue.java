/*
 * Sends queued output for one WebSocketClientSession on a single background thread, which start()
 * creates on demand and waitLock wakes. Byte buffers are batched and sent either as Base64 inside
 * a W.rS(...) script call or, when the session uses binary frames, as one BinaryWebSocketFrame.
 * Text messages go out through sendMessage, but only while the session is restored. pendingBytes
 * tracks queued bytes and characters; reads on session.outboundChannel are paused when the channel
 * is closed, backlogged or not writable, and resumed below 50000. When the loop ends, the thread
 * always releases its queues, so byte buffers queued later are dropped.
 */
package com.selranex.socketjw;

import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;

import com.Logger;
import com.selranex.socketjw.codec.Base64Codec;

public final class WebSocketSendQueue implements Runnable {
    WebSocketClientSession session = null;
    volatile boolean running = false;
    /**
     * Read before each wait; this class never sets it, and once true the thread exits at its next
     * wait.
     */
    volatile boolean stopping = false;
    /**
     * Set while the sender blocks on waitLock; callers read it without the lock and check again
     * inside it before notifying.
     */
    volatile boolean waiting = false;
    public ConcurrentLinkedQueue<ChannelBuffer> outQueue;
    private ConcurrentLinkedQueue<String> messageQueue;
    private Object queueLock = new Object();
    public Object waitLock = new Object();
    public int sentCount = 0;
    /**
     * Holds the last ten sent batches, indexed by ringIndex; set to null when run() ends.
     */
    public ChannelBuffer[] ringBuffers = null;
    public int ringIndex = -1;
    /**
     * Sum of queued buffer bytes and message characters, changed under queueLock; compared with
     * 50000 before reads resume.
     */
    public int pendingBytes = 0;
    /**
     * Set by start() and never cleared in this class, so once run() ends no further thread is
     * created.
     */
    public volatile boolean threadStarted = false;

    /**
     * Creates the sender for the given session.
     */
    public WebSocketSendQueue(WebSocketClientSession session) {
        // Every slot starts as an empty buffer, so each slot holds a buffer before the first ten
        // sends.
        ringBuffers = new ChannelBuffer[10];
        for (int i = 0; i < ringBuffers.length; i++) {
            ringBuffers[i] = ChannelBuffers.copiedBuffer("".getBytes());
        }
        outQueue = new ConcurrentLinkedQueue<ChannelBuffer>();
        messageQueue = new ConcurrentLinkedQueue<String>();
        this.session = session;
    }

    /**
     * Queues a text message and wakes the sender thread, or starts it if it
     * has not been started yet.
     */
    public final void enqueue(String str) {
        try {
            messageQueue.add(str);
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
            // outQueue is null only after run() has ended.
            if (outQueue == null) {
                return; // sender finished
            }
            outQueue.add(buf);
            pendingBytes += buf.readableBytes();
        }
        start();
    }

    /**
     * Wakes the sender thread, or starts it if it has not been started yet.
     */
    public final void start() {
        // There is no session-removed check here; a waiting thread is notified, otherwise the
        // first call creates the thread.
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
                                "MessageQueueJWSend thread2");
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
     * Wakes the sender so it sends again, or ends once stopping is set.
     */
    public final void close() {
        wakeSender();
    }

    public final void run() {
        running = true;
        sendLoop:
        while (true) {
            // Waits while nothing is queued, the session channel is closed, or more than one write
            // is pending; the last two cases pause reads on outboundChannel.
            while (this.outQueue.isEmpty() || !this.session.channel.isOpen() || this.session.pendingCount() > 1) {
                if (!this.session.channel.isOpen()) { // broken
                    // A closed channel clears restored, which holds text messages back until
                    // restored is set again.
                    this.session.restored = false;
                    try {
                        ChannelUtils.setReadable(session.outboundChannel, false,
                                session.sendLock);
                    } catch (Exception ex) { // backstop
                        // ignored
                    }
                } else if (this.session.pendingCount() > 1) {
                    try {
                        ChannelUtils.setReadable(session.outboundChannel, false,
                                session.sendLock);
                    } catch (Exception ex) { // backstop
                        // ignored
                    }
                }
                // Text leaves the wait only while restored is true; otherwise each pass waits up
                // to three seconds and rechecks.
                if (messageQueue.isEmpty() || !this.session.restored) { // nothing
                                                                        // left
                    synchronized (waitLock) {
                        if (stopping) { // stop quick before any operations when
                                        // server is stopping
                            break sendLoop;
                        } else {
                            try {
                                waiting = true; // only 3 seconds for one wait,
                                                // then try again to dequeue
                                                // next ones
                                waitLock.wait(3000L);
                            } catch (Exception ex) {
                                // ignored
                            }
                            waiting = false;
                        }
                    }
                } else
                    break; // queued messages to send
            }

            // Reads resume when the session channel can take more data and fewer than 50000 bytes
            // are queued.
            if (this.session.channel.isWritable() && pendingBytes < 50000) {
                try {
                    ChannelUtils.setReadable(session.outboundChannel, true, session.sendLock);
                } catch (Exception ex) { // backstop
                    // ignored
                }
            }

            // Up to six buffers are joined per send, the first plus at most five more: eight
            // queued buffers go out as a batch of six, then a batch of two.
            ChannelBuffer buf = this.outQueue.poll();
            if (buf != null) {
                // When the backing array is longer than the readable length, only the first
                // readableBytes bytes of that array are kept.
                byte[] dat = buf.array();
                if (dat.length != buf.readableBytes()) {
                    dat = new byte[buf.readableBytes()];
                    System.arraycopy(buf.array(), 0, dat, 0, dat.length);
                }
                int count = 0;
                while ((buf = this.outQueue.poll()) != null) {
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
                synchronized (queueLock) {
                    pendingBytes -= buf.readableBytes();
                }
                this.sentCount++;
                // Stores the batch in the next ring slot, wrapping from 9 back to 0.
                this.ringIndex = (this.ringIndex + 1) % 10;
                this.ringBuffers[this.ringIndex] = buf;
                // binaryFrames selects the encoding: text mode wraps Base64 in W.rS, binary mode
                // sends the raw bytes in one frame.
                if (!this.session.binaryFrames) {
                    // text transport: send the data encoded inside a script call
                    this.session.sendMessage("W.rS(\""
                            + Base64Codec.encode(dat) + "\");", false);
                } else {
                    // binary WebSocket frame
                    if (this.session.webSocketActive && buf != null && this.session.channel.isOpen()
                            && this.session.channel != null) {
                        // writing is set around the write and cleared after it, also after a
                        // caught exception.
                        this.session.writing = true;
                        try {
                            this.session.channel.write(new BinaryWebSocketFrame(buf));
                        } catch (Exception ex) {
                            // A failed write only logs; the batch is not queued again, though it
                            // stays in the ring.
                            Logger.log("ERROR WHILE WRITING: " + buf.array().length);
                        }
                        this.session.writing = false;
                    }
                }
            } else {
                // No buffer and no text ends the loop, and the thread does not restart.
                if (messageQueue.isEmpty()) {
                    break;
                }
                String str = "";
                while (!messageQueue.isEmpty()) {
                    str += messageQueue.poll();
                }
                // If restored was cleared in the meantime, the joined text is queued again as one
                // message and the loop starts over.
                if (!this.session.restored) {
                    this.enqueue(str);
                    continue;
                } else {
                    synchronized (queueLock) {
                        this.pendingBytes -= str.length();
                    }
                    this.session.sendMessage(str, false);
                }
            }
            try {
                // After each send, reads are paused again if the channel is no longer writable.
                if (!this.session.channel.isWritable()) {
                    ChannelUtils.setReadable(session.outboundChannel, false, session.sendLock);
                }
            } catch (Exception ex) { // backstop
                // ignored
            }
        }
        running = false;
        // The queues are released whenever the loop ends, whatever the session state.
        synchronized (queueLock) {
            if (outQueue != null) {
                outQueue.clear();
                ringBuffers = null;
                outQueue = null;
            }
        }
    }
}
