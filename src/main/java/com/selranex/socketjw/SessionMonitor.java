package com.selranex.socketjw;

/**
 * Time of the last poll of a polling session, for the timeout sweep (SessionTimeoutTask).
 */
public final class SessionMonitor {
    private volatile long lastUpdate = System.currentTimeMillis();
    private volatile boolean stopped = false;
    public SessionMonitor(AbstractSession session) {
    }

    /** A new poll of the session arrived: a long-poll session answers or holds it. */
    public void update(AbstractSession session) {
        lastUpdate = System.currentTimeMillis();
        if (session instanceof LongPollSession) {
            ((LongPollSession) session).drainQueue(false, true);
        }
    }

    public void stop() {
        stopped = true;
    }

    /** True once the session had no poll for longer than timeoutMs. */
    public boolean isIdle(long timeoutMs) {
        return !stopped && System.currentTimeMillis() - lastUpdate > timeoutMs;
    }
}
