/*
 * Receives what the AdLoader reports about each loaded ad: that it was closed or that it expired.
 */
package ads;

/**
 * Told by the [AdLoader] about the ads it loaded for an observer.
 */
public interface AdObserver {

    void onAdClosed(Ad ad);

    void onAdExpired(Ad ad);
}
