/*
 * Scans sessionsByHandle, pollingJwByHandle and sessionIds and drops each entry whose session
 * carries the removed flag, so the maps stop holding finished sessions.
 */
package com.selranex.socketjw;

import java.util.Map;
import java.util.TimerTask;

/**
 * Drops the entries of the handle and id maps that still point at removed sessions.
 */
public final class PollingCleanupTask extends TimerTask {

    @Override
    public void run() {
        try {
            for (Map.Entry<String, ClientSession> e : WebSocketServerHandler.sessionsByHandle.entrySet()) {
                if (e.getValue().removed) {
                    // The two-argument remove deletes only while the key still maps to this
                    // session, so a new session stored under the same handle meanwhile stays.
                    WebSocketServerHandler.sessionsByHandle.remove(e.getKey(), e.getValue());
                }
            }
            for (Map.Entry<String, HttpStreamSession> e : WebSocketServerHandler.pollingJwByHandle.entrySet()) {
                if (e.getValue().removed) {
                    WebSocketServerHandler.pollingJwByHandle.remove(e.getKey(), e.getValue());
                }
            }
            // sessionIds is keyed by session, so the removed flag is read from the key here.
            for (ClientSession sess : WebSocketServerHandler.sessionIds.keySet()) {
                if (sess.removed) {
                    WebSocketServerHandler.sessionIds.remove(sess);
                }
            }
        } catch (Exception ex) {
            // next run tries again
        }
    }
}
