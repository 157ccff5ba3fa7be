/*
 * Immutable holder of the app's asset key.
 */
package startup;

/**
 * What the app tells the ad SDK about itself: its asset key, sent with each ad request.
 */
public final class AppState {

    private final String assetKey;

    public AppState(String assetKey) {
        this.assetKey = assetKey;
    }

    public String getAssetKey() {
        return assetKey;
    }
}
