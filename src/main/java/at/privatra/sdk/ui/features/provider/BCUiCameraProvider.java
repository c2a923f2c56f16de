/*
 * Serializable contract for requesting camera permission, reporting the outcome through a success
 * or an error function.
 */
package at.privatra.sdk.ui.features.provider;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface BCUiCameraProvider extends Serializable {
    void requestCameraPermission(Function0<Unit> success, Function1<? super Throwable, Unit> error);
}
