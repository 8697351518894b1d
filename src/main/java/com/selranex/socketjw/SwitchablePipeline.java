package com.selranex.socketjw;

import org.jboss.netty.channel.DefaultChannelPipeline;

/**
 * Pipeline carrying a counter delegate that switches between ConcurrentCounter and
 * AlternateCounter.
 */
public final class SwitchablePipeline extends DefaultChannelPipeline implements PipelineConfig {

    private ConcurrentCounter delegate;
    private volatile boolean useSecondary = false;
    private volatile boolean enabled = true;
    private Object lock = new Object();

    public SwitchablePipeline() {
        super();
        rebuildDelegate();
    }

    /**
     * Replacing the delegate starts from a fresh counter, so all counts read zero afterwards.
     */
    private void rebuildDelegate() {
        if (useSecondary)
            delegate = new AlternateCounter();
        else
            delegate = new ConcurrentCounter();
    }

    @Override
    public int addPending(int count) {
        return delegate.addPending(count);
    }

    /**
     * Subtracts count from pending with either delegate, without clamping: pending 10 and count 3
     * gives 7.
     */
    @Override
    public int addPendingWithFlag(int count) {
        return delegate.addOrDrain(count, useSecondary);
    }

    @Override
    public int getPendingCount() {
        return delegate.getPending();
    }

    @Override
    public int swapSent(int count) {
        return delegate.swapSent(count);
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean value) {
        enabled = value;
    }

    @Override
    public void setSsl(boolean value) {
        synchronized (lock) {
            useSecondary = value;
            rebuildDelegate();
        }
    }

    @Override
    public ConcurrentCounter getDelegate() {
        return delegate;
    }
}
