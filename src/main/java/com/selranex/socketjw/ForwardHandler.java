package com.selranex.socketjw;

import org.jboss.netty.channel.Channel;

import com.Logger;

/**
 * Relay of a gateway client ("_AU") to gatewayHost. With portRange, a target port that refuses
 * the connection is followed by the next one up to NSIOServer.gatewayPortMax (argument "min:max").
 */
public final class ForwardHandler extends TunnelHandler {

    private final boolean portRange;

    public ForwardHandler(Channel inbound, String host, int port, boolean portRange) {
        super(inbound, host, port);
        this.portRange = portRange;
    }

    @Override
    protected boolean retry(int failedPort) {
        if (!portRange || failedPort >= NSIOServer.gatewayPortMax) {
            return false;
        }
        Logger.log("Gateway port not reachable: " + host + ":" + failedPort + ", trying next");
        connect(failedPort + 1);
        return true;
    }
}
