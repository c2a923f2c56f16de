package at.privatra.sdk.core.network;

/**
 * The HTTP method of a {@link BCRestRequest}; the name is sent as is.
 */
public enum BCRestRequestMethod {
	GET, POST, PUT, DELETE
}
