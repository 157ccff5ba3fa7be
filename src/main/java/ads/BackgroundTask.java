/*
 * Runs a function on a shared pool of daemon worker threads and posts its result or its thrown
 * error to the main thread. Build it with companion.fromCallable, then call onError, then
 * onSuccess. onSuccess starts the work, and the error handler is read only when the function
 * fails, so a handler set afterwards may still be used.
 */
package ads;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a function on a worker thread and hands its result or error to the main thread. The task
 * starts when its success handler is set, the last call of the chain.
 */
public final class BackgroundTask<T> {

    public static final Companion companion = new Companion();

    /**
     * A cached pool reuses idle threads and creates new ones as needed. Daemon threads do not keep
     * the process alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "ads-background");
        thread.setDaemon(true);
        return thread;
    });

    private final NoArgFunction<? extends T> callable;
    private OneArgFunction<? super Throwable, ?> errorHandler;

    private BackgroundTask(NoArgFunction<? extends T> callable) {
        this.callable = callable;
    }

    public BackgroundTask<T> onError(OneArgFunction<? super Throwable, ?> errorHandler) {
        this.errorHandler = errorHandler;
        return this;
    }

    public void onSuccess(OneArgFunction<? super T, ?> successHandler) {
        Handler main = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            try {
                T result = callable.invoke();
                main.post(() -> successHandler.invoke(result));
            } catch (Throwable throwable) {
                // With no error handler the error is dropped, and neither handler runs.
                if (errorHandler != null)
                    main.post(() -> errorHandler.invoke(throwable));
            }
        });
    }

    public static final class Companion {

        private Companion() {
        }

        public <T> BackgroundTask<T> fromCallable(NoArgFunction<? extends T> callable) {
            return new BackgroundTask<>(callable);
        }
    }
}
