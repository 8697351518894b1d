/*
 * Serves one connection's HTTP requests from a root folder. messageReceived decodes and checks the
 * path, hands paths under the CGI prefix to a CgiRunner, and otherwise writes the file headers
 * itself while a FileTransferTask streams the body. The fields hold the per-connection state these
 * share: transfer and cgi are the running jobs, closed tells them the connection is gone, and
 * responding records that a status line has gone out. channelInterestChanged resumes the transfer
 * when the channel is writable again, and channelClosed stops both jobs.
 */
package org.jboss.netty.transfer;

import com.Logger;
import com.selranex.socketjw.NSIOServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentHashMap;

import org.jboss.netty.a.a.a.RawReply;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.util.CharsetUtil;

/**
 * Last handler of the internal web server: serves files below the root folder for GET and HEAD,
 * a single "Range: bytes=" range with 206, and streams the body with a FileTransferTask. Every
 * response closes the connection, except a file body for a keep-alive request. A path below
 * NSIOServer.cgiRoot or cgiPath runs a CGI program instead (see CgiRunner).
 */
public final class ResponseWriter extends SimpleChannelUpstreamHandler
{
  /**
   * Volatile because it is written on the I/O thread and read by other threads. It is reset to
   * false for each new request.
   */
  public volatile boolean closed = false;
  /**
   * When true, newResponse adds Strict-Transport-Security with max-age 31536000 seconds, which is
   * 365 days, to every response.
   */
  private volatile boolean hsts = false;
  /**
   * Becomes true once a status line is written for the current request. sendError checks it so
   * that a failure after the headers closes the connection instead of writing a second response.
   */
  private volatile boolean responding = false;
  /**
   * The FileTransferTask streaming the current file body. finishWriting replaces it, and a new
   * request or a close stops it.
   */
  private volatile FileTransferTask transfer = null;
  /**
   * The CgiRunner started for a CGI path. Later HttpChunk messages feed its standard input, and
   * channelClosed stops it.
   */
  private volatile CgiRunner cgi = null;
  /** Fields of the "SJW" client-info record the connection started with (set by ProtocolSniffHandler), or null. */
  volatile String[] client = null;
  /**
   * Folder that every request path is resolved against with new File(root, path).
   */
  private final String root;
  
  public ResponseWriter(String root)
  {
    this.root = root;
  }
  
  /**
   * Called when a transfer has stopped: the writer's current transfer becomes next (null for none).
   */
  public static void finishWriting(ResponseWriter writer, FileTransferTask next)
  {
    // A null writer is ignored, so callers need not check for one.
    if (writer != null) {
      writer.transfer = next;
    }
  }
  
