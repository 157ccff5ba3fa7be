/*
 * Runs the app's start-up sequence as a chain of asynchronous steps. onCreate stores launch
 * extras, handles push-notification extras and fetches remote config. onRemoteConfigFetched then
 * shows a store-redirect dialog or a required-update dialog, or moves on to
 * showPrivacyFragmentIfNeeded. That step shows PrivacyFragment when the privacy flag is on and
 * there is no network; otherwise it fetches the app status, whose callback sends an HTTP request
 * and, on a response, sets the layout, creates the AdManager and shows CheckQrFragment through the
 * ad flow. The fields smEnabled, showBackButton, appsPrivacy and messages are written along this
 * chain and read back through getters. A failed config fetch is only logged, and the chain ends
 * there.
 */
package com;

import com.google.android.gms.tasks.Task;

import appupdate.AppUpdateFactory;
import appupdate.UpdateInfo;
import appupdate.UpdateManager;

import ads.manager.AdManager;

import callbacks.AdCallback;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import free.qr.code.reader.barcode.scanner.v3.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import app.qrcheck.CheckQrFragment;
import app.qrcheck.PrivacyFragment;


import org.json.JSONObject;

import utils.AppUtils;
import utils.ConfigUtils;
import utils.LinkUtils;

import rating.RatingListener;

import ratingdialog.RatingDialog;

import okhttp3.Callback;
import okhttp3.Call;
import okhttp3.Response;

import data.IntentData;

import status.AppStatus;

public class MainActivity extends AppCompatActivity implements RatingListener {

    /**
     * Starts true. After the config fetch it is true only when the "smEnabled" value equals 1, and
     * a missing key counts as 1. loadAppStatus sets it back to true whenever the status shows the
     * back button.
     */
    public boolean smEnabled = true;
    /**
     * Set from the AppStatus result in loadAppStatus and passed to adManager.init through
     * getShowBackButton.
     */
    public boolean showBackButton = true;
    /**
     * Stays false until showPrivacyFragmentIfNeeded runs.
     */
    public boolean appsPrivacy = false;
    /**
     * Filled in onCreate from the "myData-code" and "myData-closeOnFinish" extras, each copied
     * only when the intent carries it.
     */
    public IntentData intentData = new IntentData();
    /**
     * Empty until a successful config fetch replaces it in onRemoteConfigFetched.
     */
    public JSONObject messages = new JSONObject();

    /**
     * These static helpers take the activity explicitly, so code inside the anonymous OkHttp
     * callback can reach it, because there `this` is the callback.
     */
    public static void launchLoginFragment(MainActivity self) {
        self.showLoginFragmentOnUiThread();
    }

    public static void showNoInternet(MainActivity self) {
        self.showNoInternetDialogOnUiThread();
    }

    public static boolean getShowBackButton(MainActivity self) {
        return self.showBackButton;
    }

    public IntentData getIntentData() {
        return intentData;
    }

    /**
     * Posts to the UI thread so ad callbacks and other non-UI callers can use it. On the UI
     * thread, runOnUiThread runs the action at once.
     */
    public final void showLoginFragmentOnUiThread(){
        runOnUiThread(this::showLoginFragment);
    }

