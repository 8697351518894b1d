package com.selranex.socketjw;

/**
 * A pipeline carrying a pending/sent counter that setSsl switches to AlternateCounter.
 */
public interface PipelineConfig extends SslPipeline {
    public int addPending(int count);
    public int addPendingWithFlag(int count);
    public int getPendingCount();
    public int swapSent(int count);
    public boolean isEnabled();
    public void setEnabled(boolean value);
    public ConcurrentCounter getDelegate();
}
