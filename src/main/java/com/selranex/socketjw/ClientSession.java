package com.selranex.socketjw;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;

/**
 * A browser session kept in the WebSocketServerHandler maps: WebSocketSessionHandler,
 * LongPollSession, WebSocketClientSession and HttpStreamSession.
 */
public abstract class ClientSession {
    // set once removeSession has taken the session out of its maps
    public volatile boolean removed = false;
    // set when a browser channel of the session was closed or the session finished
    public volatile boolean closed = false;
    // the browser connection the session currently answers on
    public volatile ChannelHandlerContext tertiaryCtx = null;
    protected final String key;
    protected volatile String handle;
    protected volatile boolean persistent = false;
    protected volatile boolean waiting = false;
    protected final Object waitLock = new Object();
    protected final long created = System.currentTimeMillis();
    // messages from the browser not yet taken by the session's worker
    protected final ConcurrentLinkedQueue<String> inbox = new ConcurrentLinkedQueue<String>();

    protected ClientSession(ChannelHandlerContext ctx, String key) {
        this.key = key;
        this.handle = key;
        this.tertiaryCtx = ctx;
    }

    /** Session id used in the URLs and as key of the session map. */
    public String getKey() {
        return key;
    }

    /** Id under which the session is kept in sessionsByHandle (the key unless set). */
    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    /** A persistent session is released to the SessionRegistry when removed. */
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /** One line describing the session, for the log. */
    public String getInfo() {
        ChannelHandlerContext ctx = tertiaryCtx;
        return getClass().getSimpleName() + " " + key + " handle " + handle
                + (ctx != null ? " " + ctx.getChannel().getRemoteAddress() : "")
                + (closed ? " closed" : "") + (removed ? " removed" : "");
    }

    @Override
    public String toString() {
        return getInfo();
    }

    /** Time the session was created, in ms. */
    public long getCreated() {
        return created;
    }

    /** Releases the session's resources; safe to call more than once. */
    public abstract void dispose();

    /** Hands a message the browser sent to the session: queued for takeMessage. */
    public void deliver(String msg) {
        inbox.add(msg);
        FlowControl flow = getFlowControl();
        if (flow != null) {
            flow.accountBytes(msg.length());
        }
        synchronized (waitLock) {
            waiting = false;
            waitLock.notifyAll();
        }
    }

    /**
     * Next message the browser sent, waiting up to timeoutMs for one; null on timeout or when the
     * session finished.
     */
    public String takeMessage(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        String msg;
        while ((msg = inbox.poll()) == null && !closed) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            synchronized (waitLock) {
                if (inbox.isEmpty() && !closed) {
                    waiting = true;
                    try {
                        waitLock.wait(left);
                    } catch (InterruptedException ex) {
                        return null;
                    }
                    waiting = false;
                }
            }
        }
        FlowControl flow = getFlowControl();
        if (msg != null && flow != null) {
            flow.accountBytes(-msg.length());
        }
        return msg;
    }

    /** Sends a text message to the browser. */
    public abstract void enqueue(String msg, boolean polling);

    /** The backend connection a relay session writes the browser's data to, else null. */
    public Channel getBackendChannel() {
        return null;
    }

    /** Flow control of the browser side, or null when the session has none. */
    public FlowControl getFlowControl() {
        return null;
    }

    /** True while a thread waits on getWaitLock() for the browser side. */
    public boolean isWaiting() {
        return waiting;
    }

    public Object getWaitLock() {
        return waitLock;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    /** Marks the session as finished and wakes any thread waiting on it. */
    public void markFinished() {
        closed = true;
        synchronized (waitLock) {
            waiting = false;
            waitLock.notifyAll();
        }
    }
}