    /**
     * Called from OkHttp's onFailure, which runs off the UI thread, so the dialog has to be
     * posted.
     */
    public final void showNoInternetDialogOnUiThread(){
        runOnUiThread(this::showNoInternetDialog);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // 1000 is the request code that startUpdateFlow passes. Any result other than RESULT_OK
        // recreates the activity, so onCreate runs the config fetch and the version check again
        // and shows the update dialog once more.
        if (requestCode == 1000 && resultCode != Activity.RESULT_OK) {
            recreate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means no fragments are restored after
        // recreation. The screen is rebuilt only by the fetch chain.
        super.onCreate(null);
        if(getIntent().hasExtra("myData-code"))
            intentData.setIntentCode(getIntent().getStringExtra("myData-code"));
        if(getIntent().hasExtra("myData-closeOnFinish"))
            intentData.setIntentCloseOnFinish(getIntent().getBooleanExtra("myData-closeOnFinish", false));
        // FLAG_SECURE keeps the window out of screenshots and recent-apps thumbnails.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Inflated with no parent because the action bar custom view has none at this point. The
        // lint warning about that is suppressed.
        @SuppressLint("InflateParams") View mTopView = LayoutInflater.from(this).inflate(R.layout.title_view, null);
        getSupportActionBar().setCustomView(mTopView);
        handleNotificationIntent();
        // A minimum fetch interval of 0 makes every launch fetch from the server instead of
        // reusing cached values.
        MyApplication.getInstance().getRemoteConfig().setConfigSettings(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0L).build());
        // This listener is scoped to the activity, so the Task API drops it when the activity
        // stops.
        MyApplication.getInstance().getRemoteConfig().fetchAndActivate().addOnCompleteListener(this, this::onRemoteConfigFetched);
    }

    /**
     * Subscribes to a topic named after the package on every launch. The rest acts only when the
     * "is-fcm" extra is present. With "auto-open", a "url" opens directly, else a "pkg" opens its
     * store page, and no dialog follows. Otherwise a dialog is shown when both a title and a
     * message are found.
     */
    public final void handleNotificationIntent(){
        FirebaseMessaging.getInstance().subscribeToTopic(getPackageName());
        if(getIntent().getExtras()!=null && getIntent().getExtras().getString("is-fcm")!=null){
            String targetUrl = getIntent().getExtras().getString("url");
            String packageName = getIntent().getExtras().getString("pkg");
            if (getIntent().getExtras().getString("auto-open") != null && targetUrl != null) {
                LinkUtils.openLink(this, targetUrl);
                return;
            }
            if (getIntent().getExtras().getString("auto-open") != null && packageName != null) {
                LinkUtils.openStore(this, packageName);
                return;
            }
            String titleText = getIntent().getExtras().getString("en_title");
            String msgText = getIntent().getExtras().getString("en_msg");
            // The device language code picks the text. For a German locale getLanguage gives "de",
            // so "de_title" and "de_msg" replace the "en_" values when present.
            if (getIntent().getExtras().getString(Locale.getDefault().getLanguage()+"_title")!=null){
                titleText = getIntent().getExtras().getString(Locale.getDefault().getLanguage()+"_title");
            }
            if (getIntent().getExtras().getString(Locale.getDefault().getLanguage()+"_msg")!=null){
                msgText = getIntent().getExtras().getString(Locale.getDefault().getLanguage()+"_msg");
            }
            if(titleText!=null && msgText!=null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(titleText);
                builder.setMessage(msgText);
                // OK opens the url if there is one, else the package's store page, else nothing.
                builder.setPositiveButton(R.string.ok, (dialog, which)-> openLinkOrStore(targetUrl, packageName, dialog, which));
                builder.show();
            }
        }
    }

    /**
     * dialog and which are the click-listener arguments. The choice rests on url and pkg alone.
     */
    private void openLinkOrStore(String url, String pkg, DialogInterface dialog, int which){
        if(url != null)
            LinkUtils.openLink(this, url);
        else if(pkg != null)
            LinkUtils.openStore(this, pkg);
    }

