package com.selranex.socketjw;

/**
 * Contract for a limiter that reports exhaustion and can be refilled.
 */
public interface RateLimiter {
    public boolean isExhausted();
    public void refill(long ms);
    public void setTimestamp(long ms);
}
