/*
 * Maps ad keys to event handlers and to one-time close actions. AdLoader adds a close action for
 * each loaded ad, a shown ad's key gets a handler, and the display calls dispatch. adClosed is
 * treated as the key's final event and clears both maps for it.
 */
package ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the events an ad's display reports, by ad key, to whoever registered that key.
 */
public final class MraidEventRegistry {

    public static final MraidEventRegistry INSTANCE = new MraidEventRegistry();

    /**
     * Shared static state with one entry per key, guarded by the class lock. A later register or
     * onClosed call for the same key replaces the earlier entry.
     */
    private static final Map<String, OneArgFunction<? super MraidEvent, ?>> handlers = new HashMap<>();
    private static final Map<String, Runnable> closers = new HashMap<>();

    private MraidEventRegistry() {
    }

    public static synchronized void register(String key, OneArgFunction<? super MraidEvent, ?> handler) {
        handlers.put(key, handler);
    }

    /** Runs closer once, after the key's handler, when the key's ad reports adClosed. */
    public static synchronized void onClosed(String key, Runnable closer) {
        closers.put(key, closer);
    }

    /** A key that was never shown keeps its close action, for when its ad is shown and closed. */
    public static synchronized void unregister(String key) {
        if (handlers.remove(key) != null)
            closers.remove(key);
    }

    /**
     * Called by the ad's display; returns false when nobody listens to the key. An adClosed event
     * is the key's last: the key is unregistered.
     */
    public static boolean dispatch(String key, MraidEvent event) {
        OneArgFunction<? super MraidEvent, ?> handler;
        Runnable closer = null;
        synchronized (MraidEventRegistry.class) {
            handler = handlers.get(key);
            if (handler != null && "adClosed".equals(event.getName())) {
                handlers.remove(key);
                // The entries are removed under the lock, so a second adClosed for the key finds
                // no handler and its close action cannot run twice.
                closer = closers.remove(key);
            }
        }
        if (handler == null)
            return false;
        // Runs outside the lock, so a slow handler does not block other threads using the
        // registry. The handler always runs before the close action.
        handler.invoke(event);
        if (closer != null)
            closer.run();
        return true;
    }
}
