package org.jboss.netty.a.a.a;

import com.Logger;
import com.selranex.socketjw.ProtocolDetectHandler;

import java.nio.charset.StandardCharsets;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpMessage;

/**
 * Raw HTTP replies written straight to a channel that has no HTTP encoder, each closing the
 * connection, plus the custom response headers read from headers.bin.
 */
public final class RawReply
{
  private static volatile String[][] headers = new String[0][];
  
  /**
   * Redirects to location with 302. A null location only closes the channel.
   */
  public static void redirect(ChannelHandlerContext ctx, String location)
  {
    if (location == null)
    {
      close(ctx.getChannel());
      return;
    }
    write(ctx.getChannel(), "302 Found", "Location: " + location + "\r\n", "");
  }
  
  /**
   * Replies 200 with text as an HTML body.
   */
  public static void sendHtml(Channel channel, String text)
  {
    write(channel, "200 OK", "", text);
  }
  
  /**
   * Refuses the request with 403 and a page showing msg.
   */
  public static void forbid(ProtocolDetectHandler handler, Channel channel, String msg, int port)
  {
    Logger.log(msg + ": " + handler.remoteAddress + " on port " + port);
    write(channel, "403 Forbidden", "", "<!DOCTYPE html>\r\n<html>\r\n<head><title>403 Forbidden</title></head>\r\n<body>\r\n<h1>" + msg + "</h1>\r\n</body>\r\n</html>");
  }
  
  /**
   * Sets the custom response headers: one "Name: value" per line, other lines are skipped.
   */
  public static void setHeaders(String text)
  {
    String[] lines = text.split("\n");
    String[][] parsed = new String[lines.length][];
    int count = 0;
    for (String line : lines)
    {
      int i = line.indexOf(':');
      if (i > 0) {
        parsed[count++] = new String[] { line.substring(0, i).trim(), line.substring(i + 1).trim() };
      }
    }
    String[][] result = new String[count][];
    System.arraycopy(parsed, 0, result, 0, count);
    headers = result;
  }
  
  /**
   * Adds the custom headers to a response built with the HTTP codec.
   */
  public static void addHeaders(HttpMessage message)
  {
    for (String[] header : headers) {
      message.headers().set(header[0], header[1]);
    }
  }
  
  private static void write(Channel channel, String status, String extraHeaders, String body)
  {
    if (channel == null) {
      return;
    }
    byte[] content = body.getBytes(StandardCharsets.UTF_8);
    StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n").append(extraHeaders);
    for (String[] header : headers) {
      head.append(header[0]).append(": ").append(header[1]).append("\r\n");
    }
    head.append("Content-Type: text/html; charset=utf-8\r\nCache-Control: no-cache, no-store\r\nContent-Length: ").append(content.length).append("\r\nConnection: close\r\n\r\n");
    try
    {
      channel.write(ChannelBuffers.wrappedBuffer(head.toString().getBytes(StandardCharsets.ISO_8859_1), content)).addListener(ChannelFutureListener.CLOSE);
    }
    catch (Exception e)
    {
      close(channel);
    }
  }
  
  private static void close(Channel channel)
  {
    if ((channel != null) && (channel.isConnected())) {
      channel.close();
    }
  }
}
