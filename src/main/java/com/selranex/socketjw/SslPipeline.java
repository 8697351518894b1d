package com.selranex.socketjw;

/**
 * A pipeline that is told when TLS is added to it.
 */
public interface SslPipeline {
    public void setSsl(boolean ssl);
}
