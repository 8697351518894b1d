/*
 * Streams a file, or an inclusive byte range of it, to a Netty channel in 8192-byte reads driven
 * by a ScheduledTransfer timer. The constructor runs startTask to position the file, then start.
 * After that each onTick calls transferNext for one read-and-write step and stops the task once
 * state is no longer positive. Between steps it backs off while the channel is unwritable or the
 * file yields no bytes. onStopped closes the file, and closes the channel unless keepOpen is set,
 * the request is keep-alive and the transfer completed.
 */
package org.jboss.netty.transfer;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import com.Logger;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

public final class FileTransferTask extends ScheduledTransfer
{
  private HttpRequest request;
  private ByteRange range;
  private long fileSize;
  private ResponseWriter handler;
  private RandomAccessFile file;
  private ChannelHandlerContext context;
  private Channel channel; 
  
  /**
   * Field initialisers, including those declared below, run before this body. So the keepOpen
   * argument is kept, and startTask overwrites rangeLength, which an initialiser set from a
   * fileSize still 0.
   */
  public FileTransferTask(HttpRequest request, ByteRange range, long fileSize, ResponseWriter handler, RandomAccessFile file, ChannelHandlerContext context, boolean keepOpen)
  {
    this.request = request;
    this.range = range;
    this.fileSize = fileSize;
    this.handler = handler;
    this.file = file;
    this.context = context;
    this.keepOpen = keepOpen;
    this.channel = context.getChannel();
    startTask();
    start(null);
  }
  
  private long rangeStart = 0L;
  private long rangeLength = this.fileSize;
  private int bytesRead = -1;
  private long bytesSent = 0L;
  private FileChannel fileChannel = null;
  private int bufferSize = 8192;
  private byte[] buffer = null;
  private ByteBuffer byteBuffer = null;
  private int stallCount = 0;
  private boolean finished = false;
  /**
   * Read by onStopped to decide whether the channel may stay open; it is false after cancellation
   * or when a closed channel was still connected.
   */
  private boolean completed = true;
  private boolean keepOpen = false;
  /**
   * True only for a present, open, unwritable channel whose handler is not closed; a missing or
   * closed channel is never waited on.
   */
  private boolean shouldWaitForWritable()
  {
    if (this.channel == null) {
      return false;
    }
    if ((this.channel.isWritable()) || (!this.channel.isOpen()) || (this.handler.closed)) {
      return false;
    }
    return true;
  }
  
  private Object ioLock = new Object();
  
  @Override
  public final void onStopped()
  {
    // Runs only if startTask obtained fileChannel, and only once, since the block ends by nulling
    // it.
    synchronized (this.ioLock)
    {
      if (this.fileChannel != null)
      {
        if ((!this.keepOpen) || (!HttpHeaders.isKeepAlive(this.request)) || (!this.completed))
        {
          if (this.channel.isOpen()) {
            try
            {
              // Writing an empty buffer with the CLOSE listener closes the channel only after the
              // writes already queued have been flushed.
              this.channel.write(ChannelBuffers.EMPTY_BUFFER).addListener(ChannelFutureListener.CLOSE);
            }
            catch (Exception e)
            {
              try
              {
                if (this.channel.isConnected()) {
                  this.channel.close();
                }
              }
              catch (Exception e1) {}
            }
          } else {
            if (this.channel.isConnected()) {
              try
              {
                this.channel.close();
              }
              catch (Exception e) {}
            }
          }
        }
        ResponseWriter.finishWriting(this.handler, null);
        try
        {
          if (this.file != null)
          {
            this.file.seek(0L);
            this.file.close();
          }
        }
        catch (Exception e)
        {
          Logger.log("Error closing file: " + e.getMessage());
        }
        this.file = null;
        this.channel = null;
        this.request = null;
        this.range = null;
        this.handler = null;
        this.context = null;
        this.fileChannel = null;
      }
    }
  }
  
  @Override
  public final void onTick()
  {
    transferNext();
    // A positive state keeps ticking; 0 ends the transfer through stop, which calls onStopped.
    if (this.state > 0) {
      return;
    }
    stop();
  }
  
