/*
 * Splits the arguments into a folder and a listen address, then binds a Netty NIO server on that
 * address. Each accepted connection gets a pipeline whose last handler is given the folder. run
 * returns right after the bind and only logs a failure.
 */
package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.transfer.ProtocolSniffHandler;
import org.jboss.netty.transfer.ResponseWriter;

import com.Logger;

/**
 * Starts the internal web server: args[0] is the folder it serves, args[1] "host:port" where it
 * listens.
 */
public final class WebServerStarter implements Runnable {

    private final String root;
    private final String host;
    private final int port;

    public WebServerStarter(String[] args) {
        this.root = args[0];
        // The split is at the last colon, so "::1:8080" gives host "::1" and port 8080. Input with
        // no colon makes substring(0, -1) throw, and a non-numeric port throws
        // NumberFormatException.
        int i = args[1].lastIndexOf(':');
        this.host = args[1].substring(0, i);
        this.port = Integer.parseInt(args[1].substring(i + 1));
    }

    /**
     * Binds the server and returns; a bind failure is logged.
     */
    @Override
    public void run() {
        ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                // The factory runs once per accepted connection, so no two connections share
                // handler instances.
                return Channels.pipeline(new ProtocolSniffHandler(), new HttpRequestDecoder(), new HttpResponseEncoder(), new ResponseWriter(root));
            }
        });
        // The "child." prefix applies the option to accepted connections rather than the listening
        // socket, which turns off Nagle batching.
        bootstrap.setOption("child.tcpNoDelay", Boolean.TRUE);
        try {
            bootstrap.bind(new InetSocketAddress(host, port));
            Logger.log("Internal webserver started at " + host + ":" + port + " for " + root);
        } catch (Exception e) {
            Logger.log("Internal webserver failed to bind " + host + ":" + port + ": " + e.getMessage());
        }
    }
}
