/*
 * Lazily created singleton that builds the SDK's Bluetooth manager once, always for the production
 * environment. After that, further initialize calls keep the first manager and ignore the context
 * they are given.
 */
package dk.oblarel.privatra.data;

import android.content.Context;

import at.privatra.sdk.bluetooth.BCBluetoothManager;

public class BCBluetoothSDKHandler {

    private static BCBluetoothSDKHandler mInstance;
    private BCBluetoothManager mBluetoothManager;

    public static BCBluetoothSDKHandler getInstance() {
        if (mInstance == null) {
            mInstance = new BCBluetoothSDKHandler();
        }
        return mInstance;
    }

    private BCBluetoothSDKHandler() {
    }

    public void initialize(Context context) {
        if (mBluetoothManager == null) {
            mBluetoothManager = BCBluetoothManager.Instance.init(context, BCBluetoothManager.Environment.PRODUCTION);
        }
    }
}
