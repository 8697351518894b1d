package com.selranex.socketjw;

import java.util.TimerTask;

/**
 * Keeps held polls alive: each long-poll session answers a held poll with the placeholder
 * (pollAgain), so the browser polls again before a proxy times it out.
 */
public final class KeepAliveTask extends TimerTask {

    @Override
    public void run() {
        try {
            for (LongPollSession sess : WebSocketServerHandler.pollingSessions.values()) {
                sess.pollAgain();
            }
        } catch (Exception ex) {
            // next run tries again
        }
    }
}
