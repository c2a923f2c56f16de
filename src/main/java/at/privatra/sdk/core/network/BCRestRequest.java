package at.privatra.sdk.core.network;

import java.util.LinkedHashMap;

/**
 * Bean class reflecting an HTTP request to a server.
 */
public class BCRestRequest {

	/**
	 * The maps are kept by reference, not copied, so later changes by the caller show in this
	 * request. LinkedHashMap keeps insertion order, so headers and params are iterated in the
	 * order they were put.
	 */
	public final BCRestRequestCertificateSpec certificateSpec;
	public final LinkedHashMap<String, String> headers;
	public final BCRestRequestMethod method;
	public final LinkedHashMap<String, Object> params;
	public final String url;

	/**
	 * Constructs an HTTP request without a {@link BCRestRequestCertificateSpec}.
	 * 
	 * @param url
	 *            The server endpoint to call for the HTTP request.
	 * @param method
	 *            The type of HTTP request to execute.
	 * @param headers
	 *            The headers to send along.
	 * @param params
	 *            The parameters to send along.
	 */
	public BCRestRequest(String url, BCRestRequestMethod method, LinkedHashMap<String, String> headers,
			LinkedHashMap<String, Object> params) {

		// A null spec means no client certificate; BCRestSSLSocketFactory then logs that and
		// builds no key managers.
		this(url, method, headers, params, null);
	}

	/**
	 * Constructs an HTTP request with a {@link BCRestRequestCertificateSpec}.
	 * 
	 * @param url
	 *            The server endpoint to call for the HTTP request.
	 * @param method
	 *            The type of HTTP request to execute.
	 * @param headers
	 *            The headers to send along.
	 * @param params
	 *            The parameters to send along.
	 * @param certificateSpec
	 *            A {@link BCRestRequestCertificateSpec}.
	 */
	public BCRestRequest(String url, BCRestRequestMethod method, LinkedHashMap<String, String> headers,
			LinkedHashMap<String, Object> params, BCRestRequestCertificateSpec certificateSpec) {
		// Nothing is checked here, so any field may be null.
		super();
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.params = params;
		this.certificateSpec = certificateSpec;
	}

	/**
	 * Access to the {@link BCRestRequestCertificateSpec} of this request.
	 * 
	 * @return {@link BCRestRequestCertificateSpec}
	 */
	public BCRestRequestCertificateSpec getCertificateSpec() {

		return certificateSpec;
	}

	/**
	 * Access to the headers of an HTTP request.
	 * 
	 * @return LinkedHashMap<String, String>
	 */
	public LinkedHashMap<String, String> getHeaders() {

		return headers;
	}

	/**
	 * Access to the type of this HTTP request.
	 * 
	 * @return BCRestRequestMethod
	 */
	public BCRestRequestMethod getMethod() {

		return method;
	}

	/**
	 * Access to the parameters of this HTTP request.
	 * 
	 * @return LinkedHashMap<String, Object>
	 */
	public LinkedHashMap<String, Object> getParams() {

		return params;
	}

	/**
	 * Access to the URL of this HTTP request.
	 * 
	 * @return String
	 */
	public String getUrl() {

		return url;
	}

}
