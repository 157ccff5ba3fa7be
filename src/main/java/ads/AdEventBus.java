/*
 * Provides one process-wide list of subscribers, and every posted LifecycleEvent is passed to each
 * of them in the order they subscribed. ShowHelper subscribes here to track SHOW and CLOSE, and
 * AdEventTracker posts CLOSE when a show ends.
 */
package ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands lifecycle events (LOAD, SHOW, CLOSE) to its subscribers.
 */
public final class AdEventBus {

    public static final AdEventBus INSTANCE = new AdEventBus();

    /**
     * Static, so every caller shares this one list; access is guarded by the class lock.
     */
    private static final List<OneArgFunction<? super LifecycleEvent, ?>> subscribers = new ArrayList<>();

    private AdEventBus() {
    }

    public static synchronized void subscribe(OneArgFunction<? super LifecycleEvent, ?> subscriber) {
        subscribers.add(subscriber);
    }

    public static synchronized void post(LifecycleEvent event) {
        // The loop runs over a copy, so a subscriber that subscribes again during the post does
        // not cause a ConcurrentModificationException. The lock is held while subscribers run.
        for (OneArgFunction<? super LifecycleEvent, ?> subscriber : ListHelper.copy(subscribers)) {
            subscriber.invoke(event);
        }
    }
}
