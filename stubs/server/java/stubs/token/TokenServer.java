/*
 * Stand-in for the token (payment) server of the token SDK, which can't be had here. It serves, over HTTPS on
 * localhost:8096 (the SDK's base endpoint in res/values/token_strings.xml) with a server certificate for localhost
 * signed by its own CA (the certificates in res/raw/privatra_*_ca_cert; the intermediate CA's key is
 * intermediate_ca_key.pem next to this file), the REST API under /v1 and the Phoenix channel at
 * /websocket?jwt=&locale=. It keeps its state in memory: clients with the client certificates it signs from their
 * CSRs and the JWTs (HS256) it issues, wallets (secret), cards, barcode sessions, orders, merchant-token requests,
 * notifications and the events it pushes until the app acknowledges them. It checks the JWT, the HTTP signature
 * (hs2019) and the TLS client certificate where the SDK sends them. Tests (and runs) feed it cards, retailers, QR
 * codes and events through its public methods. Started by the tests: new TokenServer().start().
 */
package stubs.token;

import stubs.LocalPort;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * dispatch() sends /websocket to openChannel, and every /v1/ request, under the instance lock, to
 * route(). route() lets client registration and the onboarded-cards count through without
 * authentication, authenticates everything else by HTTP signature or JWT plus the TLS client
 * certificate, records the request on the client, and switches on method and first path segment.
 * Failures travel as Rejected and become a JSON errors body with that status; any other exception
 * becomes 400 bad_request. push() keeps each event but ping in the client's unacknowledged map
 * before send() writes it, and send() writes only to a client that has joined; scanBarcode's
 * signature requests go through send() without being kept.
 */
public final class TokenServer extends Dispatcher implements Closeable {
    public static final int PORT = 8096;
    public static final String HOST = "localhost:" + PORT;
    public static final String BASE_URL = "https://" + HOST;
    /** Where this file and the CA's key material live, from the project's base directory. */
    public static final String CA_DIR = "stubs/server/java/stubs/token/";

    private final SecureRandom random = new SecureRandom();
    private final byte[] jwtKey = new byte[32];
    private final X509Certificate caCertificate;
    private final HeldCertificate ca;
    private MockWebServer server = new MockWebServer();

    /** Seconds a new JWT is valid (negative: already expired when issued). */
    public long jwtLifetimeSeconds = 24 * 3600;
    /** What mode_select answers: whether the SDK signs its requests (HTTP signature). */
    public boolean signatureMode = true;

    private final List<String> verifiedHosts = new ArrayList<>();
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, Client> clientsByCert = new HashMap<>();
    private final Map<String, String[]> retailers = new HashMap<>();
    private final Map<String, String[]> qrCodes = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Client> sessions = new HashMap<>();
    /** Transactions the server asked an app to sign ("signature"), by bc_tx_id. */
    private final Map<String, JSONObject> pendingTransactions = new ConcurrentHashMap<>();

    /** One registered app installation. */
    public static final class Client {
        public final String id = UUID.randomUUID().toString();
        public final String userId = UUID.randomUUID().toString();
        public final String topic = "wallet:" + id;
        public final String sdkHost;
        public final Map<String, X509Certificate> certificates = new LinkedHashMap<>();
        public String walletSecret;
        public final LinkedHashMap<String, JSONObject> cards = new LinkedHashMap<>();
        public final List<String> barcodes = new ArrayList<>();
        /** Cards the server opens no barcode session for while listed here (it answers 503). */
        public final List<String> sessionsRefused = new ArrayList<>();
        public final Map<String, String> merchantTokens = new HashMap<>();
        public final Map<String, String> acknowledgements = new HashMap<>();
        public final List<String> cardRequestTokens = new ArrayList<>();
        public final List<String> loyaltyClaimTokens = new ArrayList<>();
        public final List<String> requests = new ArrayList<>();
        /** Pushed events with a meta id, until acknowledged: id -> [event, payload]. */
        public final TreeMap<Long, JSONArray> unacknowledged = new TreeMap<>();
        public final List<Long> acknowledged = new ArrayList<>();
        public final List<JSONObject> pongs = new ArrayList<>();
        /** signed_tx answers, each with "verified" set by the server's check of the signature. */
        public final List<JSONObject> signedTransactions = new ArrayList<>();
        /** The UI switches the wallet answer carries ("ui_sdk_config"), none while null. */
        public JSONObject uiSdkConfig;
        public long lastNotificationId;
        public WebSocket socket;
        public boolean joined;
        public int joins;

