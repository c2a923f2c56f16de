/*
 * Stand-in for the Azure file service, which can't be had here. It serves the calls the app's
 * AzureStorageRestHandler makes (list, create and delete shares; create, put range, list, get and delete files),
 * keeps the shares and files in memory, and answers only requests whose SharedKey signature it computes the same
 * from the request and its account key (403 otherwise). It listens on localhost:8097, the app's string resource
 * azure_storage_account_url. Started by the tests.
 */
package stubs.azure;

import stubs.LocalPort;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * dispatch() holds the instance lock for each request, so the in-memory store, file() and log()
 * stay consistent, and it logs the answer() response with its status code. answer() rejects
 * unsigned requests first, then goes by path depth: the root lists shares, one segment is a share
 * operation, and deeper paths name a file by the remaining segments joined with '/'.
 */
public final class AzureFileServer extends Dispatcher implements Closeable {
    public static final int PORT = 8097;
    private static final Pattern RANGE = Pattern.compile("^bytes=(\\d+)-(\\d+)$");

    private MockWebServer server = new MockWebServer();
    private final String account;
    private final byte[] key;
    /** share -> file name -> content */
    private final Map<String, Map<String, byte[]>> shares = new LinkedHashMap<>();
    private final List<String> log = new ArrayList<>();

    /** account and its key (base64), as the app signs with them */
    public AzureFileServer(String account, String base64Key) {
        this.account = account;
        this.key = Base64.getDecoder().decode(base64Key);
    }

    /** Binds localhost:PORT; while another run on this machine holds the port, waits up to a minute for it. */
    public AzureFileServer start() throws IOException {
        server = LocalPort.start(PORT, 60_000, s -> s.setDispatcher(this));
        return this;
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** The file's content, or null when there is none. */
    public synchronized byte[] file(String share, String name) {
        return shares.getOrDefault(share, Map.of()).get(name);
    }

    /** The requests answered so far, as "METHOD path?query status". */
    public synchronized List<String> log() {
        return new ArrayList<>(log);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        MockResponse response = answer(request);
        HttpUrl url = request.getRequestUrl();
        log.add(request.getMethod() + " " + url.encodedPath() + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery())
                + " " + response.getStatus().split(" ")[1]);
        return response;
    }

