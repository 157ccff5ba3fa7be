/*
 * Filters touches for the banner container by overriding dispatchTouchEvent. setDisableAllClicks
 * blocks every touch until it is turned off, while onBannerViewAdded opens a window of
 * preventTimeMillis on the uptime clock. Set the prevent time before adding a banner, because
 * onBannerViewAdded reads it only at that moment.
 */
package com.ads.views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * The container of the banner views. It keeps touches from the banners when told to block all
 * clicks, and for the prevent time after a banner view has been added.
 */
public class BannerLinearLayout extends LinearLayout {

    private boolean disableAllClicks;
    private long preventTimeMillis;
    /**
     * Uptime in milliseconds at which the window ends; it stays 0 until the first banner, so
     * nothing is blocked by time before then. For example, a banner added at uptime 10000 with a
     * prevent time of 1500 drops every touch before 11500.
     */
    private long blockedUntil;

    public BannerLinearLayout(Context context) {
        super(context);
    }

    public BannerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisableAllClicks(boolean disableAllClicks) {
        this.disableAllClicks = disableAllClicks;
    }

    public void setPreventTimeMillis(long preventTimeMillis) {
        this.preventTimeMillis = preventTimeMillis;
    }

    /** Starts the prevent time: a banner that just appeared cannot be clicked at once. */
    public void onBannerViewAdded() {
        blockedUntil = SystemClock.uptimeMillis() + preventTimeMillis;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A blocked touch is consumed here, so no banner sees it.
        if (disableAllClicks || SystemClock.uptimeMillis() < blockedUntil) {
            return true;
        }
        return super.dispatchTouchEvent(event);
    }
}
