/*
 * Posts functions to run on the main thread's next turn and returns a ScheduledTask for each,
 * which can be cancelled.
 */
package ads;

import android.os.Handler;
import android.os.Looper;

import scheduling.ScheduledTask;

/**
 * Runs functions on the main thread's next turn.
 */
public final class TaskScheduler {

    public static final TaskScheduler INSTANCE = new TaskScheduler();

    private TaskScheduler() {
    }

    public static ScheduledTask schedule(NoArgFunction<?> task) {
        Handler handler = new Handler(Looper.getMainLooper());
        ScheduledTask scheduled = new ScheduledTask(handler, task);
        handler.post(scheduled);
        return scheduled;
    }

    public static void cancel(ScheduledTask task) {
        // A null task is ignored, so callers can cancel a task that was never scheduled.
        if (task != null)
            task.cancel();
    }
}
