/*
 * Carries the name of an event posted on AdEventBus; ShowHelper only acts on SHOW and CLOSE.
 */
package ads;

/**
 * Posted on the [AdEventBus]: LOAD, SHOW, CLOSE.
 */
public final class LifecycleEvent {

    private final String name;

    public LifecycleEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
