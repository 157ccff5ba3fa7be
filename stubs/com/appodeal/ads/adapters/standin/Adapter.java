/*
 * Stand-in for an ad network adapter (an outside ad service): network name "standin". It fills or
 * not by the settings "appodeal.fill" (default true) and "appodeal.fill.<ad id>", and shows a
 * placeholder: a full-screen dialog (interstitial, video) or a view inside the banner container,
 * in a solid colour with the word "Ad", that can be clicked and closed.
 */
package com.appodeal.ads.adapters.standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.appodeal.ads.AdNetwork;
import com.appodeal.ads.AdType;
import com.appodeal.ads.LoadingError;
import com.appodeal.ads.NetworkInitializationListener;

import java.util.HashMap;
import java.util.Map;

import adcore.AdRequestParser;
import adcore.NetworkParams;
import app.ads.AdUnit;
import standin.Settings;

public class Adapter extends AdNetwork<String> {

    public static final int CLOSE_ID = 0x7f0a7001;
    public static final int CONTENT_ID = 0x7f0a7002;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Map<String, Dialog> dialogs = new HashMap<>();
    public final Map<String, View> banners = new HashMap<>();

    public Adapter() {
        super("standin");
    }

    @Override
    public void initialize(Activity activity, AdRequestParser parser, NetworkParams params, NetworkInitializationListener listener) {
        listener.onInitializationFinished("ready");
    }

    @Override
    public boolean isPermissionRequired(String permission, Context context) {
        return false;
    }

    @Override
    public boolean supports(AdType adType) {
        return true;
    }

    @Override
    public void load(Context context, AdType adType, final AdUnit adUnit, final AdCallback callback) {
        final boolean fill = Settings.getBoolean("appodeal.fill." + adUnit.getId(), Settings.getBoolean("appodeal.fill", true));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (fill) {
                    callback.onAdLoaded();
                } else {
                    callback.onAdFailed(LoadingError.NoFill, "no fill", 204);
                }
            }
        });
    }

    @Override
    public boolean show(Activity activity, ViewGroup container, AdType adType, final AdUnit adUnit, final AdCallback callback) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        TextView content = new TextView(activity);
        content.setId(CONTENT_ID);
        content.setText("Ad");
        content.setTextColor(Color.WHITE);
        content.setGravity(Gravity.CENTER);
        content.setBackgroundColor(Color.rgb(0x1e, 0x88, 0xe5));
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onAdClicked();
            }
        });
        if (container != null) {
            container.removeAllViews();
            container.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
            banners.put(adUnit.getId(), content);
            callback.onAdShown();
            return true;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Button close = new Button(activity);
        close.setId(CLOSE_ID);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogs.remove(adUnit.getId());
                dialog.dismiss();
                callback.onAdClosed(true);
            }
        });
        frame.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        dialog.setContentView(frame);
        dialog.setCancelable(false);
        dialog.show();
        dialogs.put(adUnit.getId(), dialog);
        callback.onAdShown();
        return true;
    }

    @Override
    public void destroy(AdUnit adUnit) {
        Dialog dialog = dialogs.remove(adUnit.getId());
        if (dialog != null) {
            dialog.dismiss();
        }
        View banner = banners.remove(adUnit.getId());
        if (banner != null && banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
    }
}
