package com.selranex.socketjw;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.jboss.netty.a.a.b.SnoopServer;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

import com.selranex.socketjw.codec.Base64Codec;

/**
 * Relays raw HTTP bytes between a client channel and a web target. Gateway-aware targets (the
 * internal web server, the snoop server, balanced "/~~name" routes) first get the client-info
 * record "SJW" remote address, remote host, local address, local port[,ssl][,Base64 path
 * prefix] "(#)". pathIndex is the end of a leading "/~~name" (or "/~-name") in the first request
 * line, negated when the name ends the path: a name found in balanceMap as "localhost/~~name"
 * reroutes the connection there and the prefix is cut from each request line. A configured web
 * server gets "X-Forwarded-For" with the client address in each request instead.
 */
public final class HttpProxyHandler extends TunnelHandler {

    private final int pathIndex;
    private boolean sendPrefix = false;
    private String prefix = "";
    private Object[] route = null;
    private String strip = null;
    private byte[] forwardFor = null;

    public HttpProxyHandler(Channel inbound, String host, int port, int pathIndex) {
        super(inbound, host, port);
        this.pathIndex = pathIndex;
    }

    /**
     * withPrefix: the client-info record carries prefix, the public path of the target's root.
     * route, when given, is the target's balance entry {host, int[]{port}}: the target is
     * gateway-aware and the "/~~name" part of the path is cut.
     */
    public void configure(boolean withPrefix, String prefix, Object[] route) {
        this.sendPrefix = withPrefix;
        this.prefix = prefix;
        this.route = route;
    }

