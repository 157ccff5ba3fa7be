/*
 * Wraps a NoArgFunction as a Runnable so it can be posted to a Handler. Keeping the handler lets
 * cancel remove exactly this runnable.
 */
package scheduling;

import android.os.Handler;

import ads.NoArgFunction;

/**
 * A function queued on a handler; cancelling takes it off the queue.
 */
public final class ScheduledTask implements Runnable {

    private final Handler handler;
    private final NoArgFunction<?> task;

    public ScheduledTask(Handler handler, NoArgFunction<?> task) {
        this.handler = handler;
        this.task = task;
    }

    @Override
    public void run() {
        // Any value the function returns is discarded.
        task.invoke();
    }

    /**
     * Has an effect only while the task is still waiting in the handler's queue; once run has
     * begun, nothing is undone.
     */
    public void cancel() {
        handler.removeCallbacks(this);
    }
}
