/*
 * Serializable contract for enabling Bluetooth and, from API 31, requesting its permission; each
 * call reports back through a success or an error function.
 */
package at.privatra.sdk.ui.features.provider;

import androidx.annotation.RequiresApi;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public interface BCUiBluetoothProvider extends Serializable {

    void requestBluetooth(Function0<Unit> success, Function1<? super Throwable, Unit> error);

    @RequiresApi(31)
    void requestBluetoothPermission(Function0<Unit> success, Function1<? super Throwable, Unit> error);
}
