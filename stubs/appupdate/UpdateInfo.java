/* Stand-in for the Play Store's in-app update service (no store here): what the store reports. */
package appupdate;

public class UpdateInfo {

    public static final int UPDATE_NOT_AVAILABLE = 1;
    public static final int UPDATE_AVAILABLE = 2;

    private final long storeVersionCode;
    private final long installedVersionCode;

    UpdateInfo(long storeVersionCode, long installedVersionCode) {
        this.storeVersionCode = storeVersionCode;
        this.installedVersionCode = installedVersionCode;
    }

    public int updateAvailability() {
        return storeVersionCode > installedVersionCode ? UPDATE_AVAILABLE : UPDATE_NOT_AVAILABLE;
    }

    /** Both update types (0 flexible, 1 immediate) are allowed while an update is available. */
    public boolean isUpdateTypeAllowed(int type) {
        // The type argument is ignored here; the library answers per update type.
        return updateAvailability() == UPDATE_AVAILABLE;
    }
}
