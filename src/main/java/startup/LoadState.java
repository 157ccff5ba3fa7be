/*
 * Tracks one process-wide startup in DEFAULT. start marks it as running and checks the package
 * permissions and the "ads" folder in a background task. finish then records the outcome and calls
 * every queued StartupCallback once. After that, addCallback answers at once for STARTED and
 * FAILED, while callbacks added during NOT_STARTED or STARTING wait for the next finish.
 */
package startup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ads.BackgroundTask;
import ads.NoResult;

/**
 * The ad SDK's startup, once per process: checks the app's configuration (it must hold the
 * INTERNET permission) and prepares the SDK's data folder. A failed startup stays failed; an
 * invalid configuration lets a later load start again.
 */
public final class LoadState {

    public static final LoadState DEFAULT = new LoadState();

    /**
     * STARTING counts as started, so isStarted is true from the call to start onward, not only
     * after it succeeds.
     */
    private static final int NOT_STARTED = 0;
    private static final int STARTING = 1;
    private static final int STARTED = 2;
    private static final int FAILED = 3;

    /**
     * The state and the callback queue are shared by every caller through DEFAULT.
     */
    private int state = NOT_STARTED;
    private final List<StartupCallback> callbacks = new ArrayList<>();

    private LoadState() {
    }

    public static boolean hasFailed() {
        return DEFAULT.state == FAILED;
    }

    /** The startup has begun: it is running or done. */
    public static boolean isStarted() {
        return DEFAULT.state == STARTING || DEFAULT.state == STARTED;
    }

    public static void start(Context context, String packageName) throws PackageManager.NameNotFoundException {
        // Throws before the state changes if the package is unknown, so a failed lookup leaves the
        // startup as not started.
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        DEFAULT.state = STARTING;
        BackgroundTask.companion.fromCallable(() -> {
            // Having no requested permissions, or lacking INTERNET, returns false: the
            // configuration is invalid, which is different from a failure.
            if (info.requestedPermissions == null
                    || !Arrays.asList(info.requestedPermissions).contains(Manifest.permission.INTERNET))
                return false;
            File folder = new File(context.getFilesDir(), "ads");
            // An existing folder is reused. If "ads" exists as a plain file, mkdirs fails, the
            // exception reaches onError and the startup fails for good.
            if (!folder.isDirectory() && !folder.mkdirs())
                throw new IllegalStateException(new IOException("cannot create " + folder));
            return true;
        }).onError(throwable -> {
            // Failure is final: start is not shown resetting FAILED, and later callbacks get
            // onFailed at once.
            DEFAULT.finish(FAILED, false);
            return NoResult.INSTANCE;
        }).onSuccess(valid -> {
            // An invalid configuration returns to NOT_STARTED and tells waiting callbacks
            // onInvalidConfiguration, so a later start can try again.
            DEFAULT.finish(valid ? STARTED : NOT_STARTED, !valid);
            return NoResult.INSTANCE;
        });
    }

    /**
     * Callbacks added while NOT_STARTED or STARTING are queued and answered by the next finish.
     */
    public void addCallback(StartupCallback callback) {
        if (state == STARTED)
            callback.onStarted();
        else if (state == FAILED)
            callback.onFailed();
        else
            callbacks.add(callback);
    }

    private void finish(int newState, boolean invalidConfiguration) {
        state = newState;
        // Copies and clears the queue before calling out, so a callback that adds another one is
        // queued for the next finish instead of changing this loop.
        List<StartupCallback> waiting = new ArrayList<>(callbacks);
        callbacks.clear();
        for (StartupCallback callback : waiting) {
            if (invalidConfiguration)
                callback.onInvalidConfiguration();
            else if (newState == FAILED)
                callback.onFailed();
            else
                callback.onStarted();
        }
    }
}
