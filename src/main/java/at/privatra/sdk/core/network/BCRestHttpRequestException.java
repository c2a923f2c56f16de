package at.privatra.sdk.core.network;

/**
 * Thrown when an HTTP request fails: the error code is the HTTP status of the response, or -1
 * when no response was received.
 */
public class BCRestHttpRequestException extends Exception {

	public final int errorCode;

	public BCRestHttpRequestException(String message) {
		this(-1, message);
	}

	public BCRestHttpRequestException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
