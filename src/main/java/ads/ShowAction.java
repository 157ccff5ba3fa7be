/*
 * Puts loaded ads on screen. The display reports each ad's events to MraidEventRegistry under the
 * ad's key.
 */
package ads;

import android.content.Context;

import java.util.List;

/**
 * Puts loaded ads on screen. The display reports each ad's events to [MraidEventRegistry] under
 * the ad's key.
 */
public interface ShowAction {

    void show(Context context, List<Ad> ads);
}
