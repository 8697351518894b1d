package com.selranex.socketjw;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistent sessions by handle.
 */
public final class DefaultSessionRegistry implements SessionRegistry {
    private final ConcurrentHashMap<String, ClientSession> sessions = new ConcurrentHashMap<String, ClientSession>();

    public void register(ClientSession session) {
        session.setPersistent(true);
        sessions.put(session.getHandle(), session);
    }

    public void release(ClientSession session) {
        sessions.remove(session.getHandle(), session);
    }
}
