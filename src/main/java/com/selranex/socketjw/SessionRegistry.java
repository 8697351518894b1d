package com.selranex.socketjw;

/**
 * Keeps persistent sessions; removeSession releases them.
 */
public interface SessionRegistry {
    void register(ClientSession session);

    void release(ClientSession session);
}
