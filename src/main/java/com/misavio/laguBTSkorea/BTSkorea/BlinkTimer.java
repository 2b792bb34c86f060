/*
 * Repeats a task on the main thread. start posts the task at once, each run posts itself again 500
 * ms later, and the repetition continues until stop removes it.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.os.Handler;
import android.os.Looper;

/** Runs its task on the main thread twice a second while started. */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing pending ticks first keeps a second start from running two chains of ticks at
        // once.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
