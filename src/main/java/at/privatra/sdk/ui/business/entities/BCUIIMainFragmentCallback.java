package at.privatra.sdk.ui.business.entities;

import at.privatra.sdk.token.BCNotificationType;

/**
 * What the hosting app hears from the main fragment: toolbar overrides, errors, notifications,
 * resets, and the sound and vibration settings it holds.
 */
public interface BCUIIMainFragmentCallback {
    void overrideNavigation(String title, BCUIINavigationItem leftItem, BCUIINavigationItem rightItem);

    void resetNavigation();

    void onError(Exception exception);

    void onReceiveNotification(long identifier, String title, String message, boolean isError, BCNotificationType notificationType);

    void onReset();

    boolean isSound();

    boolean isVibration();
}
