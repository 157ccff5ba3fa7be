/*
 * A runnable that loads one ad object for a request and waits for a given number of load reports
 * before calling onSuccess. Subclasses define what success and error mean.
 */
package com.appodeal.ads;

import app.ads.AdCache;

/** Loads one ad of a waterfall item; success is reported once count loads have finished. */
public abstract class WaterfallCallback<AdRequestType extends AdCache<?>, AdObjectType extends AdObject> implements Runnable {

    public final AdRequestType request;
    public final AdObjectType adObject;
    /**
     * The number of onLoaded calls still needed; a starting value of 0 or less makes the first
     * onLoaded call succeed at once.
     */
    public int count;

    public WaterfallCallback(AdRequestType request, AdObjectType adObject, int count) {
        this.request = request;
        this.adObject = adObject;
        this.count = count;
    }

    @Override
    public void run() {
        // The callback passes itself, so the ad object reports back through onLoaded or onError.
        adObject.load(this);
    }

    public void onLoaded() {
        // With a count of 2, the first call leaves 1 and the second reaches 0 and calls onSuccess;
        // every later call calls onSuccess again.
        count--;
        if (count <= 0) {
            onSuccess();
        }
    }

    public abstract void onSuccess();

    public abstract void onError(LoadingError error);
}
