package stubs.vending;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;
import stubs.LocalPort;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the vending machine REST server, which can't be had. It keeps machines (by
 * their BLE name), their products and the sessions opened on them, and answers the requests of
 * at.privatra.sdk.bluetooth (parameters in the query): get_vending_machine, start_session,
 * start_purchase_products, initialize_payment, finalize_payment, finalize_purchase_products and
 * end_session, with "status":"error" for unknown machines, sessions, products and payloads, and for a
 * product sold out.
 * The payloads it hands out and reads are its own text frames (STX text ETX) that the machine
 * stand-in of the tests understands: CONNECT/ABORT for a machine, SESSION, SELECT and
 * VENDED/VEND_FAILED from it, VEND and END to it.
 */
public final class VendingServer extends Dispatcher {

    public static final class Product {
        final int id;
        final String name;
        final int euro;
        final int cent;

        public Product(int id, String name, int euro, int cent) {
            this.id = id;
            this.name = name;
            this.euro = euro;
            this.cent = cent;
        }
    }

    private static final class Machine {
        int id;
        String name;
        int merchantId;
        final Map<Integer, Product> products = new LinkedHashMap<>();
        final Set<Integer> soldOut = ConcurrentHashMap.newKeySet();
    }

    private static final class Session {
        final Machine machine;
        Product product;
        boolean selectedOnMachine;
        String token;
        boolean paid;

        Session(Machine machine) {
            this.machine = machine;
        }
    }

    /** The port of this machine that the app's resources name for the vending machine REST server. */
    public static final int PORT = 8080;

    private MockWebServer server;
    private final Map<String, Machine> machines = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /**
     * Starts on its port of this machine (waiting while another run holds it) and returns "localhost:port".
     */
    public String start() throws IOException {
        server = LocalPort.start(PORT, 60_000, s -> s.setDispatcher(this));
        return "localhost:" + PORT;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public void addMachine(String bleName, int id, String name, int merchantId, Product... products) {
        Machine machine = new Machine();
        machine.id = id;
        machine.name = name;
        machine.merchantId = merchantId;
        for (Product product : products) {
            machine.products.put(product.id, product);
        }
        machines.put(bleName, machine);
    }

    /** The machine has no more of this product: a purchase of it is refused. */
    public void soldOut(String bleName, int productId) {
        machines.get(bleName).soldOut.add(productId);
    }

    /** A payload frame: STX, the text, ETX. */
    public static byte[] frame(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        byte[] frame = new byte[bytes.length + 2];
        frame[0] = 0x02;
        System.arraycopy(bytes, 0, frame, 1, bytes.length);
        frame[frame.length - 1] = 0x03;
        return frame;
    }

    /** The text of a payload frame, or "" when it is none. */
    public static String text(byte[] frame) {
        if (frame == null || frame.length < 2 || frame[0] != 0x02 || frame[frame.length - 1] != 0x03) {
            return "";
        }
        return new String(frame, 1, frame.length - 2, StandardCharsets.US_ASCII);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        try {
            JSONObject answer;
            switch (url.encodedPath()) {
                case "/api/get_vending_machine":
                    answer = getVendingMachine(url.queryParameter("ble_ssid"));
                    break;
                case "/api/start_session":
                    answer = startSession(url.queryParameter("ble_ssid"), payload(url));
                    break;
                case "/api/start_purchase_products":
                    answer = select(url.queryParameter("session_uuid"), url.queryParameter("product_id"), false);
                    break;
                case "/api/initialize_payment": {
                    String[] words = payload(url).split(" ");
                    answer = words[0].equals("SELECT") && words.length > 1
                            ? select(url.queryParameter("session_uuid"), words[1], true)
                            : error(3, "Invalid payload.");
                    break;
                }
                case "/api/finalize_payment":
                    answer = finalizePayment(url, true);
                    break;
                case "/api/finalize_purchase_products":
                    answer = finalizePayment(url, false);
                    break;
                case "/api/end_session":
                    answer = endSession(url.queryParameter("session_uuid"), payload(url));
                    break;
                default:
                    return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString());
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    private static String payload(HttpUrl url) {
        String payload = url.queryParameter("payload");
        return payload == null ? "" : text(Base64.getMimeDecoder().decode(payload));
    }

    private static String encode(String text) {
        return Base64.getEncoder().encodeToString(frame(text));
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("status", "error").put("error_code", code).put("msg", message);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private JSONObject getVendingMachine(String bleName) throws JSONException {
        Machine machine = bleName == null ? null : machines.get(bleName);
        if (machine == null) {
            return error(1, "Unknown vending machine.");
        }
        JSONObject vendingMachine = new JSONObject().put("id", machine.id).put("name", machine.name)
                .put("merchant_id", machine.merchantId);
        return ok().put("vending_machine", vendingMachine)
                .put("payload", encode("CONNECT " + bleName))
                .put("abort_payload", encode("ABORT " + bleName));
    }

    private JSONObject startSession(String bleName, String payload) throws JSONException {
        Machine machine = bleName == null ? null : machines.get(bleName);
        if (machine == null) {
            return error(1, "Unknown vending machine.");
        }
        if (!payload.startsWith("SESSION " + bleName + " ")) {
            return error(3, "Invalid payload.");
        }
        String uuid = UUID.randomUUID().toString();
        sessions.put(uuid, new Session(machine));
        JSONArray products = new JSONArray();
        for (Product product : machine.products.values()) {
            products.put(new JSONObject().put("id", product.id).put("name", product.name)
                    .put("euro", product.euro).put("euro_cent", product.cent)
                    .put("image_url", "http://localhost:" + PORT + "/images/" + product.id + ".png"));
        }
        return ok().put("session_uuid", uuid).put("products", products);
    }

    private JSONObject select(String uuid, String productId, boolean onMachine) throws JSONException {
        Session session = uuid == null ? null : sessions.get(uuid);
        if (session == null) {
            return error(2, "Unknown session.");
        }
        Product product;
        try {
            product = session.machine.products.get(Integer.parseInt(productId));
        } catch (NumberFormatException e) {
            product = null;
        }
        if (product == null) {
            return error(4, "Unknown product.");
        }
        if (session.machine.soldOut.contains(product.id)) {
            return error(7, "Sold out.");
        }
        session.product = product;
        session.selectedOnMachine = onMachine;
        session.token = UUID.randomUUID().toString();
        return ok().put("session_uuid", uuid).put("merchant", session.machine.name)
                .put("token", session.token).put("amount", product.euro * 100 + product.cent)
                .put("currency", "EUR");
    }

    private JSONObject finalizePayment(HttpUrl url, boolean onMachine) throws JSONException {
        String uuid = url.queryParameter("session_uuid");
        Session session = uuid == null ? null : sessions.get(uuid);
        if (session == null) {
            return error(2, "Unknown session.");
        }
        if (session.product == null || session.selectedOnMachine != onMachine
                || !String.valueOf(url.queryParameter("token")).equals(session.token)) {
            return error(5, "No payment started for this token.");
        }
        session.paid = true;
        return ok().put("session_uuid", uuid).put("payload", encode("VEND " + session.product.id + " " + uuid));
    }

    private JSONObject endSession(String uuid, String payload) throws JSONException {
        Session session = uuid == null ? null : sessions.get(uuid);
        if (session == null) {
            return error(2, "Unknown session.");
        }
        if (!session.paid || session.product == null || !payload.startsWith("VENDED " + session.product.id + " ")) {
            return error(6, "The product was not vended.");
        }
        sessions.remove(uuid);
        return ok().put("payload", encode("END " + uuid));
    }
}
