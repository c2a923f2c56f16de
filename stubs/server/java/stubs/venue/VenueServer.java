/*
 * Stand-in for the venue API server, which can't be had here. It serves what the app's VenueRestHandler and
 * ServiceHandler call, from data it keeps in memory: the club list with each club's tabs, each club's web
 * contents, login, and validation of the tokens it issued; per club the home cards, shop categories and sellables,
 * vouchers and push messages; per user the tickets, season cards and voucher codes. It listens on localhost:8095,
 * the base URL of the app's string resource venue_api_base_url. Started by the tests and by the README's start
 * command.
 */
package stubs.venue;

import stubs.LocalPort;
import com.google.gson.Gson;

import java.io.Closeable;
import java.io.IOException;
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
    private static final Pattern VENUE_DATA = Pattern.compile("^/api/venues/([^/]+)/([a-z]+)$");

    private final Gson gson = new Gson();
    private MockWebServer server = new MockWebServer();
    private final Map<String, Map<String, Object>> clubs = new LinkedHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** venue id -> list name (homeelements, sellablecategories, sellables, vouchers, pushmessages) -> items */
    private final Map<String, Map<String, List<Map<String, Object>>>> venueData = new HashMap<>();
    /** user e-mail + venue id -> the user's products there, as the customerproducts call returns them */
    private final Map<String, Map<String, List<Map<String, Object>>>> customerData = new HashMap<>();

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

    /** The club's colour, record button (time limit in seconds, minutes around game start) and tabs: {type, title} or {type, title, url}. */
    public synchronized void configureClub(String venueId, String primaryColor, int timeLimit, Integer displayRelativeToGamestart, String[]... tabs) {
        Map<String, Object> club = clubs.get(venueId);
        club.put("primaryColor", primaryColor);
        Map<String, Object> recorder = new HashMap<>();
        recorder.put("timeLimit", timeLimit);
        recorder.put("displayRelativeToGamestart", displayRelativeToGamestart);
        club.put("videoRecorder", recorder);
        List<Map<String, String>> tabList = new ArrayList<>();
        for (String[] tab : tabs) {
            Map<String, String> t = new HashMap<>();
            t.put("type", tab[0]);
            t.put("title", tab[1]);
            t.put("url", tab.length > 2 ? tab[2] : null);
            tabList.add(t);
        }
        club.put("tabs", tabList);
    }

    /** A home card: part is nextgame, countDown, news or voucher, content that part's fields. */
    public synchronized void addHomeElement(String venueId, String part, Map<String, Object> content) {
        add(venueData, venueId, "homeelements", Map.of(part, content));
    }

    public synchronized void clearHomeElements(String venueId) {
        venueData.getOrDefault(venueId, new HashMap<>()).remove("homeelements");
    }

    public synchronized void addSellableCategory(String venueId, String id, String name) {
        add(venueData, venueId, "sellablecategories", Map.of("id", id, "name", name, "image", ""));
    }

    public synchronized void addSellable(String venueId, String categoryId, String id, String name, String price) {
        add(venueData, venueId, "sellables", Map.of("categoryId", categoryId, "id", id, "name", name, "price", price));
    }

    public synchronized void addVoucher(String venueId, String id, String title) {
        add(venueData, venueId, "vouchers", Map.of("id", id, "title", title));
    }

    /** sentTime is "yyyy-MM-dd HH:mm:ss", as the app asks for a time span. */
    public synchronized void addPushMessage(String venueId, String title, String body, String sentTime) {
        add(venueData, venueId, "pushmessages", Map.of("title", title, "body", body, "sentTime", sentTime, "createdTime", sentTime));
    }

    public synchronized void addTicket(String email, String venueId, String eventId, String title, String startTime) {
        add(customerData, email + "/" + venueId, "allEvents", Map.of("id", eventId, "title", title, "startTime", startTime));
    }

    public synchronized void addSeasonCard(String email, String venueId, String name) {
        add(customerData, email + "/" + venueId, "seasons", Map.of("name", name));
    }

    /** The user's codes of one of the club's vouchers. */
    public synchronized void addVoucherCodes(String email, String venueId, String voucherId, String... codes) {
        for (Map<String, Object> voucher : venueData.getOrDefault(venueId, new HashMap<>()).getOrDefault("vouchers", List.of())) {
            if (voucher.get("id").equals(voucherId)) {
                Map<String, Object> held = new HashMap<>(voucher);
                held.put("codeIds", List.of(codes));
                add(customerData, email + "/" + venueId, "vouchers", held);
            }
        }
    }

    private static void add(Map<String, Map<String, List<Map<String, Object>>>> data, String key, String list, Map<String, Object> item) {
        data.computeIfAbsent(key, k -> new HashMap<>()).computeIfAbsent(list, k -> new ArrayList<>()).add(item);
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
        server = LocalPort.start(PORT, 60_000, s -> s.setDispatcher(this));
        return this;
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
        Matcher v = VENUE_DATA.matcher(path);
        if ("GET".equals(method) && v.matches() && clubs.containsKey(v.group(1))) {
            return venueData(request, v.group(1), v.group(2));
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

    private MockResponse venueData(RecordedRequest request, String venueId, String list) {
        Map<String, List<Map<String, Object>>> data = venueData.getOrDefault(venueId, new HashMap<>());
        String auth = request.getHeader("Authorization");
        String email = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        switch (list) {
            case "homeelements":
            case "sellablecategories":
            case "vouchers":
                return json(200, data.getOrDefault(list, List.of()));
            case "sellables": {
                String category = request.getRequestUrl().queryParameter("categoryId");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> s : data.getOrDefault(list, List.of())) {
                    if (category == null || category.equals(s.get("categoryId"))) {
                        found.add(s);
                    }
                }
                return json(200, found);
            }
            case "pushmessages": {
                String start = request.getRequestUrl().queryParameter("start");
                String end = request.getRequestUrl().queryParameter("end");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> m : data.getOrDefault(list, List.of())) {
                    String sent = (String) m.get("sentTime");
                    if (start != null && end != null && sent.compareTo(start) >= 0 && sent.compareTo(end) <= 0) {
                        found.add(m);
                    }
                }
                return json(200, found);
            }
            case "customerproducts": {
                if (email == null) {
                    return error(401, "invalid token");
                }
                Map<String, Object> products = new HashMap<>();
                for (String part : new String[] {"allEvents", "events", "seasons", "products", "vouchers"}) {
                    products.put(part, customerData.getOrDefault(email + "/" + venueId, new HashMap<>()).getOrDefault(part, List.of()));
                }
                return json(200, products);
            }
            default:
                return error(404, "no such resource");
        }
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
