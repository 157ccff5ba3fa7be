/*
 * Drives the QR check screen inside the real MainActivity started by AppRun, with remote config
 * and device inputs supplied as Settings keys. The start helper writes a config that always
 * includes MESSAGES, launches the activity and waits for the fragment tagged "LoginFragment". The
 * cameraSees helper renders a real QR image, so the scanner decodes an actual picture. The tests
 * read dialogs through AppRun.dialog() and press their buttons with click(), and tearDown clears
 * Settings so one test's config never reaches the next.
 */
package app.qrcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.MainActivity;
import com.MyApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import free.qr.code.reader.barcode.scanner.v3.R;
import standin.Settings;
import start.AppRun;

@RunWith(RobolectricTestRunner.class)
public class CheckQrFragmentTest {

    /**
     * The messages value is itself escaped JSON keyed by the language "en", and its %s slots are
     * filled by the flow: "Code %s" with CODE-1 becomes "Code CODE-1", as the check-flow test
     * expects.
     */
    static final String MESSAGES = "\"messages\":\"{\\\"en\\\":{\\\"dialog_check_qr_process_1\\\":\\\"Model %s\\\","
            + "\\\"dialog_check_qr_process_2\\\":\\\"Two\\\",\\\"dialog_check_qr_process_3\\\":\\\"App %s\\\","
            + "\\\"dialog_check_qr_process_4\\\":\\\"Code %s\\\",\\\"process_laststep_dialog_title\\\":\\\"Last\\\","
            + "\\\"process_laststep_dialog_text\\\":\\\"Last step\\\",\\\"process_finished_dialog_text\\\":\\\"Done\\\"}}\"";

    @After
    public void tearDown() {
        Settings.clear();
    }

