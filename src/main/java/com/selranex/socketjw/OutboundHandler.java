/*
 * Relays a session's backend TCP connection. connect builds a client bootstrap whose pipeline
 * holds only this handler. Bytes read go to the session's incoming queue (WebSocket session) or
 * its stats queue (HTTP stream session), and once connected the session's outgoing queue is
 * started. The session is cleaned up from channelClosed on a separate thread, and close ends the
 * backend connection from any thread.
 */
package com.selranex.socketjw;

import java.net.InetSocketAddress;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

import com.Logger;

/**
 * Backend TCP connection of a relay session (WebSocketClientSession, HttpStreamSession): bytes
 * read go to the session's sender for the browser, and closing it closes and removes the session.
 */
public final class OutboundHandler extends SimpleChannelUpstreamHandler {
    private final ClientSession session;
    /**
     * Volatile because connect sets it and close may read it from another thread; it stays null
     * until connect runs, so an earlier close does nothing.
     */
    private volatile Channel channel = null;

    public OutboundHandler(ClientSession session) {
        this.session = session;
    }

    /** Connects to host:port with this handler as the pipeline. */
    public ChannelFuture connect(String host, int port) {
        ClientBootstrap cb = new ClientBootstrap(NSIOServer.getClientFactory("relay"));
        cb.setOption("tcpNoDelay", true);
        cb.setPipelineFactory(new ChannelPipelineFactory() {
            public ChannelPipeline getPipeline() {
                // With this handler as the only stage, each message reaches messageReceived as a
                // raw ChannelBuffer, which is why it is cast without a check.
                return Channels.pipeline(OutboundHandler.this);
            }
        });
        ChannelFuture f = cb.connect(new InetSocketAddress(host, port));
        // Stored before the connect completes, so close can reach the channel while it is still
        // connecting.
        channel = f.getChannel();
        return f;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        ChannelBuffer buf = (ChannelBuffer) e.getMessage();
        // A session of any other ClientSession type has its bytes dropped here.
        if (session instanceof WebSocketClientSession) {
            ((WebSocketClientSession) session).inQueueHandler.enqueue(buf);
        } else if (session instanceof HttpStreamSession) {
            ((HttpStreamSession) session).stats.enqueue(buf);
        }
    }

    @Override
    public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) {
        Logger.log("Relay connected for " + session.getKey() + ": " + e.getChannel().getRemoteAddress());
        // data the browser sent while connecting
        if (session instanceof WebSocketClientSession) {
            ((WebSocketClientSession) session).outQueueHandler.start();
        } else if (session instanceof HttpStreamSession) {
            ((HttpStreamSession) session).sendQueue.start();
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        try {
            // Cleanup runs on its own thread, off the Netty I/O thread that delivers this event.
            new Thread(new DeferredCloseTask(session, (byte) 1), "Relay close thread").start();
        } catch (Throwable errt) {
            // If the thread can't be started, the session is still removed directly.
            WebSocketServerHandler.removeSession(session);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        Logger.log("Relay error for " + session.getKey() + ": " + e.getCause());
        // Closing here fires channelClosed, which starts the session cleanup.
        if (e.getChannel().isOpen()) {
            e.getChannel().close();
        }
    }

    /** Closes the backend connection. */
    public void close() {
        Channel ch = channel;
        if (ch != null && ch.isOpen()) {
            ch.close();
        }
    }
}
