/*
 * Turns a request into a URL, an optional JSON body and headers, then runs the blocking
 * HttpURLConnection exchange on a shared pool while the caller waits on its Future. execute builds
 * the URL with buildUrl and buildQuery, keeps the Future in runningRequests while it waits, and
 * maps failures to BCRestHttpRequestException. send configures TLS, timeouts, headers and body,
 * and read drains the reply. runningRequests is guarded by synchronizing on the map itself.
 */
package httpclient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.core.network.BCRestSSLSocketFactory;

/**
 * Sends a {@link BCRestRequest} over HttpURLConnection: the URL is the root URL joined with the
 * request's path; the parameters go as a JSON body or URL-encoded in the query, as the caller
 * says (a GET has no body, so its parameters always go in the query). A secure request presents
 * the client certificate named by the request's certificate spec. Any HTTP status is returned as
 * a response; only a failure to talk to the server throws.
 */
public class HttpRequestUtil {

	/**
	 * Used as both the connect and the read timeout, so each phase may take up to 30 seconds.
	 */
	public static final int TIMEOUT_MILLIS = 30000;

	/**
	 * Requests in flight, by the request's URL, so that they can be cancelled.
	 */
	public static final HashMap<String, Future<BCRestResponse>> runningRequests = new HashMap<>();

	/**
	 * A cached pool creates threads as concurrent calls need them and reuses idle ones; execute
	 * still blocks its caller until the send finishes.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * When null, send leaves the HTTPS connection's own socket factory in place, so the spec's
	 * client certificate is not used.
	 */
	public BCRestSSLSocketFactory socketFactory;

	/**
	 * Joins root URL and path with one "/" between them.
	 */
	public static String buildUrl(String rootUrl, String path) {
		if (rootUrl == null || rootUrl.isEmpty()) {
			return path;
		}
		if (path == null || path.isEmpty()) {
			return rootUrl;
		}
		boolean rootSlash = rootUrl.endsWith("/");
		boolean pathSlash = path.startsWith("/");
		if (rootSlash && pathSlash) {
			return rootUrl + path.substring(1);
		}
		return rootSlash || pathSlash ? rootUrl + path : rootUrl + "/" + path;
	}

	/**
	 * "k1=v1&k2=v2", URL-encoded as UTF-8; a null value gives "k=".
	 */
	public static String buildQuery(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// Keys and values pass through URLEncoder, so {"a b": null, "c": 1} gives
				// "a+b=&c=1"; order follows the map's iteration, which execute's LinkedHashMap
				// keeps as inserted.
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
				if (entry.getValue() != null) {
					sb.append(URLEncoder.encode(entry.getValue().toString(), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
		return sb.toString();
	}

	public BCRestResponse execute(final BCRestRequest request, String rootUrl, final boolean secure,
			boolean paramsInBody) throws BCRestHttpRequestException {
		LinkedHashMap<String, Object> params = request.getParams();
		boolean hasParams = params != null && !params.isEmpty();
		// All three must hold; a GET, or paramsInBody false, moves the parameters to the query.
		final boolean sendBody = hasParams && paramsInBody && request.getMethod() != BCRestRequestMethod.GET;
		String url = buildUrl(rootUrl, request.getUrl());
		if (hasParams && !sendBody) {
			// Appends with "&" when the URL already has a query, e.g. "/x?a=1" with {b: 2} becomes
			// "/x?a=1&b=2".
			url = url + (url.contains("?") ? "&" : "?") + buildQuery(params);
		}
		final String body = sendBody ? new JSONObject(params).toString() : null;
		final String target = url;
		// The key is the request's path before joining and query, so concurrent requests with the
		// same path share one slot and the later put replaces the earlier.
		String key = request.getUrl();
		Future<BCRestResponse> future = EXECUTOR.submit(new Callable<BCRestResponse>() {
			@Override
			public BCRestResponse call() throws Exception {
				return send(request, target, secure, body);
			}
		});
		synchronized (runningRequests) {
			runningRequests.put(key, future);
		}
		try {
			return future.get();
		} catch (CancellationException e) {
			throw new BCRestHttpRequestException("Request canceled: " + key);
		} catch (InterruptedException e) {
			// Cancelling with interruption stops the worker, and the interrupt flag is set again
			// so the caller's thread still sees it.
			future.cancel(true);
			Thread.currentThread().interrupt();
			throw new BCRestHttpRequestException("Request interrupted: " + key);
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof BCRestHttpRequestException) {
				throw (BCRestHttpRequestException) cause;
			}
			throw new BCRestHttpRequestException(String.valueOf(cause.getMessage()));
		} finally {
			synchronized (runningRequests) {
				// Removes the entry only while it is still this call's Future, so an earlier
				// same-path request finishing does not drop a later one still running.
				if (runningRequests.get(key) == future) {
					runningRequests.remove(key);
				}
			}
		}
	}

	private BCRestResponse send(BCRestRequest request, String url, boolean secure, String body) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Only HTTPS connections get a factory: the spec's client-certificate factory when
			// secure, otherwise the default one.
			if (connection instanceof HttpsURLConnection && socketFactory != null) {
				((HttpsURLConnection) connection).setSSLSocketFactory(secure
						? socketFactory.getSSLSocketFactory(request.getCertificateSpec())
						: socketFactory.getDefaultSSLSocketFactory());
			}
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setUseCaches(false);
			connection.setRequestMethod(request.getMethod().name());
			if (request.getHeaders() != null) {
				for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
					if (header.getValue() != null) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
				}
			}
			if (body != null) {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				// Set after the caller's headers, so it replaces any Content-Type they gave.
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				connection.setDoOutput(true);
				// Sends a Content-Length of the UTF-8 byte count; it must be set before
				// getOutputStream is called.
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream out = connection.getOutputStream();
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			int code = connection.getResponseCode();
			// Status 400 and above read the error stream, which may be null and then gives a null
			// body; the status is still returned, not thrown.
			InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String responseBody = in == null ? null : read(in);
			Map<String, List<String>> headers = connection.getHeaderFields();
			return new BCRestResponse(code, connection.getResponseMessage(), responseBody, headers);
		} finally {
			connection.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
