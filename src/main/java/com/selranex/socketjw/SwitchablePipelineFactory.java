package com.selranex.socketjw;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;

public final class SwitchablePipelineFactory implements ChannelPipelineFactory {

    /**
     * Every call returns a new pipeline, one for each channel built from this factory.
     */
    @Override
    final public ChannelPipeline getPipeline() {
        return new SwitchablePipeline();
    }

}
