/*
 * Exception that carries the numeric error code and message from a server reply; both are fixed at
 * construction.
 */
package at.privatra.sdk.bluetooth;

public class BCRestPrisaNoStatusRestException extends BluetoothException {

    public final int errorCode;

    public BCRestPrisaNoStatusRestException(int errorCode, String message) {
        super(message);

        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
