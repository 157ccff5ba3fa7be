/*
 * Holds the name of one event reported by an ad's display. AdEventTracker maps the names
 * adDisplayed, adClicked and adClosed.
 */
package ads;

/**
 * An event an ad's display reports: adDisplayed, adClicked, adClosed, or another name.
 */
public final class MraidEvent {

    private final String name;

    public MraidEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
