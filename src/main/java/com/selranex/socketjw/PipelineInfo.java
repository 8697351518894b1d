package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.DefaultChannelPipeline;

public final class PipelineInfo extends DefaultChannelPipeline implements PipelineConfig {
    protected String tag = "";
    public String host = "";
    public String address = "";
    public int port = 0;
    public String user = "";
    public String password = "";
    public String separator = ","; // default
    public int limit = 0; // default
    private ConcurrentCounter delegate;
    private volatile boolean secure = false;
    private volatile boolean enabled = true;
    public boolean active = true;
    public String extra = null;
    public boolean closed = false;
    public long timeout = 0L;
    public Object[] args = null;
    public String info = "";
    private Object lock = new Object();
    // client and route details set by ProtocolDetectHandler
    public String remoteAddress = "";
    public String remoteHost = "";
    public int remotePort = 0;
    public String localAddress = "";
    public String localPortText = "";
    public String routeSuffix = "";
    public int sslMode = 0;
    public String pathPrefix = "";
    public boolean routeFlag = false;
    public long routeTime = 0L;
    public String routeKey = "";
    public Object[] routeData = null;
    public boolean forwarded = false;
    
    /**
     * Creates the pipeline with the given handler as its first handler.
     */
    public PipelineInfo(ChannelHandler handler) {
        addLast("0", handler);
        chooseDelegate();
    }
    
    /**
     * Choose the counter implementation for the current mode.
     */
    private void chooseDelegate() {
        if (secure) {
            delegate = new AlternateCounter();
        } else {
        	delegate = new ConcurrentCounter();
        }
    }
    
    /**
     * Delegates to the counter's addPending.
     */
    @Override
    public final int addPending(int count) {
        return delegate.addPending(count);
    }
    
    /**
     * Delegates to the counter with the secure flag.
     */
    @Override
    public final int addPendingWithFlag(int count) {
        return delegate.addOrDrain(count, secure);
    }
    
    /**
     * Return the counter's pending value.
     */
    @Override
    public final int getPendingCount() {
        return delegate.getPending();
    }

    /**
     * Delegates to the counter's swapSent.
     */
    @Override
    public final int swapSent(int amount) {
        return delegate.swapSent(amount);
    }
    
    /**
     * Return enabled flag.
     */
    @Override
    public final boolean isEnabled() {
    	return enabled;
    }
    
    /**
     * Set enabled flag.
     */
    @Override
    public final void setEnabled(boolean value) {
    	enabled = value;
    }
    
    /**
     * Switch to or from secure mode.
     */
    @Override
    public final void setSsl(boolean value) {
    	synchronized (lock) {
    	    secure = value;
    	    chooseDelegate();
    	}
    }
    
    /**
     * Return the counter instance.
     */
    @Override
    public final ConcurrentCounter getDelegate() {
    	return delegate;
    }
}
