package at.privatra.sdk.ui.features.provider;

import java.io.Serializable;

import function.CallbackErrorHelper;
import app.callbacks.UnaryFunction;

/**
 * Extends Serializable, so implementations and their fields must be serializable too.
 */
public interface BCUiCameraProvider extends Serializable {
    void requestCameraPermission(CallbackErrorHelper callbackErrorHelper, UnaryFunction result);
}
