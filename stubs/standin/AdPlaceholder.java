/*
 * Stand-in helper for the ad SDK stand-ins (AdMob, IronSource, StartApp): whether a network fills
 * (setting "<network>.fill", default true), and the visible placeholder ads they show: a coloured
 * box with the word "Ad" that can be clicked (opening the ad's target, setting "ad.target") and,
 * full screen, closed.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AdPlaceholder {

    private AdPlaceholder() {
    }

    public static boolean fills(String network) {
        return Settings.getBoolean(network + ".fill", true);
    }

    /** Runs an SDK callback later on the main thread, as the SDKs answer after their request. */
    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** A banner: a click opens the ad's target and then runs onClick. */
    public static View banner(Context context, String network, int widthDp, int heightDp, Runnable onClick) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView view = label(context, network);
        view.setLayoutParams(new ViewGroup.LayoutParams((int) (widthDp * density), (int) (heightDp * density)));
        view.setOnClickListener(v -> {
            openTarget(context, network);
            onClick.run();
        });
        return view;
    }

    /** A full-screen ad over activity: the ad opens its target and runs onClick, the close control runs onClose. */
    public static Dialog fullScreen(Activity activity, String network, Runnable onClick, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout root = new FrameLayout(activity);
        TextView ad = label(activity, network);
        ad.setOnClickListener(v -> {
            openTarget(activity, network);
            onClick.run();
        });
        root.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setText("X");
        close.setTag("close");
        close.setOnClickListener(v -> {
            dialog.dismiss();
            onClose.run();
        });
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    private static TextView label(Context context, String network) {
        TextView view = new TextView(context);
        view.setText("Ad (" + network + ")");
        view.setTag("ad");
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(network.equals("admob") ? 0xFF1E88E5 : network.equals("ironsource") ? 0xFF43A047 : 0xFFF4511E);
        return view;
    }

    private static void openTarget(Context context, String network) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Settings.get("ad.target", "http://127.0.0.1/ad")));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            Log.w("AdPlaceholder", network + " ad target not opened", e);
        }
    }
}
