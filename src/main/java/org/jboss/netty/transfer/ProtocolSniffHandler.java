/*
 * Strips leading in-band headers from the first message on a channel, then passes the rest
 * upstream. On that message it marks itself handled and removes itself from the pipeline. While
 * the bytes start with the two-byte prefix shared with HSTS_MARKER, the third byte selects a
 * header kind whose text runs up to END_MARKER. That text is stored on the last handler as client
 * fields, queued as a message, or turned into an HSTS flag. Later messages are only compacted and
 * forwarded.
 */
package org.jboss.netty.transfer;

import com.selranex.socketjw.BufferUtils;
import com.selranex.socketjw.NSIOServer;
import com.selranex.socketjw.ProtocolDetectHandler;
import com.selranex.socketjw.TextFileUtils;

import java.nio.ByteOrder;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.UpstreamMessageEvent;

public final class ProtocolSniffHandler extends SimpleChannelUpstreamHandler
{
  /**
   * Set once under lock; any later message skips header parsing.
   */
  private volatile boolean handled = false;
  public static final byte[] END_MARKER = { 40, 35, 41 };
  private static final byte[] HSTS_MARKER = { 83, 74,
	  72, 83, 84, 83, 40, 63, 41 }; //"SJHSTS(?)"
  private Object lock = new Object();
  
  @Override
  public final void messageReceived(ChannelHandlerContext context, MessageEvent event)
  {
    synchronized (this.lock)
    {
      if (this.handled)
      {
        ChannelBuffer buffer = ProtocolDetectHandler.compactBuffer((ChannelBuffer)event.getMessage());
        if (buffer.readableBytes() > 0) {
          context.sendUpstream(new UpstreamMessageEvent(event.getChannel(), buffer, event.getRemoteAddress()));
        }
        return;
      }
      this.handled = true;
      try
      {
        // Removal failures are ignored, because handled already routes later messages straight
        // through.
        context.getPipeline().remove(this);
      }
      catch (Exception e) {}
      ChannelBuffer buffer = ProtocolDetectHandler.compactBuffer((ChannelBuffer)event.getMessage());
      byte[] bytes = buffer.array();
      int readable = buffer.readableBytes();
      // Loops so several stacked headers are stripped in turn. A buffer of three bytes or fewer,
      // or one without the prefix, is forwarded as it is.
      while ((buffer.readableBytes() > 2) && (buffer.getUnsignedByte(buffer.readerIndex()) == 83) && (buffer.getUnsignedByte(buffer.readerIndex() + 1) == 74))
      {
        // Trims bytes to the readable length so END_MARKER searches and strip offsets count only
        // message bytes.
        if (bytes.length != readable)
        {
          byte[] copy = new byte[readable];
          System.arraycopy(bytes, 0, copy, 0, copy.length);
          bytes = copy;
          buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
        }
        if (buffer.getUnsignedByte(buffer.readerIndex() + 2) == 87) {
          try
          {
            int end = TextFileUtils.indexOfFrom(bytes, END_MARKER, 3);
            // If END_MARKER is not found, or anything throws, control falls to the break and the
            // message is forwarded with its header intact.
            if (end > 2)
            {
              // the internal web server keeps the fields for its CGI programs
              if (context.getPipeline().getLast() instanceof ResponseWriter) {
                ((ResponseWriter)context.getPipeline().getLast()).client = TextFileUtils.decode(bytes, 3, end, "Cp1252").split(",");
              }
              // Skips the three marker bytes; e.g. a 20-byte message with END_MARKER at 10 keeps
              // its last 7 bytes.
              end += 3;
              byte[] stripped = new byte[bytes.length - end];
              System.arraycopy(bytes, end, stripped, 0, stripped.length);
              bytes = stripped;
              buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
              readable = buffer.readableBytes();
              continue;
            }
          }
          catch (Exception e) {}
        } else if ((buffer.getUnsignedByte(buffer.readerIndex() + 2) == 65) || (buffer.getUnsignedByte(buffer.readerIndex() + 2) == 66)) {
          try
          {
            int end = TextFileUtils.indexOfFrom(bytes, END_MARKER, 3);
            if (end > 2)
            {
              ResponseWriter last = (ResponseWriter)context.getPipeline().getLast();
              // Third byte 66 goes to the inbound queues and 65 to the outbound ones. Without an
              // NSIOServer connection the text is dropped but still stripped.
              if (NSIOServer.connected) {
                last.queueMessage(TextFileUtils.decode(bytes, 3, end, "Cp1252"), buffer.getUnsignedByte(buffer.readerIndex() + 2) == 66 ? NSIOServer.inboundQueues : NSIOServer.outboundQueues);
              }
              end += 3;
              // An HSTS_MARKER directly after the header is also stripped, nine more bytes, and
              // enables HSTS on the last handler.
              if (BufferUtils.matchesAt(bytes, HSTS_MARKER, end)) {
                end += 9;
                last.setHsts(true);
              }
              byte[] stripped = new byte[bytes.length - end];
              System.arraycopy(bytes, end, stripped, 0, stripped.length);
              bytes = stripped;
              buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, bytes);
              readable = buffer.readableBytes();
              continue;
            }
          }
          catch (Exception e) {}
        } else if (buffer.getUnsignedByte(buffer.readerIndex() + 2) == 72)
        {
          // Together with the prefix and the third byte, this compares all nine HSTS_MARKER bytes
          // before stripping them.
          if ((buffer.getUnsignedByte(buffer.readerIndex() + 3) == 83) && (buffer.getUnsignedByte(buffer.readerIndex() + 4) == 84) && (buffer.getUnsignedByte(buffer.readerIndex() + 5) == 83) && (buffer.getUnsignedByte(buffer.readerIndex() + 6) == 40) && (buffer.getUnsignedByte(buffer.readerIndex() + 7) == 63) && (buffer.getUnsignedByte(buffer.readerIndex() + 8) == 41))
          {
            byte[] stripped = new byte[bytes.length - 9];
            System.arraycopy(bytes, 9, stripped, 0, stripped.length);
            buffer = ChannelBuffers.wrappedBuffer(ByteOrder.BIG_ENDIAN, stripped);
            buffer.readableBytes();
            ((ResponseWriter)context.getPipeline().getLast()).setHsts(true);
          }
        }
        // Every branch that does not continue ends here, so stripping stops at the first
        // unrecognised or incomplete header.
        break;
      }
      if (buffer.readableBytes() > 0) {
        context.sendUpstream(new UpstreamMessageEvent(event.getChannel(), buffer, event.getRemoteAddress()));
      }
    }
  }
}
