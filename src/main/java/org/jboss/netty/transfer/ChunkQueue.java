/*
 * Buffers incoming HttpChunk objects for a consumer thread and throttles the channel by their byte
 * count. enqueue adds a chunk, counts its readable bytes, sets lastReceived on the final chunk and
 * wakes a consumer that set waiting and waits on waitLock. dequeue polls a chunk and subtracts its
 * bytes. Reading is paused above 2,000,000 pending bytes and resumed only below 1,000,000, so the
 * setting does not flap between the two.
 */
package org.jboss.netty.transfer;

import com.selranex.socketjw.ChannelUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpChunk;

final class ChunkQueue
{
  public ConcurrentLinkedQueue<Object> chunks = null;
  public volatile int lastReceived = 0;
  private volatile int pendingBytes = 0;
  private volatile int readEnabled = 1;
  public volatile boolean waiting = false;
  public Object waitLock = new Object();
  private Channel channel;
  private Object byteLock = new Object();
  
  ChunkQueue(Channel channel)
  {
    this.channel = channel;
    if (this.chunks == null) {
      this.chunks = new ConcurrentLinkedQueue<Object>();
    }
  }
  
  private void setReadEnabled(boolean readEnabled)
  {
    if (readEnabled) {
      this.readEnabled = 1;
    } else {
      this.readEnabled = 0;
    }
    try
    {
      ChannelUtils.setReadable(this.channel, readEnabled, this.channel);
    }
    catch (Exception e) {}
  }
  
  /**
   * Example: 1,900,000 pending plus a 200,000-byte chunk gives 2,100,000, which pauses reads.
   * Dequeuing down to 950,000 re-enables them, and any value from 1,000,000 to 2,000,000 keeps the
   * current setting.
   */
  private void adjustPendingBytes(int delta)
  {
    synchronized (this.byteLock)
    {
      this.pendingBytes += delta;
      if (this.readEnabled > 0)
      {
        if (this.pendingBytes > 2000000)  //pause at 2mb pending data
        {
          setReadEnabled(false);
          return;
        }
      }
      else if (this.pendingBytes < 1000000)
      {
        setReadEnabled(true);
      }
    }
  }
  
  public final void enqueue(Object object)
  {
    try
    {
      this.chunks.add(object);
      HttpChunk chunk = (HttpChunk)object;
      try
      {
        adjustPendingBytes(chunk.getContent().readableBytes());
      }
      catch (Exception e) {}
      if (chunk.isLast()) {
        this.lastReceived = 1;
      }
      if (!this.waiting) {
        return;
      }
      synchronized (this.waitLock)
      {
        this.waitLock.notify();
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * On an empty queue, poll yields null, the size update throws and is swallowed, and null is
   * returned.
   */
  public final HttpChunk dequeue()
  {
    HttpChunk chunk;
    try
    {
      chunk = (HttpChunk)this.chunks.poll();
    }
    catch (Exception e)
    {
      return null;
    }
    try
    {
      adjustPendingBytes(-chunk.getContent().readableBytes());
    }
    catch (Exception e) {}
    return chunk;
  }
}