  private Object readLock = new Object();
  
  private boolean transferNext()
  {
    synchronized (this.readLock)
    {
      // States: 1 before startTask, 2 streaming, 3 resuming after a delayed wait, 0 finished. The
      // checks below run only when leaving state 3.
      if ((this.handler != null) && (!this.handler.closed) && (this.state != 0))
      {
        // compareAndSetState takes the new state first, so this moves state 3 to 2.
        if (compareAndSetState(2, 3))
        {
          synchronized (this.stateLock)
          {
            if (this.waitingWritable)
            {
              this.waitingWritable = false;
              // The 5000 ms wait ran out without resumeTask clearing the flag.
              this.stallCount += 1;
            }
          }
          // stallCount is reset after each successful write, so this fails the response after
          // three timed-out waits in a row, about 15 seconds of an unwritable channel.
          if (this.stallCount > 2)
          {
            String str = "";
            if (this.timer != null) {
              str = this.timer.toString() + " ";
            }
            Logger.log(str + "Thread waited too long for writable channel! ");
            ResponseWriter.sendError(this.handler, this.context, HttpResponseStatus.INTERNAL_SERVER_ERROR, "3");
            compareAndSetState(0, -1);
            this.completed = true;
            return this.completed;
          }
          if (this.cancelled)
          {
            this.finished = true;
            Logger.log("Reading file interrupted by requesting new file on same channel!");
            compareAndSetState(0, -1);
            this.completed = false;
            return this.completed;
          }
          if (!this.channel.isWritable())
          {
            boolean readAnyway = false;
            synchronized (this.stateLock)
            {
              if (shouldWaitForWritable())
              {
                compareAndSetState(3, -1);
                this.waitingWritable = true;
              }
              else
              {
                this.stallCount = 0;
                readAnyway = true;
              }
            }
            if (!readAnyway)
            {
              // Waits up to 5000 ms in state 3; resumeTask can restart the ticks sooner.
              this.completed = scheduleAfter(5000L, 3);
              return this.completed;
            }
          }
        }
        this.bytesRead = -1;
        try
        {
          if (this.fileChannel == null)
          {
            compareAndSetState(0, -1);
            this.completed = true;
            return this.completed;
          }
          this.bytesRead = this.fileChannel.read(this.byteBuffer);
        }
        catch (Exception e)
        {
          Logger.log("File read error: " + e.getMessage());
          compareAndSetState(0, -1);
          this.completed = true;
          return this.completed;
        }
        // A negative count means end of file, which ends the transfer even if the range is not yet
        // filled.
        if (this.bytesRead < 0)
        {
          compareAndSetState(0, -1);
          this.completed = true;
          return this.completed;
        }
        this.bytesSent += this.bytesRead;
        // Example: with rangeLength 10000, two full reads give bytesSent 16384, so bytesRead
        // becomes 8192 - 6384 = 1808 and only 1808 bytes are written.
        if (this.bytesSent >= this.rangeLength)
        {
          // send only the part of this read that still lies within the range
          this.finished = true;
          this.bytesRead = ((int)(this.bytesRead - (this.bytesSent - this.rangeLength)));
          this.bytesSent = this.rangeLength;
        }
        if ((this.channel == null) || (!this.channel.isOpen()))
        {
          // Bytes that were read but not sent are taken back out of bytesSent.
          this.bytesSent -= this.bytesRead;
          if ((this.channel != null) && (this.channel.isConnected()))
          {
            this.channel.close();
            compareAndSetState(0, -1);
            this.completed = false;
            return this.completed;
          }
          compareAndSetState(0, -1);
          this.completed = true;
          return this.completed;
        }
        // Data is copied before writing because byteBuffer is rewound and refilled on the next
        // tick, while Netty may still be writing the previous bytes asynchronously.
        if (this.bytesRead == this.bufferSize)
        {
          byte[] array = this.byteBuffer.array();
          if (array.length != this.bufferSize)
          {
            byte[] copy = new byte[this.bufferSize];
            System.arraycopy(array, 0, copy, 0, copy.length);
            this.channel.write(ChannelBuffers.wrappedBuffer(copy));
          }
          else
          {
            this.channel.write(ChannelBuffers.copiedBuffer(array));
          }
          this.byteBuffer.rewind();
        }
        else
        {
          // Nothing was read this time. It retries every 500 ms in state 2 and fails once
          // stallCount passes 30, about 15 seconds of empty reads.
          if (this.bytesRead <= 0)
          {
            this.byteBuffer.rewind();
            this.stallCount += 1;
            if (this.stallCount > 30)
            {
              Logger.log("File stream delivered zero bytes for 15 seconds, exit!");
              ResponseWriter.sendError(this.handler, this.context, HttpResponseStatus.INTERNAL_SERVER_ERROR, "4");
              compareAndSetState(0, -1);
              this.completed = true;
              return this.completed;
            }
            this.completed = scheduleAfter(500L, 2);
            return this.completed;
          }
          byte[] copy = new byte[this.bytesRead];
          System.arraycopy(this.byteBuffer.array(), 0, copy, 0, this.bytesRead);
          this.byteBuffer.rewind();
          this.channel.write(ChannelBuffers.wrappedBuffer(copy));
        }
        if (this.finished)
        {
          compareAndSetState(0, -1);
          this.completed = true;
          return this.completed;
        }
        // A write clears stallCount, which counts both timed-out waits and empty reads.
        this.stallCount = 0;
        // If the write filled the channel, the task waits as above. If waiting makes no sense, it
        // stays in state 2 and the next tick handles the now writable channel, the closed channel
        // or the closed handler.
        if ((this.channel != null) && (!this.channel.isWritable()))
        {
          synchronized (this.stateLock)
          {
            if (shouldWaitForWritable())
            {
              this.waitingWritable = true;
            }
            else
            {
              if (this.channel == null)
              {
                this.stallCount = 0;
                compareAndSetState(2, 0);
                this.completed = true;
                return this.completed;
              }
              this.stallCount = 0;
              compareAndSetState(2, -1);
              this.completed = true;
              return this.completed;
            }
          }
          this.completed = scheduleAfter(5000L, 3);
          return this.completed;
        }
        this.stallCount = 0;
        // Stays in state 2; the timer's 1 ms repetition reads the next block.
        compareAndSetState(2, 0);
        this.completed = true;
        return this.completed;
      }
      // A missing or closed handler, or state 0, ends the transfer.
      compareAndSetState(0, -1);
      this.completed = true;
      return this.completed;
    }
  }
  
