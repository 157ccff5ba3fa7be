/*
 * Takes a code, either passed in through the intent or chosen by a button tap, through a chain of
 * dialogs: an optional one-time wait, an interstitial ad, a timed progress dialog, a result dialog
 * and a finished dialog, with a camera scanner offering open or copy actions for decoded text.
 * Remote config values read in onViewCreated decide whether the wait appears, whether a
 * cross-promotion store link is offered and whether it is offered again. The boolean fields are
 * shared between the click handlers and the ad callback, so when an ad closes, onAdClosed picks
 * the next dialog from whatever flags the handler set before calling showAd.
 */
package app.qrcheck;

import ads.manager.AdManager;

import callbacks.AdCallback;
import com.google.zxing.Result;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.MyApplication;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.CodeScanner;

import free.qr.code.reader.barcode.scanner.v3.R;

import utils.ConfigUtils;
import utils.LinkUtils;

/**
 * Host access goes through BaseFragment's getHostActivity, which supplies the action bar, message
 * strings, intent data and the getSmEnabled flag.
 */
public class CheckQrFragment extends BaseFragment {


    public CodeScanner codeScanner;
    public Button scanButton;
    /**
     * Comes from remote config, is forced false by getSmEnabled, and is ORed with checkFailed in
     * showCheckResultDialog; while it and cross promotion are both off, only the notice dialog is
     * shown.
     */
    public boolean incEnabled = false;
    /**
     * Set just before an ad is shown from a confirm step, so onAdClosed resumes with
     * continueToProcess; reset after every ad close.
     */
    public boolean canProceed = false;
    /**
     * Holds isNetworkReady for the ready network as of the last result dialog, and onAdClosed
     * reads it to reopen that dialog with a Cancel button.
     */
    public boolean checkFailed = false;
    /**
     * When true, the first confirmation passes through the wait dialog for processWaitMs before
     * the ad or progress step.
     */
    public boolean ctLowerEnabled = false;
    public String qrCode;
    public AlertDialog waitDialog;
    /**
     * Set after the first wait, so later calls to startWaitDialog go straight to
     * continueToProcess.
     */
    public boolean waitFinished = false;
    /**
     * Config package name passed through resolveInstalledPackage; used both for the priority check
     * and to open the store page.
     */
    public String crossPromoPackage;
    public String crossPromoNetworkGate;
    /**
     * When true, returning from the store brings back a dialog whose OK opens the store again.
     */
    public boolean forceCross = false;
    /**
     * Delay in milliseconds for the wait dialog, 2000 when the config has no value.
     */
    public Long processWaitMs;
    // Set when the ad listener reports a failure; cleared after the next completion.
    public boolean crossPromoPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds btnOne, wired to onConfirmClick in onViewCreated.
        return inflater.inflate(R.layout.layout_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getHostActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The callback only reads the fields below when an ad closes, which happens after they are
        // filled in here.
        setupCrossPromoListener();

        this.scanButton = view.findViewById(R.id.btnOne);
        this.scanButton.setOnClickListener(this::onConfirmClick);

        // Each flag compares the config long to 1, so any other value, for example 2, counts as
        // off; defaults leave incEnabled off and ctLower and forceCross on.
        this.incEnabled = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "incEnabled", 0L) == 1L;
        this.ctLowerEnabled = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "ctLower", 1L) == 1L;
        this.crossPromoPackage = Utils.AppHelper.resolveInstalledPackage(
                ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "crossPromotion", null),
                getHostActivity().getPackageManager());
        this.forceCross = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "forceCross", 1L) == 1L;
        this.crossPromoNetworkGate = ConfigUtils.getString(MyApplication.getInstance().getRemoteConfig(), "crossPromoOnlyAfterNetwork", null);
        this.processWaitMs = ConfigUtils.getLong(MyApplication.getInstance().getRemoteConfig(), "processWait", 2000L);

        // This override is not final: showCheckResultDialog turns incEnabled back on whenever
        // checkFailed comes out true.
        if (getHostActivity().getSmEnabled()) {
            this.incEnabled = false;
        }

        // auto-open preview dialog if intent had a code
        if (getHostActivity().getIntentData().getIntentCode() != null) {
            // A non-null qrCode makes continueToProcess show the progress dialog rather than
            // request the camera.
            this.qrCode = getHostActivity().getIntentData().getIntentCode();
            showQrPreviewDialog();
        }
    }

    /** Registers the ad listener that drives the process flow. */
    public final void setupCrossPromoListener() {
        // No callback is registered when the rewarded check fails at view creation.
        if (!MyApplication.getInstance().isRewardedReady()) return;
        MyApplication.getInstance().getAdManager().preloadInterstitials(new AdCallback() {
            @Override
            public void onAdClosed() {
                // Branch order matters: a pending confirm step wins; otherwise a ready network
                // with no load failure reopens the result dialog with Cancel. For example, an ad
                // shown from onNoticeAccepted with both flags false leads to the finished dialog.
                if (canProceed) {
                    continueToProcess();
                } else if (checkFailed && !crossPromoPending) {
                    showCheckResultFromCallback(CheckQrFragment.this, true);
                } else {
                    showFinishedFromCallback(CheckQrFragment.this);
                }
                // Both flags are cleared after every close so the next ad starts from a known
                // state.
                crossPromoPending = false;
                canProceed = false;
            }

            @Override
            public void onAdFailedToLoad() {
                crossPromoPending = true;
            }
        });
    }

    private void onConfirmClick(View view) {
        // Set before showAd so the close callback continues the flow; when showAd returns false,
        // the flow continues here directly.
        this.canProceed = true;
        if (!MyApplication.getInstance().getAdManager().showAd()) {
            continueToProcess();
        }
    }

    private void onScannerClick(View view) {
        startScanner();
    }

    /** Requests the camera when no code is set, otherwise shows the progress dialog for the code. */
    public final void continueToProcess() {
        if (getHostActivity() != null) {
            if (this.qrCode == null) {
                // The permission answer returns through onRequestPermissionsResult.
                CameraPermissions.request(this);
            } else if (!getHostActivity().isFinishing()) {
                View processView = LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_check_qr_progress, null);
                TextView progressText = processView.findViewById(R.id.dialogCheckQrProgressText);
                progressText.setText(String.format(getHostActivity().getMessages().optString("dialog_check_qr_process_1"), Utils.AppHelper.getDeviceModel()));
                AlertDialog progressDialog = new AlertDialog.Builder(getHostActivity())
                        .setTitle(R.string.dialog_check_qr_title)
                        .setView(processView)
                        .setCancelable(false)
                        .create();
                progressDialog.show();
                // The sleeps run on a separate thread so the UI stays responsive; each text change
                // is posted back with runOnUiThread.
                new Thread(() -> runProgressAnimation(progressText, progressDialog)).start();
            }
        }
    }

    /**
     * Timeline: text step 2 at 4 s, step 3 at 7 s, step 4 at 10 s, then dismissal and the result
     * dialog at 14 s.
     */
    private void runProgressAnimation(TextView progressText, AlertDialog progressDialog) {
        try {
            Thread.sleep(4000);
            getHostActivity().runOnUiThread(() -> showProgressStep2(progressText));
            Thread.sleep(3000);
            getHostActivity().runOnUiThread(() -> showProgressStep3(progressText));
            Thread.sleep(3000);
            getHostActivity().runOnUiThread(() -> showProgressStep4(progressText));
            Thread.sleep(4000);
            progressDialog.dismiss();
            getHostActivity().runOnUiThread(this::showCheckResultDefault);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showProgressStep2(TextView t) {
        t.setText(getHostActivity().getMessages().optString("dialog_check_qr_process_2"));
    }

    private void showProgressStep3(TextView t) {
        // Step 3 inserts the app name into its message; step 4 inserts the current code.
        t.setText(String.format(getHostActivity().getMessages().optString("dialog_check_qr_process_3"), Utils.AppHelper.getAppName(getHostActivity())));
    }

    private void showProgressStep4(TextView t) {
        t.setText(String.format(getHostActivity().getMessages().optString("dialog_check_qr_process_4"), qrCode));
    }

    private void showCheckResultDefault() {
        // False means no Cancel button when the result follows the timed sequence.
        showCheckResultDialog(false);
    }

    /**
     * These static helpers let callback code call the dialogs and read or write the flow flags on
     * a given fragment.
     */
    public static void showCheckResultFromCallback(CheckQrFragment f, boolean hasCancel) {
        f.showCheckResultDialog(hasCancel);
    }

    public static void continueFromCallback(CheckQrFragment f) {
        f.continueToProcess();
    }

    public static void showFinishedFromCallback(CheckQrFragment f) {
        f.showFinishedDialog();
    }

    public static boolean getCanProceed(CheckQrFragment f) {
        return f.canProceed;
    }

    public static boolean getCheckFailed(CheckQrFragment f) {
        return f.checkFailed;
    }

    public static boolean getCrossPromoPending(CheckQrFragment f) {
        return f.crossPromoPending;
    }

    public static boolean setCrossPromoPending(CheckQrFragment f, boolean v) {
        return f.crossPromoPending = v;
    }

    public static boolean setCanProceed(CheckQrFragment f, boolean v) {
        return f.canProceed = v;
    }

    public final void showCheckResultDialog(boolean hasCancel) {
        // The ready network's name feeds both the checkFailed value and the cross-promotion
        // priority check.
        String appName = MyApplication.getInstance().getAdManager().getReadyNetwork();
        this.checkFailed = MyApplication.getInstance().getAdManager().isNetworkReady(appName);
        // Once checkFailed has been true, incEnabled stays true for the life of the fragment.
        this.incEnabled = this.incEnabled || this.checkFailed;

        // Whether the store link is offered depends only on AdManager.isHigherPriority for the
        // package, the gate string and the network name.
        boolean crossPromoAvailable = AdManager.isHigherPriority(crossPromoPackage, crossPromoNetworkGate, appName);

        // With neither flag set, a notice with the safe text is shown and OK goes to
        // onNoticeAccepted; otherwise the last-step dialog's OK chooses between the store link and
        // an ad.
        if (!this.incEnabled && !crossPromoAvailable) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
            builder.setTitle(getHostActivity().getMessages().optString("process_laststep_dialog_title"));
            builder.setMessage(R.string.process_laststep_dialog_text_safe);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.ok, this::onNoticeAccepted);
            builder.create().show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
            builder.setTitle(getHostActivity().getMessages().optString("process_laststep_dialog_title"));
            builder.setMessage(getHostActivity().getMessages().optString("process_laststep_dialog_text"));
            builder.setCancelable(false);
            // crossPromoAvailable is fixed when the dialog is built, not when OK is pressed.
            builder.setPositiveButton(R.string.ok, (dialog, which) -> onLastStepOk(crossPromoAvailable, dialog, which));
            if (hasCancel) {
                builder.setNegativeButton(R.string.cancel, CheckQrFragment::ignoreClick);
            }
            builder.create().show();
        }
    }

    /**
     * Used as the Cancel listener so Cancel only closes the dialog.
     */
    public static void ignoreClick(DialogInterface dialog, int which) {
        // intentionally blank
    }

    /**
     * Logs acceptance, then shows an ad, falling back to the finished dialog when showAd returns
     * false.
     */
    private void onNoticeAccepted(DialogInterface dialog, int which) {
        if (getHostActivity() != null) {
            MyApplication.getInstance().getAnalytics().logEvent("INC_DIALOG_ACCEPTED", null);
            if (!MyApplication.getInstance().getAdManager().showAd()) {
                showFinishedDialog();
            }
        }
    }

    /**
     * Logs the same event as the notice path, so analytics does not tell the two dialogs apart.
     */
    private void onLastStepOk(boolean canShowCp, DialogInterface dialog, int which) {
        MyApplication.getInstance().getAnalytics().logEvent("INC_DIALOG_ACCEPTED", null);
        if (canShowCp) {
            launchCrossPromoApp();
        } else if (!MyApplication.getInstance().getAdManager().showAd()) {
            showFinishedDialog();
        }
    }

    /**
     * An installed package ends at the finished dialog; otherwise the store opens and, 1500 ms
     * later, showLastStepDialog decides whether to offer it again.
     */
    public final void launchCrossPromoApp() {
        if (Utils.AppHelper.isPackageInstalled(crossPromoPackage, getHostActivity().getPackageManager())) {
            showFinishedDialog();
        } else {
            LinkUtils.openStore(getHostActivity(), crossPromoPackage);
            if (getActivity() != null) {
                new Handler(Looper.getMainLooper()).postDelayed(this::showLastStepDialog, 1500);
            }
        }
    }

    private void onQrDialogOk(DialogInterface dialog, int which) {
        startWaitDialog();
    }

    public void startWaitDialog() {
        // Skipped when ctLower is off or a wait has already completed.
        if (!this.ctLowerEnabled || this.waitFinished) {
            continueToProcess();
            return;
        }
        AlertDialog.Builder builder = Utils.AppHelper.createAlertBuilder(getHostActivity());
        builder.setTitle(R.string.dialog_check_qr_title);
        builder.setMessage(getHostActivity().getString(R.string.dialog_wait_title));
        builder.setCancelable(false);
        this.waitDialog = builder.create();
        this.waitDialog.show();
        // The dialog cannot be cancelled, so it stays until onWaitFinished dismisses it after
        // processWaitMs.
        new Handler(Looper.getMainLooper()).postDelayed(this::onWaitFinished, processWaitMs);
    }

    /**
     * Mirrors onConfirmClick; waitFinished is set only after the ad or progress step has started,
     * and any exception is swallowed.
     */
    private void onWaitFinished() {
        try {
            waitDialog.dismiss();
            this.canProceed = true;
            if (!MyApplication.getInstance().getAdManager().showAd()) {
                continueToProcess();
            }
            this.waitFinished = true;
        } catch (Exception e) {
        }
    }

    private void showLastStepDialog() {
        try {
            // With forceCross on, OK calls launchCrossPromoApp again, so the store-and-dialog loop
            // repeats until the package is installed or the dialog is dismissed.
            if (forceCross) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getHostActivity().getMessages().optString("process_laststep_dialog_title"));
                builder.setMessage(getHostActivity().getMessages().optString("process_laststep_dialog_text"));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, this::onLaunchCrossPromoClick);
                builder.show();
            } else {
                showFinishedDialog();
            }
        } catch (Exception e) {
            Log.e("error", e.getLocalizedMessage());
        }
    }

    private void onLaunchCrossPromoClick(DialogInterface dialog, int which) {
        launchCrossPromoApp();
    }

    /**
     * Any exception while building or showing this dialog is ignored.
     */
    public final void showFinishedDialog() {
        try {
            View dialogView = LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_check_qr_result, null);
            TextView resultText = dialogView.findViewById(R.id.dialogCheckQrResultText);
            resultText.setText(getHostActivity().getMessages().optString("process_finished_dialog_text"));
            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
            builder.setTitle(R.string.dialog_check_qr_title);
            builder.setPositiveButton(R.string.ok, this::onFinishedDialogOk);
            builder.setView(dialogView);
            builder.show();
        } catch (Exception e) {
        }
    }

    private void onFinishedDialogOk(DialogInterface dialog, int which) {
        // Either closes the activity as the intent asked, or clears qrCode so the next
        // confirmation requests the camera.
        if (getHostActivity().getIntentData().isIntentCloseOnFinish()) {
            getHostActivity().finish();
        } else {
            this.qrCode = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handling of the camera permission result is delegated to CameraPermissions.handleResult.
        CameraPermissions.handleResult(this, requestCode, grantResults);
    }

    /**
     * The scanner is created once, from scanner_view in the host activity; if that view is absent,
     * codeScanner stays null and startScanner does nothing.
     */
    public void initScanner() {
        if (this.codeScanner == null) {
            CodeScannerView scannerView = getHostActivity().findViewById(R.id.scanner_view);
            if (scannerView != null) {
                try {
                    this.codeScanner = new CodeScanner(getHostActivity(), scannerView);
                    // postScanResult moves handling to the UI thread with runOnUiThread before the
                    // dialog is built.
                    this.codeScanner.setDecodeCallback(result -> postScanResult(result));
                    scannerView.setOnClickListener(this::onScannerClick);
                } catch (Exception e) {
                }
            }
        }
        startScanner();
    }

    private void postScanResult(Result result) {
        getHostActivity().runOnUiThread(() -> onScanResultUi(result));
    }

    private void onScanResultUi(Result result) {
        showScanResultDialog(result);
    }

    public final void showScanResultDialog(Result result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        builder.setTitle("Scan result");
        builder.setMessage(result.getText());
        builder.setCancelable(true);

        // A valid URL gets an Open button; any other text gets Copy.
        if (result.getText() != null && URLUtil.isValidUrl(result.getText())) {
            builder.setPositiveButton(R.string.btn_open, (d, which) -> openResultUrl(result, d, which));
            builder.setNegativeButton(R.string.cancel, null);
        } else {
            builder.setPositiveButton(R.string.btn_copy_continue, (d, which) -> copyResultToClipboard(result, d, which));
            builder.setNegativeButton(R.string.cancel, null);
        }

        if (!getHostActivity().isFinishing()) {
            builder.show();
        }
        // The camera is released and the button restored as soon as the dialog is built, whether
        // or not it was shown.
        resetScanner();
    }

    private void openResultUrl(Result result, DialogInterface dialog, int which) {
        try {
            getHostActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(result.getText())));
        } catch (ActivityNotFoundException e) {
            Log.e("error", e.getLocalizedMessage());
        }
    }

    private void copyResultToClipboard(Result result, DialogInterface dialog, int which) {
        ClipboardManager cm = (ClipboardManager) getHostActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("code", result.getText()));
        Toast.makeText(getActivity(), R.string.saved_clipboard_toast, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the code as text and as a generated bitmap; OK leads to startWaitDialog.
     */
    public void showQrPreviewDialog() {
        if (getHostActivity() != null) {
            View dialogView = LayoutInflater.from(getHostActivity()).inflate(R.layout.dialog_check_qr, null);
            ((TextView) dialogView.findViewById(R.id.dialogCheckQrCode)).setText(qrCode);
            ((ImageView) dialogView.findViewById(R.id.dialogCheckQrImage))
                    .setImageBitmap(Utils.AppHelper.generateQrBitmap(qrCode));

            AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
            builder.setTitle(R.string.dialog_check_qr_title);
            builder.setPositiveButton(R.string.dialog_check_qr_btn, this::onQrDialogOk);
            builder.setView(dialogView);
            builder.show();
        }
    }

    public final void startScanner() {
        if (this.codeScanner != null) {
            try {
                this.codeScanner.startPreview();
                // The button stays disabled until resetScanner restores it.
                this.scanButton.setText(R.string.login_btn_scanning);
                this.scanButton.setEnabled(false);
            } catch (Exception e) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
                builder.setTitle(R.string.error);
                builder.setMessage("Camera not available");
                builder.setPositiveButton(R.string.ok, null);
                builder.show();
            }
        }
    }

    public final void resetScanner() {
        if (this.codeScanner != null) {
            this.codeScanner.releaseResources();
        }
        if (this.scanButton != null) {
            this.scanButton.setText(R.string.login_btn_scan);
            this.scanButton.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        // Releasing the scanner here frees the camera whenever the fragment is paused.
        resetScanner();
        super.onPause();
    }
}
