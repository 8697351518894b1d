package com.selranex.socketjw;

import org.jboss.netty.channel.MessageEvent;

/**
 * Callback receiving each Netty MessageEvent whole, with its channel and remote address.
 */
public interface MessageHandler {
    void handleMessage(MessageEvent event);
}