        Client(String sdkHost) {
            this.sdkHost = sdkHost;
        }
    }

    /** A payment order: pushed to the app ("order") or read by the app from a till's code. */
    public static final class Order {
        public final String code = UUID.randomUUID().toString();
        public final String clientId;
        public String state = "PENDING";
        public int tip;
        public String token;
        public String barcode;

        Order(String clientId) {
            this.clientId = clientId;
        }
    }

    public TokenServer() {
        random.nextBytes(jwtKey);
        try {
            String caPem = new String(Files.readAllBytes(caFile("intermediate_ca_cert.pem")), StandardCharsets.UTF_8);
            String keyPem = new String(Files.readAllBytes(caFile("intermediate_ca_key.pem")), StandardCharsets.UTF_8);
            ca = HeldCertificate.decode(caPem + keyPem);
            caCertificate = ca.certificate();
        } catch (IOException e) {
            throw new IllegalStateException("CA key material not found under " + CA_DIR, e);
        }
    }

    private static Path caFile(String name) {
        Path path = Paths.get(CA_DIR, name);
        return Files.exists(path) ? path : Paths.get(System.getProperty("user.dir"), CA_DIR, name);
    }

    /** Binds localhost:8096 over TLS (client certificate requested); waits up to two minutes while another run holds it. */
    public TokenServer start() throws IOException {
        HeldCertificate serverCertificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .commonName("localhost")
                .validityInterval(System.currentTimeMillis() - 86400000L, System.currentTimeMillis() + 86400000L)
                .signedBy(ca)
                .build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(serverCertificate, caCertificate)
                .addTrustedCertificate(caCertificate)
                .build();
        server = LocalPort.start(PORT, 120_000, s -> {
            s.setDispatcher(this);
            s.useHttps(certificates.sslSocketFactory(), false);
            s.requestClientAuth();
        });
        return this;
    }

    @Override
    public void close() throws IOException {
        synchronized (this) {
            for (Client client : clients.values()) {
                if (client.socket != null) client.socket.close(1001, "server shutdown");
            }
        }
        server.shutdown();
    }

    // ---- what tests and runs feed in and look at ----

    /** Lets clients register with this sdk host (X-Sdk-Host); others get sdk_host_not_verified. */
    public synchronized void verifySdkHost(String sdkHost) {
        verifiedHosts.add(sdkHost);
    }

    public synchronized Client client(String id) {
        return clients.get(id);
    }

