/*
 * Settings for the stand-ins in stubs/ (not part of the app): what an outside service would decide,
 * such as whether an ad network fills or where a stand-in server listens. Values come from the
 * properties file that the system property "app.settings" names, and a run or test may set them.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class Settings {

    private static final Properties values = new Properties();

    static {
        String file = System.getProperty("app.settings");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                values.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read settings " + file, e);
            }
        }
    }

    private Settings() {
    }

    public static String get(String key, String defaultValue) {
        return values.getProperty(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(get(key, Boolean.toString(defaultValue)));
    }

    public static void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.setProperty(key, value);
        }
    }

    /** Drops every value, so a test starts from the defaults. */
    public static void clear() {
        values.clear();
    }
}