  /**
   * Runs only from state 1 and moves to 2. A RandomAccessFile's channel shares the file's
   * position, so seeking the file to rangeStart sets where fileChannel reads begin.
   */
  private void startTask()
  {
    if (compareAndSetState(2, 1))
    {
      if (this.file != null) {
        this.fileChannel = this.file.getChannel();
      }
      this.rangeStart = 0L;
      this.rangeLength = this.fileSize;
      this.bytesRead = -1;
      this.bytesSent = 0L;
      this.bufferSize = 8192;
      this.buffer = new byte[this.bufferSize];
      this.byteBuffer = ByteBuffer.wrap(this.buffer);
      this.stallCount = 0;
      this.finished = false;
      if (this.range != null)
      {
        this.rangeStart = this.range.start;
        // The end offset is inclusive: start 100 and end 199 give 100 bytes.
        this.rangeLength = (this.range.end - this.range.start + 1L);
      }
      if (this.file != null)
      {
        if ((this.rangeStart > 0L) && (this.rangeStart > this.fileSize))
        {
          ResponseWriter.sendError(this.handler, this.context, HttpResponseStatus.INTERNAL_SERVER_ERROR, "1");
          compareAndSetState(0, -1);
          this.completed = true;
        }
        try
        {
          this.file.seek(this.rangeStart);
        }
        catch (Exception e)
        {
          ResponseWriter.sendError(this.handler, this.context, HttpResponseStatus.INTERNAL_SERVER_ERROR, "2");
          this.state = 0;
          compareAndSetState(0, -1);
          this.completed = true;
        }
      }
    }
  }
}
