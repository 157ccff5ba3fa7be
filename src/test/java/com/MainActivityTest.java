/*
 * Launches MainActivity through AppRun with a remote config taken from Settings, and checks each
 * startup gate: a failed config, no connection, a redirect to another app, a required version and
 * the privacy screen. It then covers notification extras, intent data, the menu, the rating dialog
 * and messages chosen by language. The started helper gives pending work a pass before reading the
 * next recorded activity start. tearDown clears Settings and the app.server property, which the
 * tests that call fetchAppStatus point at an unreachable local port.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.qrcheck.CheckQrFragment;
import app.qrcheck.PrivacyFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.Locale;

import free.qr.code.reader.barcode.scanner.v3.R;
import standin.Settings;
import start.AppRun;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        Settings.clear();
        System.clearProperty("app.server");
    }

    static MainActivity start(String remoteConfig, Intent intent) throws Exception {
        Settings.set("remoteconfig.json", remoteConfig);
        // Blocks on the launch future, so the activity exists before the test touches it.
        return AppRun.launch(intent).get();
    }

    static String text(Dialog d, int id) {
        return String.valueOf(((TextView) d.findViewById(id)).getText());
    }

    static Intent started(Activity a) {
        // An always-true condition with no wait, used only so posted work gets a turn before the
        // started intent is read.
        AppRun.waitFor(() -> true, 0);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void startupChainShowsQrScreenWithTitleView() throws Exception {
        MainActivity a = start("{}", null);
        // The whole startup chain has to end with CheckQrFragment in the container within 10
        // seconds.
        assertTrue(AppRun.waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof CheckQrFragment, 10000));
        assertTrue(a.getSupportActionBar().getCustomView() instanceof TextView);
        assertNotNull(MyApplication.getInstance().getAdManager());
    }

    @Test
    public void failedRemoteConfigStopsAndOfflineShowsNoInternet() throws Exception {
        // Points the remote config at a file that does not exist, so the config load fails.
        Settings.set("remoteconfig.file", "/nonexistent/config.json");
        MainActivity a = AppRun.launch(null).get();
        AppRun.waitFor(() -> false, 300);
        // After 300 ms there is still no fragment container and no dialog, so a failed config
        // stops startup without showing anything.
        assertNull(a.findViewById(R.id.fragmentContainer));
        assertNull(AppRun.dialog());

        MainActivity b = start("{}", null);
        // Port 9 on the loopback address is used to make the status request fail, which the app
        // reports as having no internet.
        System.setProperty("app.server", "http://127.0.0.1:9");
        b.fetchAppStatus();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null, 10000));
        assertEquals("No internet connection please try again later.", text(AppRun.dialog(), android.R.id.message));
    }

    @Test
    public void redirectDialogOpensOtherAppsStorePage() throws Exception {
        MainActivity a = start("{\"appRedirect\":\"com.other.app\"}", null);
        AlertDialog d = (AlertDialog) AppRun.dialog();
        // The redirect text includes the current year, and the dialog cannot be cancelled, so the
        // user has to leave through the store button.
        assertTrue(text(d, android.R.id.message).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertFalse(shadowOf(d).isCancelable());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.other.app", started(a).getDataString());
        // The main layout never loads while the redirect is in force.
        assertNull(a.findViewById(R.id.fragmentContainer));
    }

    @Test
    public void redirectToOwnPackageIsIgnored() throws Exception {
        // Redirecting to the app's own package is ignored, and normal startup goes on to the
        // container.
        MainActivity a = start("{\"appRedirect\":\"free.qr.code.reader.barcode.scanner.v3\"}", null);
        assertTrue(AppRun.waitFor(() -> a.findViewById(R.id.fragmentContainer) != null, 10000));
    }

    @Test
    public void requiredVersionStartsUpdateFlowAndCancelRecreates() throws Exception {
        // The store reports version code 9 for the app.
        Settings.set("store.versionCode", "9");
        MainActivity a = start("{\"requiredVersion\":7}", null);
        AlertDialog d = (AlertDialog) AppRun.dialog();
        assertTrue(text(d, android.R.id.message).contains("7"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> true, 0);
        ShadowActivity.IntentForResult update = shadowOf(a).getNextStartedActivityForResult();
        // The update screen is opened with request code 1000, the same code fed back to
        // onActivityResult below.
        assertEquals(1000, update.requestCode);
        assertEquals("market://details?id=free.qr.code.reader.barcode.scanner.v3", update.intent.getDataString());
        a.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        // Cancelling the update brings up a new dialog, a different object from d, so the
        // required-version gate is shown again.
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null && AppRun.dialog() != d, 5000));
    }

    @Test
    public void versionCheckOnlyAboveFiveAndFailedLookupContinues() throws Exception {
        Settings.set("store.versionCode", "9");
        // A required version of 5 lets startup go straight on to the container.
        MainActivity a = start("{\"requiredVersion\":5}", null);
        assertTrue(AppRun.waitFor(() -> a.findViewById(R.id.fragmentContainer) != null, 10000));
        // With the store version gone from Settings, required version 8 still lets startup go on.
        Settings.clear();
        MainActivity b = start("{\"requiredVersion\":8}", null);
        assertTrue(AppRun.waitFor(() -> b.findViewById(R.id.fragmentContainer) != null, 10000));
    }

    @Test
    public void privacyScreenWhenOfflineAndAppsPrivacy() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network together with appsPrivacy 1 sends startup to PrivacyFragment.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity a = start("{\"appsPrivacy\":1}", null);
        AppRun.waitFor(() -> false, 200);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof PrivacyFragment);
    }

    @Test
    public void notificationExtras() throws Exception {
        // When auto-open is set, a notification opens the store page for pkg straight away, with
        // no dialog.
        Intent autoOpen = new Intent().putExtra("is-fcm", "1").putExtra("auto-open", "1").putExtra("pkg", "com.promo");
        assertEquals("market://details?id=com.promo", started(start("{}", autoOpen)).getDataString());

        Locale.setDefault(Locale.GERMANY);
        Intent dialog = new Intent().putExtra("is-fcm", "1").putExtra("url", "http://example.test/")
                .putExtra("en_title", "Hello").putExtra("en_msg", "Msg").putExtra("de_title", "Hallo");
        MainActivity a = start("{}", dialog);
        AlertDialog d = (AlertDialog) AppRun.dialog();
        assertEquals("Hallo", text(d, androidx.appcompat.R.id.alertTitle));
        assertEquals("Msg", text(d, android.R.id.message));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://example.test/", started(a).getDataString());
        // Resets the default locale so later tests run under US settings.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void intentExtrasReachIntentData() throws Exception {
        MainActivity a = start("{}", new Intent().putExtra("myData-code", "ABC").putExtra("myData-closeOnFinish", true));
        // The myData- extras are read into the activity's IntentData.
        assertEquals("ABC", a.getIntentData().getIntentCode());
        assertTrue(a.getIntentData().isIntentCloseOnFinish());
    }

    @Test
    public void menuPrivacyVersionAndHome() throws Exception {
        MainActivity a = start("{}", null);
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // The third menu item shows the app version as "v-1.5" and is disabled, so it only
        // displays text.
        assertEquals("v-1.5", menu.getItem(2).getTitle().toString());
        assertFalse(menu.getItem(2).isEnabled());
        shadowOf(a).clickMenuItem(R.id.menuPrivacy);
        // The privacy item opens a URL that ends with the app's package as a query parameter.
        assertTrue(started(a).getDataString().endsWith("/privacy?pkg=free.qr.code.reader.barcode.scanner.v3"));
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }

    @Test
    public void ratingDialogLogsAndThanksOrOpensStore() throws Exception {
        MainActivity a = start("{}", null);
        AppRun.waitFor(() -> a.findViewById(R.id.fragmentContainer) != null, 10000);
        ShadowLog.clear();
        shadowOf(a).clickMenuItem(R.id.menuRate);
        AlertDialog d = (AlertDialog) AppRun.dialog();
        ListView items = d.getListView();
        assertEquals(5, items.getCount());
        // Position 2 is the third of the five choices, and this is what logs RATING_ANSWER_3.
        items.performItemClick(items.getChildAt(2), 2, 2);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> AppRun.dialog() != null && AppRun.dialog() != d, 2000);
        assertEquals(a.getString(R.string.rating_dialog_rated_text), text(AppRun.dialog(), android.R.id.message));

        // A rating of 5 sends the user to the app's own store page in place of a thank-you dialog.
        a.onRatingSelected(5, null);
        assertEquals("market://details?id=free.qr.code.reader.barcode.scanner.v3", started(a).getDataString());
        shadowOf(a).clickMenuItem(R.id.menuRate);
        ((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.waitFor(() -> true, 0);
        shadowOf(a).clickMenuItem(R.id.menuRate);
        ((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> true, 0);
        String log = ShadowLog.getLogsForTag("FA").toString();
        // The FA log has to contain all four answers produced by the steps above, and the whole
        // log is given as the failure message.
        assertTrue(log, log.contains("RATING_ANSWER_3") && log.contains("RATING_ANSWER_5")
                && log.contains("RATING_ANSWER_NEGATIVE") && log.contains("RATING_ANSWER_NEUTRAL"));
    }

    @Test
    public void messagesByLanguageAndShowBackButtonForcesSafeMode() throws Exception {
        // The messages value is escaped JSON in which "de" has only a and "en" has both a and b.
        String messages = "{\"smEnabled\":0,\"messages\":\"{\\\"en\\\":{\\\"a\\\":\\\"A\\\",\\\"b\\\":\\\"B\\\"},\\\"de\\\":{\\\"a\\\":\\\"Ä\\\"}}\"}";
        Locale.setDefault(Locale.GERMANY);
        MainActivity de = start(messages, null);
        assertEquals("Ä", de.getMessages().getString("a"));
        // Under GERMANY, a comes from "de" and the missing b falls back to "en".
        assertEquals("B", de.getMessages().getString("b"));
        Locale.setDefault(Locale.FRANCE);
        MainActivity fr = start(messages, null);
        // French has no entry of its own, so it falls back to "en" entirely.
        assertEquals("A", fr.getMessages().getString("a"));
        Locale.setDefault(Locale.US);
        assertFalse(fr.getSmEnabled());
        Settings.set("status.showBackButton", "true");
        fr.fetchAppStatus();
        // With smEnabled 0 in the config, the status reply's showBackButton turns safe mode on
        // after fetchAppStatus.
        assertTrue(AppRun.waitFor(fr::getSmEnabled, 10000));
    }
}
