package com.selranex.socketjw;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;

/**
 * Answers a "jwsDIR<folder>" request: the names in that folder of the web root
 * (user dir/webFolder), one per line with "/" after folders, then closes. A folder outside the
 * web root or a missing one gives an empty answer.
 */
public final class DirectoryHandler extends SimpleChannelUpstreamHandler {

    private final Channel inbound;

    public DirectoryHandler(Channel inbound) {
        this.inbound = inbound;
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
        if (!(e.getMessage() instanceof ChannelBuffer)) {
            return;
        }
        ChannelBuffer data = (ChannelBuffer) e.getMessage();
        String request = data.toString(data.readerIndex(), data.readableBytes(), StandardCharsets.UTF_8);
        String folder = request.length() > 6 ? request.substring(6) : "";
        int end = folder.indexOf('\r');
        if (end >= 0 || (end = folder.indexOf('\n')) >= 0 || (end = folder.indexOf('\0')) >= 0) {
            folder = folder.substring(0, end);
        }
        inbound.write(ChannelBuffers.wrappedBuffer(list(folder).getBytes(StandardCharsets.UTF_8))).addListener(ChannelFutureListener.CLOSE);
    }

    private static String list(String folder) {
        folder = folder.replace('\\', '/');
        while (folder.startsWith("/")) {
            folder = folder.substring(1);
        }
        if (("/" + folder + "/").indexOf("/../") >= 0) {
            return "";
        }
        String[] names = new File(NSIOServer.getUserDir() + File.separator + NSIOServer.webFolder + File.separator + folder).list();
        if (names == null) {
            return "";
        }
        Arrays.sort(names);
        StringBuilder sb = new StringBuilder();
        String base = NSIOServer.getUserDir() + File.separator + NSIOServer.webFolder + File.separator + folder + File.separator;
        for (String name : names) {
            sb.append(name).append(new File(base + name).isDirectory() ? "/" : "").append("\r\n");
        }
        return sb.toString();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
        if (inbound.isConnected()) {
            inbound.close();
        }
    }
}
