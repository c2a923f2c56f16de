/*
 * Base activity for the app's screens. It sets a toolbar as the action bar when the inflated
 * layout has one, fetches the shared SDK and session singletons, and keeps at most one alert
 * dialog and one progress dialog tracked at a time. Lifecycle callbacks track whether the screen
 * is in the foreground. On pause it dismisses both dialogs and writes back the screen brightness
 * that a resume read from system settings into static fields shared by every instance. Permission
 * requests go through requestPermissions, which holds a single result handler until
 * onRequestPermissionsResult reports granted or not granted.
 */
package dk.oblarel.privatra.ui.base;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import at.privatra.sdk.ui.presentation.viewservices.permission.BCUIPermissionResultHandler;

import dk.oblarel.privatra.R;
import dk.oblarel.privatra.data.BCBluetoothSDKHandler;
import dk.oblarel.privatra.data.BCSession;
import dk.oblarel.privatra.data.BCTokenSDKHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements the base behavior for all activities of this application.
 * It decides whether the toolbar is used.
  */
public class BCBaseActivity extends AppCompatActivity {

    /**
     * Only results carrying this code are handled here; any other code passes to the superclass.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Static, so every activity shares the saved reading. -1 marks a value not read yet, and each
     * pause sets both fields back to it.
     */
    private static int mBrightness = -1;
    private static int mBrightnessMode = -1;

    protected BCTokenSDKHandler mTokenSDKHandler;
    protected BCBluetoothSDKHandler mBluetoothSDKHandler;
    protected BCSession mSession;

    /**
     * Created in onCreate, which runs on the main thread, so the handler is bound to the main
     * looper.
     */
    protected Handler mUiHandler;

    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;

    /**
     * Whether the current activity that extends this class is in foreground.
     */
    protected boolean mIsActive;

    protected Toolbar mToolbar;

    private BCUIPermissionResultHandler mPermissionResultHandler;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUiHandler = new Handler();

