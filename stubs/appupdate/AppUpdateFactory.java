/* Stand-in for the Play Store's in-app update service (no store here): makes the update manager. */
package appupdate;

import android.content.Context;

public class AppUpdateFactory {

    public static UpdateManager create(Context context) {
        return new UpdateManager(context);
    }
}