  /**
   * Replies with status and the code in the body, unless a response was already started, then
   * closes the channel and marks the writer closed so a running transfer ends.
   */
  public static void sendError(ResponseWriter writer, ChannelHandlerContext ctx, HttpResponseStatus status, String code)
  {
    // Without a writer or a context there is nothing to answer on, so nothing is sent or closed.
    if ((writer == null) || (ctx == null)) {
      return;
    }
    Channel channel = ctx.getChannel();
    // Reading responding before setting it means only the first error of a request writes a
    // response. Any later call, or a call after headers went out, takes the close-only branch.
    boolean started = writer.responding;
    writer.responding = true;
    writer.closed = true;
    if ((started) || (!channel.isOpen()))
    {
      if (channel.isConnected()) {
        channel.close();
      }
      return;
    }
    HttpResponse response = writer.newResponse(status);
    response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=utf-8");
    // The body reads like "404 Not Found (0)", with the given code in brackets.
    response.setContent(ChannelBuffers.copiedBuffer(status.toString() + " (" + code + ")", CharsetUtil.UTF_8));
    response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.getContent().readableBytes());
    // The CLOSE listener closes the channel after the write completes, matching the Connection:
    // close header that newResponse set.
    channel.write(response).addListener(ChannelFutureListener.CLOSE);
  }
  
  /**
   * Stores a queue record "key,text" as key -> {text, receive time}. A record without comma is all
   * key.
   */
  public void queueMessage(String message, ConcurrentHashMap<String, Object[]> queues)
  {
    int i = message.indexOf(',');
    String key = i < 0 ? message : message.substring(0, i);
    // For "abc,hello,x" the key is "abc" and the text is "hello,x"; for "abc" the text is "". A
    // later record with the same key replaces the earlier one.
    queues.put(key, new Object[] { i < 0 ? "" : message.substring(i + 1), Long.valueOf(System.currentTimeMillis()) });
  }
  
  public void setHsts(boolean hsts)
  {
    this.hsts = hsts;
  }
  
  /**
   * Every response starts with RawReply's headers and Connection: close. Only the file-body path
   * in messageReceived undoes the close, for keep-alive requests.
   */
  HttpResponse newResponse(HttpResponseStatus status)
  {
    HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
    RawReply.addHeaders(response);
    if (this.hsts) {
      response.headers().set("Strict-Transport-Security", "max-age=31536000");
    }
    response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
    return response;
  }
  
  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
  {
    // Body parts that the decoder did not keep in the request go to the running CGI program.
    CgiRunner runner = this.cgi;
    if ((e.getMessage() instanceof HttpChunk) && (runner != null)) {
      // isLast makes feed queue the empty buffer that closes the program's standard input.
      runner.feed(((HttpChunk)e.getMessage()).getContent(), ((HttpChunk)e.getMessage()).isLast());
    }
    // Chunks that arrive with no CGI runner are dropped here.
    if (!(e.getMessage() instanceof HttpRequest)) {
      return;
    }
    HttpRequest request = (HttpRequest)e.getMessage();
    // A new request on the same channel ends the running transfer.
    FileTransferTask running = this.transfer;
    if (running != null) {
      running.stop();
    }
    // Reset per request, so a closed flag or a started response from the previous request does not
    // affect this one.
    this.closed = false;
    this.responding = false;
    boolean head = request.getMethod().equals(HttpMethod.HEAD);
    String path = request.getUri();
    int i = path.indexOf('?');
    if (i >= 0) {
      path = path.substring(0, i);
    }
    // A '#' is cut off before decoding, so only a literal '#' counts and an encoded %23 stays part
    // of the name.
    i = path.indexOf('#');
    if (i >= 0) {
      path = path.substring(0, i);
    }
    try
    {
      // '+' is escaped first because URLDecoder turns it into a space. This way "/a+b" stays
      // "/a+b" while "%20" still becomes a space. A malformed escape such as "%zz" makes decode
      // throw, and the request gets 400.
      path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
    }
    catch (Exception ex)
    {
      sendError(this, ctx, HttpResponseStatus.BAD_REQUEST, "0");
      return;
    }
    path = path.replace('\\', '/');
    // Backslashes became slashes above, so "\..\" is caught too. Wrapping the path in slashes
    // makes "/..", "/x/.." and "/x/../y" all contain "/../".
    if ((!path.startsWith("/")) || (("/" + path + "/").contains("/../")) || (path.indexOf('\0') >= 0))
    {
      sendError(this, ctx, HttpResponseStatus.FORBIDDEN, "0");
      return;
    }
    // cgiPath is tried first; otherwise cgiRoot is the base. An empty base means the path is
    // served as a file.
    String cgiBase = path.startsWith(NSIOServer.cgiPath) ? NSIOServer.cgiPath : NSIOServer.cgiRoot;
    if ((cgiBase.length() > 0) && (path.startsWith(cgiBase)))
    {
      // The first part of the path that is a file is the program, the rest is PATH_INFO.
      int end = path.indexOf('/', cgiBase.length());
      // With base "/cgi-bin" and path "/cgi-bin/app.pl/x/y", the search tests "/cgi-bin", then
      // "/cgi-bin/app.pl". If that is a file, the script is "/cgi-bin/app.pl" and PATH_INFO is
      // "/x/y". If no prefix is a file, end becomes -1 and the whole path is the script.
      while ((end >= 0) && (!new File(this.root, path.substring(0, end)).isFile())) {
        end = path.indexOf('/', end + 1);
      }
      String script = end < 0 ? path : path.substring(0, end);
      File program = new File(this.root, script);
      // Disabled CGI or a filtered name gives 403 even when the file is missing; only after that
      // check does a missing file give 404.
      if ((NSIOServer.cgiDisabled) || (!CgiRunner.allowed(program.getName()))) {
        sendError(this, ctx, HttpResponseStatus.FORBIDDEN, "0");
      } else if (!program.isFile()) {
        sendError(this, ctx, HttpResponseStatus.NOT_FOUND, "0");
      } else {
        try
        {
          // Any HTTP method reaches the program, because the GET/HEAD rule below applies only to
          // files. client may be null here.
          this.cgi = new CgiRunner(this, ctx, request, program, script, path.substring(script.length()), this.client);
        }
        catch (Exception ex)
        {
          Logger.log("CGI start failed: " + ex.getMessage());
          sendError(this, ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "0");
        }
      }
      return;
    }
    if ((!head) && (!request.getMethod().equals(HttpMethod.GET)))
    {
      sendError(this, ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, "0");
      return;
    }
    File file = new File(this.root, path);
    if (file.isDirectory())
    {
      if (!path.endsWith("/"))
      {
        HttpResponse response = newResponse(HttpResponseStatus.MOVED_PERMANENTLY);
        // The slash is inserted before any query, so "/docs?a=1" becomes "/docs/?a=1".
        response.headers().set(HttpHeaders.Names.LOCATION, request.getUri().replaceFirst("^([^?#]*)", "$1/"));
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, 0);
        this.responding = true;
        ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
        return;
      }
      // A directory otherwise serves its index.html, and a missing one gets 404 below.
      file = new File(file, "index.html");
    }
    if ((!file.isFile()) || (!file.canRead()))
    {
      sendError(this, ctx, HttpResponseStatus.NOT_FOUND, "0");
      return;
    }
    RandomAccessFile raf;
    try
    {
      // Opening can still fail after the checks above, for example on permissions; that also
      // answers 404.
      raf = new RandomAccessFile(file, "r");
    }
    catch (Exception ex)
    {
      sendError(this, ctx, HttpResponseStatus.NOT_FOUND, "0");
      return;
    }
    long size = file.length();
    ByteRange range = null;
    HttpResponse response;
    String rangeHeader = request.headers().get(HttpHeaders.Names.RANGE);
    if (rangeHeader != null)
    {
      range = parseRange(rangeHeader, size);
      if ((range != null) && (range.start < 0L))
      {
        closeQuietly(raf);
        response = newResponse(HttpResponseStatus.REQUESTED_RANGE_NOT_SATISFIABLE);
        response.headers().set(HttpHeaders.Names.CONTENT_RANGE, "bytes */" + size);
        response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, 0);
        this.responding = true;
        ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
        return;
      }
    }
    if (range != null)
    {
      response = newResponse(HttpResponseStatus.PARTIAL_CONTENT);
      // For size 1000 and "bytes=200-", start is 200 and end is 999, giving Content-Range "bytes
      // 200-999/1000" and Content-Length 800.
      response.headers().set(HttpHeaders.Names.CONTENT_RANGE, "bytes " + range.start + "-" + range.end + "/" + size);
      response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, range.end - range.start + 1L);
    }
    else
    {
      response = newResponse(HttpResponseStatus.OK);
      response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, size);
    }
    // The type comes from the JDK's file name map; an unknown extension gets
    // application/octet-stream.
    String type = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
    response.headers().set(HttpHeaders.Names.CONTENT_TYPE, type == null ? "application/octet-stream" : type);
    response.headers().set(HttpHeaders.Names.ACCEPT_RANGES, HttpHeaders.Values.BYTES);
    // Set before the write so that a later sendError closes the connection rather than answering
    // twice.
    this.responding = true;
    // HEAD requests and empty files send headers only and then close. The file is closed here
    // because no transfer will take it.
    if ((head) || (size == 0L))
    {
      closeQuietly(raf);
      ctx.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
      return;
    }
    // This is the only place a connection can stay open: for a keep-alive request it undoes the
    // Connection: close set by newResponse.
    HttpHeaders.setKeepAlive(response, HttpHeaders.isKeepAlive(request));
    ctx.getChannel().write(response);
    // The task receives raf along with the range (null for the whole file) and the keep-alive
    // flag, and becomes the transfer that later requests and closes stop.
    this.transfer = new FileTransferTask(request, range, size, this, raf, ctx, HttpHeaders.isKeepAlive(request));
  }
  
  /**
   * Parses a single "bytes=a-b", "bytes=a-" or "bytes=-n" range against size, clamping the end to
   * the last byte. Returns null to serve the whole file (other units, several ranges, malformed),
   * or a range with start -1 when it cannot be satisfied.
   */
  static ByteRange parseRange(String header, long size)
  {
    header = header.trim();
    // A comma means several ranges; they return null, so the whole file is sent with 200.
    if ((!header.startsWith("bytes=")) || (header.indexOf(',') >= 0)) {
      return null;
    }
    String spec = header.substring(6).trim();
    int dash = spec.indexOf('-');
    if (dash < 0) {
      return null;
    }
    ByteRange range = new ByteRange();
    try
    {
      String first = spec.substring(0, dash).trim();
      String last = spec.substring(dash + 1).trim();
      if (first.length() == 0)
      {
        long suffix = Long.parseLong(last);
        if (suffix <= 0L) {
          return range;
        }
        // For size 1000, "bytes=-300" gives 700-999. A suffix larger than the file starts at 0.
        range.start = Math.max(0L, size - suffix);
        range.end = size - 1L;
      }
      else
      {
        range.start = Long.parseLong(first);
        // An open end, or one past the file, is clamped to size-1, so "bytes=500-5000" on 1000
        // bytes gives 500-999.
        range.end = last.length() == 0 ? size - 1L : Math.min(Long.parseLong(last), size - 1L);
        // An end before the start inside the file, such as "bytes=500-100", counts as malformed
        // and serves the whole file. When the start is past the file, the check below marks the
        // range unsatisfiable instead.
        if ((range.end < range.start) && (range.start < size)) {
          return null;
        }
      }
    }
    catch (NumberFormatException e)
    {
      return null;
    }
    // A start at or beyond size, such as "bytes=1000-" on 1000 bytes, gives -1/-1. For an empty
    // file, every parsed range ends up here.
    if ((range.start < 0L) || (range.start >= size))
    {
      range.start = -1L;
      range.end = -1L;
    }
    return range;
  }
  
  private static void closeQuietly(RandomAccessFile file)
  {
    try
    {
      file.close();
    }
    catch (Exception e) {}
  }
  
  @Override
  public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent e)
  {
    FileTransferTask running = this.transfer;
    // Runs when the channel becomes writable again after its write buffer drains, and lets the
    // running transfer continue.
    if ((running != null) && (e.getChannel().isWritable())) {
      running.resumeTask();
    }
  }
  
  @Override
  public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e)
  {
    // Set first so that the transfer and any concurrent sendError see the connection as gone.
    this.closed = true;
    FileTransferTask running = this.transfer;
    if (running != null) {
      running.stop();
    }
    CgiRunner cgi = this.cgi;
    if (cgi != null) {
      cgi.stop();
    }
  }
  
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
  {
    // IOExceptions, such as a client resetting the connection, only close the channel; other
    // causes are logged first.
    if (!(e.getCause() instanceof java.io.IOException)) {
      Logger.log("Web server error: " + e.getCause());
    }
    this.closed = true;
    if (e.getChannel().isConnected()) {
      e.getChannel().close();
    }
  }
}
