package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

public final class PipelineFactory2 implements ChannelPipelineFactory {

    private ChannelPipeline pipeline = new SwitchablePipeline();


    /**
     * Every call returns the same pipeline instance, shared by all channels built from this
     * factory.
     */
    @Override
    final public ChannelPipeline getPipeline() {
        return pipeline;
    }

}