    static CheckQrFragment start(String config, Intent intent) throws Exception {
        // An empty config leaves only the messages entry; otherwise it is joined after a comma, so
        // "\"processWait\":50" gives {"messages":…,"processWait":50}.
        Settings.set("remoteconfig.json", "{" + MESSAGES + (config.isEmpty() ? "" : "," + config) + "}");
        MainActivity a = AppRun.launch(intent).get();
        // Fails the test if the fragment has not appeared within 10 seconds.
        assertTrue(AppRun.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("LoginFragment") != null, 10000));
        // The condition is never true, so this call always spends the full 100 ms before the
        // fragment is returned.
        AppRun.waitFor(() -> false, 100);
        return (CheckQrFragment) a.getSupportFragmentManager().findFragmentByTag("LoginFragment");
    }

    static String text(Dialog d, int id) {
        // String.valueOf turns the view's CharSequence into a String so it can be compared with
        // expected text.
        return String.valueOf(((TextView) d.findViewById(id)).getText());
    }

    static void click(int button) {
        ((AlertDialog) AppRun.dialog()).getButton(button).performClick();
        // Called after every click with an always-true condition and no wait, before the caller
        // looks at the next dialog.
        AppRun.waitFor(() -> true, 0);
    }

    static void cameraSees(String code) throws Exception {
        // Encodes the text as a 200 by 200 QR BitMatrix, one matrix cell per pixel of the image
        // below.
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Set cells become black (0) and the others white (0xFFFFFF), giving the
                // dark-on-light picture a QR decoder expects.
                image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("frame", ".png");
        ImageIO.write(image, "png", file);
        // The camera.image setting points at the PNG written just above.
        Settings.set("camera.image", file.getPath());
    }

    @Test
    public void scanShowsResultAndResetsScanner() throws Exception {
        CheckQrFragment f = start("", null);
        shadowOf(f.requireActivity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        cameraSees("http://example.test/page");
        f.scanButton.performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null, 10000));
        assertEquals("http://example.test/page", text(AppRun.dialog(), android.R.id.message));
        // After a decode the button is back to its scan label and enabled, so the scanner has
        // reset itself while the result dialog is open.
        assertEquals(f.getString(R.string.login_btn_scan), f.scanButton.getText().toString());
        assertTrue(f.scanButton.isEnabled());
        click(DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(f.requireActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://example.test/page", open.getDataString());

        // A valid URL that no installed app opens: Open leaves the app running.
        shadowOf(f.requireActivity().getApplication()).checkActivities(true);
        // Robolectric now throws when no activity matches an intent, and the assertion below
        // checks that no activity start is recorded.
        cameraSees("about:blank");
        f.scanButton.performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null, 10000));
        click(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(f.requireActivity()).getNextStartedActivity());
        // Turned back off so later starts are recorded whether or not any activity matches them.
        shadowOf(f.requireActivity().getApplication()).checkActivities(false);

        cameraSees("plain text");
        f.scanButton.performClick();
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null, 10000));
        // Text that is not a URL gets a copy-and-continue button in place of the open action.
        assertEquals(f.getString(R.string.btn_copy_continue), ((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        ClipboardManager cm = (ClipboardManager) f.requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("plain text", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(f.getString(R.string.saved_clipboard_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scannerRunsUntilDecodedAndCameraErrorShowsDialog() throws Exception {
        CheckQrFragment f = start("", null);
        shadowOf(f.requireActivity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        f.scanButton.performClick();
        // No camera image is set, so nothing decodes and the button stays in its disabled scanning
        // state.
        assertEquals(f.getString(R.string.login_btn_scanning), f.scanButton.getText().toString());
        assertFalse(f.scanButton.isEnabled());
        f.resetScanner();
        // With camera.available set to false, the next scan shows an error dialog in place of the
        // scanner.
        Settings.set("camera.available", "false");
        f.scanButton.performClick();
        assertEquals("Camera not available", text(AppRun.dialog(), android.R.id.message));
    }

    @Test
    public void checkFlowWithCodeRunsToFinishedAndCloses() throws Exception {
        // The two intent extras give the code to check and ask for the activity to close when the
        // flow ends, and processWait 50 keeps the waits short.
        CheckQrFragment f = start("\"processWait\":50", new Intent().putExtra("myData-code", "CODE-1").putExtra("myData-closeOnFinish", true));
        Dialog preview = AppRun.dialog();
        assertEquals("CODE-1", text(preview, R.id.dialogCheckQrCode));
        // The preview dialog shows the code as text and as a generated QR bitmap.
        assertNotNull(((BitmapDrawable) ((ImageView) preview.findViewById(R.id.dialogCheckQrImage)).getDrawable()).getBitmap());
        click(DialogInterface.BUTTON_POSITIVE);
        // Confirming the preview first shows the wait dialog, before any progress dialog appears.
        assertEquals(f.getString(R.string.dialog_wait_title), text(AppRun.dialog(), android.R.id.message));
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null && AppRun.dialog().findViewById(R.id.dialogCheckQrProgressText) != null, 5000));
        TextView progress = AppRun.dialog().findViewById(R.id.dialogCheckQrProgressText);
        assertTrue(progress.getText().toString().startsWith("Model "));
        // The progress text moves from the first template to the fourth, "Code %s" filled with
        // CODE-1, and the test allows up to 15 seconds for it.
        assertTrue(AppRun.waitFor(() -> progress.getText().toString().equals("Code CODE-1"), 15000));
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null && AppRun.dialog().findViewById(R.id.dialogCheckQrProgressText) == null, 8000));
        // Here the last-step dialog shows the app's built-in _safe string rather than the "Last
        // step" text from messages.
        assertEquals(f.getString(R.string.process_laststep_dialog_text_safe), text(AppRun.dialog(), android.R.id.message));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Done", text(AppRun.dialog(), R.id.dialogCheckQrResultText));
        click(DialogInterface.BUTTON_POSITIVE);
        // Because of the closeOnFinish extra, closing the result dialog finishes the activity.
        assertTrue(f.requireActivity().isFinishing());
    }

    @Test
    public void waitDialogOnlyWithCtLowerAndBeforeWaitFinished() throws Exception {
        CheckQrFragment f = start("\"ctLower\":0,\"processWait\":50", null);
        // This config only sets ctLower to 0, so ctLowerEnabled is still false and no dialog
        // opens.
        f.startWaitDialog();
        assertNull(AppRun.dialog());
        f.ctLowerEnabled = true;
        f.waitFinished = true;
        // Even with ctLowerEnabled set, an already finished wait keeps the dialog from opening.
        f.startWaitDialog();
        assertNull(AppRun.dialog());
        f.waitFinished = false;
        f.startWaitDialog();
        assertEquals(f.getString(R.string.dialog_wait_title), text(AppRun.dialog(), android.R.id.message));
        // The wait dialog closes on its own within 2 seconds and marks the wait as finished.
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() == null, 2000));
        assertTrue(f.waitFinished);
    }

    @Test
    public void safeModeForcesIncOffAndCrossPromotionOpensStore() throws Exception {
        // The config enables inc, but with smEnabled at 1 the fragment reads incEnabled as false.
        CheckQrFragment f = start("\"smEnabled\":1,\"incEnabled\":1,\"crossPromotion\":\"com.promo.app\",\"forceCross\":0", null);
        assertFalse(f.incEnabled);
        f.showCheckResultDialog(true);
        // This result dialog uses "Last step" from the messages config and has a negative button
        // as well.
        assertEquals("Last step", text(AppRun.dialog(), android.R.id.message));
        assertNotNull(((AlertDialog) AppRun.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        click(DialogInterface.BUTTON_POSITIVE);
        // The crossPromotion package gets a market details page, and the result dialog opens after
        // it.
        assertEquals("market://details?id=com.promo.app", shadowOf(f.requireActivity()).getNextStartedActivity().getDataString());
        assertTrue(AppRun.waitFor(() -> AppRun.dialog() != null, 5000));
        assertEquals("Done", text(AppRun.dialog(), R.id.dialogCheckQrResultText));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.promo.app";
        shadowOf(f.requireActivity().getPackageManager()).installPackage(installed);
        // Once the promoted package is installed, launchCrossPromoApp goes straight to the result
        // dialog and no activity start is recorded.
        f.launchCrossPromoApp();
        assertEquals("Done", text(AppRun.dialog(), R.id.dialogCheckQrResultText));
        assertNull(shadowOf(f.requireActivity()).getNextStartedActivity());
    }

    @Test
    public void adCloseContinuesTheFlowAndAFailureMarksItPending() throws Exception {
        CheckQrFragment f = start("\"smEnabled\":0,\"admobId\":\"app\",\"admobId_interstitial\":\"int\"", null);
        shadowOf(f.requireActivity().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Waits up to 5 seconds for the ad manager to report the network named "admob" as ready,
        // so the scan click is met by an interstitial.
        assertTrue(AppRun.waitFor(() -> "admob".equals(MyApplication.getInstance().getAdManager().getReadyNetwork()), 5000));
        f.scanButton.performClick();
        AppRun.waitFor(() -> true, 0);
        // The scan click led to the ad, not to the scanner, so the button is still enabled.
        assertTrue(f.scanButton.isEnabled());
        Settings.set("admob.fill", "false");
        // admob.fill is set to false first, and then the ad's view tagged "close" is clicked.
        AppRun.dialog().getWindow().getDecorView().findViewWithTag("close").performClick();
        AppRun.waitFor(() -> true, 0);
        assertEquals(f.getString(R.string.login_btn_scanning), f.scanButton.getText().toString());
        assertFalse(f.canProceed);
        // Closing the ad still starts scanning, but the flow is blocked from going on and is
        // marked as waiting on cross promotion.
        assertTrue(f.crossPromoPending);
    }
}
