/*
 * Builds and sends the SDK's REST calls: it picks the host, assembles the headers and checks the
 * responses. Each request method first points the shared BCRestTemplate at a host through
 * applyRootUrl. It then builds a BCRestRequest with headers from buildHeaders, sends it
 * synchronously, and passes the response to checkResponse before parsing it. The root URL lives on
 * the one template and is reset on every call, so the host set just before a request is the host
 * it goes to. The header-signature flag, certificate uuid, secret and device id are read from, and
 * partly cached on, the TokenSession.
 */
package at.privatra.sdk.token;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import at.privatra.sdk.core.network.BCRestHttpRequestException;
import at.privatra.sdk.core.network.BCRestRequest;
import at.privatra.sdk.core.network.BCRestRequestCertificateSpec;
import at.privatra.sdk.core.network.BCRestRequestMethod;
import at.privatra.sdk.core.network.BCRestResponse;
import at.privatra.sdk.core.network.BCRestTemplate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TokenHttpClient {
    public final Context context;
    public final BCTokenManager.Environment environment;
    public final BCRestTemplate restTemplate;
    public final TokenSession settings;
    /**
     * Starts null. Every request here except fetchCertificate passes it on. buildHeaders reads its
     * key alias inside a try, so while it is null the signature ends up empty rather than
     * throwing.
     */
    public BCRestRequestCertificateSpec certificateSpec = null;
    /**
     * Built by buildHeaders when it is null or 10 characters or shorter, and reused after that.
     */
    public String userAgent;
    /**
     * Sent unchanged as the X-Sdk-Host header.
     */
    public String sdkHost;
    /**
     * Its enum name is sent as X-Language, and it is DE until changed.
     */
    public BCLanguage language = BCLanguage.DE;
    public final String endpointOverride;
    public final BCDomain domain;

    public TokenHttpClient(Context context, BCTokenManager.Environment environment, String endpointOverride,
            BCDomain domain, TokenSession tokenStorage) {
        // The SDK environment maps to the template's environment by enum name, so both enums must
        // share constant names or valueOf throws IllegalArgumentException.
        this.restTemplate = BCRestTemplate.Builder.create(BCRestTemplate.Environment.valueOf(environment.name()));
        this.context = context;
        this.environment = environment;
        this.endpointOverride = endpointOverride;
        this.domain = domain;
        this.settings = tokenStorage;
        // The template starts on the CA base host, and each request method sets its own root
        // before sending.
        applyRootUrl(resolveBaseUrl());
    }

    /**
     * Accepts only 200 and 201. For any other code, the message is the "code" of the first entry
     * in the body's "errors" array. It falls back to the HTTP response message when the body is
     * not JSON, has no errors, has an empty array, or the first entry has no code. Example: a 400
     * with {"errors":[{"code":"X"}]} throws with 400 and "X", while a 500 with a plain-text body
     * throws with 500 and the response message.
     */
    public static void checkResponse(BCRestResponse response) throws BCRestHttpRequestException {
        String code;
        String errorCode;
        String message = null;
        if (response == null) {
            // A null response is reported with the code -1.
            throw new BCRestHttpRequestException(-1, "Received REST response was null.");
        }
        int responseCode = response.getResponseCode();
        if (responseCode != 200 && responseCode != 201) {
            try {
                JSONObject body = new JSONObject(response.getResponseBody());
                if (!body.isNull("errors")) {
                    JSONArray errors = body.getJSONArray("errors");
                    if (errors.length() <= 0) {
                        code = null;
                    } else {
                        JSONObject firstError = errors.getJSONObject(0);
                        if (!firstError.isNull("code")) {
                            code = firstError.getString("code");
                        } else {
                            code = null;
                        }
                    }
                    message = code;
                }
                errorCode = message;
            } catch (JSONException unused) {
                errorCode = null;
            }
            if (errorCode == null) {
                message = response.getResponseMessage();
            }
            throw new BCRestHttpRequestException(responseCode, message);
        }
    }

    /**
     * Encodes each key and value with URLEncoder in UTF-8 and joins them as "?k=v&k=v". A null
     * value gives "k=", and an empty map gives an empty string. Example: {card_id=7,
     * callback_url=null} yields "?card_id=7&callback_url=". URLEncoder turns spaces into "+".
     */
    public static String buildQuery(LinkedHashMap<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        try {
            Iterator<Map.Entry<String, Object>> it = params.entrySet().iterator();
            boolean first = true;
            while (it.hasNext()) {
                Map.Entry<String, Object> next = it.next();
                if (first) {
                    sb.append("?");
                    first = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(next.getKey(), "UTF-8"));
                sb.append("=");
                if (next.getValue() == null) {
                    sb.append("");
                } else {
                    sb.append(URLEncoder.encode(next.getValue().toString(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException unused) {
        }
        return sb.toString();
    }

    public final boolean isHeaderSignatureEnabled() {
        TokenSession settings = this.settings;
        try {
            // A locked session always reports false and leaves the cached flag untouched.
            settings.checkUnlocked();
        } catch (BCTokenException unused) {
            return false;
        }
        // The flag is cached once it was read as enabled
        if (!settings.useHeaderSignature) {
            boolean enabled;
            try {
                // The stored bytes are decrypted with the session secret, and the first byte
                // decides: nonzero means enabled. Any failure, including an empty array, counts as
                // disabled and leaves the cache false, so the value is read again on the next
                // call.
                enabled = settings.storage.storage.getDecryptedBytes("KEY_USE_HEADER_SIGNATURE",
                        settings.secret)[0] != 0;
            } catch (Exception e) {
                BCLog.e("BCTokenSharedPreferences",
                        "Failed to getBoolean KEY_USE_HEADER_SIGNATURE from shared preferences!");
                enabled = false;
            }
            settings.useHeaderSignature = enabled;
        }
        return settings.useHeaderSignature;
    }

    public final void applyRootUrl(String host) {
        this.restTemplate.setRootUrl("https://" + host + "/v1");
    }

    /**
     * Starts from the environment's CA host. On staging with a non-empty endpoint override, the
     * staging base endpoint text is replaced by the override and the domain is ignored. Otherwise
     * the environment's base endpoint is swapped for the domain's, and this happens only for BCN.
     * Used for the initial root and by fetchCertificate.
     */
    public final String resolveBaseUrl() {
        String hostCA = this.environment.getHostCA(this.context);
        if (this.environment == BCTokenManager.Environment.STAGING) {
            String str = this.endpointOverride;
            if (str != null && str.length() > 0) {
                return hostCA.replace(this.context.getString(R.string.privatra_sdk_token_base_endpoint_staging), this.endpointOverride);
            }
        }
        BCDomain bCDomain = this.domain;
        return (bCDomain == null || bCDomain != BCDomain.BCN) ? hostCA : hostCA.replace(this.environment.getBaseEndpoint(this.context), this.domain.getBaseEndpoint(this.context, this.environment));
    }

    /**
     * Applies the same substitutions as resolveBaseUrl, but starts from getHost. When signed is true,
     * "-api" is removed first. buildHeaders signs resolveHost(true), so signed requests must be
     * sent to this same host.
     */
    public final String resolveHost(boolean signed) {
        String host = this.environment.getHost(this.context);
        if (signed) {
            // replace removes every occurrence of "-api", not only the first.
            host = host.replace("-api", "");
        }
        if (this.environment == BCTokenManager.Environment.STAGING) {
            String str = this.endpointOverride;
            if (str != null && str.length() > 0) {
                return host.replace(this.context.getString(R.string.privatra_sdk_token_base_endpoint_staging), this.endpointOverride);
            }
        }
        BCDomain bCDomain = this.domain;
        return (bCDomain == null || bCDomain != BCDomain.BCN) ? host : host.replace(this.environment.getBaseEndpoint(this.context), this.domain.getBaseEndpoint(this.context, this.environment));
    }

    /**
     * Always signed, whatever the stored flag says: the root is the signed host and the headers
     * are built with signed set to true. A locked session therefore yields an empty keyId rather
     * than a bearer token.
     */
    public final BCTokenDtoSecurityMode fetchSecurityMode(String jwtToken) throws BCRestHttpRequestException, JSONException {
        applyRootUrl(resolveHost(true));
        BCRestRequestMethod method = BCRestRequestMethod.GET;
        BCRestRequest request = new BCRestRequest("mode_select", method, buildHeaders(true, jwtToken, method.name(), "mode_select", null), null, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return BCTokenDtoSecurityMode.Companion.fromJson(response.getResponseBody());
    }

    /**
     * Goes to the CA base host from resolveBaseUrl and passes no certificate spec to the request.
     * The path is "certificates/" plus the uuid, with the same string used for signing.
     */
    public final VerificationResponse fetchCertificate(String jwtToken, String certUuid) throws BCRestHttpRequestException, JSONException {
        boolean isHeaderSignatureEnabled = isHeaderSignatureEnabled();
        applyRootUrl(resolveBaseUrl());
        BCRestRequestMethod method = BCRestRequestMethod.GET;
        BCRestRequest request = new BCRestRequest(PathBuilder.buildPath("certificates/", certUuid), method, buildHeaders(isHeaderSignatureEnabled, jwtToken, method.name(), PathBuilder.buildPath("certificates/", certUuid), null), null);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new VerificationResponse(response, 0);
    }

    public final TokenPairResponse approveOrder(String jwtToken, int tipAmount, String code, String token, String state) throws BCRestHttpRequestException, JSONException {
        boolean isHeaderSignatureEnabled = isHeaderSignatureEnabled();
        applyRootUrl(resolveHost(isHeaderSignatureEnabled));
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("token", token);
        // The tip amount is sent as a decimal string, so 150 becomes "150".
        body.put("tip_amount", "" + tipAmount);
        body.put("state", state);
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        BCRestRequest request = new BCRestRequest("orders/approve", method, buildHeaders(isHeaderSignatureEnabled, jwtToken, method.name(), "orders/approve", body), body, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        TokenPairResponse tokenPairResponse = new TokenPairResponse(response);
        // "barcode" and "code" are copied only when present and non-null. Otherwise primary and
        // secondary keep whatever TokenPairResponse set from the response.
        if (response.getResponseBody() != null) {
            JSONObject json = new JSONObject(response.getResponseBody());
            if (!json.isNull("barcode")) {
                tokenPairResponse.primary = json.getString("barcode");
            }
            if (!json.isNull("code")) {
                tokenPairResponse.secondary = json.getString("code");
            }
        }
        return tokenPairResponse;
    }

    /**
     * Posts the certificate signing request under the key "csr". Whether it is signed or sent with
     * a bearer token depends on the stored flag, and when signed the body goes into the digest.
     */
    public final VerificationResponse rotateKey(String jwtToken, String csr) throws BCRestHttpRequestException, JSONException {
        boolean isHeaderSignatureEnabled = isHeaderSignatureEnabled();
        applyRootUrl(resolveHost(isHeaderSignatureEnabled));
        LinkedHashMap<String, Object> body = new LinkedHashMap<>();
        body.put("csr", csr);
        BCRestRequestMethod method = BCRestRequestMethod.POST;
        BCRestRequest request = new BCRestRequest("key_rotation", method, buildHeaders(isHeaderSignatureEnabled, jwtToken, method.name(), "key_rotation", body), body, this.certificateSpec);
        BCRestResponse response = this.restTemplate.requestSecureSync(request);
        checkResponse(response);
        return new VerificationResponse(response, 0);
    }

    /**
     * Builds the request headers. Signed requests carry an HTTP signature over the request target,
     * creation time, host and (if present) the body digest; otherwise a bearer token is sent.
     */
    public final LinkedHashMap buildHeaders(boolean signed, String jwtToken, String method, String path, LinkedHashMap body) {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        TokenSession settings = this.settings;
        if (signed) {
            String digest;
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                messageDigest.reset();
                // A null body still yields a digest, taken over the empty string, so signed
                // requests without a body also send Digest. The digest is empty only when hashing
                // throws.
                digest = "sha-256=" + Base64.encodeToString(body != null
                        ? messageDigest.digest(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8))
                        : messageDigest.digest("".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            } catch (Exception e) {
                BCLog.e("BCTokenHttpsClient", "Error while applying hash transformation.");
                digest = "";
            }
            // Creation time in whole seconds. The same value goes into the signing string and into
            // created=, so the two always agree.
            long created = System.currentTimeMillis() / 1000L;
            StringBuilder authorization = new StringBuilder("Signature keyId=");
            String keyId = "";
            try {
                // The certificate uuid is decrypted once, cached on the session, and used as
                // keyId.
                settings.checkUnlocked();
                if (settings.certUuid == null) {
                    byte[] encryptionKey = settings.secret;
                    settings.certUuid = settings.storage.storage.getDecryptedString("KEY_CERT_UUID", encryptionKey);
                }
                keyId = settings.certUuid;
            } catch (BCTokenException e) {
                // key id stays empty when the storage is locked or unreadable
            }
            authorization.append(keyId);
            authorization.append(", signature=\"");
            // Example for a GET of mode_select: "(request-target): get /v1/mode_select",
            // "(created): 1234", "host: h", "digest: sha-256=..." joined by newlines, with no
            // trailing newline.
            String signingStringWithDigest = "(request-target): " + method.toLowerCase() + " /v1/" + path
                    + "\n(created): " + created + "\nhost: " + resolveHost(signed) + "\ndigest: " + digest;
            // The headers= parameter below lists these same lines in this order, so both branches
            // must be changed together.
            String signingString = digest.isEmpty()
                    ? MessageBuilder.newBuilder("(request-target): ").append(method.toLowerCase()).append(" /v1/").append(path)
                    .append("\n(created): ").append(created).append("\nhost: ").append(resolveHost(signed)).toString()
                    : signingStringWithDigest;
            String signature;
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                // The private key stays in the Android Keystore under the spec's alias. EC keys
                // sign with SHA512withECDSA, and any other algorithm uses RSA-PSS.
                PrivateKey key = (PrivateKey) keyStore.getKey(certificateSpec.getClientCertificatePrivateKeyAlias(), null);
                Signature signer = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA512withECDSA"
                        : "SHA512withRSA/PSS");
                signer.initSign(key);
                signer.update(signingString.getBytes(StandardCharsets.UTF_8));
                signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
            } catch (Exception e) {
                BCLog.e("BCTokenHttpsClient", "Failed to create signature.", e);
                // Any failure, such as a missing spec or key, leaves the signature empty, but the
                // Authorization header is still sent.
                signature = "";
            }
            authorization.append(signature);
            authorization.append("\", algorithm=\"hs2019\", created=");
            authorization.append(created);
            if (digest.isEmpty()) {
                authorization.append(", headers=\"(request-target) (created) host\"");
            } else {
                authorization.append(", headers=\"(request-target) (created) host digest\"");
            }
            headers.put("Authorization", authorization.toString());
            if (!digest.isEmpty()) {
                headers.put("Digest", digest);
            }
        } else {
            headers.put("Authorization", "Bearer " + jwtToken);
        }
        // Example: the locale de_AT becomes de-AT.
        headers.put("Accept-Language", Locale.getDefault().toString().replace("_", "-"));
        headers.put("X-Sdk-Host", sdkHost);
        EncryptedPreferenceStore preferences = settings.storage.storage;
        String versionName = null;
        // The device id is created on first use and persisted. If saving fails, the next call
        // finds none and generates a new random id.
        String deviceId = preferences.getString("KEY_DEVICE_ID", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            try {
                preferences.putString("KEY_DEVICE_ID", deviceId);
            } catch (SecureStorageException e) {
                BCLog.e("BCTokenSharedPreferencesManager", "Failed to put DEVICE ID to shared preferences!");
            }
        }
        headers.put("X-Device-ID", deviceId);
        String userAgent = this.userAgent;
        Context context = this.context;
        // The user agent is rebuilt when it is unset or 10 characters or shorter, and is then
        // cached on this client.
        if (userAgent == null || userAgent.length() <= 10) {
            StringBuilder builder = new StringBuilder();
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            int labelRes = applicationInfo.labelRes;
            // A labelRes of 0 means the label is a literal string or missing, not a resource.
            String appName = labelRes == 0 ? context.getPackageManager().getApplicationLabel(applicationInfo).toString() : context.getString(labelRes);
            PackageManager packageManager = context.getPackageManager();
            int versionCode;
            try {
                // If the package is not found, versionName stays null and the code is 0, which
                // gives "App null#0".
                versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
                versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                BCLog.e("BCTokenHttpsClient", "Failed to get app version name and/or code.");
                versionCode = 0;
            }
            StringBuilder agent = builder.append(appName + " " + versionName + "#" + versionCode)
                    .append(" | BCSDK 6.5.19#60519 | ")
                    .append(MessageBuilder.newBuilder("Android ").append(Build.VERSION.SDK_INT).append("#build").append(Build.ID).toString())
                    .append(", ");
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Pipes are replaced by spaces because " | " separates the agent's parts. When the
            // model already starts with the manufacturer, only the model is used, with its first
            // letter capitalized: manufacturer "acme" and model "acme x1" give "Acme x1".
            this.userAgent = agent.append(model.startsWith(manufacturer)
                    ? Character.toUpperCase(model.charAt(0)) + model.substring(1).replaceAll("\\|", " ")
                    : (manufacturer + " " + model).replaceAll("\\|", " ")).toString();
        }
        headers.put("User-Agent", this.userAgent);
        // X-Timestamp is in milliseconds, unlike the seconds used in the signature.
        headers.put("X-Timestamp", "" + System.currentTimeMillis());
        headers.put("X-Language", language.name());
        // Unspecified and follow-system use the current configuration, as does auto-battery
        int defaultNightMode = AppCompatDelegate.getDefaultNightMode();
        boolean darkTheme;
        if (defaultNightMode != AppCompatDelegate.MODE_NIGHT_UNSPECIFIED && defaultNightMode != AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM) {
            if (defaultNightMode == AppCompatDelegate.MODE_NIGHT_NO) {
                darkTheme = false;
            } else if (defaultNightMode == AppCompatDelegate.MODE_NIGHT_YES) {
                darkTheme = true;
            } else if (defaultNightMode != AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY) {
                Log.d("BCTokenHttpsClient",
                        "Cant determine night mode, undefined mode detected: " + defaultNightMode);
                darkTheme = false;
            } else {
                darkTheme = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            }
        } else {
            darkTheme = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        }
        if (darkTheme) {
            headers.put("x-theme", "dark");
        } else {
            headers.put("x-theme", "light");
        }
        return headers;
    }
}
