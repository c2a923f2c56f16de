package at.privatra.sdk.ui;

/**
 * Answer to a {@link PermissionManager} request.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
