/*
 * Nothing is asserted: the run only reports. The screen is inspected once, after the timed wait,
 * and printed in a fixed order: the action bar, then the fragment, then any started activity, then
 * the alert dialog's texts and buttons. The screenshot is taken last, and a failure there is
 * printed, so the printed report survives it. Native graphics mode is what lets drawing the window
 * produce real pixels for the PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.MainActivity;

import free.qr.code.reader.barcode.scanner.v3.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.Settings;

/**
 * The start command (README): launches the app under Robolectric with the settings file that
 * -Dapp.settings names, runs the main looper for "start.seconds", then prints what is on screen and
 * saves target/screen.png. Settings "intent.NAME" become the launch intent's extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Only these names are copied. myData-closeOnFinish goes in as a boolean and the rest as
        // strings, and unset ones are left out; for example, intent.url=x adds the string extra
        // url with value x.
        for (String name : new String[]{"myData-code", "myData-closeOnFinish", "is-fcm", "auto-open", "url", "pkg", "en_title", "en_msg"}) {
            String value = Settings.get("intent." + name, null);
            if (value != null && name.equals("myData-closeOnFinish")) {
                intent.putExtra(name, Boolean.parseBoolean(value));
            } else if (value != null) {
                intent.putExtra(name, value);
            }
        }
        MainActivity activity = AppRun.launch(intent).get();
        // The condition is never true, so this runs the looper for the whole time; the default
        // start.seconds of 5 gives 5000 ms.
        AppRun.waitFor(() -> false, Long.parseLong(Settings.get("start.seconds", "5")) * 1000);

        System.out.println("== Screen");
        System.out.println("action bar: " + describe(activity.getSupportActionBar().getCustomView()));
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        System.out.println("fragment shown: " + (shown == null ? "none" : shown.getClass().getSimpleName()));
        // peekNextStartedActivity reads the next started intent without taking it off the shadow's
        // queue.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) {
            System.out.println("activity started: " + started);
        }
        // AppRun.dialog is asked again at each use; it is null unless the latest dialog is still
        // showing, so only a showing AlertDialog is described.
        if (AppRun.dialog() instanceof AlertDialog) {
            AlertDialog d = (AlertDialog) AppRun.dialog();
            // Title and message are printed only when present and visible, and the three buttons
            // below are filtered the same way.
            for (int id : new int[]{androidx.appcompat.R.id.alertTitle, android.R.id.message}) {
                View text = d.findViewById(id);
                if (text != null && text.getVisibility() == View.VISIBLE) {
                    System.out.println("dialog text: " + describe(text));
                }
            }
            for (int b : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                if (d.getButton(b) != null && d.getButton(b).getVisibility() == View.VISIBLE) {
                    System.out.println("dialog button: " + d.getButton(b).getText());
                }
            }
        }
        try {
            // A showing dialog is drawn in place of the activity, since it would be on top.
            View root = AppRun.dialog() != null ? AppRun.dialog().getWindow().getDecorView() : activity.getWindow().getDecorView();
            // Sizes are at least 1 because Bitmap.createBitmap rejects zero width or height, which
            // a view not laid out can have.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screen.png");
        } catch (Throwable t) {
            System.out.println("no screenshot: " + t);
        }
    }

    private static String describe(View view) {
        return view instanceof TextView ? String.valueOf(((TextView) view).getText()) : String.valueOf(view);
    }
}
