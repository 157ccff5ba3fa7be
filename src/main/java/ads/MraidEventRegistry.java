package ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Routes the events an ad's display reports, by ad key, to whoever registered that key.
 */
public final class MraidEventRegistry {

    public static final MraidEventRegistry INSTANCE = new MraidEventRegistry();

    private static final Map<String, OneArgFunction<? super MraidEvent, ?>> handlers = new HashMap<>();

    private MraidEventRegistry() {
    }

    public static synchronized void register(String key, OneArgFunction<? super MraidEvent, ?> handler) {
        handlers.put(key, handler);
    }

    public static synchronized void unregister(String key) {
        handlers.remove(key);
    }

    /** Called by the ad's display; returns false when nobody listens to the key. */
    public static boolean dispatch(String key, MraidEvent event) {
        OneArgFunction<? super MraidEvent, ?> handler;
        synchronized (MraidEventRegistry.class) {
            handler = handlers.get(key);
        }
        if (handler == null)
            return false;
        handler.invoke(event);
        return true;
    }
}
