/*
 * Settings screen that mirrors three session flags into switch cells and starts token SDK actions:
 * change PIN, open terms and reset. mSession, mTokenSDKHandler and mUiHandler come from
 * BCBaseActivity. The change-PIN and terms calls show a progress dialog first. Their callbacks
 * post to mUiHandler, which dismisses the dialog and then shows a message or opens the web view.
 * Reset runs synchronously and closes the screen when it succeeds.
 */
package dk.oblarel.privatra.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;

import at.privatra.sdk.token.BCTokenException;

import dk.oblarel.privatra.R;
import dk.oblarel.privatra.data.BCTokenSDKHandlerCallback;
import dk.oblarel.privatra.ui.base.BCBaseActivity;
import dk.oblarel.privatra.ui.common.BCSwitchCell;

/**
 * The host's settings: sound, vibration and fingerprint of the session, and the change PIN, terms
 * and reset actions of the token SDK.
 */
public class BCSettingsActivity extends BCBaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bc_activity_settings);
        getSupportActionBar().setTitle(R.string.header_settings);

        final BCSwitchCell sound = findViewById(R.id.settings_sound);
        sound.setValue(mSession.isSoundEnabled());
        // The listener stores whatever value the cell reports when the click is handled, so the
        // session follows the cell.
        sound.setOnClickListener(v -> mSession.setSoundEnabled(sound.getValue()));

        final BCSwitchCell vibration = findViewById(R.id.settings_vibration);
        vibration.setValue(mSession.isVibrationEnabled());
        vibration.setOnClickListener(v -> mSession.setVibrationEnabled(vibration.getValue()));

        final BCSwitchCell fingerprint = findViewById(R.id.settings_fingerprint);
        fingerprint.setValue(mSession.isFingerprintEnabled());
        fingerprint.setOnClickListener(v -> {
            mSession.setFingerprintEnabled(fingerprint.getValue());
            // Turning fingerprint off also deactivates it in the SDK; turning it on only stores
            // the flag.
            if (!fingerprint.getValue()) {
                mTokenSDKHandler.deactivateFingerprint();
            }
        });

        findViewById(R.id.settings_change_pin).setOnClickListener(v -> showChangePinDialog());
        findViewById(R.id.settings_terms).setOnClickListener(v -> openTerms());
        findViewById(R.id.settings_reset).setOnClickListener(v ->
                showDialogYesNo(getString(R.string.settings_reset), getString(R.string.settings_reset_message),
                        (dialog, which) -> reset(), null));
    }

    private void showChangePinDialog() {
        final View view = getLayoutInflater().inflate(R.layout.bc_dialog_change_pin, null);
        // Both PIN fields are read when OK is tapped, not when the dialog opens; Cancel does
        // nothing.
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_change_pin)
                .setView(view)
                .setPositiveButton(R.string.ok, (dialog, which) -> changePin(
                        ((EditText) view.findViewById(R.id.change_pin_old)).getText().toString(),
                        ((EditText) view.findViewById(R.id.change_pin_new)).getText().toString()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void changePin(String oldPin, String newPin) {
        showProgressDialog();
        // The PINs go to the SDK as UTF-8 bytes, so "1234" becomes four bytes.
        mTokenSDKHandler.changePin(oldPin.getBytes(StandardCharsets.UTF_8), newPin.getBytes(StandardCharsets.UTF_8),
                new BCTokenSDKHandlerCallback<Boolean>() {
                    @Override public void onResult(Boolean result) {
                        mUiHandler.post(() -> {
                            dismissProgressDialog();
                            // Boolean.TRUE.equals treats a null result as failure. On true, the
                            // dialog shows the change-PIN title and the settings_change_pin_done
                            // message. On false or null, it shows the error title with
                            // settings_change_pin as the message.
                            showDialog(getString(Boolean.TRUE.equals(result) ? R.string.settings_change_pin : R.string.settings_error),
                                    getString(Boolean.TRUE.equals(result) ? R.string.settings_change_pin_done : R.string.settings_change_pin), null);
                        });
                    }

                    @Override public void onError(BCTokenException exception) {
                        // showError posts to the UI handler itself, so it works from whatever
                        // thread the SDK calls back on.
                        showError(exception);
                    }
                });
    }

    private void openTerms() {
        showProgressDialog();
        mTokenSDKHandler.requestTermsOfConditionsUrl(new BCTokenSDKHandlerCallback<String>() {
            @Override public void onResult(String url) {
                mUiHandler.post(() -> {
                    dismissProgressDialog();
                    // The SDK's URL and the terms title travel to BCWebViewActivity as extras.
                    startActivity(new Intent(BCSettingsActivity.this, BCWebViewActivity.class)
                            .putExtra(BCWebViewActivity.EXTRA_URL, url)
                            .putExtra(BCWebViewActivity.EXTRA_TOOLBAR_TITLE, getString(R.string.settings_terms)));
                });
            }

            @Override public void onError(BCTokenException exception) {
                showError(exception);
            }
        });
    }

    private void reset() {
        // On true, the activity closes. On false, an error dialog shows settings_reset as its
        // message.
        if (mTokenSDKHandler.reset()) {
            finish();
        } else {
            showDialog(getString(R.string.settings_error), getString(R.string.settings_reset), null);
        }
    }

    private void showError(final BCTokenException exception) {
        // Posting lets SDK callbacks call this from any thread; it also closes the progress dialog
        // that the action opened.
        mUiHandler.post(() -> {
            dismissProgressDialog();
            showDialog(getString(R.string.settings_error), exception.getMessage(), null);
        });
    }
}
