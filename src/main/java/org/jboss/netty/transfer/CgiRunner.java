package org.jboss.netty.transfer;

import com.selranex.socketjw.NSIOServer;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpChunk;
import org.jboss.netty.handler.codec.http.HttpChunk;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * Runs a CGI/1.1 program for a ResponseWriter, in the program's folder: NSIOServer.cgiPreprocessor
 * with the program's path as argument when one is set, else the program itself. One thread writes
 * the request body to its standard input, another sends its output as the reply: the header lines
 * up to the first empty line ("Status:" gives the status, else "Location:" gives 302, else 200),
 * then the body, chunked when NSIOServer.cgiChunkEncoding is set, else until the connection closes.
 */
public final class CgiRunner implements Runnable
{
  private final LinkedBlockingQueue<ChannelBuffer> input = new LinkedBlockingQueue<ChannelBuffer>();
  private final ResponseWriter writer;
  private final ChannelHandlerContext ctx;
  private final boolean head;
  private final boolean chunked;
  private final Process process;
  
  /**
   * client holds the fields of the connection's "SJW" record, or is null. Throws when the program
   * cannot start.
   */
  public CgiRunner(ResponseWriter writer, ChannelHandlerContext ctx, HttpRequest request, File program, String script, String pathInfo, String[] client) throws IOException
  {
    this.writer = writer;
    this.ctx = ctx;
    this.head = request.getMethod().equals(HttpMethod.HEAD);
    this.chunked = (NSIOServer.cgiChunkEncoding) && (!this.head) && (request.getProtocolVersion().equals(HttpVersion.HTTP_1_1));
    ProcessBuilder builder = NSIOServer.cgiPreprocessor.length() > 0 ? new ProcessBuilder(NSIOServer.cgiPreprocessor, program.getAbsolutePath()) : new ProcessBuilder(program.getAbsolutePath());
    builder.directory(program.getAbsoluteFile().getParentFile()).redirectError(ProcessBuilder.Redirect.INHERIT);
    Map<String, String> env = builder.environment();
    for (String name : request.headers().names()) {
      env.put("HTTP_" + name.toUpperCase(Locale.ROOT).replace('-', '_'), String.join(", ", request.headers().getAll(name)));
    }
    if (request.headers().contains(HttpHeaders.Names.CONTENT_LENGTH)) {
      env.put("CONTENT_LENGTH", request.headers().get(HttpHeaders.Names.CONTENT_LENGTH));
    }
    if (request.headers().contains(HttpHeaders.Names.CONTENT_TYPE)) {
      env.put("CONTENT_TYPE", request.headers().get(HttpHeaders.Names.CONTENT_TYPE));
    }
    String uri = request.getUri();
    InetSocketAddress local = (InetSocketAddress)ctx.getChannel().getLocalAddress();
    boolean forwarded = (client != null) && (client.length > 3);
    env.put("GATEWAY_INTERFACE", "CGI/1.1");
    env.put("SERVER_PROTOCOL", request.getProtocolVersion().getText());
    env.put("SERVER_NAME", HttpHeaders.getHost(request, local.getAddress().getHostAddress()).replaceFirst(":\\d*$", ""));
    env.put("SERVER_PORT", forwarded ? client[3] : "" + local.getPort());
    env.put("REMOTE_ADDR", forwarded ? client[1] : ((InetSocketAddress)ctx.getChannel().getRemoteAddress()).getAddress().getHostAddress());
    env.put("REQUEST_METHOD", request.getMethod().getName());
    env.put("QUERY_STRING", uri.indexOf('?') < 0 ? "" : uri.substring(uri.indexOf('?') + 1));
    env.put("SCRIPT_NAME", script);
    env.put("PATH_INFO", pathInfo);
    this.process = builder.start();
    feed(request.getContent(), !request.isChunked());
    new Thread(this, "CGI output").start();
    new Thread(new Runnable()
    {
      public void run()
      {
        writeInput();
      }
    }, "CGI input").start();
  }
  
  /**
   * True when name matches a pattern of NSIOServer.cgiFilter ("*" any text, "?" one character), or
   * the filter is empty.
   */
  static boolean allowed(String name)
  {
    String filter = NSIOServer.cgiFilter;
    for (String pattern : filter.split("\\|")) {
      if ((pattern.length() > 0) && (name.matches("\\Q" + pattern.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E"))) {
        return true;
      }
    }
    return filter.replace("|", "").length() == 0;
  }
  
  /**
   * Queues a part of the request body for the program's standard input, which last closes.
   */
  void feed(ChannelBuffer content, boolean last)
  {
    if (content.readable()) {
      this.input.add(content);
    }
    if (last) {
      this.input.add(ChannelBuffers.EMPTY_BUFFER);
    }
  }
  
  /**
   * Called when the connection has closed: ends the program and the input thread.
   */
  void stop()
  {
    this.input.add(ChannelBuffers.EMPTY_BUFFER);
    this.process.destroy();
  }
  
  private void writeInput()
  {
    OutputStream out = this.process.getOutputStream();
    try
    {
      for (ChannelBuffer buffer = this.input.take(); buffer.readable(); buffer = this.input.take()) {
        buffer.readBytes(out, buffer.readableBytes());
      }
    }
    catch (Exception e) {}
    try
    {
      out.close();
    }
    catch (Exception e) {}
  }
  
  /**
   * Sends the program's output; output that does not start with valid header lines gives 500.
   */
  public void run()
  {
    Channel channel = this.ctx.getChannel();
    InputStream in = new BufferedInputStream(this.process.getInputStream());
    HttpResponse response = this.writer.newResponse(HttpResponseStatus.OK);
    HttpResponseStatus status = null;
    try
    {
      for (String line = readLine(in); line.length() > 0; line = readLine(in))
      {
        int colon = line.indexOf(':');
        String name = line.substring(0, colon).trim();
        String value = line.substring(colon + 1).trim();
        if (name.equalsIgnoreCase("Status"))
        {
          int code = Integer.parseInt(value.split(" ")[0]);
          status = value.indexOf(' ') < 0 ? HttpResponseStatus.valueOf(code) : new HttpResponseStatus(code, value.substring(value.indexOf(' ') + 1).trim());
        }
        else
        {
          response.headers().add(name, value);
        }
      }
    }
    catch (Exception e)
    {
      ResponseWriter.sendError(this.writer, this.ctx, HttpResponseStatus.INTERNAL_SERVER_ERROR, "0");
      return;
    }
    if (status == null) {
      status = response.headers().contains(HttpHeaders.Names.LOCATION) ? HttpResponseStatus.FOUND : HttpResponseStatus.OK;
    }
    response.setStatus(status);
    response.setChunked(this.chunked);
    channel.write(response);
    try
    {
      byte[] data = new byte[8192];
      for (int n = this.head ? -1 : in.read(data); n > 0; n = in.read(data)) {
        channel.write(new DefaultHttpChunk(ChannelBuffers.copiedBuffer(data, 0, n))).awaitUninterruptibly();
      }
    }
    catch (IOException e) {}
    // Without chunking the encoder sends the chunks' bytes as they are, and the last one as nothing.
    channel.write(HttpChunk.LAST_CHUNK).addListener(ChannelFutureListener.CLOSE);
  }
  
  /**
   * Reads one output line without its end; throws at the end of the output.
   */
  private static String readLine(InputStream in) throws IOException
  {
    StringBuilder line = new StringBuilder();
    for (int c = in.read(); c != '\n'; c = in.read())
    {
      if (c < 0) {
        throw new EOFException();
      }
      line.append((char)c);
    }
    return line.toString().trim();
  }
}
