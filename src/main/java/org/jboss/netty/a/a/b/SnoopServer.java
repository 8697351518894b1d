/*
 * Runs a small HTTP endpoint that reports this process's NSIOServer.instanceId. start builds a
 * Netty 3 NIO server whose pipeline gives each accepted connection its own ProtocolSniffHandler,
 * HTTP decoder and encoder, and a new SnoopServer as the last handler. messageReceived answers one
 * request per connection and then closes it. The static host and port are the only shared state,
 * and port holds 0 from its initializer until start sets it.
 */
package org.jboss.netty.a.a.b;

import com.Logger;
import com.selranex.socketjw.NSIOServer;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.transfer.ProtocolSniffHandler;
import org.jboss.netty.util.CharsetUtil;

/**
 * Snoop server on host (127.0.0.2), at port once started: answers /w0jw/ with NSIOServer.instanceId so
 * a balancing node can recognise itself; any other path gets 404.
 */
public final class SnoopServer extends SimpleChannelUpstreamHandler
{
  public static String host = "127.0.0.2";
  public static int port = 0;
  
  /**
   * Binds the snoop server on host:listenPort and sets port to it. A bind failure throws and leaves port.
   */
  public static void start(int listenPort)
  {
    // The final argument gives one I/O worker thread for all connections, and the two cached pools
    // supply the boss and worker threads.
    ServerBootstrap bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(), Executors.newCachedThreadPool(), 1));
    bootstrap.setPipelineFactory(new ChannelPipelineFactory()
    {
      @Override
      public ChannelPipeline getPipeline()
      {
        // Order matters here. The sniffer sees the raw bytes first, the decoder turns them into
        // HttpRequest objects for this handler, and responses written here pass back down through
        // the encoder.
        return Channels.pipeline(new ProtocolSniffHandler(), new HttpRequestDecoder(), new HttpResponseEncoder(), new SnoopServer());
      }
    });
    // Disables Nagle's algorithm on accepted sockets so the small reply is sent at once.
    bootstrap.setOption("child.tcpNoDelay", Boolean.TRUE);
    bootstrap.bind(new InetSocketAddress(host, listenPort));
    port = listenPort;
    Logger.log("Snoop server started at " + host + ":" + port);
  }
  
  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
  {
    // Anything that is not a whole request, such as a body chunk, is ignored.
    if (!(e.getMessage() instanceof HttpRequest)) {
      return;
    }
    String path = ((HttpRequest)e.getMessage()).getUri();
    // The query is dropped, so "/w0jw/?t=1" still matches.
    int i = path.indexOf('?');
    if (i >= 0) {
      path = path.substring(0, i);
    }
    HttpResponse response;
    if ((path.equals("/w0jw/")) || (path.equals("/w0jw")))
    {
      response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
      // A null instanceId gives a 200 with an empty body and Content-Length 0.
      response.setContent(ChannelBuffers.copiedBuffer(NSIOServer.instanceId == null ? "" : NSIOServer.instanceId, CharsetUtil.UTF_8));
    }
    else
    {
      response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.NOT_FOUND);
      response.setContent(ChannelBuffers.copiedBuffer("404 Not Found", CharsetUtil.UTF_8));
    }
    response.headers().set(HttpHeaders.Names.CONTENT_TYPE, "text/plain; charset=utf-8");
    response.headers().set(HttpHeaders.Names.CACHE_CONTROL, "no-cache, no-store");
    // The length is taken from the buffer, so it is the UTF-8 byte count, which is 13 for "404 Not
    // Found".
    response.headers().set(HttpHeaders.Names.CONTENT_LENGTH, response.getContent().readableBytes());
    response.headers().set(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
    // Connection: close together with the CLOSE listener means each connection carries one request
    // and ends once the reply is flushed.
    e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
  }
  
  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e)
  {
    // Errors are not logged; the connection is just closed.
    e.getChannel().close();
  }
}
