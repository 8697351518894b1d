package com.selranex.socketjw;

/**
 * Unlike java.io.Flushable, flush here declares no checked exception.
 */
public interface Flushable {
    void flush();
}
