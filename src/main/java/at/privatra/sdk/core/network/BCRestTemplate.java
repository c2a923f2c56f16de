package at.privatra.sdk.core.network;

/**
 * Main interface for executing web service requests in the SDK.
 * Use the nested builder to create an implementation instance.
 */
public interface BCRestTemplate {

	/**
	 * Cancels a running request with the same URL as the given one.
	 * 
	 * @param request
	 *            The {@link BCRestRequest} to cancel.
	 */
	public void cancelRequest(BCRestRequest request);

	/**
	 * Executes an unencrypted web service request asynchronously and returns the
	 * result on the {@code callback}. Timeout exceptions will be delivered
	 * appropriately on the
	 * {@link BCRestTemplateCallback#onError(BCRestHttpRequestException)}.
	 * 
	 * @param request
	 *            The {@link BCRestRequest} to execute.
	 * @param callback
	 *            The {@link BCRestTemplateCallback} to receive the request and
	 *            receive the {@link BCRestResponse} or {@link Exception}.
	 */
	public void request(BCRestRequest request, BCRestTemplateCallback callback);

	/**
	 * Executes an encrypted HTTP request asynchronously and returns the result on
	 * the {@code callback}. Timeout exceptions will be delivered appropriately on
	 * the {@link BCRestTemplateCallback#onError(BCRestHttpRequestException)}.
	 * 
	 * @param request
	 *            The {@link BCRestRequest} to execute.
	 * @param callback
	 *            The {@link BCRestTemplateCallback} to receive the request and
	 *            receive the {@link BCRestResponse} or {@link Exception}.
	 */
	public void requestSecure(BCRestRequest request, BCRestTemplateCallback callback);

	/**
	 * Executes an encrypted HTTP request synchronously on the calling thread.
	 * Errors are thrown as {@link BCRestHttpRequestException}.
	 * 
	 * @param request
	 *            The {@link BCRestRequest} to execute.
	 * @return The {@link BCRestResponse} from the server.
	 */
	public BCRestResponse requestSecureSync(BCRestRequest request) throws BCRestHttpRequestException;

	/**
	 * Executes an unencrypted HTTP request synchronously on the calling thread.
	 * Errors are thrown as {@link BCRestHttpRequestException}.
	 * 
	 * @param request
	 *            The {@link BCRestRequest} to execute.
	 * @return The {@link BCRestResponse} from the server.
	 */
	public BCRestResponse requestSync(BCRestRequest request) throws BCRestHttpRequestException;

	/**
	 * Executes an unencrypted HTTP request synchronously on the calling thread.
	 * Parameters will be taken from {@link BCRestRequest#getParams()} and appended
	 * to the url. Errors are thrown as {@link BCRestHttpRequestException}.
	 * 
	 * @param request
	 *            The {@link BCRestRequest} to execute.
	 * @return The {@link BCRestResponse} from the server.
	 */
	public BCRestResponse requestSyncUseUrlParams(BCRestRequest request) throws BCRestHttpRequestException;

	/**
	 * Sets the root url for this instance.
	 * 
	 * @param url
	 *            The root url.
	 */
	public void setRootUrl(String url);

	/**
	 * The environment of execution.
	 */
	public enum Environment {

		/**
		 * The log levels below are chosen by name in a switch, so reordering these constants does
		 * not change them.
		 */
		PRODUCTION, SANDBOX, STAGING;

		/**
		 * Returns the appropriate default log level for this environment.
		 * 
		 * @return int
		 */
		public int getLogLevel() {

			// PRODUCTION gets 9 and SANDBOX and STAGING get 3. BCRestTemplateImpl passes this
			// value straight to Logger.setLogLevel.
			int level = 9;

			switch (this) {
			case PRODUCTION:
				level = 9;
				break;
			case SANDBOX:
				level = 3;
				break;
			case STAGING:
				level = 3;
				break;
			// Unreachable with the three current constants. A constant added without its own case
			// falls back to 9, the PRODUCTION level.
			default:
				level = 9;
				break;
			}

			return level;
		}

	}

	/**
	 * A call back for asynchronous operations.
	 */
	public interface BCRestTemplateCallback {

		/**
		 * Notified when an {@link Exception} occurred.
		 * 
		 * @param e
		 *            The exception.
		 */
		public void onError(BCRestHttpRequestException e);

		/**
		 * Notified with the result of an executed request.
		 * 
		 * @param response
		 *            The result of the request.
		 */
		public void onResult(BCRestResponse response);
	}

	/**
	 * Builder to create a {@link BCRestTemplate} instance.
	 */
	public class Builder {

		/**
		 * Creates a non-singleton {@link BCRestTemplate} instance.
		 * 
		 * @param environment
		 *            The environment parameter influences the log level of the
		 *            {@link BCRestTemplate} instance. Logs are generally shown except
		 *            for {@link Environment#PRODUCTION}.
		 * @return {@link BCRestTemplate}
		 */
		public static BCRestTemplate create(Environment environment) {

			// Every call builds a new instance, and each construction replaces the static
			// LogUtil.logger. So the environment of the most recently created template sets
			// logging for all instances.
			BCRestTemplate instance = new BCRestTemplateImpl(environment);

			return instance;
		}
	}
}
