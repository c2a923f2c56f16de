package at.privatra.sdk.ui.features.provider;

import androidx.annotation.RequiresApi;

import java.io.Serializable;

import function.CallbackErrorHelper;
import app.callbacks.UnaryFunction;

public interface BCUiBluetoothProvider extends Serializable {

    void requestBluetooth(CallbackErrorHelper callbackErrorHelper, UnaryFunction result);

    /**
     * Must only be called on API level 31 or higher, where Bluetooth needs a runtime permission.
     */
    @RequiresApi(31)
    void requestBluetoothPermission(CallbackErrorHelper callbackErrorHelper, UnaryFunction result);
}
