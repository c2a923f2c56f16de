package at.privatra.sdk.bluetooth;

/**
 * Switch index of a BluetoothHelper connection state (1 to 6, see GattStateNames): the state's
 * position counted from 0.
 */
public final class ConnectionStateCategory {

    public static int indexOf(int state) {
        return state - 1;
    }
}
