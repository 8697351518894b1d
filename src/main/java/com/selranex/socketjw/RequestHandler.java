package com.selranex.socketjw;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.jboss.netty.util.CharsetUtil;

import com.Logger;

/**
 * A request on the socket paths that starts something new (WebSocketServerHandler.routeRequest):
 * a polling session, a WebSocket (main path: server-side session, alternate path: relay), the
 * SIL/JWN/JWG/CLI queries, an upload, the upload list and the preload scripts. Anything else on
 * the socket path goes to the web server.
 */
public final class RequestHandler implements Runnable {
    // time an upload may go without receiving data
    private static final long UPLOAD_IDLE = 60000L;
    private final ChannelHandlerContext ctx;
    private final HttpRequest req;
    private final String uri;
    private final boolean polling;
    private final MessageEvent event;

    /** extra is not used: the callers pass null. */
    public RequestHandler(ChannelHandlerContext ctx, HttpRequest req, String uri, boolean polling, Object extra, MessageEvent event) {
        this.ctx = ctx;
        this.req = req;
        this.uri = uri;
        this.polling = polling;
        this.event = event;
    }

    public void run() {
        try {
            handle();
        } catch (Exception exc) {
            Logger.log("RequestHandler error on " + uri + ": " + exc);
            WebSocketServerHandler.closeChannel(ctx.getChannel());
        }
    }

    private void handle() throws IOException {
        if (polling) {
            WebSocketServerHandler.startPollingThread(req, ctx, uri);
            return;
        }
        String path = new QueryStringDecoder(uri).getPath();
        int idx;
        if (path.contains(WebSocketServerHandler.altWebsocketPath) || path.contains(WebSocketServerHandler.altFlashsocketPath)) {
            new JwRequestHandler(ctx, req, uri, false, null).run();
        } else if (path.contains(WebSocketServerHandler.websocketPath) || path.contains(WebSocketServerHandler.flashsocketPath)) {
            WebSocketServerHandler.startWebThread(req, ctx, uri, false);
        } else if ((idx = path.indexOf(WebSocketServerHandler.silPath)) >= 0) {
            // SIL/<key>: "1" while a server-side session with that key lives
            String key = lastSegment(path, idx + WebSocketServerHandler.silPath.length());
            boolean live = WebSocketServerHandler.webSocketSessions.containsKey(key) || WebSocketServerHandler.pollingSessions.containsKey(key);
            HttpResponder.reply(ctx, req, HttpResponseStatus.OK, live ? "1" : "0");
        } else if (path.contains(WebSocketServerHandler.jwnPath)) {
            // JWN: a new relay id, for "uniqueid<id>" on the relay WebSocket
            HttpResponder.reply(ctx, req, HttpResponseStatus.OK, WebSocketServerHandler.newUuid());
        } else if ((idx = path.indexOf(WebSocketServerHandler.jwgPath)) >= 0) {
            // JWG/<id>: "1" while a relay session with that id lives
            String key = lastSegment(path, idx + WebSocketServerHandler.jwgPath.length());
            boolean live = WebSocketServerHandler.jwebsockifySessions.containsKey(key) || WebSocketServerHandler.pollingJwByKey.containsKey(key);
            HttpResponder.reply(ctx, req, HttpResponseStatus.OK, live ? "1" : "0");
        } else if ((idx = path.indexOf(WebSocketServerHandler.cliPath)) >= 0) {
            // CLIENT<flag>:<host> selects the route of this client
            WebSocketServerHandler.handleCommand(ctx, path.substring(idx + WebSocketServerHandler.basePathLength), req);
        } else if ((idx = path.indexOf(WebSocketServerHandler.uploadPath)) >= 0) {
            upload(path.substring(idx + WebSocketServerHandler.uploadPath.length()));
        } else if (path.contains(WebSocketServerHandler.listPath)) {
            list();
        } else if (path.contains(WebSocketServerHandler.imagePath)) {
            HttpResponder.reply(ctx, req, HttpResponseStatus.OK, WebSocketServerHandler.preloadMenuScript + WebSocketServerHandler.keyPreloadScript);
        } else {
            WebSocketServerHandler.upgradeToWebHandler(ctx, event, req, "", true, null);
        }
    }

    /** The text after from up to the next '/', without a leading '/'. */
    private static String lastSegment(String path, int from) {
        String rest = path.substring(from);
        while (rest.startsWith("/")) {
            rest = rest.substring(1);
        }
        int sl = rest.indexOf('/');
        return sl >= 0 ? rest.substring(0, sl) : rest;
    }

    /** Folder uploads are written to: uploadFolder, else "upload" in the user folder. */
    static File uploadDir() {
        if (NSIOServer.uploadFolder != null && NSIOServer.uploadFolder.length() > 0) {
            return new File(NSIOServer.uploadFolder);
        }
        return new File(NSIOServer.getUserDir(), "upload");
    }