    public synchronized JSONObject addCard(String clientId, String cardId, String state, String displayName) {
        try {
            JSONObject card = new JSONObject()
                    .put("id", cardId)
                    .put("reference", "ref-" + cardId)
                    .put("state", state)
                    .put("display_name", displayName)
                    .put("timestamp", System.currentTimeMillis() / 1000)
                    .put("webview_url", BASE_URL + "/web/cards/" + cardId)
                    .put("portal_url", BASE_URL + "/web/portal?card=" + cardId)
                    .put("bank", new JSONObject().put("country", "AT").put("name", "Bank of " + displayName)
                            .put("logo_url", BASE_URL + "/web/logo.png").put("background_color", "#204060"))
                    .put("features", new JSONObject().put("prisano", false))
                    .put("barcode_color", "#000000");
            clients.get(clientId).cards.put(cardId, card);
            return card;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void addRetailer(String code, String displayName, String logoUrl, String backgroundColor) {
        retailers.put(code.toLowerCase(), new String[]{displayName, logoUrl, backgroundColor});
    }

    /** A QR code the server knows: what the app should do when it is posted. */
    public synchronized void addQrCode(String code, String action, String url) {
        addQrCode(code, action, url, null, null);
    }

    /** A QR code the server knows, with the title and message the app shows when it is posted. */
    public synchronized void addQrCode(String code, String action, String url, String title, String message) {
        qrCodes.put(code, new String[]{action, url, title, message});
    }

    /** An order by its code, or a payment with one of the app's barcodes by its merchant's token. */
    public synchronized Order order(String code) {
        return orders.get(code);
    }

    /** A till's order the app reads as a code (approvePayment(data, token)). */
    public synchronized Order newBarcodeOrder(String clientId) {
        Order order = new Order(clientId);
        orders.put(order.code, order);
        return order;
    }

    /** Pushes an "order" to the app for approval; returns it. */
    public Order pushOrder(String clientId, String cardId, int amount, String merchantName, boolean acceptTips) throws JSONException {
        Order order;
        synchronized (this) {
            order = new Order(clientId);
            orders.put(order.code, order);
        }
        push(clientId, "order", new JSONObject().put("accept_tips", acceptTips).put("amount", amount)
                .put("currency", "EUR").put("currency_symbol", "€").put("merchant_name", merchantName)
                .put("order_id", "o-" + order.code).put("code", order.code).put("card_id", cardId)
                .put("transaction_type", "PAYMENT").put("tip_hints", new JSONArray().put(50).put(100)));
        return order;
    }

    /** Pushes a "merchant_token_confirmation_request"; returns the merchant token. */
    public String pushMerchantTokenRequest(String clientId, String cardId, int amount, String merchantName) throws JSONException {
        String token = UUID.randomUUID().toString();
        synchronized (this) {
            clients.get(clientId).merchantTokens.put(token, "PENDING");
        }
        push(clientId, "merchant_token_confirmation_request", new JSONObject().put("card_id", cardId)
                .put("header_message", merchantName + " asks to keep a token").put("merchant_name", merchantName)
                .put("currency_code", "EUR").put("currency_symbol", "€").put("trx_amount", amount)
                .put("merchant_token", token));
        return token;
    }

    /** Pushes a "notification" whose acknowledgement goes to its callback path; returns the path. */
    public String pushNotification(String clientId, String cardId, String title, String body, String type) throws JSONException {
        String path = "notifications/" + UUID.randomUUID() + "/ack";
        synchronized (this) {
            clients.get(clientId).acknowledgements.put(path, null);
        }
        push(clientId, "notification", new JSONObject().put("title", title).put("body", body).put("card_id", cardId)
                .put("type", type).put("callback_path", path));
        return path;
    }

    /** Pushes a loyalty "message": a card the app shows over the wallet, opening url in its web view or the browser. */
    public long pushLoyaltyMessage(String clientId, String body, String url, String target, String backgroundColor,
            String fontColor) throws JSONException {
        return push(clientId, "message", new JSONObject().put("title", "Loyalty").put("body", body).put("url", url)
                .put("target", target).put("icon_url", BASE_URL + "/web/loyalty.png").put("background_color", backgroundColor)
                .put("font_color", fontColor).put("expires_at", System.currentTimeMillis() + 3600_000L));
    }

    /** A till scans one of the app's barcodes: the server asks the app to sign the transaction ("signature"). */
    public String scanBarcode(String barcode, int amount, String merchantName) throws JSONException {
        Client client;
        synchronized (this) {
            client = sessions.get(barcode);
        }
        String txId = UUID.randomUUID().toString();
        JSONObject payload = new JSONObject().put("bc_tx_id", txId).put("bc_tx_time", System.currentTimeMillis() / 1000)
                .put("merchant_name", merchantName).put("total_amount", amount).put("currency", "EUR")
                .put("currency_symbol", "€").put("barcode", barcode).put("token_gid", "gid-" + barcode);
        pendingTransactions.put(txId, payload);
        send(client, "signature", payload);
        return txId;
    }

    /**
     * Pushes an event on the client's channel. Events other than ping get a meta id and are kept until the app
     * acknowledges them; those the app misses (not joined) come again as cached_events when it joins.
     */
    public long push(String clientId, String event, JSONObject payload) throws JSONException {
        Client client;
        long id = -1;
        synchronized (this) {
            client = clients.get(clientId);
            if (!"ping".equals(event)) {
                id = ++client.lastNotificationId;
                payload.put("meta", new JSONObject().put("id", id));
                client.unacknowledged.put(id, new JSONArray().put(event).put(payload));
            }
        }
        send(client, event, payload);
        return id;
    }

    /** Closes the client's channel connection (going away), as a server restart does. */
    public synchronized void dropConnection(String clientId) {
        Client client = clients.get(clientId);
        if (client.socket != null) {
            client.socket.close(1001, "going away");
            client.socket = null;
            client.joined = false;
        }
    }

    private void send(Client client, String event, JSONObject payload) throws JSONException {
        WebSocket socket;
        synchronized (this) {
            socket = client != null && client.joined ? client.socket : null;
        }
        if (socket != null) {
            socket.send(new JSONObject().put("topic", client.topic).put("event", event).put("payload", payload)
                    .put("ref", JSONObject.NULL).toString());
        }
    }

    // ---- HTTP ----

    private static MockResponse json(int status, JSONObject body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static MockResponse error(int status, String code) {
        try {
            return json(status, new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code))));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A request's failure with its HTTP status and error code. */
    private static final class Rejected extends Exception {
        final int status;

        Rejected(int status, String code) {
            super(code);
            this.status = status;
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String target = request.getPath();
        String path = request.getRequestUrl().encodedPath();
        try {
            if (path.equals("/websocket")) {
                return openChannel(request);
            }
            if (!path.startsWith("/v1/")) {
                return error(404, "not_found");
            }
            String body = request.getBody().readUtf8();
            synchronized (this) {
                return route(request, request.getMethod(), path.substring(4), target, body);
            }
        } catch (Rejected e) {
            return error(e.status, e.getMessage());
        } catch (Exception e) {
            return error(400, "bad_request");
        }
    }

    private MockResponse route(RecordedRequest request, String method, String path, String target, String body) throws Exception {
        JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        if (method.equals("POST") && path.equals("clients")) {
            return createClient(request, in);
        }
        if (method.equals("GET") && path.startsWith("public/onboarded_cards_count/")) {
            Client client = clients.get(path.substring("public/onboarded_cards_count/".length()));
            if (client == null) throw new Rejected(404, "client_not_found");
            return json(200, new JSONObject().put("count", onboardedCards(client)));
        }
        Client client = authenticate(request, method, target, body);
        client.requests.add(method + " " + path);
        String[] parts = path.split("/");
        switch (method + " " + parts[0]) {
            case "GET certificates": {
                X509Certificate certificate = client.certificates.get(parts[1]);
                if (certificate == null) throw new Rejected(404, "certificate_not_found");
                return json(200, new JSONObject().put("cert_uuid", parts[1]).put("cert", pem(certificate)));
            }
            case "POST key_rotation": {
                String uuid = issueCertificate(client, in.getString("csr"));
                return json(201, new JSONObject().put("cert_uuid", uuid));
            }
            case "GET mode_select":
                return json(200, new JSONObject().put("signature", signatureMode));
            case "POST wallet":
                if (path.equals("wallet/loyalty_claim")) {
                    String token = UUID.randomUUID().toString();
                    client.loyaltyClaimTokens.add(token);
                    return json(201, new JSONObject().put("token", token));
                }
                if (parts.length > 1) throw new Rejected(404, "not_found");
                if (client.walletSecret != null) throw new Rejected(409, "wallet_exists");
                client.walletSecret = in.getString("secret");
                return json(201, new JSONObject().put("reference", client.id).put("id", client.userId));
            case "PUT wallet":
                if (client.walletSecret == null) throw new Rejected(404, "wallet_not_found");
                if (!client.walletSecret.equals(in.optString("prev_secret"))) throw new Rejected(403, "invalid_secret");
                client.walletSecret = in.getString("new_secret");
                return json(200, new JSONObject());
            case "DELETE wallet":
                clients.remove(client.id);
                clientsByCert.values().removeIf(c -> c == client);
                if (client.socket != null) client.socket.close(1000, "wallet deleted");
                return json(200, new JSONObject());
            case "GET wallet":
                if (path.equals("wallet/menus") || path.equals("wallet/menu")) {
                    return menu(client, parts[1], request.getRequestUrl().queryParameter("card_id"));
                }
                if (parts.length > 1) throw new Rejected(404, "not_found");
                return wallet(client);
            case "GET cards":
                return json(200, card(client, parts[1]));
            case "DELETE cards":
                card(client, parts[1]);
                client.cards.remove(parts[1]);
                return json(200, new JSONObject());
            case "POST sessions": {
                JSONObject card = card(client, in.getString("card_id"));
                if (client.sessionsRefused.contains(card.getString("id"))) throw new Rejected(503, "no_barcodes");
                String barcode = String.valueOf(100000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000L);
                client.barcodes.add(barcode);
                sessions.put(barcode, client);
                // the short code a cashier can type: the session's last six digits
                return json(201, new JSONObject().put("barcode", barcode).put("short_code", barcode.substring(barcode.length() - 6))
                        .put("portal_url", BASE_URL + "/web/portal?card=" + card.getString("id") + "&session=" + barcode)
                        .put("unread_messages", card.optInt("unread_messages") > 0));
            }
            case "POST qr_code": {
                String[] qr = qrCodes.get(in.getString("qr_code"));
                if (qr == null) throw new Rejected(422, "unknown_qr_code");
                return json(200, new JSONObject().put("action", qr[0]).put("url", qr[1] == null ? JSONObject.NULL : qr[1])
                        .put("title", qr[2] == null ? JSONObject.NULL : qr[2])
                        .put("message", qr[3] == null ? JSONObject.NULL : qr[3]));
            }
            case "POST orders":
                return approveOrder(client, in);
            case "POST merchant_tokens": {
                String token = in.getString("merchant_token");
                if (!"PENDING".equals(client.merchantTokens.get(token))) throw new Rejected(404, "merchant_token_not_found");
                client.merchantTokens.put(token, in.getString("state").toUpperCase());
                return json(200, new JSONObject());
            }
            case "POST notifications": {
                if (!client.acknowledgements.containsKey(path) || client.acknowledgements.get(path) != null) {
                    throw new Rejected(404, "notification_not_found");
                }
                client.acknowledgements.put(path, in.getString("ack"));
                return json(200, new JSONObject());
            }
            case "GET vas_webview":
                return url(path.substring("vas_webview/".length()), client, null);
            case "GET portal": {
                String cardId = request.getRequestUrl().queryParameter("card_id");
                card(client, cardId);
                return url("portal/" + (parts.length > 1 ? parts[1] : "") + "?card=" + cardId + "&callback="
                        + request.getRequestUrl().queryParameter("callback_url"), client, "external");
            }
            case "GET onboarding":
                return url("onboarding?callback=" + request.getRequestUrl().queryParameter("callback_url"), client, "internal");
            case "GET tutorial":
                return json(200, new JSONObject().put("pages", new JSONArray()
                        .put(page("Pay with your phone", "Show the barcode at the till."))
                        .put(page("Keep it safe", "Only your PIN unlocks the wallet."))));
            case "POST card-requests": {
                String token = UUID.randomUUID().toString();
                client.cardRequestTokens.add(token);
                return json(201, new JSONObject().put("token", token));
            }
            case "GET appswitch": {
                String[] retailer = retailers.get(parts[2]);
                if (retailer == null) throw new Rejected(404, "retailer_not_found");
                return json(200, new JSONObject().put("display_name", retailer[0]).put("logo_url", retailer[1])
                        .put("background_color", retailer[2]));
            }
            default:
                throw new Rejected(404, "not_found");
        }
    }

    private MockResponse createClient(RecordedRequest request, JSONObject in) throws Exception {
        String sdkHost = request.getHeader("X-Sdk-Host");
        if (sdkHost == null || !verifiedHosts.contains(sdkHost)) throw new Rejected(422, "sdk_host_not_verified");
        Client client = new Client(sdkHost);
        String uuid = issueCertificate(client, in.getString("csr"));
        clients.put(client.id, client);
        return json(201, new JSONObject().put("jwt", issueJwt(client)).put("cert_uuid", uuid));
    }

    private MockResponse wallet(Client client) throws JSONException {
        JSONArray cards = new JSONArray();
        for (JSONObject card : client.cards.values()) cards.put(card);
        return json(200, new JSONObject()
                .put("cards", cards)
                .put("new_card_url", BASE_URL + "/web/new_card?client=" + client.id)
                .put("webview_url", BASE_URL + "/web/portal?client=" + client.id)
                .put("new_webview_url", BASE_URL + "/web/bottom_sheet?client=" + client.id)
                .put("show_default_card", client.cards.isEmpty())
                .put("show_card_settings_icon", true)
                .put("ui_sdk_config", client.uiSdkConfig)
                .put("enable_extended_custom_text_provider", false));
    }

    private JSONObject card(Client client, String cardId) throws Rejected {
        JSONObject card = cardId == null ? null : client.cards.get(cardId);
        if (card == null) throw new Rejected(404, "card_not_found");
        return card;
    }

    private static int onboardedCards(Client client) {
        int count = 0;
        for (JSONObject card : client.cards.values()) {
            String state = card.optString("state");
            if (state.equals("ACTIVE") || state.equals("PREVIEW") || state.equals("SUSPENDED")) count++;
        }
        return count;
    }

    private MockResponse menu(Client client, String which, String cardId) throws Exception {
        JSONArray sections = new JSONArray();
        JSONObject answer = new JSONObject();
        if (which.equals("menu") && cardId != null) {
            sections.put(cardSection(card(client, cardId)));
        } else {
            answer.put("wallet_section", new JSONObject().put("id", client.id).put("display_name", "Wallet")
                    .put("items", new JSONArray().put(new JSONObject().put("title", "Help").put("type", "url")
                            .put("url", BASE_URL + "/web/help"))));
            for (JSONObject card : client.cards.values()) sections.put(cardSection(card));
        }
        return json(200, answer.put("card_sections", sections));
    }

    private static JSONObject cardSection(JSONObject card) throws JSONException {
        String id = card.getString("id");
        return new JSONObject().put("id", id).put("display_name", card.getString("display_name"))
                .put("items", new JSONArray()
                        .put(new JSONObject().put("title", "Limits").put("type", "url").put("url", BASE_URL + "/web/limits?card=" + id))
                        .put(new JSONObject().put("title", "Notifications").put("type", "toggle")));
    }

    private static JSONObject page(String title, String message) throws JSONException {
        return new JSONObject().put("title", title).put("message", message).put("image_url", BASE_URL + "/web/tutorial.png")
                .put("primary_button", new JSONObject().put("label", "Next").put("action", "continue"));
    }

    private static MockResponse url(String page, Client client, String target) throws JSONException {
        String url = BASE_URL + "/web/" + page + (page.contains("?") ? "&" : "?") + "client=" + client.id;
        JSONObject answer = new JSONObject().put("url", url);
        if (target != null) answer.put("target", target);
        return json(200, answer);
    }

    private MockResponse approveOrder(Client client, JSONObject in) throws Exception {
        String code = in.getString("code");
        String token = in.optString("token", "");
        if (sessions.get(code) == client && !token.isEmpty() && !orders.containsKey(token)) {
            // one of the client's barcodes paid to the merchant that holds the token (a vending machine, a shop): kept
            // as that token's order, answered with the token ("code") and the barcode it is paid with
            Order payment = new Order(client.id);
            payment.state = in.getString("state");
            payment.tip = Integer.parseInt(in.getString("tip_amount"));
            payment.token = token;
            payment.barcode = code;
            orders.put(token, payment);
            return json(200, new JSONObject().put("code", token).put("barcode", code));
        }
        Order order = orders.get(code);
        if (order == null || (order.clientId != null && !order.clientId.equals(client.id))) {
            throw new Rejected(404, "order_not_found");
        }
        if (!order.state.equals("PENDING")) throw new Rejected(409, "order_closed");
        order.state = in.getString("state");
        order.tip = Integer.parseInt(in.getString("tip_amount"));
        order.token = in.optString("token", null);
        JSONObject answer = new JSONObject().put("code", order.code);
        if (order.state.equals("APPROVED")) {
            order.barcode = String.valueOf(900000000000L + (random.nextLong() & Long.MAX_VALUE) % 99999999999L);
            answer.put("barcode", order.barcode);
        }
        return json(200, answer);
    }

    // ---- authentication: JWT, HTTP signature, client certificate ----

    private Client authenticate(RecordedRequest request, String method, String target, String body) throws Exception {
        String authorization = request.getHeader("Authorization");
        Client client;
        if (authorization != null && authorization.startsWith("Signature ")) {
            client = verifySignature(request, method, target, body, authorization);
        } else if (authorization != null && authorization.startsWith("Bearer ")) {
            client = verifyJwt(authorization.substring(7));
        } else {
            throw new Rejected(401, "unauthorized");
        }
        checkClientCertificate(request, client);
        return client;
    }

    /** A client certificate presented in the TLS handshake must be one this server issued to the same client. */
    private void checkClientCertificate(RecordedRequest request, Client client) throws Rejected {
        if (request.getHandshake() == null) throw new Rejected(403, "tls_required");
        List<Certificate> peer = request.getHandshake().peerCertificates();
        if (!peer.isEmpty() && clientsByCert.get(serial((X509Certificate) peer.get(0))) != client) {
            throw new Rejected(403, "certificate_mismatch");
        }
    }

    private static String serial(X509Certificate certificate) {
        return certificate.getSerialNumber().toString(16);
    }

    private Client verifySignature(RecordedRequest request, String method, String target, String body, String authorization)
            throws Exception {
        Map<String, String> params = new HashMap<>();
        for (String part : authorization.substring("Signature ".length()).split(",\\s*")) {
            int eq = part.indexOf('=');
            if (eq > 0) params.put(part.substring(0, eq), part.substring(eq + 1).replace("\"", ""));
        }
        String keyId = params.get("keyId");
        Client client = null;
        X509Certificate certificate = null;
        for (Client c : clients.values()) {
            if (c.certificates.containsKey(keyId)) {
                client = c;
                certificate = c.certificates.get(keyId);
            }
        }
        if (client == null) throw new Rejected(401, "unknown_key_id");
        long created = Long.parseLong(params.get("created"));
        if (Math.abs(System.currentTimeMillis() / 1000 - created) > 300) throw new Rejected(401, "signature_expired");
        String digest = "sha-256=" + Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
        StringBuilder signing = new StringBuilder();
        for (String header : params.get("headers").split(" ")) {
            if (signing.length() > 0) signing.append('\n');
            switch (header) {
                case "(request-target)":
                    signing.append("(request-target): ").append(method.toLowerCase()).append(' ').append(target);
                    break;
                case "(created)":
                    signing.append("(created): ").append(created);
                    break;
                case "digest":
                    if (!digest.equals(request.getHeader("Digest"))) throw new Rejected(401, "digest_mismatch");
                    signing.append("digest: ").append(digest);
                    break;
                default:
                    signing.append(header).append(": ").append(request.getHeader(header));
            }
        }
        PublicKey key = certificate.getPublicKey();
        Signature verifier = key.getAlgorithm().equals("EC") ? Signature.getInstance("SHA512withECDSA")
                : Signature.getInstance("SHA512withRSA/PSS", new BouncyCastleProvider());
        verifier.initVerify(key);
        verifier.update(signing.toString().getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(Base64.getDecoder().decode(params.get("signature")))) throw new Rejected(401, "invalid_signature");
        return client;
    }

    private String issueJwt(Client client) throws Exception {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String header = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = encoder.encodeToString(new JSONObject().put("sub", client.id).put("topic", client.topic)
                .put("iat", now).put("exp", now + jwtLifetimeSeconds).toString().getBytes(StandardCharsets.UTF_8));
        return header + "." + claims + "." + encoder.encodeToString(hmac(header + "." + claims));
    }

    private byte[] hmac(String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(jwtKey, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** The client the JWT was issued to, when its signature holds and it has not expired. */
    private Client verifyJwt(String jwt) throws Exception {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
            throw new Rejected(401, "invalid_jwt");
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (claims.getLong("exp") <= System.currentTimeMillis() / 1000) throw new Rejected(401, "jwt_expired");
        Client client = clients.get(claims.getString("sub"));
        if (client == null) throw new Rejected(401, "unknown_client");
        return client;
    }

    /** Checks the CSR's own signature and signs its key into a client certificate of this server's CA. */
    private String issueCertificate(Client client, String csrPem) throws Exception {
        Object parsed = new PEMParser(new StringReader(csrPem)).readObject();
        if (!(parsed instanceof PKCS10CertificationRequest)) throw new Rejected(422, "invalid_csr");
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest((PKCS10CertificationRequest) parsed);
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey()))) {
            throw new Rejected(422, "invalid_csr");
        }
        long now = System.currentTimeMillis();
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(
                X500Name.getInstance(caCertificate.getSubjectX500Principal().getEncoded()),
                new BigInteger(64, random), new Date(now - 86400000L), new Date(now + TimeUnit.DAYS.toMillis(365)),
                csr.getSubject(), csr.getPublicKey())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(ca.keyPair().getPrivate()));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
        String uuid = UUID.randomUUID().toString();
        client.certificates.put(uuid, certificate);
        clientsByCert.put(serial(certificate), client);
        return uuid;
    }

    private static String pem(X509Certificate certificate) throws IOException {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(certificate);
        }
        return out.toString();
    }

