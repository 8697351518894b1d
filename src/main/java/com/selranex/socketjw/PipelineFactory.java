package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

public final class PipelineFactory
implements ChannelPipelineFactory {

    private NSIOServer server;

    /**
     * Bind factory server to the class.
     */
    public PipelineFactory(NSIOServer server) {
        this.server = server;
    }

    /**
     * Create a new pipeline for an incoming connection.
     */
    @Override
    public final ChannelPipeline getPipeline() {
        return new PipelineInfo(new ProtocolDetectHandler());
    }
}
