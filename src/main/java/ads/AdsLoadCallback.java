/*
 * Receives the outcome of AdLoader.loadAds: a success, a failure with no usable ads, or one ad
 * discarded as already expired.
 */
package ads;

public interface AdsLoadCallback {

    void onLoaded();

    void onLoadFailed();

    void onAdDiscarded(Ad ad);
}