    // ---- the Phoenix channel ----

    private MockResponse openChannel(RecordedRequest request) throws Exception {
        Client client;
        synchronized (this) {
            try {
                client = verifyJwt(String.valueOf(request.getRequestUrl().queryParameter("jwt")));
                checkClientCertificate(request, client);
            } catch (Rejected e) {
                return error(e.status, e.getMessage());
            }
        }
        return new MockResponse().withWebSocketUpgrade(new Channel(client));
    }

    /** One app's socket: Phoenix JSON messages {topic, event, payload, ref}. */
    private final class Channel extends WebSocketListener {
        private final Client client;

        Channel(Client client) {
            this.client = client;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (TokenServer.this) {
                if (client.socket != null && client.socket != webSocket) client.socket.close(1008, "replaced");
                client.socket = webSocket;
                client.joined = false;
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                String topic = message.getString("topic");
                String event = message.getString("event");
                JSONObject payload = message.optJSONObject("payload");
                Object ref = message.opt("ref");
                String status = "ok";
                JSONArray cached = null;
                synchronized (TokenServer.this) {
                    if (topic.equals("phoenix") && event.equals("heartbeat")) {
                        status = "ok";
                    } else if (!topic.equals(client.topic)) {
                        // A foreign topic gets an error reply with an empty response, where
                        // Phoenix gives the reason "unmatched topic"; unlike Phoenix, events on
                        // the client's own topic are served here even before phx_join or after
                        // phx_leave.
                        status = "error";
                    } else if (event.equals("phx_join")) {
                        client.joined = true;
                        client.joins++;
                        if (!client.unacknowledged.isEmpty()) {
                            cached = new JSONArray();
                            for (JSONArray entry : client.unacknowledged.values()) cached.put(entry);
                        }
                    } else if (event.equals("phx_leave")) {
                        client.joined = false;
                    } else if (event.equals("pong")) {
                        client.pongs.add(payload);
                    } else if (event.equals("ack_notifications")) {
                        JSONArray ids = payload.getJSONArray("notification_ids");
                        for (int i = 0; i < ids.length(); i++) {
                            client.unacknowledged.remove(ids.getLong(i));
                            client.acknowledged.add(ids.getLong(i));
                        }
                    } else if (event.equals("signed_tx")) {
                        payload.put("verified", verifyTransaction(payload));
                        client.signedTransactions.add(payload);
                    } else {
                        status = "error";
                    }
                }
                webSocket.send(new JSONObject().put("topic", topic).put("event", "phx_reply").put("ref", ref)
                        .put("payload", new JSONObject().put("status", status).put("response", new JSONObject())).toString());
                if (cached != null) {
                    send(client, "cached_events", new JSONObject().put("events", cached));
                }
            } catch (JSONException e) {
                webSocket.close(1003, "bad message");
            }
        }