    private MockResponse answer(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (!signed(request)) {
            return error(403, "AuthenticationFailed");
        }
        List<String> segments = url.pathSegments();
        String method = request.getMethod();
        String restype = url.queryParameter("restype");
        String comp = url.queryParameter("comp");
        String share = segments.get(0);
        if (segments.size() == 1 && share.isEmpty()) {
            if ("GET".equals(method) && "list".equals(comp)) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults><Shares>");
                for (String name : shares.keySet()) {
                    // Each share reports this same fixed Last-Modified, where Azure reports when
                    // the share last changed.
                    xml.append("<Share><Name>").append(name).append("</Name><Properties><Last-Modified>")
                            .append("Mon, 01 Jan 2024 00:00:00 GMT</Last-Modified></Properties></Share>");
                }
                return xml(200, xml.append("</Shares></EnumerationResults>").toString());
            }
            return error(400, "InvalidQueryParameterValue");
        }
        Map<String, byte[]> files = shares.get(share);
        if (segments.size() == 1) {
            if ("PUT".equals(method) && "share".equals(restype)) {
                if (files != null) {
                    return error(409, "ShareAlreadyExists");
                }
                shares.put(share, new LinkedHashMap<>());
                return new MockResponse().setResponseCode(201);
            }
            if (files == null) {
                return error(404, "ShareNotFound");
            }
            if ("DELETE".equals(method) && "share".equals(restype)) {
                shares.remove(share);
                return new MockResponse().setResponseCode(202);
            }
            // Lists all files of the share, with '/' kept in their names, and no directories;
            // Azure lists only the entries directly under the given directory.
            if ("GET".equals(method) && "directory".equals(restype) && "list".equals(comp)) {
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults><Entries>");
                files.forEach((name, content) -> xml.append("<File><Name>").append(name).append("</Name><Properties><Content-Length>")
                        .append(content.length).append("</Content-Length></Properties></File>"));
                return xml(200, xml.append("</Entries><NextMarker /></EnumerationResults>").toString());
            }
            return error(400, "UnsupportedHttpVerb");
        }
        if (files == null) {
            return error(404, "ShareNotFound");
        }
        String name = String.join("/", segments.subList(1, segments.size()));
        byte[] file = files.get(name);
        if ("PUT".equals(method) && comp == null) {
            if (!"file".equals(request.getHeader("x-ms-type")) || request.getHeader("x-ms-content-length") == null) {
                return error(400, "MissingRequiredHeader");
            }
            files.put(name, new byte[Integer.parseInt(request.getHeader("x-ms-content-length"))]);
            return new MockResponse().setResponseCode(201);
        }
        if (file == null) {
            return error(404, "ResourceNotFound");
        }
        if ("PUT".equals(method) && "range".equals(comp)) {
            Matcher m = RANGE.matcher(String.valueOf(request.getHeader("x-ms-range")));
            byte[] body = request.getBody().readByteArray();
            if (!m.matches() || !"update".equals(request.getHeader("x-ms-write"))) {
                return error(400, "InvalidHeaderValue");
            }
            int start = Integer.parseInt(m.group(1));
            int end = Integer.parseInt(m.group(2));
            if (end >= file.length || end - start + 1 != body.length) {
                return error(416, "InvalidRange");
            }
            System.arraycopy(body, 0, file, start, body.length);
            return new MockResponse().setResponseCode(201);
        }
        if ("GET".equals(method)) {
            // The whole file is returned; a Range or x-ms-range header, which Azure honours, is
            // ignored.
            return new MockResponse().setResponseCode(200).setBody(new Buffer().write(file));
        }
        if ("DELETE".equals(method)) {
            files.remove(name);
            return new MockResponse().setResponseCode(202);
        }
        return error(400, "UnsupportedHttpVerb");
    }

    /**
     * Whether the Authorization header is "SharedKey account:signature" with the HMAC-SHA256 of this request's
     * string to sign (verb, standard headers, x-ms- headers, account and path, query parameters).
     */
    private boolean signed(RecordedRequest request) {
        String auth = request.getHeader("Authorization");
        String prefix = "SharedKey " + account + ":";
        // x-ms-date only has to be present; Azure also rejects a date too far from its own clock.
        if (auth == null || !auth.startsWith(prefix) || request.getHeader("x-ms-date") == null) {
            return false;
        }
        Headers headers = request.getHeaders();
        long length = request.getBodySize();
        StringBuilder s = new StringBuilder(request.getMethod()).append('\n');
        for (String name : new String[] {"Content-Encoding", "Content-Language", "Content-Length", "Content-MD5",
                "Content-Type", "Date", "If-Modified-Since", "If-Match", "If-None-Match", "If-Unmodified-Since", "Range"}) {
            String value = name.equals("Content-Length") ? (length > 0 ? String.valueOf(length) : "") : headers.get(name);
            s.append(value == null ? "" : value).append('\n');
        }
        TreeMap<String, String> msHeaders = new TreeMap<>();
        for (String name : headers.names()) {
            if (name.toLowerCase().startsWith("x-ms-")) {
                msHeaders.put(name.toLowerCase(), headers.get(name).trim());
            }
        }
        msHeaders.forEach((name, value) -> s.append(name).append(':').append(value).append('\n'));
        HttpUrl url = request.getRequestUrl();
        s.append('/').append(account).append(url.encodedPath());
        TreeMap<String, String> query = new TreeMap<>();
        for (String name : url.queryParameterNames()) {
            // Only a parameter's first value is signed; Azure joins repeated values, sorted, with
            // commas.
            query.put(name.toLowerCase(), url.queryParameter(name));
        }
        query.forEach((name, value) -> s.append('\n').append(name).append(':').append(value));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(s.toString().getBytes(StandardCharsets.UTF_8)));
            return auth.substring(prefix.length()).equals(expected);
        } catch (Exception e) {
            return false;
        }
    }

    private static MockResponse xml(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/xml").setBody(body);
    }

    private static MockResponse error(int code, String errorCode) {
        return xml(code, "<?xml version=\"1.0\" encoding=\"utf-8\"?><Error><Code>" + errorCode + "</Code><Message>"
                + errorCode + "</Message></Error>");
    }
}
