/*
 * Tracks whether a full-screen ad is on screen. It listens on AdEventBus for SHOW and CLOSE, and
 * ConditionsHelper reads the flag before a show. prepare must run before the first SHOW, or that
 * show is missed.
 */
package ads;

/**
 * Follows whether a full-screen ad is on screen, from the SHOW and CLOSE events on the
 * [AdEventBus], so that a second ad is not shown over it.
 */
public final class ShowHelper {

    public static final ShowHelper INSTANCE = new ShowHelper();

    private static boolean subscribed;
    /**
     * volatile because it is written on the thread that posts to the bus and read on the thread
     * checking conditions.
     */
    private static volatile boolean adOnScreen;

    private ShowHelper() {
    }

    public static synchronized void prepare() {
        // Makes repeat calls do nothing, so the listener is added to the bus only once.
        if (subscribed)
            return;
        subscribed = true;
        AdEventBus.subscribe(event -> {
            if ("SHOW".equals(event.getName()))
                adOnScreen = true;
            else if ("CLOSE".equals(event.getName()))
                adOnScreen = false;
            return NoResult.INSTANCE;
        });
    }

    public static boolean isAdOnScreen() {
        return adOnScreen;
    }
}
