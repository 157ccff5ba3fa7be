/*
 * Follows one show of one or more ads. setAdCount must be called before the show so the counters
 * start from zero. Each display event then goes through handleEvent, which forwards a typed
 * AdEvent to the callback, tells the listener of the first display and of every click, and treats
 * the last expected close as the end of the show.
 */
package ads;

import events.AdEvent;

/**
 * Turns the display's events of one show into listener calls and ad events. The listener hears
 * the first display and the close of the last ad of the show.
 */
public final class AdEventTracker {

    /**
     * Number of adClosed events that end the show; with 0, the first close already ends it.
     */
    private int adCount;
    private int displayed;
    private int closed;
    private NoArgFunction<?> onAdClosed;

    public void setAdCount(int adCount) {
        this.adCount = adCount;
        displayed = 0;
        closed = 0;
    }

    public void setOnAdClosed(NoArgFunction<?> onAdClosed) {
        this.onAdClosed = onAdClosed;
    }

    public void handleEvent(MraidEvent event, AdListener listener, OneArgFunction<? super AdEvent, NoResult> callback) {
        String type;
        switch (event.getName()) {
            case "adDisplayed":
                type = "DISPLAYED";
                if (++displayed == 1 && listener != null)
                    listener.onAdDisplayed();
                break;
            case "adClicked":
                type = "CLICKED";
                if (listener != null)
                    listener.onAdClicked();
                break;
            case "adClosed":
                type = "CLOSED";
                break;
            default:
                // Event names other than the three known ones pass through to the callback
                // unchanged.
                type = event.getName();
        }
        if (callback != null)
            callback.invoke(new AdEvent(type));

        // With adCount 2, the first adClosed only forwards a CLOSED event. The second one calls
        // onAdClosed on the listener, posts CLOSE so ShowHelper clears its on-screen flag, and
        // runs the onAdClosed action. Further closes also reach this branch, because the check is
        // >=.
        if ("CLOSED".equals(type) && ++closed >= adCount) {
            if (listener != null)
                listener.onAdClosed();
            AdEventBus.post(new LifecycleEvent("CLOSE"));
            if (onAdClosed != null)
                onAdClosed.invoke();
        }
    }
}
