/*
 * Holds the app's package name for the ad code. It is read once from the application context and
 * cached for the life of the process.
 */
package ads;

import android.content.Context;

/**
 * The app's configuration as the ad SDK sees it.
 */
public final class AppConfig {

    private final String packageName;

    private AppConfig(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public static final class Companion {

        private static AppConfig instance;

        private Companion() {
        }

        public static synchronized AppConfig getInstance(Context context) {
            if (instance == null) {
                String packageName = context.getApplicationContext().getPackageName();
                // A null package name is stored as an empty string, so getPackageName never
                // returns null.
                instance = new AppConfig(packageName == null ? "" : packageName);
            }
            return instance;
        }
    }
}
