package at.privatra.sdk.core.network;

import java.util.List;
import java.util.Map;

/**
 * Bean class reflecting an HTTP response of a server.
 */
public class BCRestResponse {

	/**
	 * Code and message are fixed at construction; body and header stay mutable and remain null
	 * when the two-argument constructor is used.
	 */
	public final int responseCode;
	public final String responseMessage;
	public String responseBody;
	public Map<String, List<String>> responseHeader;

	/**
	 * Constructs an HTTP response while the body and the header might be empty.
	 * 
	 * @param responseCode
	 *            The HTTP response code.
	 * @param responseMessage
	 *            The HTTP response message.
	 */
	public BCRestResponse(int responseCode, String responseMessage) {
		super();
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	/**
	 * Constructs an HTTP response.
	 * 
	 * @param responseCode
	 *            The HTTP response code.
	 * @param responseMessage
	 *            The HTTP response message.
	 * @param responseBody
	 *            The body of the HTTP response.
	 * @param responseHeader
	 *            The header of the HTTP response.
	 */
	public BCRestResponse(int responseCode, String responseMessage, String responseBody,
			Map<String, List<String>> responseHeader) {

		// Delegates so the final fields are assigned in one place only.
		this(responseCode, responseMessage);
		this.responseBody = responseBody;
		this.responseHeader = responseHeader;
	}

	/**
	 * Access to the response body of the HTTP response.
	 * 
	 * @return String or <code>null</code>
	 */
	public String getResponseBody() {

		return responseBody;
	}

	/**
	 * Access to the response code of the HTTP response.
	 * 
	 * @return int
	 */
	public int getResponseCode() {

		return responseCode;
	}

	/**
	 * Access to the response header of the HTTP response.
	 * 
	 * @return Map<String, List<String>> or <code>null</code>
	 */
	public Map<String, List<String>> getResponseHeader() {

		return responseHeader;
	}

	/**
	 * Access to the entries of the response header of the HTTP response.
	 * 
	 * @param key
	 *            the HTTP response header key.
	 * @return List<String> or <code>null</code>
	 */
	public List<String> getResponseHeaderEntry(String key) {

		// Null is returned for a missing header map, a missing key, or a key mapped to null, so
		// callers cannot tell these cases apart.
		List<String> value = null;

		// The null check covers responses built without headers, so no NullPointerException is
		// thrown for them.
		if (this.responseHeader != null && this.responseHeader.containsKey(key)) {
			value = this.responseHeader.get(key);
		}

		return value;
	}

	/**
	 * Access to the response message of the HTTP response.
	 * 
	 * @return String
	 */
	public String getResponseMessage() {

		return responseMessage;
	}

	/**
	 * Sets the response body of the HTTP response.
	 * 
	 * @param responseBody
	 */
	public void setResponseBody(String responseBody) {

		this.responseBody = responseBody;
	}

	/**
	 * Sets the response header of the HTTP response.
	 * 
	 * @param responseHeader
	 */
	public void setResponseHeader(Map<String, List<String>> responseHeader) {

		this.responseHeader = responseHeader;
	}
}
