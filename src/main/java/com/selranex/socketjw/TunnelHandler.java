package com.selranex.socketjw;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.ssl.SslHandler;

import com.Logger;

/**
 * Raw TCP relay installed by ProtocolDetectHandler on a client channel: connects to host:port
 * with the client's reads paused, sends the bytes received so far (after the "SJW" client-info
 * record when a forward key is given), then relays both ways; each side is closed when the other
 * closes.
 */
public class TunnelHandler extends SimpleChannelUpstreamHandler {

    private static final Object logLock = new Object();

    // 1: RDP to the configured RDP host, 2: RDP over a balanced/registered route (logged to rdp_log.txt)
    public int sessionTypeOverride = 0;
    protected final Channel inbound;
    protected String host;
    protected int port;
    // the route was registered by the client (jwsJWS, mstshash cookie) rather than looked up
    protected final boolean clientRoute;
    private final String forwardKey;
    private final Object lock = new Object();
    private boolean started = false;
    private volatile Channel outbound = null;
    private List<ChannelBuffer> pending = new ArrayList<ChannelBuffer>();

    public TunnelHandler(Channel inbound, String host, int port) {
        this(inbound, host, port, false, null);
    }

    public TunnelHandler(Channel inbound, String host, int port, boolean clientRoute) {
        this(inbound, host, port, clientRoute, null);
    }

    /** forwardKey: client-info record without its "SJW" start, ending in "(#)". */
    public TunnelHandler(Channel inbound, String host, int port, String forwardKey) {
        this(inbound, host, port, false, forwardKey);
    }

    private TunnelHandler(Channel inbound, String host, int port, boolean clientRoute, String forwardKey) {
        this.inbound = inbound;
        this.host = host;
        this.port = port;
        this.clientRoute = clientRoute;
        this.forwardKey = forwardKey;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        if (!(e.getMessage() instanceof ChannelBuffer)) {
            return;
        }
        ChannelBuffer data = (ChannelBuffer) e.getMessage();
        Channel out;
        synchronized (lock) {
            data = transform(data, !started);
            if (!started) {
                started = true;
                byte[] head = header();
                if (head != null) {
                    pending.add(ChannelBuffers.wrappedBuffer(head));
                }
                pending.add(data);
                ChannelUtils.setReadable(inbound, false);
                connect(port);
                return;
            }
            if ((out = outbound) == null) {
                pending.add(data);
                return;
            }
        }
        out.write(data);
        if (!out.isWritable()) {
            ChannelUtils.setReadable(inbound, false);
        }
    }

    /** The bytes of a client message as they go to the target; first marks the first message. */
    protected ChannelBuffer transform(ChannelBuffer data, boolean first) {
        return data;
    }

    /** Sent to the target before the first message: the "SJW" record of a forwardKey. */
    protected byte[] header() {
        return forwardKey == null ? null : ("SJW" + forwardKey).getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Adds handlers to the target pipeline before the relay handler (TLS for RelayHandler). */
    protected void preparePipeline(ChannelPipeline pipeline) {
    }

    /** Called when the connect to port failed; returns true when another attempt was started. */
    protected boolean retry(int failedPort) {
        return false;
    }

    protected final void connect(final int targetPort) {
        ClientBootstrap bootstrap = new ClientBootstrap(NSIOServer.getClientFactory("relay"));
        final ChannelPipeline pipeline = Channels.pipeline();
        preparePipeline(pipeline);
        pipeline.addLast("relay", new TargetHandler());
        bootstrap.setPipeline(pipeline);
        bootstrap.setOption("tcpNoDelay", NSIOServer.tcpNoDelayClient
                || (NSIOServer.tcpNoDelayLocalhostClient && (host.startsWith("127.") || host.equals("localhost") || host.equals("::1"))));
        bootstrap.setOption("keepAlive", NSIOServer.tcpKeepAlive);
        bootstrap.connect(new InetSocketAddress(host, targetPort)).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (!future.isSuccess()) {
                    if (!retry(targetPort)) {
                        Logger.log("Relay target not reachable: " + host + ":" + targetPort);
                        closeOnFlush(inbound);
                    }
                    return;
                }
                port = targetPort;
                SslHandler ssl = pipeline.get(SslHandler.class);
                if (ssl == null) {
                    start(future.getChannel());
                    return;
                }
                ssl.handshake().addListener(new ChannelFutureListener() {
                    @Override
                    public void operationComplete(ChannelFuture hf) {
                        if (hf.isSuccess()) {
                            start(hf.getChannel());
                        } else {
                            Logger.log("Relay TLS handshake failed with " + host + ":" + targetPort + ": " + hf.getCause());
                            closeOnFlush(hf.getChannel());
                            closeOnFlush(inbound);
                        }
                    }
                });
            }
        });
    }

    /** Target connected: sends what the client sent so far and resumes the client's reads. */
    private void start(Channel out) {
        synchronized (lock) {
            out.write(ChannelBuffers.wrappedBuffer(pending.toArray(new ChannelBuffer[pending.size()])));
            pending = null;
            outbound = out;
        }
        if (sessionTypeOverride > 0) {
            logRdp();
        }
        if (!inbound.isConnected()) {
            closeOnFlush(out);
        } else if (!out.isConnected()) {
            closeOnFlush(inbound);
        } else if (out.isWritable()) {
            ChannelUtils.setReadable(inbound, true);
        }
    }

    /** Appends client address and target of an RDP relay to rdp_log.txt when log_rdp_ip is set. */
    private void logRdp() {
        long limit = NSIOServer.rdpIpLogSize;
        if (limit < 0L) {
            return;
        }
        String line = new Date() + " " + remoteHost() + " > " + host + ":" + port
                + (sessionTypeOverride == 1 ? " rdp" : clientRoute ? " client route" : " balanced route") + "\r\n";
        synchronized (logLock) {
            File f = new File(NSIOServer.getBaseDir() + "rdp_log.txt");
            // a full log starts over
            boolean append = limit == 0L || f.length() < limit;
            try (FileOutputStream os = new FileOutputStream(f, append)) {
                os.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                Logger.log("Failed to write rdp_log.txt: " + e.getMessage());
            }
        }
    }

    /** Address of the client: from its PipelineInfo, else the inbound channel's. */
    protected String remoteHost() {
        try {
            return ((PipelineInfo) inbound.getPipeline()).remoteHost;
        } catch (Exception e) {
            return ((InetSocketAddress) inbound.getRemoteAddress()).getAddress().getHostAddress();
        }
    }

    private static void closeOnFlush(Channel channel) {
        if (channel != null && channel.isConnected()) {
            channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
        }
    }

    @Override
    public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
        Channel out = outbound;
        if (out != null && inbound.isWritable()) {
            ChannelUtils.setReadable(out, true);
        }
    }

    @Override
    public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
        closeOnFlush(outbound);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        if (inbound.isConnected()) {
            inbound.close();
        }
    }

    /** Target side: bytes go back to the client; reads pause while the client is not writable. */
    private final class TargetHandler extends SimpleChannelUpstreamHandler {

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            inbound.write(e.getMessage());
            if (!inbound.isWritable()) {
                ChannelUtils.setReadable(e.getChannel(), false);
            }
        }

        @Override
        public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e) {
            if (e.getChannel().isWritable() && outbound != null) {
                ChannelUtils.setReadable(inbound, true);
            }
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) {
            // a failed connect is handled by connect()
            if (e.getChannel() == outbound) {
                closeOnFlush(inbound);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            if (e.getChannel().isConnected()) {
                e.getChannel().close();
            }
        }
    }
}
