package com.selranex.socketjw;

import java.util.Queue;
import java.util.TimerTask;

/**
 * Session work run off the I/O thread: mode 0 when the browser channel became writable again
 * (a held poll gets what is queued); any other mode closes and removes the session once what the
 * backend sent reached the browser (at most 3 s).
 */
public final class DeferredCloseTask extends TimerTask {
    private final ClientSession session;
    private final byte mode;

    public DeferredCloseTask(ClientSession session, byte mode) {
        this.session = session;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            if (mode != 0) {
                // give the browser what the backend sent before it closed, at most 3 s
                long end = System.currentTimeMillis() + 3000L;
                try {
                    while (hasUnsent() && System.currentTimeMillis() < end) {
                        Thread.sleep(20);
                    }
                } finally {
                    WebSocketServerHandler.removeSession(session);
                }
            } else if (session instanceof LongPollSession) {
                ((LongPollSession) session).drainQueue(true, false);
            } else if (session instanceof HttpStreamSession) {
                ((HttpStreamSession) session).resumeSending();
            }
        } catch (Exception ex) {
            // the session went away meanwhile
        }
    }

    private boolean hasUnsent() {
        if (session instanceof WebSocketClientSession) {
            WebSocketClientSession s = (WebSocketClientSession) session;
            Queue<?> q = s.inQueueHandler.outQueue;
            return s.restored && s.channel.isOpen() && (s.pendingCount() > 0 || (q != null && !q.isEmpty()));
        } else if (session instanceof HttpStreamSession) {
            HttpStreamSession s = (HttpStreamSession) session;
            Queue<?> q = s.stats.buffers;
            return s.active && (s.queueSize() > 0 || (q != null && !q.isEmpty()));
        }
        return false;
    }
}
