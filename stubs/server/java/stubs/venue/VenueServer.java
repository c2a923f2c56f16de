/*
 * Stand-in for the venue API server, which can't be had here. It serves what the app's VenueRestHandler and
 * ServiceHandler call on the club selector path, from data it keeps in memory: the club list, each club's web
 * contents, login, and validation of the tokens it issued. It listens on localhost:8095, the base URL of the
 * app's string resource venue_api_base_url. Started by the tests and by the README's start command.
 */
package stubs.venue;

import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class VenueServer extends Dispatcher implements Closeable {
    public static final int PORT = 8095;
    private static final Pattern WEB_CONTENT = Pattern.compile("^/api/venues/([^/]+)/webcontent/([^/?]+)$");
    private static final String[] LABELS = {"Impressum", "AboutApp", "Terms"};

    private final Gson gson = new Gson();
    private MockWebServer server = new MockWebServer();
    private final Map<String, Map<String, Object>> clubs = new LinkedHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** A server with two clubs and one user, as the start command shows it. */
    public static VenueServer withSampleData() {
        VenueServer s = new VenueServer();
        s.addClub("1", "Fodboldklubben Nord");
        s.addClub("2", "Boldklubben Syd");
        s.addUser("fan@example.org", "goal");
        return s;
    }

    public synchronized void addClub(String venueId, String name) {
        Map<String, Object> club = new LinkedHashMap<>();
        club.put("venueId", venueId);
        club.put("name", name);
        club.put("logoList", null);
        clubs.put(venueId, club);
    }

    public void addUser(String email, String password) {
        passwords.put(email, password);
    }

    /** Checks the credentials and issues a new token; null when they are wrong. */
    public String login(String email, String password) {
        if (email == null || password == null || !password.equals(passwords.get(email))) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, email);
        return token;
    }

    /** Whether the token was issued here, as the token validation checks it. */
    public boolean validates(String token) {
        return token != null && tokens.containsKey(token);
    }

    /** Binds localhost:8095; while another run on this machine holds the port, waits up to a minute for it. */
    public VenueServer start() throws IOException {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            try {
                server = new MockWebServer();
                server.setDispatcher(this);
                server.start(InetAddress.getByName("localhost"), PORT);
                return this;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException interrupted) {
                    throw new IOException(interrupted);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String method = request.getMethod();
        if ("GET".equals(method) && path.equals("/api/clubconfigurations")) {
            return json(200, new ArrayList<>(clubs.values()));
        }
        Matcher m = WEB_CONTENT.matcher(path);
        if ("GET".equals(method) && m.matches()) {
            Map<String, Object> club = clubs.get(m.group(1));
            String label = m.group(2);
            if (club == null || !List.of(LABELS).contains(label)) {
                return error(404, "unknown club or label");
            }
            Map<String, String> content = new HashMap<>();
            content.put("label", label);
            content.put("content", label + " of " + club.get("name"));
            return json(200, content);
        }
        if ("POST".equals(method) && path.equals("/api/login")) {
            Map<String, String> form = form(request.getBody().readUtf8());
            String token = login(form.get("email"), form.get("password"));
            return token == null ? error(401, "wrong e-mail or password") : json(200, Map.of("token", token));
        }
        if ("GET".equals(method) && path.equals("/api/token/validate")) {
            String auth = request.getHeader("Authorization");
            boolean valid = auth != null && auth.startsWith("Bearer ") && validates(auth.substring(7));
            return valid ? new MockResponse().setResponseCode(204) : error(401, "invalid token");
        }
        return error(404, "no such resource");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> values = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(gson.toJson(body));
    }

    private MockResponse error(int code, String message) {
        return json(code, Map.of("error", message));
    }
}
