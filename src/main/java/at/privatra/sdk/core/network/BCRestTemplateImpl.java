/*
 * Implements BCRestTemplate over one HttpRequestUtil per instance and a mutable rootUrl that every
 * request is resolved against. Synchronous methods call executeRequest on the caller's thread and
 * differ only in the secure and paramsInBody flags; asynchronous ones run a BCRestRequestTask on
 * the shared background executor.
 */
package at.privatra.sdk.core.network;

import at.privatra.sdk.core.BCBackgroundTask;
import at.privatra.sdk.core.Logger;

import java.util.HashMap;
import java.util.concurrent.Future;

import httpclient.HttpRequestUtil;

import app.messages.LogUtil;

public final class BCRestTemplateImpl implements BCRestTemplate {

	public final HttpRequestUtil httpUtil;

	public String rootUrl;

	public BCRestTemplateImpl(Environment environment) {

		Logger logger = new Logger();
		logger.setLogLevel(environment.getLogLevel());
		// LogUtil.logger is static, so the latest constructed template sets the level for all:
		// PRODUCTION gives 9, SANDBOX and STAGING 3.
		LogUtil.logger = logger;

		this.httpUtil = new HttpRequestUtil();
		this.httpUtil.socketFactory = new BCRestSSLSocketFactory();
	}

	public final BCRestResponse executeRequest(BCRestRequest request, boolean secure, boolean paramsInBody)
			throws BCRestHttpRequestException {

		BCRestResponse response;

		// A null request throws an unchecked RuntimeException outside the try, so it is not
		// converted to BCRestHttpRequestException.
		if (request == null) {
			throw new RuntimeException("BCRestRequest is null.");
		}

		try {

			response = this.httpUtil.execute(request, this.rootUrl, secure, paramsInBody);

		} catch (Exception e) {

			if (e instanceof BCRestHttpRequestException) {
				throw (BCRestHttpRequestException) e;
			} else {
				throw new BCRestHttpRequestException(e.getMessage());
			}
		}

		return response;
	}

	@Override
	public final void cancelRequest(BCRestRequest request) {

		String url = request.getUrl();
		// running requests are tracked by their URL
		HashMap requests = HttpRequestUtil.runningRequests;

		// Entries in the static map are keyed by URL, so this interrupts whichever task is stored
		// under the request's URL and removes it; an unknown URL is ignored.
		if (requests.containsKey(url)) {
			((Future<?>) requests.get(url)).cancel(true);
			requests.remove(url);
			LogUtil.log("BCRestHttpRequestUtil", "request canceled: " + url);
		}
	}

	@Override
	public final void request(BCRestRequest request, BCRestTemplateCallback callback) {

		// The callback is checked first, so with both arguments null the callback error is thrown.
		if (callback == null) {
			throw new RuntimeException("BCRestTemplateCallback is null.");
		}

		if (request == null) {
			throw new RuntimeException("BCRestRequest is null.");
		}

		new BCRestRequestTask(this, request, false, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR,
				new Void[0]);
	}

	@Override
	public final void requestSecure(BCRestRequest request, BCRestTemplateCallback callback) {

		if (callback == null) {
			throw new RuntimeException("BCRestTemplateCallback is null.");
		}

		if (request == null) {
			throw new RuntimeException("BCRestRequest is null.");
		}

		new BCRestRequestTask(this, request, true, callback).executeOnExecutor(BCBackgroundTask.THREAD_POOL_EXECUTOR,
				new Void[0]);
	}

	@Override
	public final BCRestResponse requestSecureSync(BCRestRequest request) throws BCRestHttpRequestException {

		return executeRequest(request, true, true);
	}

	@Override
	public final BCRestResponse requestSync(BCRestRequest request) throws BCRestHttpRequestException {

		return executeRequest(request, false, true);
	}

	@Override
	public final BCRestResponse requestSyncUseUrlParams(BCRestRequest request) throws BCRestHttpRequestException {

		// Only this path passes paramsInBody false, putting parameters in the URL; the async paths
		// always use the body.
		return executeRequest(request, false, false);
	}

	@Override
	public final void setRootUrl(String rootUrl) {
		this.rootUrl = rootUrl;
	}

}
