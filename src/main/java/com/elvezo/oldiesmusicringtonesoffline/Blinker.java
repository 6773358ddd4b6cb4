/*
 * Repeats a task on the main looper every 500 ms: start posts tick with a delay, and each tick
 * runs the task and then posts itself again, until stop removes it.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread about twice a second, from start() until stop().
 */
public class Blinker {

  private static final long INTERVAL_MS = 500;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable task;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      task.run();
      handler.postDelayed(this, INTERVAL_MS);
    }
  };

  public Blinker(Runnable task) {
    this.task = task;
  }

  /**
   * Starts the runs; a second start while running only restarts the interval.
   */
  public void start() {
    // Removing the pending tick first keeps a single tick queued, so repeated starts do not run
    // the task twice per interval.
    handler.removeCallbacks(tick);
    handler.postDelayed(tick, INTERVAL_MS);
  }

  public void stop() {
    handler.removeCallbacks(tick);
  }
}