        /** The app signs "bc_tx_id;bc_tx_time;merchant_name;total_amount;currency;currency_symbol" with its client key. */
        private boolean verifyTransaction(JSONObject answer) {
            JSONObject tx = pendingTransactions.remove(answer.optString("bc_tx_id"));
            if (tx == null || !"ok".equals(answer.optString("result"))) return false;
            try {
                String data = tx.getString("bc_tx_id") + ";" + tx.getLong("bc_tx_time") + ";" + tx.getString("merchant_name")
                        + ";" + tx.getInt("total_amount") + ";" + tx.getString("currency") + ";" + tx.getString("currency_symbol");
                for (X509Certificate certificate : client.certificates.values()) {
                    PublicKey key = certificate.getPublicKey();
                    Signature verifier = Signature.getInstance(key.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA");
                    verifier.initVerify(key);
                    verifier.update(data.getBytes(StandardCharsets.UTF_8));
                    if (verifier.verify(Base64.getDecoder().decode(answer.getString("signature")))) return true;
                }
            } catch (Exception e) {
                return false;
            }
            return false;
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            closed(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(webSocket);
        }

        private void closed(WebSocket webSocket) {
            synchronized (TokenServer.this) {
                if (client.socket == webSocket) {
                    client.socket = null;
                    client.joined = false;
                }
            }
        }
    }
}