    /**
     * Expects a successful task, because getResult on a failed Task throws.
     */
    private void loadAppStatus(Task task){
        showBackButton = ((AppStatus) task.getResult()).isShowBackButton();
        // Showing the back button overrides the config value of smEnabled. When it is hidden,
        // smEnabled keeps whatever the config gave.
        if(showBackButton) {
            smEnabled = true;
        }
        final String url = ((AppStatus) task.getResult()).getUrl();
        // Only the response's success flag and the status url captured above reach launchMain. The
        // response body is not read.
        FirebasePerfOkHttpClient.enqueue(AppUtils.buildRequest(this), new Callback() {

            // Runs on the UI thread. layout_main must be set before the login fragment, because it
            // holds fragmentContainer. The AdManager is stored in MyApplication so that
            // showLoginFragment can fetch it.
            private void launchMain(boolean isSuccessful, String url){
                try {
                    setContentView(R.layout.layout_main);
                    final AdManager adManager = new AdManager();
                    MyApplication.getInstance().setAdManager(adManager);
                    adManager.init(getShowBackButton(MainActivity.this), isSuccessful, url);
                    adManager.setupBanners();
                    AdCallback adListener = null;
                    // While a full-screen ad is showing, login waits for its dismissal. A loaded
                    // ad is offered through the splash dialog; without any network login launches
                    // at once. If an ad fails, a splash ad is tried, and login launches on its
                    // close or as soon as it opens. Each path clears the listener so later
                    // callbacks cannot launch login again.
                    if (adManager.isFullScreenAdShowing()) {
                        adListener = new AdCallback() {
                            @Override
                            public void onAdLoaded() {
                                adManager.showSplashAd();
                            }

                            @Override
                            public void onAdCount(int count) {
                                // A count of 0 is handled as a close, so login still launches when
                                // no ad remains.
                                if (count == 0) {
                                    onAdClosed();
                                }
                            }

                            @Override
                            public void onAdClosed() {
                                launchLoginFragment(MainActivity.this);
                                adManager.setAdListener(null);
                            }

                            @Override
                            public void onAdFailedToLoad() {
                                adManager.showSplashAd();
                                adManager.setAdListener(new AdCallback() {
                                    @Override
                                    public void onAdLoaded() {
                                        adManager.showSplashAd();
                                    }

                                    @Override
                                    public void onAdClosed() {
                                        launchLoginFragment(MainActivity.this);
                                        adManager.setAdListener(null);
                                    }

                                    @Override
                                    public void onAdShown() {
                                        // Login launches while the splash ad is still on screen,
                                        // so the swapped-in listener only clears itself when the
                                        // ad closes.
                                        adManager.setAdListener(new AdCallback() {
                                            @Override
                                            public void onAdClosed() {
                                                adManager.setAdListener(null);
                                            }
                                        });
                                        launchLoginFragment(MainActivity.this);
                                    }
                                });
                            }
                        };
                    } else {
                        // Login is launched before startAdFlow, which then receives a null
                        // listener.
                        launchLoginFragment(MainActivity.this);
                    }
                    adManager.startAdFlow(adListener);
                }catch (Exception e){
                    Log.e("LAUNCH", e.getMessage());
                }
            }

            @Override
            public void onFailure(Call client, IOException e) {
                // Runs on OkHttp's worker thread. The helper posts the dialog to the UI thread.
                showNoInternet(MainActivity.this);
            }

            @Override
            public void onResponse(Call client, Response response) {
                // Non-2xx responses still reach launchMain, with isSuccessful false. Only the flag
                // is carried to the UI thread.
                final boolean isSuccessful = response.isSuccessful();
                runOnUiThread(()->launchMain(isSuccessful, url));
            }
        });
    }

