/*
 * Finds the adapter of a named network for one ad type by reflection and caches the result. A
 * manager does nothing until initialize() gives it a context. After that, getNetwork checks the
 * name, tries to instantiate the adapter class once and remembers the outcome, including failure.
 */
package com.appodeal.ads;

import android.content.Context;

import com.appodeal.ads.utils.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/** The adapters one ad type may load through, found by network name. */
public class NetworkManager {

    /**
     * Only lowercase letters, digits and underscores are allowed, so a name cannot add dots or
     * other path parts to the class name built from it.
     */
    public static final Pattern NAME = Pattern.compile("[a-z0-9_]+");

    public final AdType adType;
    public final Map<String, AdNetwork<?>> networks = new HashMap<>();
    public Context context;

    public NetworkManager(AdType adType) {
        this.adType = adType;
    }

    public static NetworkManager create(AdType adType) {
        return new NetworkManager(adType);
    }

    public void initialize(Context context) {
        // Keeps the application context, so no activity is held by the manager.
        this.context = context.getApplicationContext();
    }

    /** Null for an unknown network, or before initialize. */
    public synchronized AdNetwork<?> getNetwork(String name) {
        // An empty string fails the pattern, because + needs at least one character.
        if (context == null || name == null || !NAME.matcher(name).matches()) {
            return null;
        }
        if (!networks.containsKey(name)) {
            AdNetwork<?> network = null;
            try {
                // For example the name my_net loads com.appodeal.ads.adapters.my_net.Adapter
                // through its no-argument constructor; the cast throws if that class is not an
                // AdNetwork.
                network = (AdNetwork<?>) Class.forName("com.appodeal.ads.adapters." + name + ".Adapter").getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                Log.log(adType.getDisplayName(), "Network", "not found: " + name);
            } catch (ReflectiveOperationException e) {
                Log.log(e);
            }
            // A failed lookup stores null and containsKey then finds it, so a missing adapter is
            // searched for only once per manager.
            networks.put(name, network);
        }
        return networks.get(name);
    }
}
