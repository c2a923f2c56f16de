/*
 * Keeps one request in flight in a single shared instance: the permissions asked, the callback and
 * the settings-dialog texts stay stored until a permission result or a return from the settings
 * ends the request. finish clears the request, so a late result after that is no longer claimed.
 * The two request codes tell a permission result from a return from the settings page.
 */
package at.privatra.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions on behalf of a fragment. A rationale dialog (first title and message)
 * comes before the system prompt when the system asks for one; after a permanent denial a second
 * dialog (second title and message) leads to the app's settings. The fragment hands its results
 * back through {@link #handlePermissionsResult} and {@link #handleActivityResult}.
 */
public class PermissionManager {

    /**
     * The fragment must pass its results with these codes; both handlers ignore any other code.
     */
    static final int REQUEST_CODE_PERMISSIONS = 4711;
    static final int REQUEST_CODE_SETTINGS = 4712;

    /**
     * With one instance, a second request before the first ends replaces the first callback, which
     * then never gets an answer.
     */
    private static PermissionManager instance;

    private String[] pendingPermissions;
    private PermissionCallback pendingCallback;
    private String[] settingsTexts;

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public void requestPermission(Fragment fragment, String permission, PermissionCallback callback,
            String rationaleTitle, String rationaleMessage, String settingsTitle, String settingsMessage) {
        requestPermissions(fragment, new String[]{permission}, callback, rationaleTitle, rationaleMessage,
                settingsTitle, settingsMessage);
    }

    public void requestPermissions(final Fragment fragment, String[] permissions, PermissionCallback callback,
            String rationaleTitle, String rationaleMessage, String settingsTitle, String settingsMessage) {
        final String[] missing = missing(fragment.getContext(), permissions);
        if (missing.length == 0) {
            callback.onGranted();
            return;
        }
        // The full list is kept, not only the missing permissions, so the return from the settings
        // checks all of them again.
        pendingPermissions = permissions;
        pendingCallback = callback;
        settingsTexts = new String[]{settingsTitle, settingsMessage};
        // The rationale dialog needs a non-empty title, a BCFragmentBase to show it on, and the
        // system asking for a rationale for at least one missing permission; otherwise the system
        // prompt comes at once.
        if (!TextUtils.isEmpty(rationaleTitle) && fragment instanceof BCFragmentBase && showRationale(fragment, missing)) {
            ((BCFragmentBase) fragment).showAlert(-1, rationaleTitle, rationaleMessage,
                    fragment.getString(R.string.privatra_sdk_ui_button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The system prompt only follows the OK button; the dialog is given no
                            // second button.
                            fragment.requestPermissions(missing, REQUEST_CODE_PERMISSIONS);
                        }
                    }, null, null);
        } else {
            fragment.requestPermissions(missing, REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * @return true when the result belongs to a request of this manager
     */
    public boolean handlePermissionsResult(final Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE_PERMISSIONS || pendingCallback == null) {
            return false;
        }
        // An empty result array, as from an interrupted request, counts as denied; otherwise one
        // non-granted entry is enough, so [GRANTED, DENIED] gives false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The settings dialog appears only when no permission in the result still allows a
        // rationale and a settings title was given; otherwise the denial is reported at once.
        if (granted) {
            finish(true);
        } else if (fragment instanceof BCFragmentBase && settingsTexts != null && !TextUtils.isEmpty(settingsTexts[0])
                && !showRationale(fragment, permissions)) {
            // denied for good: only the settings can grant it now
            ((BCFragmentBase) fragment).showAlert(-1, settingsTexts[0], settingsTexts[1],
                    fragment.getString(R.string.privatra_sdk_ui_permission_dialog_open_settings),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", fragment.requireContext().getPackageName(), null));
                            // The result of this activity comes back with REQUEST_CODE_SETTINGS
                            // and is handled by handleActivityResult.
                            fragment.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
                        }
                    },
                    fragment.getString(R.string.privatra_sdk_ui_permission_dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish(false);
                        }
                    });
        } else {
            finish(false);
        }
        // The result is claimed even while the settings dialog is still open; the callback then
        // fires from that dialog's buttons or the settings return.
        return true;
    }

    /**
     * Back from the settings: the permissions are checked again.
     *
     * @return true when the result belongs to a request of this manager
     */
    public boolean handleActivityResult(Activity activity, int requestCode) {
        if (requestCode != REQUEST_CODE_SETTINGS || pendingCallback == null) {
            return false;
        }
        // Only a full grant of every requested permission counts as granted.
        finish(missing(activity, pendingPermissions).length == 0);
        return true;
    }

    private void finish(boolean granted) {
        PermissionCallback callback = pendingCallback;
        // The pending state is cleared before the callback runs, so a callback that starts a new
        // request keeps that request's state.
        pendingCallback = null;
        pendingPermissions = null;
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    private static boolean showRationale(Fragment fragment, String[] permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    private static String[] missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Permissions keep their order; an empty input gives an empty array.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }
}
