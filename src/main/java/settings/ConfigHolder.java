/*
 * Static relay from ConfigManager to one Listener. Configs arriving while no listener is set are
 * dropped and never replayed.
 */
package settings;

import org.json.JSONObject;

/** Hands a newly loaded ad config to the controller registered last. */
public class ConfigHolder {

    public interface Listener {
        AdConfig getConfig();

        String getDebugKey();

        void onConfigLoaded(AdConfig adConfig);
    }

    public static final AdConfig DEFAULT = new AdConfig(new JSONObject());
    /**
     * Only one listener is kept: each setListener replaces the previous one.
     */
    public static Listener listener;

    public static void setListener(Listener listener) {
        ConfigHolder.listener = listener;
    }

    public static AdConfig getDefault() {
        return DEFAULT;
    }

    /**
     * The config is not stored here; a listener set later never receives it.
     */
    public static void onConfigLoaded(AdConfig adConfig) {
        if (listener != null) {
            listener.onConfigLoaded(adConfig);
        }
    }
}