    @Override
    protected ChannelBuffer transform(ChannelBuffer data, boolean first) {
        if (first) {
            byte[] b = firstRequest(data);
            if (route == null && !aware() && !NSIOServer.xForwardDisabled) {
                forwardFor = ("X-Forwarded-For: " + remoteHost() + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
            }
            return ChannelBuffers.wrappedBuffer(forward(rewrite(b)));
        }
        return strip != null || forwardFor != null ? ChannelBuffers.wrappedBuffer(forward(rewrite(data))) : data;
    }

    /**
     * Reads the "/~~name" of the first request, looks up its route and returns the bytes.
     */
    private byte[] firstRequest(ChannelBuffer data) {
        byte[] b = new byte[data.readableBytes()];
        data.getBytes(data.readerIndex(), b);
        int end = pathIndex < 0 ? -pathIndex : pathIndex;
        int start = indexOfSpace(b) + 1;
        if (start > 0 && end > start + 3 && end <= b.length && b[start] == '/' && b[start + 1] == '~' && (b[start + 2] == '~' || b[start + 2] == '-')) {
            String name = new String(b, start + 3, end - start - 3, StandardCharsets.ISO_8859_1);
            if (route == null) {
                Object[] found = NSIOServer.balanceMap.get("localhost/~~" + name);
                if (found != null) {
                    route = found;
                    host = (String) found[0];
                    port = ((int[]) found[1])[0];
                    if (!sendPrefix) {
                        sendPrefix = true;
                        prefix = basePrefix() + "/~~" + name + "/";
                    }
                }
            }
            if (route != null) {
                strip = new String(b, start, end - start, StandardCharsets.ISO_8859_1);
            }
        }
        return b;
    }

    private byte[] rewrite(ChannelBuffer data) {
        byte[] b = new byte[data.readableBytes()];
        data.getBytes(data.readerIndex(), b);
        return rewrite(b);
    }

    /**
     * Cuts strip from a request line at the start of b: "GET /~~app/x HTTP/1.1" gives
     * "GET /x HTTP/1.1", "GET /~~app HTTP/1.1" gives "GET / HTTP/1.1".
     */
    private byte[] rewrite(byte[] b) {
        if (strip == null) {
            return b;
        }
        int start = indexOfSpace(b) + 1;
        int end = start + strip.length();
        if (start == 0 || end >= b.length || (b[end] != '/' && b[end] != ' ' && b[end] != '?')) {
            return b;
        }
        for (int i = 0; i < strip.length(); i++) {
            if (b[start + i] != strip.charAt(i)) {
                return b;
            }
        }
        int keep = b[end] == '/' ? 0 : 1;
        byte[] r = new byte[b.length - strip.length() + keep];
        System.arraycopy(b, 0, r, 0, start);
        if (keep > 0) {
            r[start] = '/';
        }
        System.arraycopy(b, end, r, start + keep, b.length - end);
        return r;
    }

    /**
     * Adds forwardFor after a request line "METHOD uri HTTP/1.x" at the start of b.
     */
    private byte[] forward(byte[] b) {
        int end = TextFileUtils.indexOfFrom(b, TextFileUtils.crlf, 0);
        if (forwardFor == null || indexOfSpace(b) < 0 || end < 8 || !new String(b, end - 8, 7, StandardCharsets.ISO_8859_1).equals("HTTP/1.")) {
            return b;
        }
        byte[] r = new byte[b.length + forwardFor.length];
        System.arraycopy(b, 0, r, 0, end + 2);
        System.arraycopy(forwardFor, 0, r, end + 2, forwardFor.length);
        System.arraycopy(b, end + 2, r, end + 2 + forwardFor.length, b.length - end - 2);
        return r;
    }

    /**
     * Index of the space after the method within the first 16 bytes, else -1.
     */
    private static int indexOfSpace(byte[] b) {
        for (int i = 1; i < b.length && i < 16; i++) {
            if (b[i] == ' ') {
                return i;
            }
            if (b[i] < 'A' || b[i] > 'Z') {
                return -1;
            }
        }
        return -1;
    }

    private String basePrefix() {
        String base = "";
        try {
            base = ((PipelineInfo) inbound.getPipeline()).pathPrefix;
        } catch (Exception e) {
        }
        if (base == null) {
            return "";
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    /**
     * The client-info record, or null for a target that is not gateway-aware (a configured web
     * server).
     */
    private byte[] clientInfo() {
        if (!aware()) {
            return null;
        }
        String remoteAddress;
        String remoteHost;
        String localAddress;
        String localPort;
        boolean ssl;
        try {
            PipelineInfo info = (PipelineInfo) inbound.getPipeline();
            remoteAddress = info.remoteAddress;
            remoteHost = info.remoteHost;
            localAddress = info.localAddress;
            localPort = info.localPortText;
            ssl = info.sslMode == 1;
        } catch (Exception e) {
            InetSocketAddress remote = (InetSocketAddress) inbound.getRemoteAddress();
            InetSocketAddress local = (InetSocketAddress) inbound.getLocalAddress();
            remoteAddress = remote.toString();
            remoteHost = remote.getAddress().getHostAddress();
            localAddress = local.toString();
            localPort = local.getPort() + "";
            ssl = false;
        }
        String record = "SJW" + remoteAddress + "," + remoteHost + "," + localAddress + "," + localPort + (ssl ? ",ssl" : "");
        if (sendPrefix && prefix != null && prefix.length() > 0) {
            record += (ssl ? "," : ",,") + Base64Codec.encode(prefix.getBytes(StandardCharsets.UTF_8));
        }
        // an HTTPS client gets Strict-Transport-Security from the internal web server
        return (record + "(#)" + (ssl && !NSIOServer.hstsOff ? "SJHSTS(?)" : "")).getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * A balanced route (unless disable_ip_balance_header), the internal web server or the snoop
     * server.
     */
    private boolean aware() {
        return (route != null && !NSIOServer.ipBalanceHeaderDisabled) || (host.equals(NSIOServer.secondaryHost) && port == NSIOServer.secondaryPort)
                || (host.equals(SnoopServer.host) && port == SnoopServer.port);
    }

    @Override
    protected byte[] header() {
        return clientInfo();
    }
}
