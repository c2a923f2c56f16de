/*
 * Extends the common web view callback with a loading indicator, resume permission, progress
 * updates and a location permission request that answers through success or error functions.
 */
package at.privatra.sdk.ui.features.webview;

import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface WebViewCallback extends CommonWebViewCallback {
    void onShowLoading(boolean show);

    void onAllowResume(boolean resumeAllowed);

    void onLoadingProgressChanged(int newProgress);

    void requestLocationPermission(Function0<Unit> success, Function1<? super Throwable, Unit> error);
}
