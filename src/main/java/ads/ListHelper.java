/*
 * Makes a snapshot copy of a collection, which AdEventBus uses so it can iterate while the
 * original list changes.
 */
package ads;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListHelper {

    private ListHelper() {
    }

    public static <T> List<T> copy(Collection<? extends T> items) {
        return new ArrayList<>(items);
    }
}
