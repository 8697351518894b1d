package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipeline;

/**
 * Relay of RD Gateway HTTP transport requests (RDG_IN/RDG_OUT/RPC_IN/RPC_OUT) to the RD Gateway
 * from rdgp.bin. The gateway speaks HTTPS only, so the target connection gets a client TLS layer.
 */
public final class RelayHandler extends TunnelHandler {

    public RelayHandler(Channel inbound, String host, int port) {
        super(inbound, host, port);
    }

    @Override
    protected void preparePipeline(ChannelPipeline pipeline) {
        ProtocolDetectHandler.enableClientSsl(pipeline);
    }
}
