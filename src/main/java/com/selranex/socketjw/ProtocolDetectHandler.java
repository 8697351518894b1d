/*
 * Sniffs the first bytes a client sends on an accepted channel and rebuilds the pipeline for the
 * protocol it finds. TLS gets an SslHandler with this handler moved behind it. HTTP gets a decoder
 * chain or an HttpProxyHandler, and RDP, SSH, CONNECT and other fixed signatures get a tunnel or
 * relay to a configured backend. messageReceived joins short fragments and strips forwarding
 * headers; detectProtocol then returns the buffer for the new handler, or null after replying or
 * closing. Static maps in NSIOServer carry shared state: channelMap tracks connections still being
 * classified, balanceMap names backends, and codecMap holds per-client routes. Static TLS lists
 * are built once, by the first TLS connection.
 */
package com.selranex.socketjw;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jboss.netty.a.a.a.RawReply;
import org.jboss.netty.a.a.b.SnoopServer;
import org.jboss.netty.a.b.HostCertificate;
import org.jboss.netty.a.b.SslContexts;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.buffer.CompositeChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;
import org.jboss.netty.handler.codec.http.HttpContentCompressor;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.ssl.SslHandler;
import org.jboss.netty.transfer.ProtocolSniffHandler;
import org.jboss.netty.util.CharsetUtil;

import com.Logger;
import com.selranex.socketjw.codec.Base64Codec;

import sni.SniEntry;
import sni.SniParser;

public class ProtocolDetectHandler extends SimpleChannelUpstreamHandler implements RequestMethodListener {
   /**
    * HTTP method name written through setRequestMethod by detectHttpMethod or
    * detectExtendedMethod; it becomes "" whenever neither of them matches.
    */
   private String requestMethod = "";
   /**
    * 0 when the request path has no marker, otherwise 1 or 2 from detectTildeMarker or
    * detectTildeMarkerAt. Value 2 sends socket-path, config and status requests to
    * forwardToWebHandlers instead of handling them here.
    */
   private int sessionType = 0;
   /**
    * Bytes that follow the two-byte path marker, up to the first slash or space, each appended as
    * a char.
    */
   private String requestPath = "";
   /**
    * InetSocketAddress.toString() of the peer, captured in channelConnected while the channel is
    * still unsecured.
    */
   public String remoteAddress = "";
   private String remoteHost = "";
   private int localPort = 0;
   public String localAddress = "";
   private String localPortText = "";
   /**
    * Null until an SNI host is looked for. lookupSniRoute sets it to "" when the ClientHello has
    * no usable name, so startSslSession parses only while it is still null.
    */
   private String serverName = null;
   /**
    * Set after a 200 reply to CONNECT as {int[]{port}, host, port text, auth text}. The next
    * detectProtocol call consumes and clears it under this object's lock.
    */
   private Object[] pendingConnect = null;
   /**
    * Number of CONNECT requests handled on this channel. The check in detectProtocol refuses any
    * request once two have been counted.
    */
   private volatile int connectCount = 0;
   /**
    * Set once, under this object's lock, by the first channelDisconnected; exceptionCaught reads
    * it and stays quiet after a disconnect.
    */
   private volatile boolean disconnected = false;
   /**
    * Ensures only the first exceptionCaught on this handler acts; later exceptions return at once.
    */
   private volatile boolean exceptionSeen = false;
   /**
    * True until startSslSession installs TLS. While true, channelConnected records the addresses
    * and a leading TLS-looking byte starts a TLS session; once false, decrypted bytes are never
    * taken for TLS again.
    */
   private boolean unsecured;
   /**
    * Set by the short-ClientHello test in detectProtocol. It selects the protocol lists that keep
    * SSLv3 when sslv3Mode is 2, and makes detectProtocol close the channel if the bytes after TLS
    * are not GET, POST or HEAD.
    */
   private boolean ie6Client = false;
   private boolean enabledFlag;
   /**
    * The client channel while this handler is in the pipeline; every branch that installs another
    * handler and removes this one sets it to null.
    */
   public volatile Channel channel = null;
   /**
    * Protocols used when NSIOServer.tlsNeeded is true. The null check doubles as the "not yet
    * initialised" flag that createSslEngine and startSslSession test.
    */
   public static String[] enabledProtocols = null;
   /**
    * Protocols used when tlsNeeded is false, filtered by the list read from tls.bin.
    */
   private static String[] defaultProtocols = null;
   /**
    * Copy of enabledProtocols taken before SSLv3 is removed; it is handed back to ie6Client
    * connections when sslv3Mode is 2.
    */
   private static String[] protocolsWithSsl3 = null;
   /**
    * Counterpart of protocolsWithSsl3 for defaultProtocols: the list as it was before SSLv3 was
    * removed.
    */
   private static String[] fallbackProtocols = null;
   /**
    * Cipher suites the first server engine enabled, logged as-is in the tlsNeeded branch.
    */
   private static String[] allCipherSuites = null;
   /**
    * Filtered and reordered suite list that startSslSession applies when tlsNeeded is false.
    */
   private static String[] enabledCipherSuites = null;
   /**
    * Offset of the slash after the path marker, or the negated offset of the space when no slash
    * came first. It is passed to HttpProxyHandler.
    */
   private int pathIndex = 0;
   /**
    * True once the channel has been removed from channelMap by closeIfIdle; set back to false when
    * a connection has to wait for more data.
    */
   public volatile boolean closed = false;
   /**
    * 0 when the channel is not registered in channelMap. Otherwise it holds the registration time,
    * or a deadline five seconds ahead for TLS handshakes and split RDP packets.
    */
   public volatile long expiryTime = 0L;
   /**
    * Bytes from messages too short to classify, grown by bufferPendingBytes and prepended to the
    * next message; guarded by bufferLock.
    */
   private volatile byte[] pendingBytes = null;
   /**
    * Separate lock so that buffering does not contend with the synchronized(this) blocks for the
    * closed and connect state.
    */
   private Object bufferLock = new Object();

   /**
    * Every new handler starts unsecured; enabledFlag is set but not read in this class.
    */
   public ProtocolDetectHandler() {
      this.unsecured = true;
      this.enabledFlag = true;
   }

   /**
    * Empty override, so unlike SimpleChannelUpstreamHandler's default this event is not sent on to
    * later handlers; the other empty channel event overrides below behave the same way.
    */
   @Override
   public void channelBound(ChannelHandlerContext ctx, ChannelStateEvent ce) {
   }

