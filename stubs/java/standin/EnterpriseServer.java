// Stand-in for the version-4 enterprise server: HTTPS REST under /1.0/<orgId>/ with the paths and JSON
// that unite4/EnterpriseServer/RangerV4Client (through IRangerApiService) uses. It keeps organizations,
// paired devices and their tokens, one-time codes, hubs and their PINs, meetings, moderators, AD users
// and submitted logs, and answers every call from that stored data.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class EnterpriseServer {
    static final String ACTIVE = "Active", INACTIVE = "Inactive", EXPIRED = "Expired";

    /** server-configuration values: privacyMode (COLLECT_AND_FORWARD, COLLECT, DO_NOT_COLLECT,
     *  PROMPT_USER), pairingMode (ENHANCED, LEGACY), supportLink, autoGenerateEmail, useAdModeration,
     *  adConfigured. Tests may change them at any time. */
    public final Map<String, String> configuration = new ConcurrentHashMap<>();
    /** devices/properties values (DisableProfileUpdates, MaxFileSize, BlockedFileExtensions, ...). */
    public final Map<String, String> deviceProperties = new ConcurrentHashMap<>();

    private final Map<String, String> orgs = new ConcurrentHashMap<>();            // orgId -> name
    private final String orgId;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();         // token -> device
    private final Set<String> oneTimeCodes = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, String>> hubs = new ConcurrentHashMap<>(); // hostname -> row
    private final Map<String, String> hubPins = new ConcurrentHashMap<>();          // hostname -> PIN
    private final Map<String, String[]> meetings = new ConcurrentHashMap<>();       // id -> {pin, inProgress}
    private final Set<String> moderators = ConcurrentHashMap.newKeySet();
    private final List<String> moderatorRequests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, String[]> adUsers = new ConcurrentHashMap<>();        // user -> {password, email}
    private final Map<String, List<String>> logs = new ConcurrentHashMap<>();       // api -> JSON bodies
    private HttpsServer server;

    private static class Device {
        final String orgId, email, machineName;
        volatile String status;

        Device(String orgId, String email, String machineName, String status) {
            this.orgId = orgId;
            this.email = email;
            this.machineName = machineName;
            this.status = status;
        }
    }

    public EnterpriseServer() {
        this("Stand-in Organization");
    }

    public EnterpriseServer(String orgName) {
        orgId = addOrganization(orgName);
        configuration.put("privacyMode", "PROMPT_USER");
        configuration.put("pairingMode", "ENHANCED");
        configuration.put("autoGenerateEmail", "false");
        configuration.put("useAdModeration", "false");
        configuration.put("adConfigured", "false");
        deviceProperties.put("DisableProfileUpdates", "false");
        deviceProperties.put("MaxFileSize", "104857600");
        deviceProperties.put("BlockedFileExtensions", ".exe,.bat");
        deviceProperties.put("AllowPluginsToCreateFiles", "true");
        deviceProperties.put("AllowPluginsToOpenDownloadFolder", "true");
    }

    /** Adds an organization; returns its id (an uppercase GUID). */
    public String addOrganization(String name) {
        String id = UUID.randomUUID().toString().toUpperCase();
        orgs.put(id, name);
        return id;
    }

    /** The first organization's id and name. */
    public String getOrgId() {
        return orgId;
    }

    public String getOrgName() {
        return orgs.get(orgId);
    }

    /** A one-time code (GUID) that makes a token Active at once when sent with the pairing request. */
    public String newOneTimeCode() {
        String code = UUID.randomUUID().toString();
        oneTimeCodes.add(code);
        return code;
    }

    /** Confirms the pending pairings of that email (as its mail link would); returns how many. */
    public int confirmPairing(String email) {
        return setPairingStatus(null, email, ACTIVE);
    }

    /** Sets the status (Active, Inactive, Expired) of the tokens of that email; returns how many. */
    public int setPairingStatus(String org, String email, String status) {
        int count = 0;
        for (Device device : devices.values()) {
            if ((org == null || org.equalsIgnoreCase(device.orgId)) && device.email.equalsIgnoreCase(email)
                    && (!ACTIVE.equals(status) || INACTIVE.equals(device.status))) {
                device.status = status;
                count++;
            }
        }
        return count;
    }

    /** A hub (row with Hub.fromArrayMap's keys, "hostname" naming it) and the PIN it shows now. */
    public void registerHub(Map<String, String> row, String pin) {
        String hostname = row.get("hostname") != null ? row.get("hostname") : row.get("ClientHostName");
        hubs.put(hostname, new LinkedHashMap<>(row));
        hubPins.put(hostname, pin);
    }

    /** A meeting held on the hub showing that PIN. */
    public void addMeeting(String meetingId, String pin, boolean inProgress) {
        meetings.put(meetingId.toLowerCase(), new String[]{pin, String.valueOf(inProgress)});
    }

    public void setMeetingInProgress(String meetingId, boolean inProgress) {
        meetings.get(meetingId.toLowerCase())[1] = String.valueOf(inProgress);
    }

    public void addModerator(String email) {
        moderators.add(email.toLowerCase());
    }

    /** Emails that asked to become moderators (moderators/requests), oldest first. */
    public List<String> moderatorRequests() {
        return new ArrayList<>(moderatorRequests);
    }

    /** A directory user for moderators/requests/ad-authentication. */
    public void addAdUser(String userName, String password, String email) {
        adUsers.put(userName.toLowerCase(), new String[]{password, email});
    }

    /** The JSON bodies posted to that log API ("logs", "metrics"), oldest first. */
    public List<String> logs(String api) {
        List<String> posted = logs.get(api);
        return posted == null ? new ArrayList<>() : new ArrayList<>(posted);
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The base URL an organization link carries (https://localhost:PORT). */
    public String getUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // /1.0/<orgId>/<call>
            String[] parts = ex.getRequestURI().getPath().split("/", 4);
            if (parts.length < 4 || !orgs.containsKey(parts[2].toUpperCase())) {
                error(ex, 404, "Unknown organization");
                return;
            }
            route(ex, parts[2].toUpperCase(), ex.getRequestMethod(), parts[3].replaceAll("/$", ""), query(ex));
        } catch (Exception e) {
            error(ex, 500, String.valueOf(e));
        }
    }

    private void route(HttpExchange ex, String org, String method, String call, Map<String, String> query) throws IOException {
        boolean get = "GET".equals(method);
        if (get && call.equals("server-configuration")) {
            JsonObject data = object(configuration);
            data.addProperty("orgName", orgs.get(org));
            data(ex, data);
        } else if (!get && call.equals("devices/authorization-tokens")) {
            pair(ex, org, body(ex));
        } else if (get && call.equals("devices/authorization-tokens/confirm")) {
            String email = query.get("email");
            int count = email == null ? 0 : setPairingStatus(org, email, ACTIVE);
            send(ex, 200, "text/plain", "Confirmed " + count + " pairing(s) for " + email + "\n");
        } else if (get && call.equals("devices/authorization-tokens/status")) {
            Device device = devices.get(String.valueOf(ex.getRequestHeaders().getFirst("Token")));
            if (device == null || !device.orgId.equals(org)) {
                error(ex, 404, "Unknown token");
                return;
            }
            JsonObject data = new JsonObject();
            data.addProperty("status", device.status);
            data.addProperty("email", device.email);
            data(ex, data);
        } else {
            Device device = devices.get(String.valueOf(ex.getRequestHeaders().getFirst("Token")));
            if (device == null || !device.orgId.equals(org) || !ACTIVE.equals(device.status)) {
                error(ex, 401, "Device not paired");
                return;
            }
            authorized(ex, device, method, call, query);
        }
    }

    private void pair(HttpExchange ex, String org, JsonObject request) throws IOException {
        String email = string(request, "email"), machineName = string(request, "machineName"), otp = string(request, "otp");
        String status = INACTIVE;
        if (otp != null) {
            if (!oneTimeCodes.remove(otp.toLowerCase())) {
                error(ex, 401, "Invalid OTP");
                return;
            }
            status = ACTIVE;
        }
        if (email == null || email.isEmpty()) {
            if (!Boolean.parseBoolean(configuration.get("autoGenerateEmail"))) {
                error(ex, 400, "Email required");
                return;
            }
            // nobody can confirm a generated address, so such a device is paired at once
            email = (machineName == null ? "device" : machineName) + "@" + org.toLowerCase() + ".invalid";
            status = ACTIVE;
        }
        String token = UUID.randomUUID().toString();
        devices.put(token, new Device(org, email, machineName, status));
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("status", status);
        data.addProperty("email", email);
        data(ex, data);
    }

    private void authorized(HttpExchange ex, Device device, String method, String call, Map<String, String> query) throws IOException {
        boolean get = "GET".equals(method);
        if (get && call.equals("devices/properties")) {
            data(ex, object(deviceProperties));
        } else if (get && call.equals("hubs")) {
            JsonArray found = new JsonArray();
            for (String hostname : hubs.keySet()) {
                if (hubPins.get(hostname).equals(query.get("pin"))) found.add(object(hubs.get(hostname)));
            }
            if (found.size() == 0) {
                error(ex, 404, "Invalid PIN");
            } else {
                data(ex, found);
            }
        } else if (get && call.startsWith("meetings/")) {
            String meetingId = call.substring("meetings/".length()).toLowerCase();
            String[] meeting = meetings.get(meetingId);
            if (meeting == null) {
                error(ex, 404, "Unknown meeting");
                return;
            }
            JsonObject data = new JsonObject();
            data.addProperty("meetingId", meetingId);
            data.addProperty("inProgress", Boolean.parseBoolean(meeting[1]));
            for (String hostname : hubs.keySet()) {
                if (hubPins.get(hostname).equals(meeting[0])) data.add("hub", object(hubs.get(hostname)));
            }
            data(ex, data);
        } else if (get && call.equals("moderators/status")) {
            String email = query.get("email");
            JsonObject data = new JsonObject();
            data.addProperty("isModerator", String.valueOf(email != null && moderators.contains(email.toLowerCase())));
            data(ex, data);
        } else if (!get && call.equals("moderators/requests")) {
            String email = string(body(ex), "email");
            moderatorRequests.add(email != null ? email : device.email);
            JsonObject data = new JsonObject();
            data.addProperty("status", "Requested");
            data(ex, data);
        } else if (!get && call.equals("moderators/requests/ad-authentication")) {
            JsonObject request = body(ex);
            String userName = string(request, "userName");
            String[] user = userName == null ? null : adUsers.get(userName.toLowerCase());
            if (user == null || !user[0].equals(string(request, "password"))) {
                error(ex, 401, "Invalid credentials");
                return;
            }
            JsonObject data = new JsonObject();
            data.addProperty("email", user[1]);
            data(ex, data);
        } else if (!get && !call.contains("/")) {
            logs.computeIfAbsent(call, api -> Collections.synchronizedList(new ArrayList<>())).add(read(ex));
            send(ex, 200, "application/json", "{}");
        } else {
            error(ex, 404, "Unknown call " + method + " " + call);
        }
    }

    private static JsonObject object(Map<String, String> values) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, String> entry : values.entrySet()) object.addProperty(entry.getKey(), entry.getValue());
        return object;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String read(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        String text = read(ex);
        return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> values = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void data(HttpExchange ex, JsonElement data) throws IOException {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        send(ex, 200, "application/json", reply.toString());
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("error", message);
        send(ex, code, "application/json", reply.toString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the server alone: java standin.EnterpriseServer [port] (from the project folder). */
    public static void main(String[] args) throws Exception {
        EnterpriseServer server = new EnterpriseServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("url " + server.getUrl());
        System.out.println("orgId " + server.getOrgId() + " (" + server.getOrgName() + ")");
        System.out.println("one-time code " + server.newOneTimeCode());
        System.out.println("confirm a pairing: " + server.getUrl() + "/1.0/" + server.getOrgId()
                + "/devices/authorization-tokens/confirm?email=EMAIL");
    }
}
