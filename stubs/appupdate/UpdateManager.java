/*
 * Stand-in for the Play Store's in-app update service (no store here). The store's version code is
 * setting "store.versionCode" (none: the lookup fails, as without a store); the update flow opens
 * the app's store page for a result.
 */
package appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.Settings;

public class UpdateManager {

    private final Context context;

    UpdateManager(Context context) {
        this.context = context;
    }

    public Task<UpdateInfo> getAppUpdateInfo() {
        String storeVersion = Settings.get("store.versionCode", null);
        if (storeVersion == null) {
            return Tasks.forException(new IllegalStateException("no store to ask for updates"));
        }
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
            return Tasks.forResult(new UpdateInfo(Long.parseLong(storeVersion), installed));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public boolean startUpdateFlowForResult(UpdateInfo info, int type, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!info.isUpdateTypeAllowed(type)) {
            throw new IntentSender.SendIntentException("update type " + type + " not allowed");
        }
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())), requestCode);
        return true;
    }
}