   @Override
   public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent ce) {
   }

   /**
    * Records peer and local addresses on the handler and on the PipelineInfo pipeline, then
    * registers the channel in channelMap. Unlike the default implementation, the event is not
    * forwarded upstream.
    */
   @Override
   public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent ce) {
      this.channel = ce.getChannel();
      if (this.unsecured) {
         // Runs only for plain connections. After startSslSession re-adds this handler the flag is
         // false, and the original socket values are kept.
         InetSocketAddress address = (InetSocketAddress)this.channel.getRemoteAddress();
         this.remoteAddress = address.toString();
         this.remoteHost = address.getAddress().getHostAddress();
         int remotePort = address.getPort();
         address = (InetSocketAddress)this.channel.getLocalAddress();
         this.localAddress = address.toString();
         this.localPort = address.getPort();
         // Port kept as text because it is concatenated into route keys and forwarding headers
         // elsewhere.
         this.localPortText = this.localPort + "";
         // Registers the channel only on the first connect of an unclosed handler; closeIfIdle
         // removes the entry and resets expiryTime to 0 once the protocol is known.
         if (this.expiryTime == 0L && !this.closed) {
            this.expiryTime = System.currentTimeMillis();
            NSIOServer.channelMap.put(ce.getChannel(), this);
         }

         try {
            // The pipeline is cast to PipelineInfo; if it is some other class, the
            // ClassCastException is swallowed and only the handler's own fields hold the
            // addresses.
            PipelineInfo info = (PipelineInfo)ctx.getPipeline();
            info.remoteAddress = this.remoteAddress;
            info.remoteHost = this.remoteHost;
            info.remotePort = remotePort;
            info.localAddress = this.localAddress;
            info.localPortText = this.localPortText;
         } catch (Exception ex) {
         }
      }

   }

   /**
    * Returns a buffer whose content starts at index 0 of its own array, since later parsing reads
    * data.array() from index 0. range is readableBytes minus readerIndex. Example: a 100-byte
    * array with reader 0 and writer 60 gives range 60, unequal to 100, so 60 bytes are copied into
    * a new 60-byte wrapped buffer. A range equal to the array length, or zero or less, returns the
    * input unchanged.
    */
   public static ChannelBuffer compactBuffer(ChannelBuffer buffer) {
      int range;
      if ((range = buffer.readableBytes() - buffer.readerIndex()) > 0 && range != buffer.array().length) {
         byte[] data = new byte[range];
         System.arraycopy(buffer.array(), buffer.readerIndex(), data, 0, range);
         return ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, data);
      } else {
         return buffer;
      }
   }

   /**
    * Classifies the first message by its leading bytes in a fixed order. The order is: pending
    * CONNECT, TLS, GET/POST/HEAD, a special prefix form, held mode, RDP, policy request, extended
    * methods, relay prefixes, SSH, CONNECT, two binary signatures, then unknown. Each branch
    * installs a handler and returns data for it, or replies or closes and returns null.
    * forwardMode is the holding flag from messageReceived. Any exception is logged and closes the
    * channel.
    */
   private ChannelBuffer detectProtocol(ChannelHandlerContext ctx, Channel channel, ChannelBuffer data0, boolean forwardMode) {
      // Compaction lets the code below treat readerIndex and array index 0 as the same place.
      ChannelBuffer data = compactBuffer(data0);
      int length = data.readableBytes();

      try {
         // At least three bytes are present here, since messageReceived only calls in with five or
         // more bytes or with the three-byte holding message, so c1 and c2 are always readable.
         short c1 = data.getUnsignedByte(data.readerIndex());
         Object[] routeData;
         // A previous CONNECT was answered with 200, so these bytes are the first tunnelled data.
         // The route is taken and cleared under the lock, so it is used at most once.
         if ((routeData = this.pendingConnect) != null) {
            // data following an accepted CONNECT request: tunnel it to the requested target
            synchronized(this) {
               this.pendingConnect = null;
            }

            // Layout written by the CONNECT branch: [0] int[] holding the allowed port, [1] host,
            // [2] port as sent, [3] " (user:pass)" or "".
            int port = ((int[])routeData[0])[0];
            String targetHost = (String)routeData[1];
            String targetPort = (String)routeData[2];
            String authText = (String)routeData[3];
            // A positive port means the target matched allowedTargets. The channel leaves
            // channelMap, reading is turned off, and a TunnelHandler to host:port replaces this
            // handler.
            if (port > 0) {
               this.closeIfIdle(ctx);
               ChannelUtils.setReadable(this.channel, false);
               ChannelPipeline pipeline = ctx.getPipeline();
               pipeline.addLast("handler", new TunnelHandler(this.channel, targetHost, port));
               pipeline.remove(this);
               this.channel = null;
               if (NSIOServer.connectLogEnabled) {
                  if (authText.length() > 0) {
                     Logger.log("Connect request with basic auth for: " + targetHost + ":" + port);
                  } else {
                     Logger.log("Connect request for: " + targetHost + ":" + port);
                  }
               }

               // messageReceived sends this buffer upstream, so the first tunnelled bytes reach
               // the TunnelHandler just added.
               return data;
            }

            // A port of 0 means the target was not allowed and a 200 was still sent, which happens
            // only when dropFailedConnect is 0.
            if (NSIOServer.connectLogEnabled) {
               Logger.log("Connect request not found: " + targetHost + ":" + targetPort);
            }

            // With dropFailedConnect positive the connection is closed. With 0, execution falls
            // through and the tunnelled bytes themselves are classified like a new connection.
            if (NSIOServer.dropFailedConnect > 0) {
               this.closeIfIdle(ctx);
               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }
         }

         // SSL/TLS handshake record
         if (this.unsecured && (c1 > 19 && c1 < 24 || c1 > 127)) {
            // Entered only before TLS is set up, for a first byte of 20 to 23 (TLS record content
            // types) or above 127. A record under 110 bytes marks ie6Client when it is 128-led
            // with third byte 1, or 22-led with third byte 0.
            if (length > 2) {
               short c3 = data.getUnsignedByte(data.readerIndex() + 2);
               if ((c1 == 128 && c3 == 1 || c1 == 22 && c3 == 0) && length < 110) {
                  this.ie6Client = true;
               }
            }

            // When sslOnHttpDisabled is set, TLS is refused on the first HTTP port, unless that
            // port is also httpsPort2.
            if (NSIOServer.sslOnHttpDisabled && this.localPort == NSIOServer.httpPorts[0] && NSIOServer.httpPorts[0] != NSIOServer.httpsPort2) {
               this.closeIfIdle(ctx);
               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }

            // Marks the pipeline as TLS. routeSuffix becomes part of the tunnel key in
            // startSslSession, and sslMode 1 keeps redirectToHttps from firing for decrypted
            // requests.
            PipelineInfo info = (PipelineInfo)ctx.getPipeline();
            info.routeSuffix = ",ssl";
            info.sslMode = 1;
            // startSslSession either tunnels the raw TLS bytes to an SNI backend or adds an
            // SslHandler plus this handler behind it. Either way the returned record travels
            // upstream into the new handlers.
            startSslSession(ctx, this, data, info);
            return data;
         }

         // Every path below settles the protocol, so the channel leaves channelMap here. Only the
         // RDP wait and an accepted CONNECT register it again.
         this.closeIfIdle(ctx);
         // c2 is always present. c6 to c8 are the bytes at offsets 5 to 7, or -1 when missing. For
         // "GET /" they are the first three path bytes; for "POST /" and "HEAD /" offset 5 is the
         // slash and the path starts one byte later.
         short c2 = data.getUnsignedByte(data.readerIndex() + 1);
         short c6 = length > 5 ? data.getUnsignedByte(data.readerIndex() + 5) : -1;
         short c7 = length > 6 ? data.getUnsignedByte(data.readerIndex() + 6) : -1;
         short c8 = length > 7 ? data.getUnsignedByte(data.readerIndex() + 7) : -1;
         int offset;
         // offset is the method length: 3 for GET, 4 for POST and HEAD.
         if ((offset = detectHttpMethod(c1, c2, data, this)) > 0) {
            int pos = 0;
            int base = data.readerIndex();
            boolean tildePath = false;
            this.requestPath = "";
            // A two-byte marker directly after the leading slash, read at offsets 5-6 for GET or
            // 6-7 for POST/HEAD, sets sessionType. pos = offset + 4 then points just past it: 7
            // for GET, 8 for POST.
            if ((this.sessionType = detectTildeMarker(c6, c7, c8)) > 0) {
               pos = offset + 4;
               int start = base;

               // Collects requestPath up to the first slash or space. Running out of bytes leaves
               // pos equal to length and pathIndex unchanged.
               while(pos < length) {
                  short c = data.getUnsignedByte(start + pos);
                  // Byte 47 is the slash ending the marker's name. If the two bytes after it are
                  // 126 followed by 126 or 45, tildePath switches detectSocketIoPath to its
                  // line-search mode.
                  if (c == 47) {
                     if (pos + 2 < length) {
                        short next1 = data.getUnsignedByte(start + pos + 1);
                        short next2 = data.getUnsignedByte(start + pos + 2);
                        tildePath = next1 == 126 && (next2 == 126 || next2 == 45);
                     }

                     // The slash offset is kept for HttpProxyHandler; pos moves past it so the
                     // rebasing below lines up on the byte after the slash.
                     this.pathIndex = pos;
                     ++pos;
                     break;
                  }

                  // Anything but a space (32) extends the name; bytes become chars one to one.
                  if (c != 32) {
                     this.requestPath = this.requestPath + (char)c;
                     ++pos;
                     continue;
                  }

                  // A space before any slash means the marker and name make up the whole request
                  // path, so the path gets a trailing slash. pathIndex is stored negated to mark
                  // that case.
                  this.pathIndex = -pos;
                  // With thirdPermMovedDisabled set, the loop just stops and the request is
                  // handled below with the negative pathIndex.
                  if (!NSIOServer.thirdPermMovedDisabled) {
                     // path without trailing slash: redirect to the same path ending in "/"
                     int markerEnd = start + pos - this.requestPath.length();
                     String indexPath;

                     try {
                        // pathPrefix comes from a forwarding header parsed in messageReceived. A
                        // trailing slash is dropped, since the location built below starts with
                        // its own slash; a missing prefix or a pipeline of another class gives "".
                        if ((indexPath = ((PipelineInfo)ctx.getPipeline()).pathPrefix) != null && indexPath.length() > 0) {
                           if (indexPath.endsWith("/")) {
                              indexPath = indexPath.substring(0, indexPath.length() - 1);
                           }
                        } else {
                           indexPath = "";
                        }
                     } catch (Exception ex) {
                        indexPath = "";
                     }

                     if (indexPath.length() > 0) {
                        // markerEnd is start + pos - requestPath.length(), the index just past the
                        // marker. Example: "GET /~-abc HTTP/1.1" has the space at pos 10 and a
                        // name "abc" of length 3, so markerEnd is 7. Bytes 4 to 6 give "/~-", and
                        // the redirect goes to "/~-abc/", after the prefix when one is set.
                        String location = indexPath + (char)data.getUnsignedByte(markerEnd - 3) + (char)data.getUnsignedByte(markerEnd - 2) + (char)data.getUnsignedByte(markerEnd - 1) + this.requestPath;
                        location = location + "/";
                        RawReply.redirect(ctx, location);
                        return null;
                     }

                     String location = "" + (char)data.getUnsignedByte(markerEnd - 3) + (char)data.getUnsignedByte(markerEnd - 2) + (char)data.getUnsignedByte(markerEnd - 1) + this.requestPath + "/";
                     RawReply.redirect(ctx, location);
                     return null;
                  }
                  // Reached only when the redirect is disabled; the loop ends with pathIndex
                  // negative.
                  break;
               }

               // Rebases so that base + 5 to base + 7 are the three bytes after the slash,
               // matching what the un-marked GET path reads. Example: slash at 10 gives pos 11,
               // then pos 6 and base 6, so c6 is read from offset 11. pos also serves as the
               // length offset for the bound checks.
               pos -= 5;
               base = start + pos;
               c6 = length > pos + 5 ? data.getUnsignedByte(base + 5) : -1;
               c7 = length > pos + 6 ? data.getUnsignedByte(base + 6) : -1;
               c8 = length > pos + 7 ? data.getUnsignedByte(base + 7) : -1;
            }

            // A result above 0 means the request path starts with the configured socket path.
            if (detectSocketIoPath(c6, c7, c8, pos, base, length, data, tildePath) > 0) {
               if (this.checkPortAccess(ctx)) {
                  // Requests that are not type 2 go to NSIOServer.sessionManager through a full
                  // HTTP codec chain built here; type 2 goes to the web proxy below.
                  if (this.sessionType != 2) {
                     // Plain HTTP is answered with a redirect to https when httpOnlyDisabled is
                     // set. sslMode 0 also covers requests forwarded by a front node that had
                     // already decrypted them.
                     if (NSIOServer.httpOnlyDisabled && this.unsecured && ((PipelineInfo)ctx.getPipeline()).sslMode == 0) {
                        this.redirectToHttps(ctx, data);
                        return data;
                     }

                     if (NSIOServer.balanced) {
                        lookupBufferRoute(data);
                     }

                     // full HTTP codec chain for socket sessions
                     ChannelPipeline pipeline;
                     // "httperror" is added once per pipeline; a pipeline reused after an earlier
                     // pass keeps its first instance.
                     if ((pipeline = ctx.getPipeline()).get("httperror") == null) {
                        pipeline.addLast("httperror", new HttpErrorHandler(true));
                     }

                     // Order matters: bytes pass catch, decoder, aggregator, then the session
                     // manager, and responses go back out through the compressor and encoder.
                     pipeline.addLast("httpcatch", new HttpCatchHandler());
                     pipeline.addLast("decoder", new HttpRequestDecoder());
                     // Aggregated messages are capped at 1310720 bytes, which is 1280 KiB.
                     pipeline.addLast("aggregator", new ChunkAggregator(1310720));
                     pipeline.addLast("encoder", new HttpResponseEncoder());
                     pipeline.addLast("deflater", new HttpContentCompressor());
                     pipeline.addLast("handler5", NSIOServer.sessionManager);
                     // Removing this handler makes the pipeline handle the rest of the connection
                     // without detection.
                     pipeline.remove(this);
                     this.channel = null;
                     return data;
                  }

                  // sessionType 2 sends even socket-path requests through the generic web proxy.
                  ChannelUtils.setReadable(this.channel, false);
                  this.forwardToWebHandlers(ctx, data);
                  return data;
               }

               return null;
            }

            // A fixed three-byte path prefix in c6 to c8 selects internal requests. If c8 equals
            // c7 the channel is closed with no reply; if c8 is 106, the byte after them, c9, picks
            // the action.
            if (c6 == 119 && c7 == 48 && (c8 == c7 || c8 == 106)) {
               if (c8 == c7) {
                  if (ctx.getChannel().isConnected()) {
                     ctx.getChannel().close();
                  }

                  return null;
               }

               if (c8 == 106) {
                  // c9 is read at base + 8 and is -1 when missing. 51 selects the config request,
                  // any value other than 49, 50, 51, 52 or 53 goes to the SnoopServer proxy, and
                  // 49, 50, 52 and 53 select status pages.
                  short c9 = length > pos + 8 ? data.getUnsignedByte(base + 8) : -1;
                  if (c9 != 49 && c9 != 50 && c9 != 52 && c9 != 53) {
                     if (c9 == 51) {
                        // Config changes are accepted only when the client reached a loopback
                        // local address, in IPv4 127.x form or either IPv6 spelling. Others get an
                        // explanation page and this handler is removed.
                        String addr = ((InetSocketAddress)this.channel.getLocalAddress()).getAddress().getHostAddress();
                        if (!addr.startsWith("127.") && !addr.equals("::1") && !addr.equals("0:0:0:0:0:0:0:1")) {
                           String ret = "Configuration change not possible for external address: " + addr;
                           RawReply.sendHtml(this.channel, ret);
                           ctx.getPipeline().remove(this);
                           this.channel = null;
                           return null;
                        }

                        // handleConfigRequest replies, removes this handler and may apply new
                        // passwords; type-2 requests go to the web proxy instead.
                        if (this.sessionType != 2) {
                           this.handleConfigRequest(ctx, data);
                           return data;
                        }

                        ChannelUtils.setReadable(this.channel, false);
                        this.forwardToWebHandlers(ctx, data);
                        return data;
                     }

                     // Other c9 values are proxied to SnoopServer.host:port when that port is
                     // positive, passing pathIndex; otherwise the channel is closed.
                     ChannelUtils.setReadable(this.channel, false);
                     if (NSIOServer.balanced) {
                        lookupBufferRoute(data);
                     }

                     boolean routed;
                     if (SnoopServer.port <= 0) {
                        routed = false;
                     } else {
                        ChannelPipeline pipeline;
                        if ((pipeline = ctx.getPipeline()).get("httperror") == null) {
                           pipeline.addLast("httperror", new HttpErrorHandler());
                        }

                        pipeline.addLast("handler", new HttpProxyHandler(this.channel, SnoopServer.host, SnoopServer.port, this.pathIndex));
                        pipeline.remove(this);
                        this.channel = null;
                        routed = true;
                     }

                     if (!routed) {
                        if (ctx.getChannel().isConnected()) {
                           ctx.getChannel().close();
                        }

                        return null;
                     }

                     return data;
                  }

                  // c10 selects the variant of the status page, and -1 when missing gives the
                  // shortest form.
                  ChannelUtils.setReadable(this.channel, false);
                  short c10 = length > pos + 9 ? data.getUnsignedByte(base + 9) : -1;
                  if (this.sessionType != 2) {
                     this.sendStatusPage(ctx, data, c9, c10);
                     return data;
                  }

                  this.forwardToWebHandlers(ctx, data);
                  return data;
               }

               if (this.checkPortAccess(ctx)) {
                  ChannelUtils.setReadable(this.channel, false);
                  this.forwardToWebHandlers(ctx, data);
                  return data;
               }

               return null;
            }

            // Any other GET, POST or HEAD passes the port check and is proxied to the primary web
            // backend.
            if (this.checkPortAccess(ctx)) {
               ChannelUtils.setReadable(this.channel, false);
               this.forwardToWebHandlers(ctx, data);
               return data;
            }

            return null;
         }

         // A connection that looked like an old short ClientHello but does not carry GET, POST or
         // HEAD after TLS is logged in full and closed.
         if (this.ie6Client) {
            Logger.log("IE6 unexpected protocol: \r\n" + new String(data.array()) + "\r\n");
            if (ctx.getChannel().isConnected()) {
               ctx.getChannel().close();
            }

            return null;
         }

         // Missing bytes read as -1 so the signature tests below simply fail on short input.
         short c3 = length > 2 ? data.getUnsignedByte(data.readerIndex() + 2) : -1;
         short c4 = length > 3 ? data.getUnsignedByte(data.readerIndex() + 3) : -1;
         short c5 = length > 4 ? data.getUnsignedByte(data.readerIndex() + 4) : -1;
         // Held mode is a three-byte message that messageReceived let through. It follows a
         // codecMap route of type "3" for this client when one exists, otherwise the gateway
         // backend, and closes when neither applies.
         if (forwardMode) {
            Object[] flashRoute;
            if ((flashRoute = this.lookupRoute("3")) == null) {
               ChannelUtils.setReadable(this.channel, false);
               boolean routed;
               // A gatewayPort of 0 or less means no gateway is configured, so the held connection
               // is closed.
               if (NSIOServer.gatewayPort <= 0) {
                  routed = false;
               } else {
                  ChannelPipeline pipeline;
                  (pipeline = ctx.getPipeline()).addLast("handler", new ForwardHandler(this.channel, NSIOServer.gatewayHost, NSIOServer.gatewayPort, true));
                  pipeline.remove(this);
                  this.channel = null;
                  routed = true;
               }

               if (!routed) {
                  if (ctx.getChannel().isConnected()) {
                     ctx.getChannel().close();
                  }

                  return null;
               }

               return data;
            }

            ChannelUtils.setReadable(this.channel, false);
            // handleRoute returns false for a route with port 0 or less; the connection is then
            // closed.
            if (!this.handleRoute(ctx, flashRoute)) {
               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }

            return data;
         }

         // A fixed three-byte prefix, with bytes 3 to 5 choosing between a session binding and an
         // endpoint request.
         if (c1 == 106 && c2 == 119 && c3 == 115) {
            // The binding form registers a codecMap route for this client, writes back one id
            // character and closes after the write.
            if (c4 == 74 && c5 == 87 && c6 == 83 && length > 6) {
               handleSessionBinding(ctx, data);
               return data;
            }

            // The endpoint form is decoded as UTF-8 from byte 6. A name beginning with "+J+W+S+"
            // carries an endpoint up to "]" and a path after it; any other name is served by
            // DirectoryHandler.
            if (c4 == 68 && c5 == 73 && c6 == 82 && length > 6) {
               String name = "";
               byte[] endpointBytes;
               // When the backing array is longer than the content, only the readable length is
               // copied, counting from index 0.
               if ((endpointBytes = data.array()).length != data.readableBytes()) {
                  byte[] dataBytes2 = new byte[data.readableBytes()];
                  System.arraycopy(endpointBytes, 0, dataBytes2, 0, dataBytes2.length);
                  endpointBytes = dataBytes2;
               }

               try {
                  name = new String(endpointBytes, "UTF-8").substring(6);
               } catch (Exception ex) {
               }

               if (name.startsWith("+J+W+S+")) {
                  String rest = name.substring(7);
                  int j;
                  if ((j = rest.indexOf("]")) >= 0) {
                     String endpointText2 = rest.substring(0, j);
                     String endpointKey;
                     int i;
                     // An endpoint containing "/~~" loses trailing slashes and backslashes and
                     // becomes "localhost" plus the part from "/~~". Example: "host1/~~app/" gives
                     // "localhost/~~app". Other endpoints are normalised by
                     // NSIOServer.toAsciiHost.
                     if ((i = endpointText2.indexOf("/~~")) >= 0) {
                        for(; endpointText2.endsWith("/") || endpointText2.endsWith("\\"); endpointText2 = endpointText2.substring(0, endpointText2.length() - 1)) {
                        }

                        endpointKey = "localhost" + endpointText2.substring(i);
                     } else {
                        endpointKey = NSIOServer.toAsciiHost(endpointText2);
                     }

                     // The forwarded content is replaced by "jwsDIR" plus the text after "]".
                     // Example: "+J+W+S+host1]/lib/a.jar" sends "jwsDIR/lib/a.jar" on with the key
                     // toAsciiHost("host1").
                     String jarPath = "jwsDIR" + rest.substring(j + 1);

                     try {
                        endpointBytes = jarPath.getBytes("UTF-8");
                     } catch (Exception ex) {
                        try {
                           endpointBytes = jarPath.getBytes("Cp1252");
                        } catch (Exception ex2) {
                        }
                     }

                     // data now wraps the rewritten bytes, and this new buffer is what is returned
                     // upstream.
                     data = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, endpointBytes);
                     Object[] endpointRoute;
                     // A named backend in balanceMap gets the request through a TunnelHandler;
                     // otherwise the local DirectoryHandler serves it.
                     if (endpointKey.length() > 0 && (endpointRoute = NSIOServer.balanceMap.get(endpointKey)) != null) {
                        ChannelUtils.setReadable(this.channel, false);
                        if (!this.handleRoute(ctx, endpointRoute)) {
                           if (ctx.getChannel().isConnected()) {
                              ctx.getChannel().close();
                           }

                           return null;
                        }

                        return data;
                     }

                     ChannelUtils.setReadable(this.channel, false);
                     this.switchToStaticHandler(ctx);
                     return data;
                  }

                  // A marked name with no "]" cannot be split, so the channel is closed.
                  if (ctx.getChannel().isConnected()) {
                     ctx.getChannel().close();
                  }

                  return null;
               }

               // Reached for an endpoint request without the marker, and for prefix messages of
               // neither form.
               ChannelUtils.setReadable(this.channel, false);
               this.switchToStaticHandler(ctx);
            }

            return data;
         }

         // RDP connection request (TPKT header)
         if (c6 == 224 && c1 == 3 && c2 == 0 && (c3 == 0 || c3 == 1) && length > 5) {
            // Bytes 0 and 1 as 3 and 0, with byte 5 equal to 224, match the existing TPKT comment.
            // l = (c3 << 8) + c4 is the packet length from bytes 2 and 3, e.g. c3 0 and c4 43 give
            // 43.
            int l;
            if ((l = (c3 << 8) + c4) > length) {
               // Part of the packet is still missing, so the bytes are held and the channel goes
               // back into channelMap with a deadline five seconds ahead. messageReceived prepends
               // them to the next message, and null sends nothing upstream.
               this.bufferPendingBytes(data);
               synchronized(this) {
                  this.closed = false;
               }

               this.expiryTime = System.currentTimeMillis() + 5000L;
               // This channel is the method parameter, the same object as ctx.getChannel(), and
               // serves as the channelMap key.
               NSIOServer.channelMap.put(channel, this);
               return null;
            }

            // A cookie naming a client id and target registers a route, sends a fixed reply and
            // closes. The route is used by the client's next connection.
            if (handleMstshashCookie(channel, ctx, data, l)) {
               return null;
            }

            String addr2;
            // With relayNegated, RDP is refused unless the client reached a loopback local
            // address.
            if (NSIOServer.relayNegated && !(addr2 = ((InetSocketAddress)this.channel.getLocalAddress()).getAddress().getHostAddress()).startsWith("127.") && !addr2.equals("::1") && !addr2.equals("0:0:0:0:0:0:0:1")) {
               Logger.log("RDP forwarding disabled for connection: " + addr2);
               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }

            // Three route sources, in priority order: a routable mstshash cookie in this packet, a
            // codecMap route of type "1" for this client, and a protocolMap entry. The default RDP
            // backend is used when none applies.
            Object[] cookieRoute = lookupRdpRoute(data, l);
            Object[] rdpRoute;
            if ((rdpRoute = this.lookupRoute("1")) == null) {
               ProtocolHandler protocolHandler;
               Object[] localRoute = !NSIOServer.protocolMap.isEmpty() && (protocolHandler = NSIOServer.protocolMap.get("1" + (!NSIOServer.balancedIpCheckDisabled ? this.remoteHost : "127.0.0.1") + this.localAddress)) != null ? protocolHandler.getRoute() : null;
               if (localRoute == null) {
                  // No route at all: with relayFlag, non-loopback connections are refused;
                  // otherwise the default RDP backend gets a TunnelHandler with
                  // sessionTypeOverride 1.
                  if (cookieRoute == null) {
                     String addr3;
                     if (NSIOServer.relayFlag && !(addr3 = ((InetSocketAddress)this.channel.getLocalAddress()).getAddress().getHostAddress()).startsWith("127.") && !addr3.equals("::1") && !addr3.equals("0:0:0:0:0:0:0:1")) {
                        Logger.log("RDP disabled for non proved connection: " + addr3);
                        if (ctx.getChannel().isConnected()) {
                           ctx.getChannel().close();
                        }

                        return null;
                     }

                     ChannelUtils.setReadable(this.channel, false);
                     boolean relay;
                     // The default backend is used only when rdpPort is positive and rdpEnabled is
                     // set; otherwise the connection is closed.
                     if (NSIOServer.rdpPort > 0 && NSIOServer.rdpEnabled) {
                        ChannelPipeline pipeline = ctx.getPipeline();
                        TunnelHandler rh;
                        (rh = new TunnelHandler(this.channel, NSIOServer.rdpHost, NSIOServer.rdpPort, false)).sessionTypeOverride = 1;
                        pipeline.addLast("handler", rh);
                        pipeline.remove(this);
                        this.channel = null;
                        relay = true;
                     } else {
                        relay = false;
                     }

                     if (!relay) {
                        if (ctx.getChannel().isConnected()) {
                           ctx.getChannel().close();
                        }

                        return null;
                     }
                  }
               } else if (cookieRoute == null) {
                  // Routes with more than two elements are recorded on the pipeline with key and
                  // time, and routeFlag is set to false.
                  if (localRoute.length > 2) {
                     PipelineInfo pinfo2 = (PipelineInfo)ctx.getPipeline();
                     pinfo2.routeFlag = false;
                     pinfo2.routeTime = System.currentTimeMillis();
                     pinfo2.routeKey = "1" + (!NSIOServer.balancedIpCheckDisabled ? this.remoteHost : "127.0.0.1") + this.localAddress;
                     pinfo2.routeData = localRoute;
                  }

                  ChannelUtils.setReadable(this.channel, false);
                  if (!this.handleRouteWithFlag(ctx, localRoute, false)) {
                     if (ctx.getChannel().isConnected()) {
                        ctx.getChannel().close();
                     }

                     return null;
                  }
               }
            } else if (cookieRoute == null) {
               // Same recording as for the protocolMap route; this route is tunnelled with the
               // alternative flag set to true.
               if (rdpRoute.length > 2) {
                  PipelineInfo pinfo2 = (PipelineInfo)ctx.getPipeline();
                  pinfo2.routeFlag = false;
                  pinfo2.routeTime = System.currentTimeMillis();
                  pinfo2.routeKey = "1" + (!NSIOServer.balancedIpCheckDisabled ? this.remoteHost : "127.0.0.1") + this.localAddress;
                  pinfo2.routeData = rdpRoute;
               }

               ChannelUtils.setReadable(this.channel, false);
               if (!this.handleRouteWithFlag(ctx, rdpRoute, true)) {
                  if (ctx.getChannel().isConnected()) {
                     ctx.getChannel().close();
                  }

                  return null;
               }
            }

            // A cookie route overrides both stored routes and is tunnelled with the alternative
            // flag set to false.
            if (cookieRoute != null) {
               ChannelUtils.setReadable(this.channel, false);
               if (!this.handleRouteWithFlag(ctx, cookieRoute, false)) {
                  if (ctx.getChannel().isConnected()) {
                     ctx.getChannel().close();
                  }

                  return null;
               }
            }

            return data;
         }

         // Flash socket policy request
         if (c1 == 60 && c2 == 112 && c3 == 111 && c4 == 108 && c5 == 105 && c6 == 99 && c7 == 121 && c8 == 45 && length > 7) {
            // Answers with a fixed cross-domain policy document and closes once it is written. A
            // channel that is no longer open is closed instead.
            if (ctx.getChannel().isOpen()) {
               ctx.getChannel().write(ChannelBuffers.copiedBuffer("<?xml version=\"1.0\"?>\r\n<!DOCTYPE cross-domain-policy SYSTEM \"/xml/dtds/cross-domain-policy.dtd\">\r\n<cross-domain-policy> \r\n   <site-control permitted-cross-domain-policies=\"all\"/>\r\n   <allow-access-from domain=\"*\" to-ports=\"*\" secure=\"false\" />\r\n   <allow-http-request-headers-from domain=\"*\" headers=\"*\"/>\r\n</cross-domain-policy>\r\n", CharsetUtil.US_ASCII)).addListener(ChannelFutureListener.CLOSE);
               return data;
            }

            if (ctx.getChannel().isConnected()) {
               ctx.getChannel().close();
            }

            return data;
         }

         int methodLength;
         // Other methods are recognised only when webdavRecognition is on. methodLength is the
         // method name's length, e.g. 8 for PROPFIND.
         if ((methodLength = detectExtendedMethod(c1, c2, c3, c4, data, length, this)) > 0) {
            // The marker is checked at methodLength + 2 and + 3, just past the space and slash.
            // Example: "PUT /~-" has it at offsets 5 and 6, and pos = 3 + 4 = 7 starts the name.
            if ((this.sessionType = detectTildeMarkerAt(data, methodLength, length)) > 0) {
               int pos = methodLength + 4;
               this.requestPath = "";
               int base = data.readerIndex();

               // Same name scan as for GET but without the redirect or socket-path handling: the
               // first slash gives pathIndex, and a space gives its negation.
               for(; pos < length; ++pos) {
                  short c = data.getUnsignedByte(base + pos);
                  if (c == 47) {
                     this.pathIndex = pos;
                     break;
                  }

                  if (c == 32) {
                     this.pathIndex = -pos;
                     break;
                  }

                  this.requestPath = this.requestPath + (char)c;
               }
            }

            // Passes the port check, then goes to the primary web backend like any other HTTP
            // request.
            if (this.checkPortAccess(ctx)) {
               ChannelUtils.setReadable(this.channel, false);
               this.forwardToWebHandlers(ctx, data);
               return data;
            }

            return null;
         }

         // Two fixed six-byte request prefixes, in this branch and the next, are relayed to
         // NSIOServer.httpHost:httpsPort. They are closed when httpsPort is 0 or less.
         if (c1 == 82 && c2 == 68 && c3 == 71 && c4 == 95 && (c5 == 79 && c6 == 85 || c5 == 73 && c6 == 78)) {
            ChannelUtils.setReadable(this.channel, false);
            if (!this.handleRelayRequest(ctx)) {
               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }

            return data;
         }

         if (c1 == 82 && c2 == 80 && c3 == 67 && c4 == 95 && (c5 == 79 && c6 == 85 || c5 == 73 && c6 == 78)) {
            ChannelUtils.setReadable(this.channel, false);
            if (!this.handleRelayRequest(ctx)) {
               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }

            return data;
         }

         // SSH protocol banner
         if (c1 == 83 && c2 == 83 && c3 == 72 && c4 == 45 && c5 == 50 && c6 == 46 && c7 == 48 && c8 == 45) {
            // The SSH banner is tunnelled to sshHost:sshPort when the port is positive and
            // ssh2Enabled is set; otherwise the connection is closed.
            ChannelUtils.setReadable(this.channel, false);
            boolean routed;
            if (NSIOServer.sshPort > 0 && NSIOServer.ssh2Enabled) {
               ChannelPipeline pipeline;
               (pipeline = ctx.getPipeline()).addLast("handler", new TunnelHandler(this.channel, NSIOServer.sshHost, NSIOServer.sshPort, false));
               pipeline.remove(this);
               this.channel = null;
               routed = true;
            } else {
               routed = false;
            }

            if (!routed) {
               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }

            return data;
         }

         // HTTP CONNECT proxy request
         if (c1 == 67 && c2 == 79 && c3 == 78 && c4 == 78 && c5 == 69 && c6 == 67 && c7 == 84) {
            // Any earlier pending route is dropped first, so a new CONNECT always replaces the
            // previous target.
            synchronized(this) {
               this.pendingConnect = null;
            }

            // connectCount is 0 or 1 for the first two requests and 2 on the third, which is
            // refused and logged.
            if (this.connectCount > 1) {
               if (NSIOServer.connectLogEnabled) {
                  Logger.log("Connect cascading to same host exhausted, dangerous loop: " + this.connectCount);
               }

               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }

            ++this.connectCount;
            ChannelUtils.setReadable(this.channel, false);
            int available;
            if ((available = data.readableBytes()) > 0) {
               // The request is copied out and the buffer emptied, so the returned data has no
               // readable bytes and messageReceived sends nothing upstream.
               byte[] bytes = new byte[available];
               int start = data.readerIndex();

               for(int i = 0; i < available; ++i) {
                  bytes[i] = data.getByte(start + i);
               }

               data.skipBytes(available);
               data.discardReadBytes();
               String targetHost = "";
               int portValue = 0;
               String sourceText;

               try {
                  sourceText = new String(bytes, "UTF-8");
               } catch (Exception ex) {
                  sourceText = new String(bytes);
               }

               // Eight characters are skipped, the method name and its space. Example: "CONNECT
               // host1:443 HTTP/1.1\r\n..." gives target "host1:443", and httpText starts at the
               // version digit and holds the headers.
               String target = sourceText.substring(8);
               int k = target.indexOf(" HTTP/1.");
               String httpResponse = "HTTP/1.1 200 Connection established\r\nProxy-agent: JWTS\r\n\r\n";
               String httpText = "";
               if (k >= 0) {
                  httpText = target.substring(k + 8);
                  target = target.substring(0, k);
               }

               // The target splits at its first colon. Without a colon, portValue stays 0 and the
               // outcome depends on dropFailedConnect alone.
               int colIndex = target.indexOf(":");
               String authText = "";
               boolean failedAuth = false;
               String authRealm = "jwts/default/";
               if (colIndex >= 0) {
                  targetHost = target.substring(0, colIndex);
                  target = target.substring(colIndex + 1);
                  if (targetHost.length() > 0 && target.length() > 0) {
                     // The realm named in a 407 reply identifies the requested host and port.
                     authRealm = "jwts/" + targetHost + ":" + target + "/";

                     int portNum;
                     try {
                        portNum = Integer.parseInt(target);
                     } catch (Exception ex) {
                        portNum = 0;
                     }

                     int idx;
                     // Basic credentials are read only for a positive numeric port with
                     // allowedTargets configured. 27 is the length of "proxy-authorization: basic
                     // ", matched on the lowercased header text.
                     if (portNum > 0 && NSIOServer.allowedTargets.length() > 0 && httpText.length() > 0 && (idx = httpText.toLowerCase().indexOf("proxy-authorization: basic ")) >= 0) {
                        String credText;
                        for(credText = httpText.substring(idx + 27); credText.startsWith(" "); credText = credText.substring(1)) {
                        }

                        // The value runs to the end of its line; trailing spaces are trimmed
                        // before Base64 decoding, and a decoding failure gives "".
                        if ((idx = credText.indexOf("\r\n")) >= 0) {
                           String encoded;
                           for(encoded = credText.substring(0, idx); encoded.endsWith(" "); encoded = encoded.substring(0, encoded.length() - 1)) {
                           }

                           String decoded;
                           try {
                              decoded = new String(Base64Codec.decode(encoded), "UTF-8");
                           } catch (Exception ex) {
                              decoded = "";
                           }

                           if ((idx = decoded.indexOf(":")) >= 0) {
                              String username = decoded.substring(0, idx);
                              String password = decoded.substring(idx + 1);
                              // Credentials count only with both parts non-empty. They become "
                              // (user:pass)", the form written after a target in allowedTargets.
                              if (username.length() > 0 && password.length() > 0) {
                                 authText = " (" + username + ":" + password + ")";
                              }
                           }
                        }
                     }

                     // allowedTargets is a ';'-separated list, searched with a ';' in front so the
                     // first entry matches too; each entry, the last included, must end in ';'.
                     // Example "a:443;b:* (u:p);": a:443 is allowed without auth, b on any port
                     // needs u:p.
                     if (portNum > 0 && NSIOServer.allowedTargets.length() > 0) {
                        // Neither "host:port;" nor "host:*;" is listed, so only an entry that
                        // carries credentials can still allow the target.
                        if ((";" + NSIOServer.allowedTargets).indexOf(";" + targetHost + ":" + portNum + ";") < 0 && (";" + NSIOServer.allowedTargets).indexOf(";" + targetHost + ":*;") < 0) {
                           if (authText.length() > 0) {
                              // Credentials were sent, so the target must be listed with exactly
                              // these credentials, on its port or on *.
                              if ((";" + NSIOServer.allowedTargets).indexOf(";" + targetHost + ":" + portNum + authText + ";") < 0 && (";" + NSIOServer.allowedTargets).indexOf(";" + targetHost + ":*" + authText + ";") < 0) {
                                 authText = "";
                                 failedAuth = true;
                                 Logger.log("Failed basic auth for: " + targetHost + ":" + portNum);
                              } else {
                                 portValue = portNum;
                              }
                           } else if ((";" + NSIOServer.allowedTargets).indexOf(";" + targetHost + ":" + portNum + " (") >= 0 || (";" + NSIOServer.allowedTargets).indexOf(";" + targetHost + ":* (") >= 0) {
                              // No credentials sent, but the target is listed with credentials:
                              // the reply is a 407 asking for Basic auth.
                              authText = "";
                              failedAuth = true;
                              Logger.log("Failed basic auth, no auth info for: " + targetHost + ":" + portNum);
                           }
                        } else {
                           // The target is listed without credentials, so any credentials sent are
                           // ignored and the tunnel opens.
                           portValue = portNum;
                           authText = "";
                        }
                     }
                  }
               }

               // dropFailedConnect 2 turns every unmatched target into a 407, even one that
               // matched no entry.
               if (!failedAuth && portValue <= 0 && NSIOServer.dropFailedConnect == 2) {
                  failedAuth = true;
                  authText = "";
                  Logger.log("Failed connect, handle as not authenticated");
               }

               byte[] retBytes;
               if (!failedAuth) {
                  // dropFailedConnect 1 closes unmatched targets without a reply. With 0, a 200 is
                  // still sent and the port-0 route is logged as not found when data arrives.
                  if (portValue <= 0 && NSIOServer.dropFailedConnect == 1) {
                     if (NSIOServer.connectLogEnabled) {
                        Logger.log("Drop failed connect port 0");
                     }

                     if (ctx.getChannel().isConnected()) {
                        ctx.getChannel().close();
                     }

                     return null;
                  }

                  // Layout read back by the pending-CONNECT branch at the top of detectProtocol.
                  Object[] dataObj = new Object[]{new int[]{portValue}, targetHost, target, authText};

                  try {
                     retBytes = httpResponse.getBytes("UTF-8");
                  } catch (Exception ex) {
                     retBytes = httpResponse.getBytes();
                  }

                  // The route is published and closed reset in one locked step, so the channel
                  // counts as tracked again until the tunnelled data arrives.
                  synchronized(this) {
                     this.pendingConnect = dataObj;
                     this.closed = false;
                  }
               } else {
                  // The 407 offers Basic with the realm above, plus Negotiate, and asks the client
                  // to close.
                  String ret2 = "HTTP/1.1 407 Proxy Authentication Required\r\n" + "Server: Proxy\r\n";
                  ret2 = ret2 + "Connection: Close\r\n";
                  ret2 = ret2 + "Proxy-Connection: Close\r\n";
                  ret2 = ret2 + "Proxy-Authenticate: Basic realm=\"" + authRealm + "\"\r\n";
                  ret2 = ret2 + "Proxy-Authenticate: Negotiate\r\n";
                  ret2 = ret2 + "Content-Length: 0\r\n\r\n";

                  try {
                     retBytes = ret2.getBytes("UTF-8");
                  } catch (Exception ex) {
                     retBytes = ret2.getBytes();
                  }
               }

               // expiryTime is refreshed for both replies; only an accepted request puts the
               // channel back into channelMap.
               this.expiryTime = System.currentTimeMillis();
               if (!failedAuth) {
                  NSIOServer.channelMap.put(channel, this);
                  // Accepted: the 200 is written and this handler stays in place to receive the
                  // tunnelled bytes.
                  this.channel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, retBytes)).addListener(new ChannelCloseListener(this.channel));
                  return data;
               }

               // Rejected: the 407 is written and the channel closed after the write, or closed at
               // once if it is no longer open.
               if (this.channel.isOpen()) {
                  this.channel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, retBytes)).addListener(ChannelFutureListener.CLOSE);
                  return data;
               }

               if (this.channel.isConnected()) {
                  try {
                     this.channel.close();
                  } catch (Exception ex) {
                  }
               }

               return data;
            }

            if (ctx.getChannel().isConnected()) {
               ctx.getChannel().close();
            }

            return null;
         }

         // A nine-byte signature: first byte 94 or 92, seven zero bytes, then 1 or 2. It is
         // tunnelled to rdpHost:relayPortAlt unless that port is 0 or less or hyperVDisabled is
         // set.
         if (length > 8 && (c1 == 94 || c1 == 92) && c2 == 0 && c3 == 0 && c4 == 0 && c5 == 0 && c6 == 0 && c7 == 0 && c8 == 0 && (data.getUnsignedByte(data.readerIndex() + 8) == 2 || data.getUnsignedByte(data.readerIndex() + 8) == 1)) {
            ChannelUtils.setReadable(this.channel, false);
            boolean routed;
            if (NSIOServer.relayPortAlt <= 0 || NSIOServer.hyperVDisabled) {
               routed = false;
            } else {
               ChannelPipeline pipeline;
               (pipeline = ctx.getPipeline()).addLast("handler", new TunnelHandler(this.channel, NSIOServer.rdpHost, NSIOServer.relayPortAlt, false));
               pipeline.remove(this);
               this.channel = null;
               routed = true;
            }

            if (!routed) {
               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }

            return data;
         }

         // Bytes 0 and 14 followed by 56, or a 16-byte message with that start, go to
         // openvpnHost:openvpnPort. They are closed when the port is 0 or less or vpnDisabled is
         // set.
         if (length > 2 && c1 == 0 && c2 == 14 && (c3 == 56 || length == 16)) {
            ChannelUtils.setReadable(this.channel, false);
            boolean routed;
            if (NSIOServer.openvpnPort > 0 && !NSIOServer.vpnDisabled) {
               ChannelPipeline pipeline;
               (pipeline = ctx.getPipeline()).addLast("handler", new TunnelHandler(this.channel, NSIOServer.openvpnHost, NSIOServer.openvpnPort, false));
               pipeline.remove(this);
               this.channel = null;
               routed = true;
            } else {
               routed = false;
            }

            if (!routed) {
               if (ctx.getChannel().isConnected()) {
                  ctx.getChannel().close();
               }

               return null;
            }

            return data;
         }

         // Nothing matched: the whole backing array is logged as text and the channel closed.
         Logger.log("Unknown protocol: \r\n" + new String(data.array()) + "\r\n");
         if (ctx.getChannel().isConnected()) {
            ctx.getChannel().close();
         }

         return null;
      } catch (Exception e) {
         // Covers reads past the end of short buffers and failed casts in any branch: the error is
         // logged and the channel closed.
         Logger.log("Unknown exception in decode: " + e.getMessage());
         if (ctx.getChannel().isConnected()) {
            ctx.getChannel().close();
         }

         return null;
      }
   }

   /**
    * Hosts are normalised the same way as balanceMap keys.
    */
   public static String resolveHost(String host) {
      return NSIOServer.toAsciiHost(host);
   }

   /**
    * Checks the marker at the GET position first, (c6, c7), then at the POST/HEAD position, (c7,
    * c8). 126 then 45 gives 1, 126 then 126 gives 2. Example: 47, 126, 45 gives 1. A first byte of
    * 126 decides alone, so 126, 126, 45 gives 2.
    */
   public static int detectTildeMarker(int c6, int c7, int c8) {
      if (c6 == 126) {
         if (c7 == 45) {
            return 1;
         }

         if (c7 == 126) {
            return 2;
         }
      } else if (c7 == 126) {
         if (c8 == 45) {
            return 1;
         }

         if (c8 == 126) {
            return 2;
         }
      }

      return 0;
   }

   /**
    * Single-position form for longer method names, reading the marker two bytes after offset;
    * bytes past length read as -1.
    */
   public static int detectTildeMarkerAt(ChannelBuffer data, int offset, int length) {
      offset += 2;
      short c6 = length > offset ? data.getUnsignedByte(data.readerIndex() + offset) : -1;
      if (c6 == 126) {
         short c7 = length > offset + 1 ? data.getUnsignedByte(data.readerIndex() + 1 + offset) : -1;
         if (c7 == 45) {
            return 1;
         }

         if (c7 == 126) {
            return 2;
         }
      }

      // 0 means no marker, and the caller then does no name scan.
      return 0;
   }

   /**
    * Matches "GET /", "POST /" or "HEAD /" at the start of the buffer and returns the method
    * length, 3 or 4, or 0. The listener gets the method name, or "" on no match, so a stale method
    * never survives.
    */
   public static int detectHttpMethod(int c1, int c2, ChannelBuffer data, RequestMethodListener listener) {
      if (c1 == 71) {
         if (c2 == 69 && matchesAscii(data, data.readableBytes(), 2, "T /")) {
            if (listener != null) {
               listener.setRequestMethod("GET");
            }

            return 3;
         }
      } else if (c1 == 80) {
         if (c2 == 79 && matchesAscii(data, data.readableBytes(), 2, "ST /")) {
            if (listener != null) {
               listener.setRequestMethod("POST");
            }

            return 4;
         }
      } else if (c1 == 72 && c2 == 69 && matchesAscii(data, data.readableBytes(), 2, "AD /")) {
         if (listener != null) {
            listener.setRequestMethod("HEAD");
         }

         return 4;
      }

      if (listener != null) {
         listener.setRequestMethod("");
      }

      return 0;
   }

   /**
    * Compares str with the bytes starting at offset after readerIndex. It fails when the bytes run
    * out before str does, and an empty str always matches.
    */
   private static boolean matchesAscii(ChannelBuffer data, int length, int offset, String str) {
      int len = str.length();

      for(int i = 0; i < len; ++i) {
         if (length <= offset || data.getUnsignedByte(data.readerIndex() + offset) != str.charAt(i)) {
            return false;
         }

         ++offset;
      }

      return true;
   }

   /**
    * Extended-method counterpart of detectHttpMethod: returns the method name's length, e.g. 3 for
    * PUT and 9 for PROPPATCH, when it is followed by " /". Returns 0 and resets the listener when
    * webdavRecognition is off or nothing matches.
    */
   protected static int detectExtendedMethod(int c1, int c2, int c3, int c4, ChannelBuffer data, int length, RequestMethodListener listener) {
      if (!NSIOServer.webdavRecognition) {
         if (listener != null) {
            listener.setRequestMethod("");
         }

         return 0;
      }

      int offset;
      // Methods sharing a first byte are told apart by bytes 2 to 4 before the remaining
      // characters are checked with matchesAscii.
      if (c1 == 80) {
         if (c2 == 85 && c3 == 84 && matchesAscii(data, length, 3, " /")) {
            if (listener != null) {
               listener.setRequestMethod("PUT");
            }

            offset = 3;
         } else if (c2 == 65 && c3 == 84 && c4 == 67 && matchesAscii(data, length, 4, "H /")) {
            if (listener != null) {
               listener.setRequestMethod("PATCH");
            }

            offset = 5;
         } else if (c2 == 82 && c3 == 79 && c4 == 80) {
            if (matchesAscii(data, length, 4, "FIND /")) {
               if (listener != null) {
                  listener.setRequestMethod("PROPFIND");
               }

               offset = 8;
            } else if (matchesAscii(data, length, 4, "PATCH /")) {
               if (listener != null) {
                  listener.setRequestMethod("PROPPATCH");
               }

               offset = 9;
            } else {
               if (listener != null) {
                  listener.setRequestMethod("");
               }

               offset = 0;
            }
         } else {
            if (listener != null) {
               listener.setRequestMethod("");
            }

            offset = 0;
         }
      } else if (c1 == 79 && c2 == 80 && c3 == 84 && c4 == 73 && matchesAscii(data, length, 4, "ONS /")) {
         if (listener != null) {
            listener.setRequestMethod("OPTIONS");
         }

         offset = 7;
      } else if (c1 == 68 && c2 == 69 && c3 == 76 && c4 == 69 && matchesAscii(data, length, 4, "TE /")) {
         if (listener != null) {
            listener.setRequestMethod("DELETE");
         }

         offset = 6;
      } else if (c1 == 84 && c2 == 82 && c3 == 65 && c4 == 67 && matchesAscii(data, length, 4, "E /")) {
         if (listener != null) {
            listener.setRequestMethod("TRACE");
         }

         offset = 5;
      } else if (c1 == 77) {
         if (c2 == 75 && c3 == 67 && c4 == 79 && matchesAscii(data, length, 4, "L /")) {
            if (listener != null) {
               listener.setRequestMethod("MKCOL");
            }

            offset = 5;
         } else if (c2 == 79 && c3 == 86 && c4 == 69 && matchesAscii(data, length, 4, " /")) {
            if (listener != null) {
               listener.setRequestMethod("MOVE");
            }

            offset = 4;
         } else {
            if (listener != null) {
               listener.setRequestMethod("");
            }

            offset = 0;
         }
      } else if (c1 == 76 && c2 == 79 && c3 == 67 && c4 == 75 && matchesAscii(data, length, 4, " /")) {
         if (listener != null) {
            listener.setRequestMethod("LOCK");
         }

         offset = 4;
      } else if (c1 == 85 && c2 == 78 && c3 == 76 && c4 == 79 && matchesAscii(data, length, 4, "CK /")) {
         if (listener != null) {
            listener.setRequestMethod("UNLOCK");
         }

         offset = 6;
      } else if (c1 == 67 && c2 == 79 && c3 == 80 && c4 == 89 && matchesAscii(data, length, 4, " /")) {
         if (listener != null) {
            listener.setRequestMethod("COPY");
         }

         offset = 4;
      } else if (c1 == 83 && c2 == 69 && c3 == 65 && c4 == 82 && matchesAscii(data, length, 4, "CH /")) {
         if (listener != null) {
            listener.setRequestMethod("SEARCH");
         }

         offset = 6;
      } else {
         if (listener != null) {
            listener.setRequestMethod("");
         }

         offset = 0;
      }

      // Callers treat the returned length like detectHttpMethod's offset: a positive value means
      // an extended method.
      return offset;
   }

   /**
    * Returns 1 or 2 when the path begins with NSIOServer's socket path, 0 otherwise. Without
    * tildePath it compares bytes after base directly; with tildePath it searches the request line
    * instead. socketPathChars must hold at least nine entries, since indexes up to 8 are read.
    */
   private static int detectSocketIoPath(int c6, int c7, int c8, int offset, int base, int length, ChannelBuffer data, boolean tildePath) {
      // base + 5 is the first path byte for GET, or the first byte after the marker's slash once
      // detectProtocol has rebased. offset is the pos used for the bound checks.
      if (!tildePath) {
         char[] socketIoChars = NSIOServer.socketPathChars;
         // Aligned match: entries 0 to 5 and 7 to 8 are compared at base + 5 to base + 13. The
         // byte at base + 11 may be any of 46, 44 or 95 in place of entry 6.
         if (c6 == socketIoChars[0] && c7 == socketIoChars[1] && c8 == socketIoChars[2]) {
            // Nine compared bytes plus offset must fit, so fewer than offset + 15 bytes gives 0.
            if (length < offset + 15) {
               return 0;
            }

            short c9 = data.getUnsignedByte(base + 8);
            short c10 = data.getUnsignedByte(base + 9);
            short c11 = data.getUnsignedByte(base + 10);
            short c12 = data.getUnsignedByte(base + 11);
            short c13 = data.getUnsignedByte(base + 12);
            short c14 = data.getUnsignedByte(base + 13);
            if (c9 == socketIoChars[3] && c10 == socketIoChars[4] && c11 == socketIoChars[5] && c13 == socketIoChars[7] && c14 == socketIoChars[8] && (c12 == 46 || c12 == 44 || c12 == 95)) {
               // Entries from index 9 onward must follow at base + 14 onward; a longer configured
               // path needs more bytes.
               if (socketIoChars.length > 9) {
                  if (length < 15 + (socketIoChars.length - 9) + offset) {
                     return 0;
                  }

                  int socketIoIndex = 9;

                  for(int bufferIndex = 14; socketIoIndex < socketIoChars.length; ++bufferIndex) {
                     if (socketIoChars[socketIoIndex] != data.getUnsignedByte(base + bufferIndex)) {
                        return 0;
                     }

                     ++socketIoIndex;
                  }
               }

               return 1;
            }
         } else if (c7 == socketIoChars[0] && c8 == socketIoChars[1] && (length > offset + 8 ? data.getUnsignedByte(base + 8) : (short)-1) == socketIoChars[2]) {
            // Shifted match for POST/HEAD, whose path starts one byte later. The same comparisons
            // run one byte on, with the separator at base + 12, and the result is 2.
            if (length < offset + 16) {
               return 0;
            }

            short c10 = data.getUnsignedByte(base + 9);
            short c11 = data.getUnsignedByte(base + 10);
            short c12 = data.getUnsignedByte(base + 11);
            short c13 = data.getUnsignedByte(base + 12);
            short c14 = data.getUnsignedByte(base + 13);
            short c15 = data.getUnsignedByte(base + 14);
            if (c10 == socketIoChars[3] && c11 == socketIoChars[4] && c12 == socketIoChars[5] && c14 == socketIoChars[7] && c15 == socketIoChars[8] && (c13 == 46 || c13 == 44 || c13 == 95)) {
               if (socketIoChars.length > 9) {
                  if (length < 16 + (socketIoChars.length - 9) + offset) {
                     return 0;
                  }

                  int socketIoIndex = 9;

                  for(int bufferIndex = 15; socketIoIndex < socketIoChars.length; ++bufferIndex) {
                     if (socketIoChars[socketIoIndex] != data.getUnsignedByte(base + bufferIndex)) {
                        return 0;
                     }

                     ++socketIoIndex;
                  }
               }

               return 2;
            }
         }
      } else {
         // The search works on array(), so a composite buffer is first copied into a single array.
         if (data instanceof CompositeChannelBuffer) {
            data = data.copy(0, data.readableBytes());
         }

         byte[] array;
         int lineEnd;
         // The search covers the request line up to the first CRLF, less four bytes; it runs only
         // if the CRLF lies past offset 4.
         if ((lineEnd = TextFileUtils.indexOfRange(array = data.array(), TextFileUtils.crlf, 0, data.readableBytes())) > 4) {
            lineEnd -= 4;
            byte[] socketIoBytes = NSIOServer.socketPathBytes;
            byte[] socketIoCommaBytes = NSIOServer.socketPathCommaBytes;
            byte[] socketIoUnderBytes = NSIOServer.socketPathUnderscoreBytes;
            int index;
            // The three byte forms of the socket path are tried in turn: dot, comma, then
            // underscore.
            if ((index = TextFileUtils.findWithin(array, socketIoBytes, lineEnd)) < 0 && (index = TextFileUtils.findWithin(array, socketIoCommaBytes, lineEnd)) < 0) {
               index = TextFileUtils.findWithin(array, socketIoUnderBytes, lineEnd);
            }

            // The match must start after offset 4. Byte 3 being a space means a three-letter
            // method, hence 1; a longer method gives 2.
            if (index > 4) {
               if (array[3] == 32) {
                  return 1;
               }

               return 2;
            }
         }
      }

      return 0;
   }

   /**
    * Creates a server SSLEngine for this peer. The first call, under the SslContexts lock, also
    * builds the static protocol and cipher lists from that engine's defaults; a thread that finds
    * them built while waiting just creates an engine. Returns null when no server context exists.
    */
   private static SSLEngine createSslEngine(ProtocolDetectHandler th) {
      if (enabledProtocols == null) {
         boolean hasSsl3 = false;
         synchronized(SslContexts.lock()) {
            if (enabledProtocols != null) {
               return SslContexts.server().createSSLEngine(th.remoteHost, th.localPort);
            }

            // The server context is reset through SslContexts; a null context afterwards is logged
            // and yields null, which startSslSession turns into a closed channel.
            SslContexts.setServer(null);
            if (SslContexts.server() == null) {
               Logger.log("SSL engine null!");
               return null;
            }

            SSLEngine engine = SslContexts.server().createSSLEngine(th.remoteHost, th.localPort);
            // Both protocol fields and both suite fields start as the engine's defaults before any
            // filtering.
            enabledProtocols = defaultProtocols = engine.getEnabledProtocols();
            allCipherSuites = enabledCipherSuites = engine.getEnabledCipherSuites();
            String protocolsList = "";
            // The comparison is case-insensitive: the text is "SSLV3", and every protocol name is
            // upper-cased before it is checked.
            String ssl3text = "SSLv3".toUpperCase();

            // hasSsl3 records whether any protocol contains SSLv3. Joining and splitting back
            // yields the same entries.
            for(int i = 0; i < enabledProtocols.length; ++i) {
               if (!hasSsl3 && enabledProtocols[i].toUpperCase().indexOf(ssl3text) >= 0) {
                  hasSsl3 = true;
               }

               protocolsList = protocolsList + enabledProtocols[i] + ",";
            }

            if (protocolsList.endsWith(",")) {
               enabledProtocols = protocolsList.substring(0, protocolsList.length() - 1).split(",");
            }

            // tlsNeeded picks the branch. True filters enabledProtocols with a built-in list and
            // does not apply suites later; false filters defaultProtocols with tls.bin and applies
            // the ordered suites in startSslSession.
            NSIOServer.refreshTlsFlag();
            if (NSIOServer.tlsNeeded) {
               // A name is removed when the upper-cased list contains it followed by a comma, or
               // ends with it.
               String forcedTls = "________,";
               if (forcedTls.length() > 0) {
                  for(; forcedTls.endsWith(" "); forcedTls = forcedTls.substring(0, forcedTls.length() - 1)) {
                  }

                  String forcedUpper = forcedTls.toUpperCase();
                  String keptList = "";
                  String removedList = "";

                  for(int i = 0; i < enabledProtocols.length; ++i) {
                     if (forcedUpper.indexOf(enabledProtocols[i].toUpperCase() + ",") < 0 && !forcedUpper.endsWith(enabledProtocols[i].toUpperCase())) {
                        keptList = keptList + enabledProtocols[i] + ",";
                     } else {
                        removedList = removedList + enabledProtocols[i] + ", ";
                     }
                  }

                  // If every protocol would be removed, keptList is empty and the original list is
                  // kept, so filtering never leaves the engine without protocols.
                  if (keptList.endsWith(",")) {
                     enabledProtocols = keptList.substring(0, keptList.length() - 1).split(",");
                  }

                  if (removedList.endsWith(", ")) {
                     String removed = removedList.substring(0, removedList.length() - 2);
                     // Removals are logged only when something was kept, that is, only when the
                     // list actually changed.
                     if (keptList.length() > 0) {
                        Logger.log("Disabled protocols: " + removed);
                     }
                  }

                  String keptSuites = "";
                  String removedSuites = "";

                  for(int i = 0; i < enabledCipherSuites.length; ++i) {
                     if (forcedUpper.indexOf(enabledCipherSuites[i].toUpperCase() + ",") < 0 && !forcedUpper.endsWith(enabledCipherSuites[i].toUpperCase())) {
                        keptSuites = keptSuites + enabledCipherSuites[i] + ",";
                     } else {
                        removedSuites = removedSuites + enabledCipherSuites[i] + ", ";
                     }
                  }

                  if (keptSuites.endsWith(",")) {
                     enabledCipherSuites = keptSuites.substring(0, keptSuites.length() - 1).split(",");
                  }

                  if (removedSuites.endsWith(", ")) {
                     String removed = removedSuites.substring(0, removedSuites.length() - 2);
                     if (keptSuites.length() > 0) {
                        Logger.log("Disabled suites: " + removed);
                     }
                  }

                  // order suites: GCM first, then by AES strength, plain RSA and RC4 last
                  String gcmOther = "";
                  // Suites are sorted into buckets, four AES groups times GCM, plain, RSA and RC4.
                  // The final order is GCM and plain for other-AES, then 256, 128 and non-AES,
                  // followed by every RSA bucket and every RC4 bucket.
                  String gcm256 = "";
                  String gcm128 = "";
                  String gcmNonAes = "";
                  String otherAes = "";
                  String aes256 = "";
                  String aes128 = "";
                  String nonAes = "";
                  String rsaOther = "";
                  String rsa256 = "";
                  String rsa128 = "";
                  String rsaNonAes = "";
                  String rc4Other = "";
                  String rc4Aes256 = "";
                  String rc4Aes128 = "";
                  String rc4NonAes = "";

                  // First split by name: "_AES_256_", "_AES_128_", other "_AES_", or no AES at
                  // all.
                  for(int i = 0; i < enabledCipherSuites.length; ++i) {
                     String cipherSuite = enabledCipherSuites[i];
                     if (cipherSuite.indexOf("_AES_") >= 0) {
                        if (cipherSuite.indexOf("_AES_256_") >= 0) {
                           aes256 = aes256 + cipherSuite + ",";
                        } else if (cipherSuite.indexOf("_AES_128_") >= 0) {
                           aes128 = aes128 + cipherSuite + ",";
                        } else {
                           otherAes = otherAes + cipherSuite + ",";
                        }
                     } else {
                        nonAes = nonAes + cipherSuite + ",";
                     }
                  }

                  String[] otherAesList = null;
                  String[] aes256List = null;
                  String[] aes128List = null;
                  String[] nonAesList = null;
                  if (otherAes.endsWith(",")) {
                     otherAesList = otherAes.substring(0, otherAes.length() - 1).split(",");
                  }

                  if (aes256.endsWith(",")) {
                     aes256List = aes256.substring(0, aes256.length() - 1).split(",");
                  }

                  if (aes128.endsWith(",")) {
                     aes128List = aes128.substring(0, aes128.length() - 1).split(",");
                  }

                  if (nonAes.endsWith(",")) {
                     nonAesList = nonAes.substring(0, nonAes.length() - 1).split(",");
                  }

                  if (otherAesList != null) {
                     otherAes = "";
                     String rsaList = "";
                     String rc4List = "";

                     for(int i = 0; i < otherAesList.length; ++i) {
                        // Entries shorter than five characters are dropped. Within AES, names
                        // containing "TLS_RSA_WITH_AES_" go to the RSA bucket; otherwise "_RC4_"
                        // goes to RC4 and "_GCM_SHA" to GCM. Example:
                        // TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384 lands in gcm256.
                        if (otherAesList[i].length() >= 5) {
                           if (otherAesList[i].indexOf("TLS_RSA_WITH_AES_") == -1) {
                              if (otherAesList[i].indexOf("_RC4_") >= 0) {
                                 rc4List = rc4List + otherAesList[i] + ",";
                              } else if (otherAesList[i].indexOf("_GCM_SHA") >= 0) {
                                 gcmOther = gcmOther + otherAesList[i] + ",";
                              } else {
                                 otherAes = otherAes + otherAesList[i] + ",";
                              }
                           } else {
                              rsaList = rsaList + otherAesList[i] + ",";
                           }
                        }
                     }

                     rsaOther = rsaOther + rsaList;
                     rc4Other = rc4Other + rc4List;
                  }

                  if (aes256List != null) {
                     aes256 = "";
                     String rsaList = "";
                     String rc4List = "";

                     for(int i = 0; i < aes256List.length; ++i) {
                        if (aes256List[i].length() >= 5) {
                           if (aes256List[i].indexOf("TLS_RSA_WITH_AES_") == -1) {
                              if (aes256List[i].indexOf("_RC4_") >= 0) {
                                 rc4List = rc4List + aes256List[i] + ",";
                              } else if (aes256List[i].indexOf("_GCM_SHA") >= 0) {
                                 gcm256 = gcm256 + aes256List[i] + ",";
                              } else {
                                 aes256 = aes256 + aes256List[i] + ",";
                              }
                           } else {
                              rsaList = rsaList + aes256List[i] + ",";
                           }
                        }
                     }

                     rsa256 = rsa256 + rsaList;
                     rc4Aes256 = rc4Aes256 + rc4List;
                  }

                  if (aes128List != null) {
                     aes128 = "";
                     String rsaList = "";
                     String rc4List = "";

                     for(int i = 0; i < aes128List.length; ++i) {
                        if (aes128List[i].length() >= 5) {
                           if (aes128List[i].indexOf("TLS_RSA_WITH_AES_") == -1) {
                              if (aes128List[i].indexOf("_RC4_") >= 0) {
                                 rc4List = rc4List + aes128List[i] + ",";
                              } else if (aes128List[i].indexOf("_GCM_SHA") >= 0) {
                                 gcm128 = gcm128 + aes128List[i] + ",";
                              } else {
                                 aes128 = aes128 + aes128List[i] + ",";
                              }
                           } else {
                              rsaList = rsaList + aes128List[i] + ",";
                           }
                        }
                     }

                     rsa128 = rsa128 + rsaList;
                     rc4Aes128 = rc4Aes128 + rc4List;
                  }

                  if (nonAesList != null) {
                     nonAes = "";
                     String rsaList = "";
                     String rc4List = "";

                     for(int i = 0; i < nonAesList.length; ++i) {
                        if (nonAesList[i].length() >= 5) {
                           // The non-AES group tests for "SSL_RSA_WITH_" instead of the AES RSA
                           // prefix.
                           if (nonAesList[i].indexOf("SSL_RSA_WITH_") == -1) {
                              if (nonAesList[i].indexOf("_RC4_") >= 0) {
                                 rc4List = rc4List + nonAesList[i] + ",";
                              } else if (nonAesList[i].indexOf("_GCM_SHA") >= 0) {
                                 gcmNonAes = gcmNonAes + nonAesList[i] + ",";
                              } else {
                                 nonAes = nonAes + nonAesList[i] + ",";
                              }
                           } else {
                              rsaList = rsaList + nonAesList[i] + ",";
                           }
                        }
                     }

                     rsaNonAes = rsaNonAes + rsaList;
                     rc4NonAes = rc4NonAes + rc4List;
                  }

                  String ordered;
                  // Each bucket ends in a comma, so a non-empty result also does, and the last
                  // comma is cut before splitting.
                  if ((ordered = gcmOther + otherAes + gcm256 + aes256 + gcm128 + aes128 + gcmNonAes + nonAes + rsaOther + rsa256 + rsa128 + rsaNonAes + rc4Other + rc4Aes256 + rc4Aes128 + rc4NonAes).endsWith(",")) {
                     // The renegotiation signalling value is moved to the very end of the list.
                     String customSuffix = "TLS_EMPTY_RENEGOTIATION_INFO_SCSV,";
                     if (ordered.indexOf(customSuffix) >= 0) {
                        String without = BufferUtils.replace(ordered, customSuffix, "");
                        ordered = without + customSuffix;
                     }

                     // When TLS_RSA_WITH_AES_128_CBC_SHA is present, the two DHE suites named here
                     // are taken out and reinserted right after it. Example:
                     // "X,TLS_DHE_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA," becomes
                     // "X,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_DHE_RSA_WITH_AES_128_CBC_SHA,".
                     if (ordered.indexOf("TLS_RSA_WITH_AES_128_CBC_SHA,") >= 0) {
                        String moved = "";
                        if (ordered.indexOf("TLS_DHE_RSA_WITH_AES_128_CBC_SHA,") >= 0) {
                           ordered = BufferUtils.replace(ordered, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA,", "");
                           moved = moved + "TLS_DHE_RSA_WITH_AES_128_CBC_SHA,";
                        }

                        if (ordered.indexOf("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,") >= 0) {
                           ordered = BufferUtils.replace(ordered, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,", "");
                           moved = moved + "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,";
                        }

                        if (moved.length() > 0) {
                           ordered = BufferUtils.replace(ordered, "TLS_RSA_WITH_AES_128_CBC_SHA,", "TLS_RSA_WITH_AES_128_CBC_SHA," + moved);
                        }
                     }

                     enabledCipherSuites = ordered.substring(0, ordered.length() - 1).split(",");
                  }
               }

               // With SSLv3 disabled by disabledSslv3Prefix, the list is compacted without it and
               // the full list is kept for ie6Client connections. Example: [SSLv3, TLSv1.2] gives
               // [TLSv1.2], with protocolsWithSsl3 still [SSLv3, TLSv1.2].
               if (hasSsl3 && NSIOServer.disabledSslv3Prefix.indexOf("SSLv3") >= 0) {
                  String[] withoutSsl3 = new String[enabledProtocols.length];
                  int j = 0;

                  for(int i = 0; i < enabledProtocols.length; ++i) {
                     if (enabledProtocols[i].toUpperCase().indexOf(ssl3text) == -1) {
                        withoutSsl3[j++] = enabledProtocols[i];
                     }
                  }

                  // The array was sized for the worst case and is trimmed to the j entries
                  // actually kept.
                  if (withoutSsl3.length > j) {
                     String[] trimmed = new String[j];

                     for(int i = 0; i < j; ++i) {
                        trimmed[i] = withoutSsl3[i];
                     }

                     withoutSsl3 = trimmed;
                  }

                  protocolsWithSsl3 = enabledProtocols;
                  enabledProtocols = withoutSsl3;
               }

               Logger.log("Enabled protocols: " + Arrays.toString(enabledProtocols));
               Logger.log("Enabled ciphers: " + Arrays.toString(allCipherSuites) + "\r\n");
            } else {
               String forcedTls;
               // The filter list comes from tls.bin in the base directory, with the built-in list
               // used when the file reads as empty.
               if ((forcedTls = BufferUtils.readFile(NSIOServer.getBaseDir() + "tls.bin")).length() == 0) {
                  forcedTls = "________,";
               }

               if (forcedTls.length() > 0) {
                  for(; forcedTls.endsWith(" "); forcedTls = forcedTls.substring(0, forcedTls.length() - 1)) {
                  }

                  String forcedUpper = forcedTls.toUpperCase();
                  String keptList = "";
                  String removedList = "";

                  // Same filter as the other branch, applied to defaultProtocols, and the same
                  // guard against emptying the list.
                  for(int i = 0; i < defaultProtocols.length; ++i) {
                     if (forcedUpper.indexOf(defaultProtocols[i].toUpperCase() + ",") < 0 && !forcedUpper.endsWith(defaultProtocols[i].toUpperCase())) {
                        keptList = keptList + defaultProtocols[i] + ",";
                     } else {
                        removedList = removedList + defaultProtocols[i] + ", ";
                     }
                  }

                  if (keptList.endsWith(",")) {
                     defaultProtocols = keptList.substring(0, keptList.length() - 1).split(",");
                  }

                  if (removedList.endsWith(", ")) {
                     String removed = removedList.substring(0, removedList.length() - 2);
                     if (keptList.length() > 0) {
                        Logger.log("Disabled protocols: " + removed);
                     }
                  }

                  String keptSuites = "";
                  String removedSuites = "";

                  // The suite filter, the bucket ordering and the SSLv3 removal below repeat the
                  // tlsNeeded branch exactly, but write to defaultProtocols and fallbackProtocols.
                  for(int i = 0; i < enabledCipherSuites.length; ++i) {
                     if (forcedUpper.indexOf(enabledCipherSuites[i].toUpperCase() + ",") < 0 && !forcedUpper.endsWith(enabledCipherSuites[i].toUpperCase())) {
                        keptSuites = keptSuites + enabledCipherSuites[i] + ",";
                     } else {
                        removedSuites = removedSuites + enabledCipherSuites[i] + ", ";
                     }
                  }

                  if (keptSuites.endsWith(",")) {
                     enabledCipherSuites = keptSuites.substring(0, keptSuites.length() - 1).split(",");
                  }

                  if (removedSuites.endsWith(", ")) {
                     String removed = removedSuites.substring(0, removedSuites.length() - 2);
                     if (keptSuites.length() > 0) {
                        Logger.log("Disabled suites: " + removed);
                     }
                  }

                  // order suites: GCM first, then by AES strength, plain RSA and RC4 last
                  String gcmOther = "";
                  String gcm256 = "";
                  String gcm128 = "";
                  String gcmNonAes = "";
                  String otherAes = "";
                  String aes256 = "";
                  String aes128 = "";
                  String nonAes = "";
                  String rsaOther = "";
                  String rsa256 = "";
                  String rsa128 = "";
                  String rsaNonAes = "";
                  String rc4Other = "";
                  String rc4Aes256 = "";
                  String rc4Aes128 = "";
                  String rc4NonAes = "";

                  for(int i = 0; i < enabledCipherSuites.length; ++i) {
                     String cipherSuite = enabledCipherSuites[i];
                     if (cipherSuite.indexOf("_AES_") >= 0) {
                        if (cipherSuite.indexOf("_AES_256_") >= 0) {
                           aes256 = aes256 + cipherSuite + ",";
                        } else if (cipherSuite.indexOf("_AES_128_") >= 0) {
                           aes128 = aes128 + cipherSuite + ",";
                        } else {
                           otherAes = otherAes + cipherSuite + ",";
                        }
                     } else {
                        nonAes = nonAes + cipherSuite + ",";
                     }
                  }

                  String[] otherAesList = null;
                  String[] aes256List = null;
                  String[] aes128List = null;
                  String[] nonAesList = null;
                  if (otherAes.endsWith(",")) {
                     otherAesList = otherAes.substring(0, otherAes.length() - 1).split(",");
                  }

                  if (aes256.endsWith(",")) {
                     aes256List = aes256.substring(0, aes256.length() - 1).split(",");
                  }

                  if (aes128.endsWith(",")) {
                     aes128List = aes128.substring(0, aes128.length() - 1).split(",");
                  }

                  if (nonAes.endsWith(",")) {
                     nonAesList = nonAes.substring(0, nonAes.length() - 1).split(",");
                  }

                  if (otherAesList != null) {
                     otherAes = "";
                     String rsaList = "";
                     String rc4List = "";

                     for(int i = 0; i < otherAesList.length; ++i) {
                        if (otherAesList[i].length() >= 5) {
                           if (otherAesList[i].indexOf("TLS_RSA_WITH_AES_") == -1) {
                              if (otherAesList[i].indexOf("_RC4_") >= 0) {
                                 rc4List = rc4List + otherAesList[i] + ",";
                              } else if (otherAesList[i].indexOf("_GCM_SHA") >= 0) {
                                 gcmOther = gcmOther + otherAesList[i] + ",";
                              } else {
                                 otherAes = otherAes + otherAesList[i] + ",";
                              }
                           } else {
                              rsaList = rsaList + otherAesList[i] + ",";
                           }
                        }
                     }

                     rsaOther = rsaOther + rsaList;
                     rc4Other = rc4Other + rc4List;
                  }

                  if (aes256List != null) {
                     aes256 = "";
                     String rsaList = "";
                     String rc4List = "";

                     for(int i = 0; i < aes256List.length; ++i) {
                        if (aes256List[i].length() >= 5) {
                           if (aes256List[i].indexOf("TLS_RSA_WITH_AES_") == -1) {
                              if (aes256List[i].indexOf("_RC4_") >= 0) {
                                 rc4List = rc4List + aes256List[i] + ",";
                              } else if (aes256List[i].indexOf("_GCM_SHA") >= 0) {
                                 gcm256 = gcm256 + aes256List[i] + ",";
                              } else {
                                 aes256 = aes256 + aes256List[i] + ",";
                              }
                           } else {
                              rsaList = rsaList + aes256List[i] + ",";
                           }
                        }
                     }

                     rsa256 = rsa256 + rsaList;
                     rc4Aes256 = rc4Aes256 + rc4List;
                  }

                  if (aes128List != null) {
                     aes128 = "";
                     String rsaList = "";
                     String rc4List = "";

                     for(int i = 0; i < aes128List.length; ++i) {
                        if (aes128List[i].length() >= 5) {
                           if (aes128List[i].indexOf("TLS_RSA_WITH_AES_") == -1) {
                              if (aes128List[i].indexOf("_RC4_") >= 0) {
                                 rc4List = rc4List + aes128List[i] + ",";
                              } else if (aes128List[i].indexOf("_GCM_SHA") >= 0) {
                                 gcm128 = gcm128 + aes128List[i] + ",";
                              } else {
                                 aes128 = aes128 + aes128List[i] + ",";
                              }
                           } else {
                              rsaList = rsaList + aes128List[i] + ",";
                           }
                        }
                     }

                     rsa128 = rsa128 + rsaList;
                     rc4Aes128 = rc4Aes128 + rc4List;
                  }

                  if (nonAesList != null) {
                     nonAes = "";
                     String rsaList = "";
                     String rc4List = "";

                     for(int i = 0; i < nonAesList.length; ++i) {
                        if (nonAesList[i].length() >= 5) {
                           if (nonAesList[i].indexOf("SSL_RSA_WITH_") == -1) {
                              if (nonAesList[i].indexOf("_RC4_") >= 0) {
                                 rc4List = rc4List + nonAesList[i] + ",";
                              } else if (nonAesList[i].indexOf("_GCM_SHA") >= 0) {
                                 gcmNonAes = gcmNonAes + nonAesList[i] + ",";
                              } else {
                                 nonAes = nonAes + nonAesList[i] + ",";
                              }
                           } else {
                              rsaList = rsaList + nonAesList[i] + ",";
                           }
                        }
                     }

                     rsaNonAes = rsaNonAes + rsaList;
                     rc4NonAes = rc4NonAes + rc4List;
                  }

                  String ordered;
                  if ((ordered = gcmOther + otherAes + gcm256 + aes256 + gcm128 + aes128 + gcmNonAes + nonAes + rsaOther + rsa256 + rsa128 + rsaNonAes + rc4Other + rc4Aes256 + rc4Aes128 + rc4NonAes).endsWith(",")) {
                     String customSuffix = "TLS_EMPTY_RENEGOTIATION_INFO_SCSV,";
                     if (ordered.indexOf(customSuffix) >= 0) {
                        String without = BufferUtils.replace(ordered, customSuffix, "");
                        ordered = without + customSuffix;
                     }

                     if (ordered.indexOf("TLS_RSA_WITH_AES_128_CBC_SHA,") >= 0) {
                        String moved = "";
                        if (ordered.indexOf("TLS_DHE_RSA_WITH_AES_128_CBC_SHA,") >= 0) {
                           ordered = BufferUtils.replace(ordered, "TLS_DHE_RSA_WITH_AES_128_CBC_SHA,", "");
                           moved = moved + "TLS_DHE_RSA_WITH_AES_128_CBC_SHA,";
                        }

                        if (ordered.indexOf("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,") >= 0) {
                           ordered = BufferUtils.replace(ordered, "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,", "");
                           moved = moved + "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA,";
                        }

                        if (moved.length() > 0) {
                           ordered = BufferUtils.replace(ordered, "TLS_RSA_WITH_AES_128_CBC_SHA,", "TLS_RSA_WITH_AES_128_CBC_SHA," + moved);
                        }
                     }

                     enabledCipherSuites = ordered.substring(0, ordered.length() - 1).split(",");
                  }
               }

               if (hasSsl3 && NSIOServer.disabledSslv3Prefix.indexOf("SSLv3") >= 0) {
                  String[] withoutSsl3 = new String[defaultProtocols.length];
                  int j = 0;

                  for(int i = 0; i < defaultProtocols.length; ++i) {
                     if (defaultProtocols[i].toUpperCase().indexOf(ssl3text) == -1) {
                        withoutSsl3[j++] = defaultProtocols[i];
                     }
                  }

                  if (withoutSsl3.length > j) {
                     String[] trimmed = new String[j];

                     for(int i = 0; i < j; ++i) {
                        trimmed[i] = withoutSsl3[i];
                     }

                     withoutSsl3 = trimmed;
                  }

                  // fallbackProtocols keeps SSLv3 for ie6Client connections when sslv3Mode is 2.
                  fallbackProtocols = defaultProtocols;
                  defaultProtocols = withoutSsl3;
               }

               Logger.log("Enabled protocols: " + Arrays.toString(defaultProtocols));
               Logger.log("Enabled ciphers: " + Arrays.toString(enabledCipherSuites) + "\r\n");
            }

            // The engine used to read the defaults is returned as this connection's engine.
            return engine;
         }
      } else {
         // Fast path after initialisation: a new engine from the shared server context for this
         // peer's host and port.
         return SslContexts.server().createSSLEngine(th.remoteHost, th.localPort);
      }
   }

   /**
    * With balancing on and an SNI name mapped in balanceMap, the still-encrypted bytes are
    * tunnelled to that backend. Otherwise TLS ends here: an engine is picked, configured and
    * wrapped in an SslHandler, and this handler is placed behind it to classify the decrypted
    * bytes.
    */
   private static void startSslSession(ChannelHandlerContext ctx, ProtocolDetectHandler th, ChannelBuffer data, PipelineInfo sslPinfo) {
      Object[] sslRoute;
      if (NSIOServer.balanced && (sslRoute = lookupSniRoute(data, th)) != null) {
         th.closeIfIdle(ctx);
         ChannelUtils.setReadable(th.channel, false, sslRoute);
         ChannelPipeline pipeline = ctx.getPipeline();
         // The tunnel key joins the remote address, remote host, local address and port text, with
         // ",ssl" and "(#)" appended.
         String key = sslPinfo.remoteAddress + "," + sslPinfo.remoteHost + "," + sslPinfo.localAddress + "," + sslPinfo.localPortText + sslPinfo.routeSuffix + "(#)";
         pipeline.addLast("handler", new TunnelHandler(th.channel, (String)sslRoute[0], ((int[])sslRoute[1])[0], key));
         pipeline.remove(th);
         th.channel = null;
         return;
      }

      // Cleared before the re-add so the decrypted bytes are never taken for another TLS record.
      th.unsecured = false;
      ChannelPipeline pipeline = ctx.getPipeline();

      try {
         ((SslPipeline)pipeline).setSsl(true);
      } catch (Exception ex) {
      }

      SSLEngine engine = null;
      // Per-host certificates are tried only when some exist; the SNI name is parsed now unless
      // lookupSniRoute already set it, "" included.
      if (!NSIOServer.hostCertificates.isEmpty()) {
         if (th.serverName == null) {
            th.serverName = parseSniHost(data);
         }

         if (th.serverName != null && th.serverName.length() > 0) {
            HostCertificate cert;
            // Without an exact match, names with two or more dots try a wildcard for the parent
            // domain. Example: "a.b.c" has s1 "a.b" and s2 ".c", so "*.b.c" is looked up; "b.c"
            // gets no wildcard lookup.
            if ((cert = NSIOServer.hostCertificates.get(th.serverName)) == null) {
               // fall back to a wildcard certificate for the parent domain
               int index = th.serverName.lastIndexOf(".");
               if (th.serverName.indexOf(".") != index) {
                  String s1 = th.serverName.substring(0, index);
                  String s2 = th.serverName.substring(index);
                  int index2;
                  if ((index2 = s1.indexOf(".")) >= 0) {
                     cert = NSIOServer.hostCertificates.get("*" + s1.substring(index2) + s2);
                  }
               }
            }

            if (cert != null) {
               // The static lists are applied to certificate engines too, so they are built first;
               // the engine createSslEngine returns here is discarded.
               if (enabledProtocols == null) {
                  boolean bCreate = true;
                  synchronized(SslContexts.lock()) {
                     if (enabledProtocols != null) {
                        bCreate = false;
                     }
                  }

                  if (bCreate) {
                     createSslEngine(th);
                  }
               }

               engine = cert.context().createSSLEngine(th.remoteHost, th.localPort);
            }
         }
      }

      // No certificate matched, so the shared server context is used; if no engine can be created,
      // the channel is closed.
      if (engine == null && (engine = createSslEngine(th)) == null) {
         if (ctx.getChannel().isConnected()) {
            ctx.getChannel().close();
         }

         return;
      }

      // Above Java 1.7, setUseCipherSuitesOrder(true) is called reflectively so the server's suite
      // order applies; any failure leaves the default.
      if (NSIOServer.javaVersion > 1.7D) {
         try {
            SSLParameters params;
            (params = engine.getSSLParameters()).getClass().getMethod("setUseCipherSuitesOrder", boolean.class).invoke(params, Boolean.TRUE);
            engine.setSSLParameters(params);
         } catch (Exception ex) {
         }
      }

      // tlsNeeded true applies enabledProtocols, or protocolsWithSsl3 for ie6Client under
      // sslv3Mode 2, and leaves the engine's suites alone. false applies defaultProtocols or
      // fallbackProtocols plus the ordered suites.
      if (NSIOServer.tlsNeeded) {
         if (th.ie6Client && NSIOServer.sslv3Mode == 2 && protocolsWithSsl3 != null) {
            engine.setEnabledProtocols(protocolsWithSsl3);
         } else {
            engine.setEnabledProtocols(enabledProtocols);
         }
      } else {
         if (th.ie6Client && NSIOServer.sslv3Mode == 2 && fallbackProtocols != null) {
            engine.setEnabledProtocols(fallbackProtocols);
         } else {
            engine.setEnabledProtocols(defaultProtocols);
         }

         engine.setEnabledCipherSuites(enabledCipherSuites);
      }

      engine.setUseClientMode(false);
      // Client certificates are required only on httpsPort2, and only with mutualAuthForced.
      if (NSIOServer.mutualAuthForced && th.localPort == NSIOServer.httpsPort2) {
         engine.setNeedClientAuth(true);
      }

      // The same instance is added again behind the SslHandler, then removed. remove() takes the
      // first occurrence from the head, which moves this handler to after SSL.
      pipeline.addLast("ssl", new SslHandler(engine));
      pipeline.addLast("unificationA", th);
      // The channel stays in channelMap with a deadline five seconds ahead, covering the handshake
      // and the first decrypted request.
      th.expiryTime = System.currentTimeMillis() + 5000L;
      pipeline.remove(th);
      // The throttle handler is added at the head at most once, even when the pipeline already has
      // one from an earlier step.
      if (!(pipeline.getFirst() instanceof WriteThrottleHandler)) {
         pipeline.addFirst("traffic", new WriteThrottleHandler());
      }

   }

   /**
    * Answers a plain HTTP request with a redirect to https. It goes to forwardDomain plus the
    * request target when forwardDomain is set; otherwise to the Host header value, with its port
    * replaced by forwardPort when one is configured. Any exception is printed and closes the
    * channel.
    */
   private void redirectToHttps(ChannelHandlerContext ctx, ChannelBuffer data) {
      try {
         int length = data.readableBytes();
         byte[] array = data.array();
         int limit;
         // Header searches stop at the header terminator found by TextFileUtils.headerEnd, plus
         // two bytes, or at the end of the buffer when it is absent.
         if ((limit = TextFileUtils.indexOfRange(array, TextFileUtils.headerEnd, 4, length)) < 0) {
            limit = length;
         } else {
            limit += 2;
         }

         int reqLen;
         String redirect;
         if ((reqLen = TextFileUtils.indexOfRange(array, TextFileUtils.crlf, 4, limit)) >= 0) {
            String reqLine;
            int space;
            int httpIndex;
            // The target is the request-line text between the first space and the last " HTTP".
            // Example: "GET /x?y HTTP/1.1" gives "/x?y".
            if ((space = (reqLine = TextFileUtils.decode(array, 0, reqLen, "Cp1252")).indexOf(" ")) >= 0 && (httpIndex = (reqLine = reqLine.substring(space + 1)).lastIndexOf(" HTTP")) >= 0) {
               reqLine = reqLine.substring(0, httpIndex);
               if (NSIOServer.forwardDomain.length() > 0) {
                  redirect = "https://" + NSIOServer.forwardDomain + reqLine;
                  RawReply.redirect(ctx, redirect);
                  return;
               }
            }

            int hostIndex;
            // The Host match must come before the end of the headers. Its value starts eight bytes
            // after the match, runs to the next CRLF and is trimmed of spaces.
            if ((hostIndex = TextFileUtils.indexOfRange(array, TextFileUtils.hostHeader, reqLen, limit)) >= 0 && TextFileUtils.indexOfRange(array, TextFileUtils.headerEnd, reqLen, hostIndex + 2) < 0) {
               int hostStart = hostIndex + 8;
               int hostEnd;
               if ((hostEnd = TextFileUtils.indexOfRange(array, TextFileUtils.crlf, hostStart, limit)) >= 0) {
                  String host;
                  for(host = TextFileUtils.decode(array, hostStart, hostEnd, "Cp1252"); host.startsWith(" "); host = host.substring(1)) {
                  }

                  while(host.endsWith(" ")) {
                     host = host.substring(0, host.length() - 1);
                  }

                  if (host.length() > 0) {
                     if (NSIOServer.forwardPort.length() > 0) {
                        int i;
                        if ((i = host.indexOf(":")) == -1) {
                           redirect = "https://" + host + ":" + NSIOServer.forwardPort + reqLine;
                        } else {
                           redirect = "https://" + host.substring(0, i + 1) + NSIOServer.forwardPort + reqLine;
                        }
                     } else {
                        redirect = "https://" + host + reqLine;
                     }
                  } else {
                     redirect = null;
                  }
               } else {
                  redirect = null;
               }
            } else {
               redirect = null;
            }
         } else {
            redirect = null;
         }

         // Every branch without a usable Host header reaches this call with a null location.
         RawReply.redirect(ctx, redirect);
      } catch (Exception e) {
         e.printStackTrace(System.out);
         ctx.getChannel().close();
      }
   }

   /**
    * Sends the request to the primary web backend through HttpProxyHandler, passing pathIndex.
    * Plain requests get an https redirect first when httpOnlyDisabled is set.
    */
   private void forwardToWebHandlers(ChannelHandlerContext ctx, ChannelBuffer data) {
      if (NSIOServer.httpOnlyDisabled && this.unsecured && ((PipelineInfo)ctx.getPipeline()).sslMode == 0) {
         this.redirectToHttps(ctx, data);
      } else {
         if (NSIOServer.balanced) {
            lookupBufferRoute(data);
         }

         ChannelPipeline pipeline;
         if ((pipeline = ctx.getPipeline()).get("httperror") == null) {
            pipeline.addLast("httperror", new HttpErrorHandler());
         }

         pipeline.addLast("handler", new HttpProxyHandler(this.channel, NSIOServer.primaryHost, NSIOServer.primaryPort, this.pathIndex));
         pipeline.remove(this);
         this.channel = null;
      }

   }

   /**
    * Builds the status reply chosen by c9 and c10, sends it as HTML and removes this handler.
    */
   private void sendStatusPage(ChannelHandlerContext ctx, ChannelBuffer data, int c9, int c10) {
      ChannelPipeline pipeline = ctx.getPipeline();
      if (NSIOServer.balanced) {
         lookupBufferRoute(data);
      }

      String ret = "";
      // 52 gives a memory page: c10 49 adds runtime details, c10 126 adds a fixed text, and
      // anything else a one-line summary.
      if (c9 == 52) {
         try {
            // allocated = total - free, and presumably free = max - allocated. Example: max 1024
            // MiB, total 512, free 112 gives 400 MiB allocated and 624 free, and the page reports
            // 1024mb in total.
            long allocated = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long free = Runtime.getRuntime().maxMemory() - allocated;
            long freeMb = free / 1024L / 1024L;
            long allocatedMb = allocated / 1024L / 1024L;
            String page = "<!DOCTYPE html>\r\n<html>\r\n<head>" + "\r\n<meta http-equiv=\"x-ua-compatible\" content=\"IE=edge, chrome=1\" />";
            page = page + "\r\n<meta content=\"text/html; charset=utf-8\" http-equiv=\"Content-Type\" />";
            page = page + "\r\n<meta http-equiv=\"cache-control\" content=\"max-age=0, no-cache\" />";
            page = page + "\r\n<meta http-equiv=\"expires\" content=\"Tue, 01 Jan 1980 1:00:00 GMT\" />";
            page = page + "\r\n</head>\r\n<body>";
            if (c10 == 49) {
               page = page + "HTML5 version: v5.72 >>> Java: " + System.getProperty("java.version") + " (VM " + System.getProperty("os.arch") + ") on " + System.getProperty("os.name") + "<br /><br />AllocatedMemory: " + allocatedMb + "mb<br />PresumableFreeMemory: " + freeMb + "mb<br />TotalMemory: " + (freeMb + allocatedMb) + "mb";
               page = page + TextFileUtils.memoryDetails(allocatedMb, freeMb);
            } else if (c10 == 126) {
               // The fixed text is stored Base64-encoded and decoded as UTF-8 when the page is
               // built.
               page = page + new String(Base64Codec.decode("RGV2ZWxvcGVkIGJ5IFZhZ25lciBZdXJ5IE5pa29sYWV3aWNoIC0gSsO8cmdlbiBXYWduZXIgLSBqdXdhZ25AZ21haWwuY29t"), "UTF-8");
            } else {
               page = page + "AllocatedMemory: " + allocatedMb + " PresumableFreeMemory: " + freeMb;
            }

            ret = page + "\r\n</body>\r\n</html>";
         } catch (Exception ex) {
            ret = " ";
         }
      } else if (c9 == 53) {
         // 53 gives memory figures from before and after a requested garbage collection and
         // finalization, on two lines.
         String head;

         try {
            long allocated = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long free = Runtime.getRuntime().maxMemory() - allocated;
            head = "Before AllocatedMemory: " + allocated / 1024L / 1024L + " PresumableFreeMemory: " + free / 1024L / 1024L;
         } catch (Exception ex) {
            head = " ";
         }

         System.gc();
         System.runFinalization();

         try {
            long allocated = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
            long free = Runtime.getRuntime().maxMemory() - allocated;
            ret = head + "<br />After&nbsp;&nbsp;&nbsp;AllocatedMemory: " + allocated / 1024L / 1024L + " PresumableFreeMemory: " + free / 1024L / 1024L;
         } catch (Exception ex) {
            ret = " ";
         }
      } else {
         // 49 and 50 report the number of web socket sessions and polling sessions, one per line.
         if (WebSocketServerHandler.webSocketSessions != null) {
            ret = WebSocketServerHandler.webSocketSessions.size() + "\r\n";
         }

         if (WebSocketServerHandler.pollingSessions != null) {
            ret = ret + WebSocketServerHandler.pollingSessions.size() + "\r\n";
         }

         // With balancing on, 50 also lists balanceMap keys: local-path keys first, without
         // "localhost", then the other keys on a new line.
         if (NSIOServer.balanced && c9 == 50) {
            String others = "";
            Enumeration keys = NSIOServer.balanceMap.keys();

            while(keys.hasMoreElements()) {
               String key;
               if ((key = (String)keys.nextElement()).startsWith("localhost/~~")) {
                  // Nine characters are dropped, the length of "localhost", so "localhost/~~app"
                  // is shown as "/~~app".
                  String path = key.substring(9);
                  ret = ret + path + ";";
               } else {
                  others = others + key + ";";
               }
            }

            if (others.length() > 0) {
               ret = ret + "\r\n" + others;
            }
         }
      }

      RawReply.sendHtml(this.channel, ret);
      pipeline.remove(this);
      this.channel = null;
   }

   /**
    * Parses a config request line. It lists which known file names it mentions, reads the config
    * password fields, and for a lone cert.jks also reads certificate passwords. It then checks or
    * sets the config password, replies and, unless rejected, passes the names and passwords to
    * NSIOServer.startConnection.
    */
   private void handleConfigRequest(ChannelHandlerContext ctx, ChannelBuffer data) {
      ChannelPipeline pipeline = ctx.getPipeline();
      if (NSIOServer.balanced) {
         lookupBufferRoute(data);
      }

      String ret = "";
      byte[] bytes;
      // Only the readable length from index 0 is decoded, and text starts at character 6, past the
      // fixed request start.
      if ((bytes = data.array()).length != data.readableBytes()) {
         byte[] dataBytes2 = new byte[data.readableBytes()];
         System.arraycopy(bytes, 0, dataBytes2, 0, dataBytes2.length);
         bytes = dataBytes2;
      }

      String suffix = "";

      try {
         suffix = new String(bytes, "UTF-8").substring(6);
      } catch (Exception ex) {
      }

      int offset;
      // Only the request line is kept, trimmed of leading spaces and trailing newlines and spaces.
      if ((offset = suffix.indexOf("\r")) >= 0) {
         suffix = suffix.substring(0, offset);
      }

      while(suffix.startsWith(" ")) {
         suffix = suffix.substring(1);
      }

      while(suffix.endsWith("\n")) {
         suffix = suffix.substring(0, suffix.length() - 1);
      }

      while(suffix.endsWith(" ")) {
         suffix = suffix.substring(0, suffix.length() - 1);
      }

      String passC = "";
      String passS = "";
      String passOld = "";
      String passSOld = "";
      String configPass = "";
      String passNew = "";
      int fileCount = 0;
      // Each file name counts when it appears with either a dot or an underscore, and the names
      // found make up the reply text.
      if (suffix.indexOf("headers_bin") >= 0 || suffix.indexOf("headers.bin") >= 0) {
         ret = ret + "headers.bin, ";
         ++fileCount;
      }

      if (suffix.indexOf("rdgp_bin") >= 0 || suffix.indexOf("rdgp.bin") >= 0) {
         ret = ret + "rdgp.bin, ";
         ++fileCount;
      }

      if (suffix.indexOf("balance_bin") >= 0 || suffix.indexOf("balance.bin") >= 0) {
         ret = ret + "balance.bin, ";
         ++fileCount;
      }

      if (suffix.indexOf("rdplist_bin") >= 0 || suffix.indexOf("rdplist.bin") >= 0) {
         ret = ret + "rdplist.bin, ";
         ++fileCount;
      }

      if (suffix.indexOf("third_bin") >= 0 || suffix.indexOf("third.bin") >= 0) {
         ret = ret + "third.bin, ";
         ++fileCount;
      }

      if (suffix.indexOf("settings_bin") >= 0 || suffix.indexOf("settings.bin") >= 0) {
         ret = ret + "settings.bin, ";
         ++fileCount;
      }

      if (suffix.indexOf("printer_bin") >= 0 || suffix.indexOf("printer.bin") >= 0) {
         ret = ret + "printer.bin, ";
         ++fileCount;
      }

      // Without cert.jks, the password fields come from the first of the four ".bin"/"_bin" +
      // "@configpass="/"@newconfigpass=" patterns found.
      if (suffix.indexOf("cert_jks") < 0 && suffix.indexOf("cert.jks") < 0) {
         if ((offset = suffix.indexOf(".bin@configpass=")) < 0) {
            offset = suffix.indexOf("_bin@configpass=");
         }

         if (offset < 0) {
            offset = suffix.indexOf(".bin@newconfigpass=");
         }

         if (offset < 0) {
            offset = suffix.indexOf("_bin@newconfigpass=");
         }

         if (offset >= 0) {
            String key = suffix.substring(offset);
            // key starts at the first '@'; a trailing " HTTP/1.1" or " HTTP/1.0", nine characters
            // long, is cut.
            key = key.substring(key.indexOf("@"));
            if (key.endsWith(" HTTP/1.1") || key.endsWith(" HTTP/1.0")) {
               key = key.substring(0, key.length() - 9);
            }

            // each marker may appear once; its value runs up to the next remaining marker
            String[] markers = new String[]{"@configpass=", "@newconfigpass="};

            // The marker scan restarts after each match, and each marker is consumed once.
            // Example: "@configpass=abc@newconfigpass=def" gives configPass "abc", then passNew
            // "def", and a third round finds nothing.
            markerScan:
            while(true) {
               int cntNext = 0;
               int cntCheck = 0;

               while(true) {
                  // All markers were tried without a match at the front of key, so the scan ends.
                  if (cntCheck >= 2) {
                     break markerScan;
                  }

                  String marker;
                  if ((marker = markers[cntCheck]).length() > 0 && key.startsWith(marker)) {
                     // The marker is blanked so a repeated marker is not matched again and no
                     // longer ends other values.
                     markers[cntCheck] = "";
                     String value = key.substring(marker.length());
                     int valueEnd = -1;

                     // The value runs up to the nearest remaining marker, or to the end of key.
                     for(int i = 0; i < 2; ++i) {
                        int offset2;
                        if (markers[i].length() > 0 && (offset2 = value.indexOf(markers[i])) >= 0 && (offset2 < valueEnd || valueEnd == -1)) {
                           valueEnd = offset2;
                        }
                     }

                     if (valueEnd >= 0) {
                        if (valueEnd == 0) {
                           value = "";
                        }

                        value = value.substring(0, valueEnd);
                     }

                     // The consumed marker and value are cut off the front, so the next round
                     // matches the following marker.
                     key = key.substring((marker + value).length());
                     if (value == null) {
                        value = "";
                     }

                     if (cntCheck == 0) {
                        configPass = value;
                        break;
                     }

                     if (cntCheck == 1) {
                        passNew = value;
                     }
                     break;
                  }

                  // Caps the failed checks per round; together with the marker count, this ends
                  // the scan on unexpected text.
                  if (++cntNext > 3) {
                     break markerScan;
                  }

                  ++cntCheck;
               }
            }
         }
      } else {
         ret = ret + "cert.jks, ";
         ++fileCount;
         // Certificate passwords are read only when cert.jks is the only file named and
         // certPassChangeAllowed is set.
         if (fileCount == 1 && NSIOServer.certPassChangeAllowed) {
            String key;
            // A "&passbase64utf8=" form carries the field string in Base64. 24 is the length of
            // "cert_jks&passbase64utf8=".
            if ((offset = suffix.indexOf("cert_jks&passbase64utf8=")) < 0) {
               offset = suffix.indexOf("cert.jks&passbase64utf8=");
            }

            if (offset >= 0) {
               key = suffix.substring(offset + 24);

               try {
                  // The decoded text is normalised to start with "cert_jks": "#" or "@" fields get
                  // the prefix directly, and bare text gets "cert_jks#".
                  if (!(key = new String(Base64Codec.decode(key), "UTF-8")).startsWith("cert_jks") && !key.startsWith("cert.jks")) {
                     if (key.startsWith("#")) {
                        key = "cert_jks" + key;
                     } else if (!key.startsWith("@")) {
                        key = "cert_jks#" + key;
                     } else {
                        key = "cert_jks" + key;
                     }
                  }
               } catch (Exception ex) {
               }
            } else {
               // Without the Base64 form, the line is decoded by TextFileUtils.decodeText.
               key = TextFileUtils.decodeText(suffix);
            }

            // sep marks where the field list starts: '#' for the certificate password markers, '@'
            // for the config password markers.
            String sep = "#";
            if ((offset = key.indexOf("cert_jks#certpass=")) < 0) {
               offset = key.indexOf("cert.jks#certpass=");
            }

            if (offset < 0) {
               offset = key.indexOf("cert_jks#storepass=");
            }

            if (offset < 0) {
               offset = key.indexOf("cert.jks#storepass=");
            }

            if (offset < 0) {
               offset = key.indexOf("cert_jks#oldcertpass=");
            }

            if (offset < 0) {
               offset = key.indexOf("cert.jks#oldcertpass=");
            }

            if (offset < 0) {
               offset = key.indexOf("cert_jks#oldstorepass=");
            }

            if (offset < 0) {
               offset = key.indexOf("cert.jks#oldstorepass=");
            }

            if (offset < 0) {
               offset = key.indexOf("cert.jks@configpass=");
               sep = "@";
            }

            if (offset < 0) {
               offset = key.indexOf("cert_jks@configpass=");
               sep = "@";
            }

            if (offset < 0) {
               offset = key.indexOf("cert.jks@newconfigpass=");
               sep = "@";
            }

            if (offset < 0) {
               offset = key.indexOf("cert_jks@newconfigpass=");
               sep = "@";
            }

            if (offset >= 0) {
               key = key.substring(offset);
               key = key.substring(key.indexOf(sep));
               if (key.endsWith(" HTTP/1.1") || key.endsWith(" HTTP/1.0")) {
                  key = key.substring(0, key.length() - 9);
               }

               // each marker may appear once; its value runs up to the next remaining marker
               String[] markers = new String[]{"#certpass=", "#storepass=", "#oldcertpass=", "#oldstorepass=", "@configpass=", "@newconfigpass="};

               // Same single-pass-per-marker scan as above, over six markers: four certificate
               // password fields and two config password fields.
               markerScan:
               while(true) {
                  int cntNext = 0;
                  int cntCheck = 0;

                  while(true) {
                     if (cntCheck >= 6) {
                        break markerScan;
                     }

                     String marker;
                     if ((marker = markers[cntCheck]).length() > 0 && key.startsWith(marker)) {
                        markers[cntCheck] = "";
                        String value = key.substring(marker.length());
                        int valueEnd = -1;

                        for(int i = 0; i < 6; ++i) {
                           int offset2;
                           if (markers[i].length() > 0 && (offset2 = value.indexOf(markers[i])) >= 0 && (offset2 < valueEnd || valueEnd == -1)) {
                              valueEnd = offset2;
                           }
                        }

                        if (valueEnd >= 0) {
                           if (valueEnd == 0) {
                              value = "";
                           }

                           value = value.substring(0, valueEnd);
                        }

                        key = key.substring((marker + value).length());
                        if (value == null) {
                           value = "";
                        }

                        if (cntCheck == 0) {
                           passC = value;
                           break;
                        }

                        if (cntCheck == 1) {
                           passS = value;
                           break;
                        }

                        if (cntCheck == 2) {
                           passOld = value;
                           break;
                        }

                        if (cntCheck == 3) {
                           passSOld = value;
                           break;
                        }

                        if (cntCheck == 4) {
                           configPass = value;
                           break;
                        }

                        if (cntCheck == 5) {
                           passNew = value;
                        }
                        break;
                     }

                     // Caps the failed checks per round at five, ending the scan on unexpected
                     // text.
                     if (++cntNext > 5) {
                        break markerScan;
                     }

                     ++cntCheck;
                  }
               }
            }
         }
      }

      // Once a config password exists, configpass must equal it; newconfigpass then replaces it.
      // With none set, newconfigpass sets it without a check.
      boolean passwordRejected = false;
      if (NSIOServer.defaultConfigPassword.length() > 0) {
         // Rejection replaces the whole reply with the message and prevents startConnection.
         if (!NSIOServer.defaultConfigPassword.equals(configPass)) {
            passwordRejected = true;
            ret = "Configuration password not recognized!";
         } else if (passNew.length() > 0) {
            NSIOServer.defaultConfigPassword = passNew;
            Logger.log("New configuration password set by http!");
            ret = ret + " renew_config_pass, ";
         }
      } else if (passNew.length() > 0) {
         // First-time setting; the reply notes it with " new_config_pass, ".
         NSIOServer.defaultConfigPassword = passNew;
         Logger.log("Configuration password set by http!");
         ret = ret + " new_config_pass, ";
      }

      // The reply is sent and this handler removed before any change is applied.
      RawReply.sendHtml(this.channel, ret);
      pipeline.remove(this);
      this.channel = null;
      if (passwordRejected) {
         Logger.log("Configuration password not recognized!");
      } else {
         // ret, the list of file names found plus password notes, and the certificate passwords go
         // to NSIOServer.startConnection.
         NSIOServer.startConnection(ret, passC, passS, passOld, passSOld);
      }

   }

   /**
    * Hands the connection to a DirectoryHandler and leaves the pipeline.
    */
   private void switchToStaticHandler(ChannelHandlerContext ctx) {
      ChannelPipeline pipeline;
      (pipeline = ctx.getPipeline()).addLast("handler", new DirectoryHandler(this.channel));
      pipeline.remove(this);
      this.channel = null;
   }

   /**
    * routeData holds the host at [0] and an int[] port at [1]. A port of 0 or less returns false
    * and changes nothing, so the caller closes.
    */
   private boolean handleRoute(ChannelHandlerContext ctx, Object[] routeData) {
      int port = ((int[])routeData[1])[0];
      if (port > 0) {
         ChannelPipeline pipeline;
         (pipeline = ctx.getPipeline()).addLast("handler", new TunnelHandler(this.channel, (String)routeData[0], port));
         pipeline.remove(this);
         this.channel = null;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Like handleRoute, but the TunnelHandler gets the alternative flag and sessionTypeOverride 2.
    */
   private boolean handleRouteWithFlag(ChannelHandlerContext ctx, Object[] routeData, boolean alternative) {
      int port = ((int[])routeData[1])[0];
      if (port > 0) {
         ChannelPipeline pipeline = ctx.getPipeline();
         TunnelHandler rh;
         (rh = new TunnelHandler(this.channel, (String)routeData[0], port, alternative)).sessionTypeOverride = 2;
         pipeline.addLast("handler", rh);
         pipeline.remove(this);
         this.channel = null;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Relays to NSIOServer.httpHost:httpsPort; returns false, changing nothing, when httpsPort is 0
    * or less.
    */
   private boolean handleRelayRequest(ChannelHandlerContext ctx) {
      if (NSIOServer.httpsPort <= 0) {
         return false;
      } else {
         ChannelPipeline pipeline;
         (pipeline = ctx.getPipeline()).addLast("handler", new RelayHandler(this.channel, NSIOServer.httpHost, NSIOServer.httpsPort));
         pipeline.remove(this);
         this.channel = null;
         return true;
      }
   }

   /**
    * Registers the client's route for a later connection. Character 6 is a client id; after ':'
    * comes a target looked up in balanceMap. The route is stored in codecMap and the id written
    * back before the channel closes.
    */
   private static void handleSessionBinding(ChannelHandlerContext ctx, ChannelBuffer data) {
      byte[] bytes;
      if ((bytes = data.array()).length != data.readableBytes()) {
         byte[] dataBytes2 = new byte[data.readableBytes()];
         System.arraycopy(bytes, 0, dataBytes2, 0, dataBytes2.length);
         bytes = dataBytes2;
      }

      // If decoding fails, "0" or the id read so far is still written back, so the client always
      // gets a reply.
      String cid = "0";

      try {
         String s0;
         cid = (s0 = new String(bytes, "UTF-8").substring(6)).substring(0, 1);
         String rest;
         String target;
         // A missing ':' or an empty target skips registration but still replies.
         if ((rest = s0.substring(1)).startsWith(":") && (target = rest.substring(1)).length() > 0) {
            int j;
            String endpointText;
            // Targets with "/~~" become "localhost" keys, as in the endpoint request; others are
            // normalised with toAsciiHost.
            if ((j = target.indexOf("/~~")) >= 0) {
               for(; target.endsWith("/") || target.endsWith("\\"); target = target.substring(0, target.length() - 1)) {
               }

               endpointText = "localhost" + target.substring(j);
            } else {
               endpointText = NSIOServer.toAsciiHost(target);
            }

            PipelineInfo pinfo = (PipelineInfo)ctx.getPipeline();
            Object[] endpointData = null;
            // Id "1" first tries the "RDPPORT_" form of the key, then the plain key.
            if (cid.equals("1")) {
               endpointData = NSIOServer.balanceMap.get("RDPPORT_" + endpointText);
            }

            if (endpointData == null) {
               endpointData = NSIOServer.balanceMap.get(endpointText);
            }

            HttpCodec codec;
            if (endpointData != null) {
               // Same key format as lookupRoute, built from the PipelineInfo's host, which a
               // forwarding header may have replaced. An existing HttpCodec is updated rather than
               // replaced.
               String routeKey = cid + (!NSIOServer.balancedIpCheckDisabled ? pinfo.remoteHost : "127.0.0.1") + pinfo.localAddress;
               if ((codec = NSIOServer.codecMap.get(routeKey)) != null) {
                  codec.update(endpointData);
               } else {
                  NSIOServer.codecMap.put(routeKey, new HttpCodec(routeKey, endpointData));
               }
            } else if (NSIOServer.relayFlag && cid.equals("1")) {
               // With relayFlag, an unknown target for id "1" is bound to NSIOServer.endpointA.
               String routeKey = cid + (!NSIOServer.balancedIpCheckDisabled ? pinfo.remoteHost : "127.0.0.1") + pinfo.localAddress;
               if ((codec = NSIOServer.codecMap.get(routeKey)) != null) {
                  codec.update(NSIOServer.endpointA);
               } else {
                  NSIOServer.codecMap.put(routeKey, new HttpCodec(routeKey, NSIOServer.endpointA));
               }
            }
         }
      } catch (Exception ex) {
      }

      Channel channel = ctx.getChannel();

      try {
         if (channel.isOpen()) {
            // The id is the whole reply, and the channel is closed after the write.
            channel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, cid.getBytes("UTF-8"))).addListener(ChannelFutureListener.CLOSE);
         }
      } catch (Exception ex) {
      }

   }

   private Object[] lookupRoute(String typeId) {
      if (NSIOServer.codecMap.isEmpty()) {
         return null;
      } else {
         HttpCodec codec;
         if ((codec = NSIOServer.codecMap.get(typeId + (!NSIOServer.balancedIpCheckDisabled ? this.remoteHost : "127.0.0.1") + this.localAddress)) != null) {
            return codec.getRoute();
         } else {
            return null;
         }
      }
   }

   @Override
   public void channelUnbound(ChannelHandlerContext ctx, ChannelStateEvent ce) {
   }

   @Override
   public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent ce) {
   }

   @Override
   public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent ce) {
      // The first call removes the channel from channelMap and drops the reference; the flag,
      // checked again under the lock, keeps later calls from repeating this.
      boolean already = this.disconnected;
      if (!already) {
         synchronized(this) {
            already = this.disconnected;
            this.disconnected = true;
         }
      }

      if (!already) {
         this.closeIfIdle(ctx);
         this.channel = null;
      }

   }

   /**
    * Idempotent: only the call that flips closed removes the channel from channelMap and zeroes
    * expiryTime. Exceptions are swallowed because it runs on close and routing paths.
    */
   private void closeIfIdle(ChannelHandlerContext ctx) {
      try {
         if (!this.closed) {
            synchronized(this) {
               if (!this.closed) {
                  this.closed = true;
               } else {
                  return;
               }
            }

            NSIOServer.channelMap.remove(ctx.getChannel());
            this.expiryTime = 0L;
         }
      } catch (Exception ex) {
      }

   }

   @Override
   public void channelInterestChanged(ChannelHandlerContext ctx, ChannelStateEvent ce) {
   }

   @Override
   public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent ee) {
      // Only the first exception is handled, and nothing is done after a disconnect.
      boolean already = this.exceptionSeen;
      if (!already) {
         synchronized(this) {
            already = this.exceptionSeen;
            this.exceptionSeen = true;
         }
      }

      if (!already) {
         already = this.disconnected;
         boolean disconnected;
         synchronized(this) {
            disconnected = this.disconnected;
         }

         if (!disconnected) {
            Throwable t = ee.getCause();
            // A ClosedChannelException needs no action; any other error closes the channel if it
            // is still open or connected.
            if (t instanceof IOException && t instanceof ClosedChannelException) {
               return;
            } else {
               try {
                  Channel channel = ee.getChannel();
                  if (channel.isOpen() || channel.isConnected()) {
                     channel.close();
                  }
               } catch (Exception ex) {
               }

            }
         }
      }
   }

   /**
    * Joins held bytes with the new message, holds anything under five bytes, strips forwarding
    * headers, then classifies with detectProtocol. Only a non-empty result is sent upstream, to
    * whatever handler detectProtocol installed.
    */
   @Override
   public void messageReceived(ChannelHandlerContext ctx, MessageEvent me) {
      ChannelBuffer data = (ChannelBuffer)me.getMessage();
      byte[] prev;
      // The new bytes are appended to the held ones, and everything held is taken out as one
      // array. Example: 3 held bytes plus a 40-byte message gives 43 bytes.
      if (this.pendingBytes != null) {
         this.bufferPendingBytes(data);
         if ((prev = this.bufferPendingBytes((ChannelBuffer)null)) != null) {
            data = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, prev);
         }
      }

      int length;
      // An empty message with nothing held does nothing.
      if ((length = data.readableBytes()) <= 0) {
         prev = this.bufferPendingBytes((ChannelBuffer)null);
         if (prev == null) {
            return;
         }

         data = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, prev);
         length = data.readableBytes();
      }

      // holding marks one fixed three-byte message, allowed through despite the five-byte minimum
      // and handled in forwardMode.
      boolean holding = length == 3 && data.getUnsignedByte(data.readerIndex()) == 95 && data.getUnsignedByte(data.readerIndex() + 1) == 65 && data.getUnsignedByte(data.readerIndex() + 2) == 85;
      // Short messages wait for more bytes. After TLS, the five-second deadline is renewed; for
      // plain connections the fragment is logged.
      if (length < 5 && !holding) {
         if (!this.unsecured) {
            this.expiryTime = System.currentTimeMillis() + 5000L;
         } else {
            Logger.log("Message to small: " + length + "\r\n");
         }

         this.bufferPendingBytes(data);
      } else {
         // Forwarding headers start with three fixed bytes. The loop strips every stacked header,
         // but the fields of each are applied only when the peer is a loopback address.
         byte[] b = data.array();

         // strip forwarding headers ("SJW" + comma separated connection info) added by a front node;
         // their values are taken only from a front node on this host
         while(data.getUnsignedByte(data.readerIndex()) == 83 && data.getUnsignedByte(data.readerIndex() + 1) == 74 && data.getUnsignedByte(data.readerIndex() + 2) == 87) {
            // The header is measured on a copy holding exactly the readable bytes.
            if (b.length != length) {
               byte[] dataBytes2 = new byte[length];
               System.arraycopy(b, 0, dataBytes2, 0, dataBytes2.length);
               b = dataBytes2;
               ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, b);
            }

            try {
               int end;
               // A header without END_MARKER, or with fewer than four fields, causes the whole
               // message to be dropped.
               if ((end = TextFileUtils.indexOfFrom(b, ProtocolSniffHandler.END_MARKER, 3)) <= 2) {
                  return;
               }

               String parts;
               String[] ss;
               if ((ss = (parts = TextFileUtils.decode(b, 3, end, "Cp1252")).split(",")).length < 4) {
                  return;
               }

               // headerLength counts the three prefix bytes, the decoded fields (one char per byte
               // in Cp1252) and three bytes after them; the rest becomes the new message.
               int headerLength = parts.length() + 6;
               byte[] rest = new byte[b.length - headerLength];
               System.arraycopy(b, headerLength, rest, 0, rest.length);
               b = rest;
               data = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, b);
               length = data.readableBytes();
               // From a non-loopback peer the header is removed but its values are ignored.
               if (!((InetSocketAddress)ctx.getChannel().getRemoteAddress()).getAddress().isLoopbackAddress()) {
                  continue;
               }

               // Only the PipelineInfo is updated; the handler's remoteHost and localAddress, used
               // by lookupRoute, keep the socket values.
               PipelineInfo pinfo = (PipelineInfo)ctx.getPipeline();
               pinfo.remoteAddress = ss[0];
               pinfo.remoteHost = ss[1];
               pinfo.localAddress = ss[2];
               pinfo.localPortText = ss[3];
               pinfo.forwarded = true;
               // A fifth field sets the route suffix; ",ssl" marks the request as already
               // decrypted by the front node.
               if (ss.length > 4) {
                  pinfo.routeSuffix = "," + ss[4];
                  if (pinfo.routeSuffix.equals(",ssl")) {
                     pinfo.sslMode = 1;
                  }
               }

               // A sixth field is a Base64 UTF-8 path prefix used when building the trailing-slash
               // redirect.
               if (ss.length > 5) {
                  try {
                     pinfo.pathPrefix = new String(Base64Codec.decode(ss[5]), "UTF-8");
                  } catch (Exception ex) {
                  }
               }
            } catch (Exception ex) {
               return;
            }
         }

         ChannelBuffer result;
         // Classification runs on the stripped bytes; null or an empty result, such as an answered
         // CONNECT, sends nothing upstream.
         if ((result = this.detectProtocol(ctx, ctx.getChannel(), data, holding)) != null && result.readableBytes() > 0) {
            ctx.sendUpstream(new UpstreamMessageEvent(me.getChannel(), result, me.getRemoteAddress()));
         }

      }
   }

   /**
    * With null it takes and clears the held bytes, returning null when none exist. Otherwise it
    * appends the buffer's content to them and returns null. Both run under bufferLock.
    */
   private byte[] bufferPendingBytes(ChannelBuffer cb) {
      synchronized(this.bufferLock) {
         if (cb == null) {
            byte[] prevBuffer = this.pendingBytes;
            this.pendingBytes = null;
            return prevBuffer;
         }

         byte[] dataBytes = cb.array();
         // Same length rule as compactBuffer: readableBytes minus readerIndex, copied from
         // readerIndex of the backing array.
         int len = cb.readableBytes() - cb.readerIndex();
         if (len > 0) {
            if (this.pendingBytes != null) {
               byte[] bb = new byte[this.pendingBytes.length + len];
               System.arraycopy(this.pendingBytes, 0, bb, 0, this.pendingBytes.length);
               System.arraycopy(dataBytes, cb.readerIndex(), bb, this.pendingBytes.length, len);
               this.pendingBytes = bb;
            } else {
               byte[] bb = new byte[len];
               System.arraycopy(dataBytes, cb.readerIndex(), bb, 0, len);
               this.pendingBytes = bb;
            }
         }

         return null;
      }
   }

   private static Object[] lookupBufferRoute(ChannelBuffer data) {
      String host;
      if ((host = parseHostHeader(data)).length() > 0) {
         NSIOServer.balanceMap.get(host);
      }

      return null;
   }

   /**
    * Returns the Host header value without spaces or port, or "" when absent. Example: "Host:
    * host1:8080" gives "host1".
    */
   public static String parseHostHeader(ChannelBuffer data) {
      byte[] b = data.array();
      int offset;
      // The search starts after the request line's first CRLF found from offset 4, and the match
      // must lie before the end of the headers.
      if ((offset = TextFileUtils.indexOfFrom(b, TextFileUtils.crlf, 4)) >= 0) {
         int lineEnd = offset;
         if ((offset = TextFileUtils.indexOfFrom(b, TextFileUtils.hostHeader, offset)) >= 0 && TextFileUtils.indexOfRange(b, TextFileUtils.headerEnd, lineEnd, offset + 2) < 0) {
            // The value starts eight bytes after the match and runs to the next CRLF.
            offset += 8;
            int offsetEnd;
            if ((offsetEnd = TextFileUtils.indexOfFrom(b, TextFileUtils.crlf, offset)) >= 0) {
               String host = TextFileUtils.decode(b, offset, offsetEnd, "Cp1252");

               while(host.startsWith(" ")) {
                  host = host.substring(1);
               }

               while(host.endsWith(" ")) {
                  host = host.substring(0, host.length() - 1);
               }

               int i;
               if ((i = host.indexOf(":")) >= 0) {
                  host = host.substring(0, i);
               }

               return host;
            }
         }
      }

      return "";
   }

   /**
    * Returns the first SNI host name in a ClientHello, or null when there is none or parsing
    * fails.
    */
   private static String parseSniHost(ChannelBuffer data) {
      try {
         new SniParser();
         List items;
         if ((items = SniParser.parse(data.array()).getServerNames()) == null || items.isEmpty()) {
            return null;
         }

         return ((SniEntry)items.get(0)).getHostName();
      } catch (Exception ex) {
         return null;
      }
   }

   /**
    * Looks up the SNI host in balanceMap for a raw TLS tunnel. It also records the name in
    * serverName, "" when absent or unparsable, so startSslSession can reuse it for certificate
    * selection.
    */
   private static Object[] lookupSniRoute(ChannelBuffer data, ProtocolDetectHandler th) {
      try {
         new SniParser();
         List items;
         if ((items = SniParser.parse(data.array()).getServerNames()) == null || items.isEmpty()) {
            th.serverName = "";
            return null;
         }

         String host = ((SniEntry)items.get(0)).getHostName();
         th.serverName = host;
         if (host == null) {
            th.serverName = "";
            return null;
         }

         if (host.length() <= 0) {
            return null;
         }

         th.serverName = host;
         // The balanceMap entry, or null, drives the choice in startSslSession between tunnelling
         // and terminating TLS.
         return NSIOServer.balanceMap.get(host);
      } catch (Exception ex) {
         th.serverName = "";
         return null;
      }
   }

   /**
    * Makes an outgoing connection's pipeline speak TLS as a client using SslContexts.client(). A
    * null engine resets NSIOServer.connectCount and returns false, and any exception also returns
    * false.
    */
   public static boolean enableClientSsl(ChannelPipeline pipeline) {
      try {
         SSLEngine engine;
         if ((engine = SslContexts.client().createSSLEngine()) == null) {
            NSIOServer.connectCount = 0;
            return false;
         } else {
            engine.setUseClientMode(true);
            // Netty 3's SslHandler does not complete a client TLS 1.3 handshake
            engine.setEnabledProtocols(new String[] { "TLSv1.2" });
            // The SslHandler goes at the end, the pipeline is marked as SSL, and a throttle
            // handler is put first unless one is already there.
            pipeline.addLast("ssl", new SslHandler(engine));

            try {
               ((SslPipeline)pipeline).setSsl(true);
            } catch (Exception ex) {
            }

            if (!(pipeline.getFirst() instanceof WriteThrottleHandler)) {
               pipeline.addFirst("traffic", new WriteThrottleHandler());
            }

            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Same as enableClientSsl but with the engine from SslContexts.clientWithKey().
    */
   public static boolean enableAltClientSsl(ChannelPipeline pipeline) {
      try {
         SSLEngine engine;
         if ((engine = SslContexts.clientWithKey().createSSLEngine()) == null) {
            NSIOServer.connectCount = 0;
            return false;
         } else {
            engine.setUseClientMode(true);
            // Netty 3's SslHandler does not complete a client TLS 1.3 handshake
            engine.setEnabledProtocols(new String[] { "TLSv1.2" });
            pipeline.addLast("ssl", new SslHandler(engine));

            try {
               ((SslPipeline)pipeline).setSsl(true);
            } catch (Exception ex) {
            }

            if (!(pipeline.getFirst() instanceof WriteThrottleHandler)) {
               pipeline.addFirst("traffic", new WriteThrottleHandler());
            }

            return true;
         }
      } catch (Exception ex) {
         return false;
      }
   }

   /**
    * Sends text as an HTML reply on the context's channel.
    */
   public static void sendText(ChannelHandlerContext ctx, String text, String mimeType) {
      RawReply.sendHtml(ctx.getChannel(), text);
   }

   /**
    * Refuses plain HTTP on httpsPort2 when httpOnHttpsDisabled is set, and HTTP on flashPort
    * unless httpOnFlash is set. RawReply.forbid sends the refusal, and false tells the caller to
    * return null.
    */
   private boolean checkPortAccess(ChannelHandlerContext ctx) {
      if (NSIOServer.httpOnHttpsDisabled && this.localPort == NSIOServer.httpsPort2 && this.unsecured) {
         RawReply.forbid(this, ctx.getChannel(), "NOT ALLOWED TO ACCESS HTTP ON HTTPS PORT", this.localPort);
         return false;
      } else if (NSIOServer.flashPort == this.localPort && !NSIOServer.httpOnFlash) {
         RawReply.forbid(this, ctx.getChannel(), "NOT ALLOWED TO ACCESS HTTP ON FLASH PORT", this.localPort);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Reads the RDP cookie at byte 11, just past the four-byte TPKT header and the fixed part of
    * the connection request, and maps it to a balanceMap route. It needs balancing on and a packet
    * length of at least 20.
    */
   private static Object[] lookupRdpRoute(ChannelBuffer data, int l) {
      if (NSIOServer.balanced && l >= 20) {
         int length = data.readableBytes();
         int base = data.readerIndex();
         short first = length > 11 ? data.getUnsignedByte(base + 11) : -1;
         String cookieKey = "";
         // The cookie is the run of printable bytes, 32 to 126, stopping at the first control
         // byte, which is normally the CR ending the line.
         if (first > 31 && first < 127) {
            cookieKey = cookieKey + (char)first;
            int pos = 12;

            while(length > pos) {
               short ci = data.getUnsignedByte(base + pos++);
               if (ci <= 31 || ci >= 127) {
                  break;
               }

               cookieKey = cookieKey + (char)ci;
            }
         }

         int skip = 0;
         // The 17-character "Cookie: mstshash=" label is dropped, and skip keeps buffer offsets
         // aligned with the shortened text.
         if (cookieKey.startsWith("Cookie: mstshash=")) {
            cookieKey = cookieKey.substring(17);
            skip = 17;
         }

         if (cookieKey.length() > 0) {
            String endpointKey = cookieKey;
            int i;
            String endpointText;
            // For a "/~~" target, the key runs from "/~~" to the next slash after it, trailing
            // slashes removed. Example: "user/~~app/x" gives "localhost/~~app".
            if ((i = cookieKey.indexOf("/~~")) >= 0) {
               try {
                  // The slash before "~~" is overwritten with '~' in the buffer itself, so the
                  // forwarded packet carries the changed cookie.
                  data.setByte(base + 11 + skip + i, "~".charAt(0));
               } catch (Exception ex) {
               }

               if (i > 0) {
                  endpointKey = endpointKey.substring(i);
               }

               for(; endpointKey.endsWith("/") || endpointKey.endsWith("\\"); endpointKey = endpointKey.substring(0, endpointKey.length() - 1)) {
               }

               try {
                  int slash;
                  if ((slash = endpointKey.indexOf("/", 3)) >= 0) {
                     endpointKey = endpointKey.substring(0, slash);
                  }
               } catch (Exception ex) {
               }

               endpointText = "localhost" + endpointKey;
            } else {
               endpointText = NSIOServer.toAsciiHost(endpointKey);
            }

            Object[] endpointData;
            // The "RDPPORT_" key is preferred over the plain key.
            if ((endpointData = NSIOServer.balanceMap.get("RDPPORT_" + endpointText)) == null) {
               endpointData = NSIOServer.balanceMap.get(endpointText);
            }

            return endpointData;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   private static boolean handleMstshashCookie(Channel channel, ChannelHandlerContext ctx, ChannelBuffer data, int l) {
      if (l < 20) {
         return false;
      }

      String s0;
      try {
         s0 = new String(data.array(), "UTF-8");
      } catch (Exception ex) {
         s0 = new String(data.array());
      }

      int i;
      String line;
      int lineEnd;
      String entry;
      int colon;
      if ((i = s0.indexOf("Cookie: mstshash=/*\\")) >= 0 && (lineEnd = (line = s0.substring(i + 20)).indexOf("\r\n")) > 0 && (colon = (entry = line.substring(0, lineEnd)).indexOf(":")) > 0) {
         String cid = entry.substring(0, colon);
         String target = entry.substring(colon + 1);
         // A closed channel, an empty target or another id returns false, and the packet goes on
         // to normal RDP routing.
         if (channel.isOpen() && target.length() > 0 && (cid.equals("1") || cid.equals("2") || cid.equals("3"))) {
            int j;
            String endpointText;
            if ((j = target.indexOf("/~~")) >= 0) {
               for(; target.endsWith("/") || target.endsWith("\\"); target = target.substring(0, target.length() - 1)) {
               }

               endpointText = "localhost" + target.substring(j);
            } else {
               endpointText = NSIOServer.toAsciiHost(target);
            }

            PipelineInfo pinfo = (PipelineInfo)ctx.getPipeline();
            Object[] endpointData = null;
            if (cid.equals("1")) {
               endpointData = NSIOServer.balanceMap.get("RDPPORT_" + endpointText);
            }

            if (endpointData == null) {
               endpointData = NSIOServer.balanceMap.get(endpointText);
            }

            HttpCodec codec;
            // Same codecMap update as handleSessionBinding, keyed by id, client host and local
            // address.
            if (endpointData != null) {
               String routeKey = cid + (!NSIOServer.balancedIpCheckDisabled ? pinfo.remoteHost : "127.0.0.1") + pinfo.localAddress;
               if ((codec = NSIOServer.codecMap.get(routeKey)) != null) {
                  codec.update(endpointData);
               } else {
                  NSIOServer.codecMap.put(routeKey, new HttpCodec(routeKey, endpointData));
               }
            } else if (NSIOServer.relayFlag && cid.equals("1")) {
               String routeKey = cid + (!NSIOServer.balancedIpCheckDisabled ? pinfo.remoteHost : "127.0.0.1") + pinfo.localAddress;
               if ((codec = NSIOServer.codecMap.get(routeKey)) != null) {
                  codec.update(NSIOServer.endpointA);
               } else {
                  NSIOServer.codecMap.put(routeKey, new HttpCodec(routeKey, NSIOServer.endpointA));
               }
            }

            if (channel.isOpen()) {
               // Fixed reply bytes, written once before the close.
               byte[] bytes = new byte[]{3, 0, 0, 19, 14, -48, 0, 0, 18, 52, 0, 3, 0, 8, 0, 2, 0, 0, 0};
               channel.write(ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes)).addListener(ChannelFutureListener.CLOSE);
            }

            return true;
         }
      }

      return false;
   }

   /**
    * Listener callback that stores the method name found by the detect methods.
    */
   @Override
   public final void setRequestMethod(String requestMethod) {
      this.requestMethod = requestMethod;
   }

   /**
    * Timestamps the limiter, then adds it to pairMap keyed by itself. putIfAbsent keeps an entry
    * that is already present, but the timestamp on the passed object is still updated.
    */
   protected static void registerClientSession(RateLimiter ri) {
      ri.setTimestamp(System.currentTimeMillis());
      NSIOServer.pairMap.putIfAbsent(ri, ri);
   }
}