    private void showLoginFragment(){
        // Depends on launchMain having stored the AdManager in MyApplication first.
        MyApplication.getInstance().getAdManager().setupAdFlowFallback(true, false);
        // commitAllowingStateLoss lets the swap go through even when it runs after the activity
        // saved its state, for example when an ad closes late. The "LoginFragment" tag identifies
        // the fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new CheckQrFragment(), "LoginFragment").commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Adds a disabled item that serves only as a version label.
        menu.add("v-1.5").setEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any exception is swallowed, for example when no app can open the privacy URL.
        try {
            if (item.getItemId() == R.id.menuPrivacy) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(AppUtils.getPrivacyUrl(this)));
                startActivity(intent);
            } else if (item.getItemId() == R.id.menuRate) {
                showRatingDialog();
            } else if (item.getItemId() == android.R.id.home) {
                super.onBackPressed();
            }
        } catch (Exception ignored) { }

        // Returns super's result even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * url holds a package name, which openStore uses for its store page.
     */
    private void openRedirectApp(String url, DialogInterface dialog, int which) {
        LinkUtils.openStore(this, url);
    }

    private void checkRequiredVersion(
            Long requiredMinVersion,
            UpdateManager appUpdateManager,
            Task task
    ){
        // Because && short-circuits, getResult is read only after isSuccessful is true. The dialog
        // needs the availability to be UPDATE_AVAILABLE and update type 1 to be allowed. Any other
        // outcome logs a failure, if there was one, and continues to the privacy step.
        if(task.isSuccessful() && ((UpdateInfo) task.getResult()).updateAvailability() == UpdateInfo.UPDATE_AVAILABLE && ((UpdateInfo) task.getResult()).isUpdateTypeAllowed(1)){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.required_min_version_title);
            builder.setMessage(getString(R.string.required_min_version_text, requiredMinVersion));
            // Not cancelable, so the only way out is OK, which starts the update.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, (dialog, which) -> startUpdateFlow(appUpdateManager, task, dialog, which));
            AlertDialog d = builder.create();
            d.show();
        }else {
            if(!task.isSuccessful() && task.getException() != null)
                Log.e("APP_UPDATE", task.getException().getMessage());
            showPrivacyFragmentIfNeeded();
        }
    }

    private void startUpdateFlow(
            UpdateManager appUpdateManager,
            Task task,
            DialogInterface dialog,
            int which){
        try {
            // Request code 1000 ties the result back to onActivityResult. If the intent cannot be
            // sent, this app's own store page opens instead.
            appUpdateManager.startUpdateFlowForResult(
                    (UpdateInfo) task.getResult(),
                    1,
                    this,
                    1000);
        } catch (IntentSender.SendIntentException e) {
            Log.e("APP_UPDATE", e.getMessage());
            LinkUtils.openStore(this, getPackageName());
        }
    }

    private void onRemoteConfigFetched(Task task){
        if (task.isSuccessful()) {
            Log.d("firebase", "Firebase Remote Config fetch succeeded");
            // Only an exact 1 enables it. A missing key defaults to 1, which enables it.
            smEnabled = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(),
                    "smEnabled",
                    1L) == 1L;
            try {
                // Any failure is swallowed, including a null string, bad JSON or a missing "en"
                // object. If parsing succeeds but "en" is missing, messages keeps the whole parsed
                // object. With a matching language, mergeJson gets the "en" object first and the
                // device-language object second.
                messages = new JSONObject(ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "messages", null));
                if(messages.has(Locale.getDefault().getLanguage())){
                    messages = AppUtils.mergeJson(messages.getJSONObject("en"), messages.getJSONObject(Locale.getDefault().getLanguage()));
                }else{
                    messages = messages.getJSONObject("en");
                }
            } catch (Exception ignored) {
            }
            final String redirectApp = ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(),"appRedirect", null);
            // A redirect needs a package other than this app's own. The dialog cannot be
            // cancelled, and OK only opens the store, so the version check and the status fetch do
            // not run on this path.
            if(redirectApp != null && !redirectApp.equals(getPackageName())){
                // The current year is passed as the format argument of the redirect text.
                int year = Calendar.getInstance().get(Calendar.YEAR);
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(R.string.redirect_app_title);
                b.setMessage(getString(R.string.redirect_app_txt, year));
                b.setCancelable(false);
                b.setPositiveButton(R.string.ok, (dialog, which)-> openRedirectApp(redirectApp, dialog, which));
                b.create().show();
            }else {
                final Long requiredMinVersion = ConfigUtils.getLong(
                        MyApplication.getInstance().getRemoteConfig(),
                        "requiredVersion",
                        null);
                // The null check comes first, so the Long is unboxed only when present. The update
                // check runs only for values above 5; otherwise the chain goes straight to the
                // privacy step.
                if (requiredMinVersion != null && 5L < requiredMinVersion) {
                    UpdateManager appUpdateManager = AppUpdateFactory.create(this);
                    appUpdateManager.getAppUpdateInfo().addOnCompleteListener(appUpdateInfo -> checkRequiredVersion(requiredMinVersion, appUpdateManager, appUpdateInfo));
                }else{
                    showPrivacyFragmentIfNeeded();
                }
            }
        } else {
            Log.d("firebase", "Firebase Remote Config fetch failed!");
        }
    }

    public void showPrivacyFragmentIfNeeded(){
        // Only an exact 1 turns it on. The field must be set here, because fetchAppStatus
        // passes it to ConfigUtils.fetch.
        appsPrivacy = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "appsPrivacy", 0L) == 1L;
        // The privacy fragment appears only when the flag is on and there is no network; every
        // other case fetches the app status. The fragment is placed only if the layout holds the
        // container.
        if(appsPrivacy && !AppUtils.isNetworkAvailable(this)){
            setContentView(R.layout.layout_main);
            if (findViewById(R.id.fragmentContainer) != null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new PrivacyFragment(), "PrivacyFragment").commitAllowingStateLoss();
            }
        }else{
            fetchAppStatus();
        }
    }

    private void showNoInternetDialog(){
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error);
            // This message is fixed English text, not a string resource.
            builder.setMessage("No internet connection please try again later.");
            builder.show();
        } catch (Exception ignored) { }
    }

    public final void showRatingDialog(){
        RatingDialog.Builder builder = new RatingDialog.Builder();
        // Five stars, matched by five labels in star order.
        builder.setStarCount(5);
        builder.setNegativeButtonText(R.string.rating_dialog_negative_btn);
        builder.setTitle(R.string.rating_dialog)
                .setMessage(R.string.rating_dialog_text)
                .setPositiveButtonText(R.string.rating_dialog_positive_btn)
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .setItems(Arrays.asList(
                        getString(R.string.rating_dialog_1_star),
                        getString(R.string.rating_dialog_2_star),
                        getString(R.string.rating_dialog_3_star),
                        getString(R.string.rating_dialog_4_star),
                        getString(R.string.rating_dialog_5_star)
                ))
                .setListener(MainActivity.this)
                .show();
    }

    @Override
    public void onRatingSelected(int rating, String comment) {
        // One event per answer, for example "RATING_ANSWER_5" for five stars.
        MyApplication.getInstance().getAnalytics().logEvent("RATING_ANSWER_" + rating, null);
        // Ratings 1 to 3 get a thank-you dialog, so a rating of 3 gives 3 < 4 and the dialog. A
        // rating of 4 or 5 opens the app rating flow.
        if(rating < 4L) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.rating_dialog_rated);
            builder.setMessage(R.string.rating_dialog_rated_text);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, null);
            builder.show();
        }else{
            LinkUtils.rateApp(this);
        }
    }

    @Override
    public void onRatingNegative() {
        MyApplication.getInstance().getAnalytics().logEvent("RATING_ANSWER_NEGATIVE", null);
    }

    @Override
    public void onRatingNeutral() {
        MyApplication.getInstance().getAnalytics().logEvent("RATING_ANSWER_NEUTRAL", null);
    }

    public boolean getSmEnabled(){
        return smEnabled;
    }

    public void fetchAppStatus(){
        // Sends the current appsPrivacy value. The completion listener is not scoped to the
        // activity, unlike the config fetch listener.
        ConfigUtils.fetch(getApplicationContext(), appsPrivacy).addOnCompleteListener(this::loadAppStatus);
    }

    /**
     * Empty until a successful config fetch has parsed "messages".
     */
    public JSONObject getMessages() {
        return messages;
    }
}