        mTokenSDKHandler = BCTokenSDKHandler.getInstance();
        mBluetoothSDKHandler = BCBluetoothSDKHandler.getInstance();
        // Subclasses can use these three once super.onCreate returns.
        mSession = BCSession.getInstance(this);
    }

    @Override public void setContentView(final int layoutRes) {
        // Inflating without a parent lets the toolbar be found and set as the action bar before
        // the view is attached. Layouts passed to the other setContentView overloads skip this
        // step.
        final View contentView = getLayoutInflater().inflate(layoutRes, null);
        configureToolbar(contentView);

        super.setContentView(contentView);
    }

    @Override protected void onResume() {
        super.onResume();
        mIsActive = true;
        updateBrightness();
    }

    @Override protected void onPause() {
        // The dialogs are dismissed while mIsActive is still true, because dismissProgressDialog
        // only dismisses when active. Clearing the flag first would leave the progress dialog on
        // screen.
        resetBrightness();
        dismissProgressDialog();
        dismissDialog();

        mIsActive = false;
        super.onPause();
    }

    public boolean isActive() {
        return mIsActive;
    }

    private void configureToolbar(final View contentView) {
        if (useToolbar()) {
            // A layout without view_toolbar leaves mToolbar null, and no action bar is set up.
            mToolbar = contentView.findViewById(R.id.view_toolbar);
            if (mToolbar != null) {
                setSupportActionBar(mToolbar);

                // The title stays blank until a subclass calls setToolbarTitle.
                getSupportActionBar().setTitle("");
                getSupportActionBar().setDisplayHomeAsUpEnabled(isHomeAsUpEnabled());
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }
        }
    }

    /**
     * Disables the home-as-up button when the given title is the PIN header.
     *
     * @param title The title that should be displayed.
     */
    protected void setToolbarTitle(final String title) {
        getSupportActionBar().setTitle(title);
        // The comparison is by text, so any title equal to the PIN header string turns off the up
        // button. Nothing here turns it back on.
        if (title.equals(getString(R.string.header_pin))) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
    }

    /**
     * Shows a progress dialog.
     */
    protected void showProgressDialog() {
        // When the screen is not in front nothing is shown. A later call creates a new dialog or
        // reuses the existing one.
        if (mIsActive) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                // Not cancelable, so only dismissProgressDialog closes it.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setMessage(getString(R.string.progress_dialog_title));
            }
            mProgressDialog.show();
        }
    }

    /**
     * Dismisses a progress dialog.
     */
    protected void dismissProgressDialog() {
        if (mIsActive && mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        // The reference is dropped even when the screen is inactive, so the next show builds a
        // fresh dialog.
        mProgressDialog = null;
    }

    public void showNetworkErrorDialog(){
        // With a null listener, the OK button only closes the dialog.
        showDialog(getString(R.string.privatra_sdk_ui_error_no_network_connection), getString(R.string.privatra_sdk_ui_error_connect_to_network), null);
    }

    public void showNetworkErrorDialog(DialogInterface.OnClickListener onClickListener){
        showDialog(getString(R.string.privatra_sdk_ui_error_no_network_connection), getString(R.string.privatra_sdk_ui_error_connect_to_network), onClickListener);
    }

    /**
     * Shows a dialog.
     * @param title The title of the dialog.
     * @param message The message that should be displayed.
     * @param onClickListener The implementation of an {@code OnClickListener} that can be {@code null}.
     */
    protected void showDialog(final String title, final String message, final DialogInterface.OnClickListener onClickListener) {
        // No cancel listener means the dialog has a single OK button.
        showDialog(title, message, onClickListener, null);
    }


    protected void showDialogYesNo(final String title, final String message, final DialogInterface.OnClickListener onClickListener,
                                   final DialogInterface.OnClickListener onClickNoListener) {
        // Only one alert is tracked, so one already showing is dismissed before the new one
        // replaces it.
        if (mAlertDialog != null) {
            dismissDialog();
        }

        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes), onClickListener)
                .setNegativeButton(getString(R.string.no), onClickNoListener)
                .create();

        mAlertDialog.show();
    }

    protected void showDialog(final String title, final String message,
            final DialogInterface.OnClickListener onClickListenerOK, final DialogInterface.OnClickListener onClickListenerCancel) {
        if (mAlertDialog != null) {
            dismissDialog();
        }

        // The Cancel button is added only when a cancel listener is given. The OK listener may be
        // null.
        if(onClickListenerCancel != null){
            mAlertDialog = new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), onClickListenerOK)
                    .setNegativeButton(getString(R.string.cancel), onClickListenerCancel)
                    .create();
        }else{
            mAlertDialog = new AlertDialog.Builder(this).setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok), onClickListenerOK)
                    .create();
        }

        mAlertDialog.show();
    }

    protected void showNoNetworkDialog(final DialogInterface.OnClickListener onClickListener) {
        showDialog(getString(R.string.dialog_no_network_title),
                getString(R.string.dialog_no_network_message),
                onClickListener);
    }

    /**
     * Dismisses a dialog.
     */
    protected void dismissDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
    }


    private void initBrightness(){
        try {
            ContentResolver cResolver = getContentResolver();
            // If a setting is missing, the exception leaves the unread field at -1.
            mBrightness = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS); // range: 0 - 255
            mBrightnessMode = Settings.System.getInt(cResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException ignored) {
        }
    }

    private void updateBrightness(){
        // The values are read when not yet read. resetBrightness clears them on every pause, so
        // each resume takes a fresh reading.
        if(mBrightness < 0 || mBrightnessMode < 0){
            initBrightness();
        }
    }

    private void setBrightnessToMax(){
        setBrightness(255, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    private void resetBrightness() {
        // Writes the values read on resume back to the system before clearing them.
        setBrightness(mBrightness, mBrightnessMode);
        mBrightness = -1;
        mBrightnessMode = -1;
    }

    private void setBrightness(int brightnessInRange, int brightnessMode){
        // Without WRITE_SETTINGS access on Marshmallow and later, nothing is changed.
        if(isSystemPermissionWriteSettingsGranted()) {
            try {
                final Window window = getWindow();
                // Sets both the system-wide mode and this window's brightness. Any exception is
                // swallowed, so a pause never fails here.
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, brightnessMode);
                WindowManager.LayoutParams layoutpars = window.getAttributes();
                if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                    // In automatic mode the window stops overriding and follows the system
                    // setting.
                    layoutpars.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                } else {
                    // Manual mode maps the 0-255 reading onto the window's 0-1 scale; for example,
                    // 128 gives about 0.502.
                    layoutpars.screenBrightness = (float) brightnessInRange / 255;
                }
                window.setAttributes(layoutpars);

            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Checks if the permission for the given {@code permission} has been granted.
     *
     * @param permission the android permission to be checked
     */
    private boolean isPermissionGranted(final String permission) {
        // Before Marshmallow, permissions are granted at install time, so every permission counts
        // as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, permission);
    }

    private String[] findNotGrantedPermissions(final String[] permissions) {
        final List<String> notGrantedPermissions = new ArrayList<>();
        for (final String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                notGrantedPermissions.add(permission);
            }
        }
        // Keeps the order of the input. An empty array means every permission is already held.
        return notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);
    }

    private boolean isSystemPermissionWriteSettingsGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Requests the permission on the android platform for a specific permission. Note that some
     * permissions are automatically granted in most cases (on pre Marshmallow). In this case this
     * method will immediately call on success.
     *
     * @param permissions           the android permissions to be requested
     * @param permissionResultHandler the callback implementation for androids OnRequestPermissionResult
     */
    public void requestPermissions(final String[] permissions,
            final BCUIPermissionResultHandler permissionResultHandler) {
        // Stored before the check, so the handler from the latest call receives the result and
        // replaces the handler of any earlier pending request.
        mPermissionResultHandler = permissionResultHandler;
        final String[] notGrantedPermissions = findNotGrantedPermissions(permissions);
        if (notGrantedPermissions.length == 0) {
            if (mPermissionResultHandler != null) {
                mPermissionResultHandler.granted();
            }
        } else {
            // Only the missing permissions are requested. The answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, notGrantedPermissions, PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {

                // An empty result array, which the platform delivers when the request is
                // cancelled, counts as not granted.
                if (grantResults.length <= 0) {
                    if (mPermissionResultHandler != null) {
                        mPermissionResultHandler.notGranted();
                    }
                    return;
                }

                // A single denial decides the outcome: for results [GRANTED, DENIED] the handler
                // gets notGranted and granted is never called.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        if (mPermissionResultHandler != null) {
                            mPermissionResultHandler.notGranted();
                        }
                        return;
                    }
                }

                if (mPermissionResultHandler != null) {
                    mPermissionResultHandler.granted();
                }
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Determines whether the {@code setDisplayHomeAsUpEnabled} should be enabled.
     *
     * @return {@code true} in case the method should be enabled else {@code false}
     */
    protected boolean isHomeAsUpEnabled() {
        // Read once when the toolbar is configured. A subclass returns false to hide the up arrow.
        return true;
    }

    /**
     * Determines whether a toolbar should be used.
     *
     * @return {@code true} in case the toolbar should be used else {@code false}
     */
    protected boolean useToolbar() {
        // A subclass returns false to skip toolbar setup entirely, which leaves mToolbar null.
        return true;
    }
}
