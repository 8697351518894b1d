/*
 * Adapts a TimerTaskListener to java.util.TimerTask. Each run hands the task itself to the
 * listener. cancelTask is idempotent under lock, cancels future runs and drops the listener.
 */
package org.jboss.netty.transfer;

import java.util.TimerTask;

public final class CancellableTimerTask
  extends TimerTask
{
  private TimerTaskListener callback;
  private boolean cancelled = false;
  private Object lock = new Object();
  
  public final void cancelTask()
  {
    synchronized (this.lock)
    {
      if (this.cancelled) {
        return;
      }
      this.cancelled = true;
      cancel();
      this.callback = null;
    }
  }
  
  public CancellableTimerTask(TimerTaskListener callback)
  {
    this.callback = callback;
  }
  
  @Override
  public final void run()
  {
    // Reading the callback once into a local means a concurrent cancelTask, which nulls it, cannot
    // cause a call on null.
    TimerTaskListener listener = this.callback;
    if ((listener != null) && (!this.cancelled)) {
      listener.execute(this);
    }
  }
}
