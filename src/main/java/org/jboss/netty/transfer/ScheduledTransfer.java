/*
 * Runs a subclass's work on a shared pool of java.util.Timer threads, one per
 * WebSocketServerHandler.coreCount, handed out round robin. start builds the pool lazily and
 * schedules a CancellableTimerTask that calls onTick about every millisecond. scheduleAfter and
 * resumeTask swap in a fresh task with a new delay, and execute ignores replaced tasks.
 * compareAndSetState guards state, where a positive value means live. stop cancels the task,
 * detaches the timer and calls onStopped once.
 */
package org.jboss.netty.transfer;

import com.Logger;
import com.selranex.socketjw.WebSocketServerHandler;

import java.util.Timer;

public abstract class ScheduledTransfer implements TimerTaskListener
{
  private Object scheduleLock = new Object();
  public Timer timer = null;
  /**
   * Shared by every instance. Each Timer runs its tasks on one thread, so a slow onTick delays
   * every transfer on that timer.
   */
  private static Timer[] timers = null;
  private CancellableTimerTask currentTask = null;
  private static volatile int threadIndex = 0;
  public Object stateLock = new Object();
  public volatile boolean waitingWritable = false;
  public volatile boolean cancelled = false;
  public volatile int state = 1;
  private static final Object indexLock = new Object();
  private Object taskLock = new Object();
  private static final Object startLock = new Object();
  private Object stopLock = new Object();
  private Object stateChangeLock = new Object();
  
  /**
   * With coreCount 4, successive calls return 0, 1, 2, 3, 0.
   */
  private static int nextThreadIndex()
  {
    synchronized (indexLock)
    {
      int i = threadIndex;
      threadIndex += 1;
      if (threadIndex == WebSocketServerHandler.coreCount) {
        threadIndex = 0;
      }
      return i;
    }
  }
  
  /**
   * The old task is cancelled first so it cannot tick alongside its replacement; callers schedule
   * the new one.
   */
  private void replaceTask()
  {
    synchronized (this.taskLock)
    {
      if (this.currentTask != null)
      {
        this.currentTask.cancelTask();
        this.currentTask = new CancellableTimerTask(this);
      }
    }
  }
  
  public abstract void onTick();
  
  public abstract void onStopped();
  
  public final void start(Timer timer)
  {
    synchronized (startLock)
    {
      if (timers == null)
      {
        timers = new Timer[WebSocketServerHandler.coreCount];
        Logger.log("Thread cores: " + WebSocketServerHandler.coreCount);
        for (int i = 0; i < WebSocketServerHandler.coreCount; i++) {
          timers[i] = new Timer(i + "");
        }
      }
      this.timer = timers[nextThreadIndex()];
      if (this.timer != null)
      {
        if (this.currentTask != null) {
          this.currentTask.cancelTask();
        }
        this.currentTask = new CancellableTimerTask(this);
        // Repeats with fixed delay every 1 ms, starting immediately.
        this.timer.schedule(this.currentTask, 0L, 1L);
      }
    }
  }
  
  public final void resumeTask()
  {
    if (this.timer != null)
    {
      if (this.waitingWritable)
      {
        int resumed = 0;
        synchronized (this.stateLock)
        {
          if (this.waitingWritable)
          {
            this.waitingWritable = false;
            resumed = 1;
          }
        }
        synchronized (this.taskLock)
        {
          if ((resumed != 0) && (this.timer != null))
          {
            // Restarts ticks at once instead of waiting out the delay set by scheduleAfter.
            replaceTask();
            this.timer.schedule(this.currentTask, 0L, 1L);
          }
        }
      }
    }
    else
    {
      // With no timer the work cannot resume, so state is set to 0.
      compareAndSetState(0, -1);
    }
  }
  
  /**
   * Idempotent through cancelled. Nulling timer makes later scheduleAfter calls return false and
   * resumeTask only zero the state.
   */
  public final void stop()
  {
    synchronized (this.stopLock)
    {
      if (this.waitingWritable) {
        synchronized (this.stateLock)
        {
          if (this.waitingWritable) {
            this.waitingWritable = false;
          }
        }
      }
      if (this.cancelled) {
        return;
      }
      this.cancelled = true;
      synchronized (this.taskLock)
      {
        if (this.currentTask != null)
        {
          this.currentTask.cancelTask();
          this.currentTask = null;
        }
        if (this.timer != null)
        {
          this.timer.purge();
          this.timer = null;
        }
      }
      onStopped();
    }
  }
  
  // expectedState -1 sets unconditionally, 0 matches any positive state
  public final boolean compareAndSetState(int newState, int expectedState)
  {
    synchronized (this.stateChangeLock)
    {
      if (expectedState == -1)
      {
        this.state = newState;
        return true;
      }
      if ((expectedState == 0) && (this.state > expectedState))
      {
        this.state = newState;
        return true;
      }
      if (this.state == expectedState)
      {
        this.state = newState;
        return true;
      }
      return false;
    }
  }
  
  /**
   * Moves any positive state to newState and reschedules after delay, then repeats every 1 ms.
   * Returns false and zeroes state once the timer is gone.
   */
  public final boolean scheduleAfter(long delay, int newState)
  {
    synchronized (this.taskLock)
    {
      if (this.timer != null)
      {
        compareAndSetState(newState, 0);
        replaceTask();
        this.timer.schedule(this.currentTask, delay, 1L);
        return true;
      }
    }
    compareAndSetState(0, -1);
    return false;
  }
  
  @Override
  public final void execute(CancellableTimerTask task)
  {
    // A task that was replaced but already picked up by the timer thread cancels itself instead of
    // ticking.
    if (this.currentTask != task)
    {
      task.cancelTask();
      return;
    }
    onTick();
  }
}
