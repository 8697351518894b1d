/*
 * Closes up to three streams in order, output, then the second input, then the first, skipping
 * nulls and ignoring failures. started and running expose progress. A waiter that set waiting and
 * waits on this object's monitor is notified once closing ends.
 */
package org.jboss.netty.transfer;

import java.io.InputStream;
import java.io.OutputStream;

public final class StreamCloser implements Runnable
{
  private InputStream input = null;
  private InputStream secondInput = null;
  private OutputStream output = null;
  public volatile boolean started = false;
  public volatile boolean running = true;
  public volatile boolean waiting = false;
  
  public StreamCloser(InputStream input, InputStream secondInput, OutputStream output)
  {
    this.input = input;
    this.output = output;
    this.secondInput = secondInput;
  }
  
  @Override
  public final void run()
  {
    this.started = true;
    try
    {
      if (this.output != null) {
        this.output.close();
      }
    }
    catch (Exception e) {}
    try
    {
      if (this.secondInput != null) {
        this.secondInput.close();
      }
    }
    catch (Exception e) {}
    try
    {
      if (this.input != null)
      {
        this.input.close();
      }
    }
    catch (Exception e) {}
    this.running = false;
    try
    {
      // Checked again under the monitor, so only one caller clears waiting and calls notifyAll.
      if (this.waiting) {
        synchronized (this)
        {
          if (this.waiting)
          {
            this.waiting = false;
            notifyAll();
          }
        }
      }
    }
    catch (Exception e) {}
    this.input = null;
    this.output = null;
    this.secondInput = null;
  }
}
