/*
 * Builds the offline privacy screen in code: onCreateView returns one centered TextView with the
 * offline privacy text and 48 pixels of padding on every side, without inflating any layout.
 */
package app.qrcheck;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import free.qr.code.reader.barcode.scanner.v3.R;

/** Shown instead of the app when the privacy terms must be read online and there is no network. */
public class PrivacyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setGravity(Gravity.CENTER);
        text.setPadding(48, 48, 48, 48);
        text.setText(R.string.privacy_offline_text);
        return text;
    }
}
