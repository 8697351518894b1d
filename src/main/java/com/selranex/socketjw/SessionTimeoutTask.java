package com.selranex.socketjw;

import java.util.TimerTask;

/**
 * Removes polling sessions that were closed, or had no new poll for longer than POLL_TIMEOUT and
 * hold none now.
 */
public final class SessionTimeoutTask extends TimerTask {
    static final long POLL_TIMEOUT = 60000L;

    @Override
    public void run() {
        try {
            for (LongPollSession sess : WebSocketServerHandler.pollingSessions.values()) {
                if (isExpired(sess)) {
                    WebSocketServerHandler.removeSession(sess);
                }
            }
            for (HttpStreamSession sess : WebSocketServerHandler.pollingJwByKey.values()) {
                if (isExpired(sess)) {
                    WebSocketServerHandler.removeSession(sess);
                }
            }
        } catch (Exception ex) {
            // next run tries again
        }
    }

    static boolean isExpired(AbstractSession sess) {
        SessionMonitor monitor = sess.monitor;
        return !sess.active || monitor == null || (monitor.isIdle(POLL_TIMEOUT) && !sess.isActive());
    }
}