    /**
     * The upload_extensions rule: with a filter such as "|exe|zip|" only those extensions are
     * accepted ("*" accepts all); without one every name is.
     */
    static boolean extensionAllowed(String name) {
        String filter = NSIOServer.uploadExtensions;
        if (filter == null || filter.length() <= 2) {
            return true;
        }
        filter = filter.toLowerCase();
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        return filter.contains("|*|") || (ext.length() > 0 && filter.contains("|" + ext + "|"));
    }

    /** The max_upload_size rule: 0 (or uploadLimitDisabled) is no limit. */
    static boolean sizeAllowed(long size) {
        return NSIOServer.uploadLimitDisabled || NSIOServer.maxUploadSize <= 0 || size <= NSIOServer.maxUploadSize;
    }

    /** The file name part of upload/<name>, or null when it is not a plain name. */
    private String uploadName(String rest) {
        String name = QueryStringDecoder.decodeComponent(rest, CharsetUtil.UTF_8);
        name = name.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1).trim();
        if (name.length() == 0 || name.startsWith(".") || name.indexOf(':') >= 0 || name.indexOf('\0') >= 0) {
            return null;
        }
        return name;
    }

    /**
     * POST upload/<name>: the body (whole, or as chunks queued in a FlowControl) is written to
     * the upload folder; the reply is "1", 403 for a refused name or extension, 413 over the size
     * limit.
     */
    private void upload(String rest) throws IOException {
        Channel ch = ctx.getChannel();
        // routeRequest paused reads for the POST; chunks (and the next request) need them
        ChannelUtils.setReadable(ch, true, ch);
        if (req.getMethod() != HttpMethod.POST) {
            HttpResponder.reply(ctx, req, HttpResponseStatus.METHOD_NOT_ALLOWED, "");
            return;
        }
        String name = uploadName(rest);
        if (!NSIOServer.uploadEnabled || name == null || !extensionAllowed(name)) {
            Logger.log("Upload refused: " + name);
            refuse(HttpResponseStatus.FORBIDDEN);
            return;
        }
        long declared = HttpHeaders.getContentLength(req, -1L);
        if (declared > 0 && !sizeAllowed(declared)) {
            Logger.log("Upload over size limit: " + name + " " + declared);
            refuse(HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE);
            return;
        }
        File dir = uploadDir();
        dir.mkdirs();
        File target = new File(dir, name);
        File part = new File(dir, name + ".part");
        long written = 0;
        boolean complete = false;
        OutputStream out = new FileOutputStream(part);
        try {
            written = write(out, req.getContent(), written);
            if (!req.isChunked()) {
                complete = written >= 0;
            } else {
                long idleSince = System.currentTimeMillis();
                while (written >= 0 && ch.isConnected()) {
                    Object att = ch.getAttachment();
                    Object item = att instanceof FlowControl ? ((FlowControl) att).take(1000) : null;
                    if (item == null) {
                        if (att == null || System.currentTimeMillis() - idleSince > UPLOAD_IDLE) {
                            break;
                        }
                        if (!(att instanceof FlowControl)) {
                            Thread.sleep(20);
                        }
                        continue;
                    }
                    idleSince = System.currentTimeMillis();
                    HttpChunk chunk = (HttpChunk) item;
                    written = write(out, chunk.getContent(), written);
                    if (chunk.isLast()) {
                        complete = written >= 0;
                        break;
                    }
                }
            }
        } catch (InterruptedException exc) {
        } finally {
            out.close();
        }
        Object att = ch.getAttachment();
        if (att instanceof FlowControl) {
            ((FlowControl) att).close();
        }
        if (!complete) {
            part.delete();
            if (written < 0) {
                Logger.log("Upload over size limit: " + name);
                refuse(HttpResponseStatus.REQUEST_ENTITY_TOO_LARGE);
            } else {
                WebSocketServerHandler.closeChannel(ch);
            }
            return;
        }
        target.delete();
        if (!part.renameTo(target)) {
            part.delete();
            refuse(HttpResponseStatus.INTERNAL_SERVER_ERROR);
            return;
        }
        Logger.log("Upload stored: " + target.getPath() + " " + written + " bytes");
        ch.setAttachment(null);
        HttpResponder.reply(ctx, req, HttpResponseStatus.OK, "1");
    }

    /** Appends buf; returns the new total, or -1 once the size limit is passed. */
    private static long write(OutputStream out, ChannelBuffer buf, long written) throws IOException {
        int len = buf.readableBytes();
        if (written < 0 || !sizeAllowed(written + len)) {
            return -1;
        }
        buf.getBytes(buf.readerIndex(), out, len);
        return written + len;
    }

    /** Error reply that closes the connection (the rest of the body is not read). */
    private void refuse(HttpResponseStatus status) {
        HttpResponder.reply(ctx, req, status, "");
    }

    /** GET list: "name\tsize" lines of the files in the upload folder, sorted by name. */
    private void list() {
        File[] files = uploadDir().listFiles();
        StringBuilder sb = new StringBuilder();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile() && !f.getName().endsWith(".part")) {
                    sb.append(f.getName()).append('\t').append(f.length()).append('\n');
                }
            }
        }
        HttpResponder.reply(ctx, req, HttpResponseStatus.OK, sb.toString());
    }
}
