/*
 * Callback that CancellableTimerTask invokes with itself on each run.
 */
package org.jboss.netty.transfer;

public interface TimerTaskListener
{
  public abstract void execute(CancellableTimerTask task);
}
