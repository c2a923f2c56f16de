/*
 * Runs one HTTP request for a BCRestTemplateImpl as a background task. handleBackground sends it
 * through the template's HttpRequestUtil, handleResult passes the BCRestResponse to the optional
 * callback, and handleError logs the failure and hands the callback a BCRestHttpRequestException.
 */
package at.privatra.sdk.core.network;

import at.privatra.sdk.core.BCBackgroundTask;

import app.messages.LogUtil;

/**
 * {@link BCBackgroundTask} to run an HTTP request in the background by the
 * {@link BCRestTemplate}.
 */
public final class BCRestRequestTask extends BCBackgroundTask  {

	public final BCRestTemplate.BCRestTemplateCallback callback;
	public final BCRestRequest request;
	public final boolean secure;
	public final BCRestTemplateImpl template;

	public BCRestRequestTask(BCRestTemplateImpl template, BCRestRequest request, boolean secure,
			BCRestTemplate.BCRestTemplateCallback callback) {

		super();
		this.template = template;
		this.request = request;
		this.secure = secure;
		this.callback = callback;
	}

	@Override
	public final Object handleBackground(Object[] args) throws BCRestHttpRequestException {

		BCRestResponse response;

		// rootUrl is read from the template when the task runs, not when it is built, and
		// parameters always go in the body (last argument true).
		response = this.template.httpUtil.execute(this.request, this.template.rootUrl, this.secure, true);

		return response;
	}

	@Override
	public final void handleError(Exception e) {

		String message = e.getMessage();

		LogUtil.logger.e("BCRestTemplate", message);

		if (this.callback != null) {

			// A foreign exception is wrapped keeping only its message; its type and cause are
			// dropped.
			if (e instanceof BCRestHttpRequestException) {
				this.callback.onError((BCRestHttpRequestException) e);
			} else {
				this.callback.onError(new BCRestHttpRequestException(e.getMessage()));
			}

		}
	}

	@Override
	public final void handleResult(Object result) {

		BCRestResponse response = (BCRestResponse) result;

		if (this.callback != null) {
			this.callback.onResult(response);
		}
	}
}
