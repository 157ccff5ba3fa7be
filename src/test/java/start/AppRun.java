/*
 * Helpers that start the StatusServer and AdServer, launch MainActivity through Robolectric one
 * screen at a time, and drive the main looper until a condition holds. startServer sets the
 * app.server property that points the app at the status server, and launch calls it before
 * building the screen. The server and the last launched screen are static, so they persist across
 * launches within one JVM.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.AdServer;
import standin.Settings;
import standin.StatusServer;

/** Starts the app as Android would, against the status server stand-in, and waits on it. */
public final class AppRun {

    private static StatusServer server;
    private static ActivityController<MainActivity> last;

    private AppRun() {
    }

    /**
     * The servers the app talks to: the status server stand-in, started once on a loopback port
     * (the app is pointed at it), and the Appodeal ad server stand-in.
     */
    public static void startServer() throws IOException {
        // The status server is created once per JVM; status.port defaults to 0 when unset.
        if (server == null) {
            server = new StatusServer(Integer.parseInt(Settings.get("status.port", "0")));
        }
        // Set on every call, so a later launch still sees the server's URL.
        System.setProperty("app.server", server.getUrl());
        AdServer.start();
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws IOException {
        startServer();
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN);
        }
        // One screen at a time, as on a phone: the screen launched before is closed first.
        if (last != null && last.get().getApplication() == RuntimeEnvironment.getApplication() && !last.get().isDestroyed()) {
            last.pause().stop().destroy();
        }
        // setup() takes the new screen through create, start and resume and makes it visible.
        last = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return last;
    }

    /**
     * Runs the main looper until the condition holds, its clock going on with real time; false
     * after the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in wall-clock time. Each turn advances the looper clock 20 ms and then
        // sleeps 20 ms, so looper time keeps pace with real time while other threads can run; a
        // 5000 ms timeout allows at most about 250 turns.
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure, without restoring the thread's
                // interrupt flag.
                return false;
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts; a dismissed latest dialog gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
