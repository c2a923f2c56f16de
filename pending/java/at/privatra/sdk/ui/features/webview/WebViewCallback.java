package at.privatra.sdk.ui.features.webview;

import at.privatra.sdk.ui.features.common.webview.CommonWebViewCallback;

import function.CallbackErrorHelper;
import app.callbacks.UnaryFunction;

/**
 * Adds loading, resume, progress and location-permission hooks to the common web view callback
 * contract.
 */
public interface WebViewCallback extends CommonWebViewCallback {
    void onShowLoading(boolean show);

    void onAllowResume(boolean resumeAllowed);

    void onLoadingProgressChanged(int newProgress);

    void requestLocationPermission(CallbackErrorHelper callbackErrorHelper, UnaryFunction result);
}
