package at.privatra.sdk.bluetooth;

import java.io.IOException;

/**
 * Exception generated in case of bluetooth errors.
 */
public class BluetoothException extends IOException {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1968240298684031425L;

    /**
     * @param message the detail message
     */
    public BluetoothException(String message) {
        // As an IOException, callers can handle Bluetooth failures together with other I/O errors.
        super(message);
    }

}
