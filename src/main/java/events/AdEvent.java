/*
 * Immutable wrapper around one event type string, which receivers compare as text, such as
 * "CLOSED".
 */
package events;

/**
 * An ad event handed to the controller's ad event callback: DISPLAYED, CLICKED, CLOSED or the
 * display's own event name.
 */
public final class AdEvent {

    private final String type;

    public AdEvent(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
