// Stand-in for the version-3 SOAP enterprise server: an HTTPS ASMX-style service at /unite/CCService.asmx
// (namespace http://tempuri.org/) answering LookupPin, GetMeetingInformation, RequestModeratorToken and
// GetProfile from the hubs, meetings, moderators and profiles stored in it, as KeyValuePair lists that
// unite3/EnterpriseServer/RangerClient reads.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Tests fill the in-memory maps through the register, add and set methods, then call start, which
 * serves on the loopback address only; getHostPort and getUrl work only after start. Each
 * request's first Body child selects the answer by its local name, and its child elements become
 * string arguments. Meeting ids and moderator emails are matched without regard to case, but PINs
 * and fqdns must match exactly. Any exception, including an unknown method, is returned as a SOAP
 * fault with status 500.
 */
public class SoapEnterpriseServer {
    static final String KEYSTORE = "stubs/standin.p12", PASSWORD = "changeit", ALIAS = "standin";
    private static final String NS = "http://tempuri.org/", PATH = "/unite/CCService.asmx";

    private final Map<String, Map<String, String>> hubs = new ConcurrentHashMap<>();      // PIN -> hub row
    private final Map<String, Map<String, String>> meetings = new ConcurrentHashMap<>();  // meeting id -> hub row, empty until started
    private final Set<String> moderators = ConcurrentHashMap.newKeySet();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();                 // email -> token mailed to it
    private final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();  // fqdn -> profile values
    private HttpsServer server;

    /** A version-3 hub (keys CertificateHash, IPAddress, ServicePort, ClientHostName) found by its PIN. */
    public void registerHub(Map<String, String> row, String pin) {
        hubs.put(pin, new LinkedHashMap<>(row));
    }

    /** A meeting; hubRow null while it has not started (lookups then answer nothing and the client polls). */
    public void addMeeting(String meetingId, Map<String, String> hubRow) {
        meetings.put(meetingId.toLowerCase(), hubRow == null ? new LinkedHashMap<>() : new LinkedHashMap<>(hubRow));
    }

    public void addModerator(String email) {
        moderators.add(email.toLowerCase());
    }

    /** The token last "mailed" to that moderator by RequestModeratorToken, or null. */
    public String getModeratorToken(String email) {
        return tokens.get(email.toLowerCase());
    }

    /** True for a token issued by RequestModeratorToken; hubs check promote-me tokens with it. */
    public boolean isModeratorToken(String token) {
        return token != null && tokens.values().stream().anyMatch(token::equalsIgnoreCase);
    }

    public void setProfile(String fqdn, Map<String, String> values) {
        profiles.put(fqdn, new LinkedHashMap<>(values));
    }

    public void start(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext(PATH, this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The unite3 server-address setting (UserConfig server link 3): host:port. */
    public String getHostPort() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** Base URL without the service path, as RangerClient.setOverrideUrl takes it. */
    public String getUrl() {
        return "https://" + getHostPort();
    }

    static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    static SSLContext sslContext() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore(), PASSWORD.toCharArray());
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(kmf.getKeyManagers(), null, null);
        return sc;
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            Element body = (Element) parse(ex.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0);
            Element call = firstElement(body.getFirstChild());
            String method = call.getLocalName();
            Map<String, String> args = new HashMap<>();
            for (Element e = firstElement(call.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
                args.put(e.getLocalName(), e.getTextContent());
            }
            reply = "<" + method + "Response xmlns=\"" + NS + "\">" + answer(method, args) + "</" + method + "Response>";
        } catch (Exception e) {
            status = 500;
            reply = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + reply + "</soap:Body></soap:Envelope>";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String method, Map<String, String> args) {
        switch (method) {
            case "LookupPin": {
                Map<String, String> hub = hubs.get(String.valueOf(args.get("Pin")));
                return hub == null ? "" : "<LookupPinResult>" + pairs(hub) + "</LookupPinResult>";
            }
            case "GetMeetingInformation": {
                Map<String, String> hub = meetings.get(String.valueOf(args.get("meetingId")).toLowerCase());
                String inner = hub == null ? pairs(Map.of("ERROR", "Meeting not found"))
                        : hub.isEmpty() ? "<MeetingStatus>NotStarted</MeetingStatus>"
                        : "<Meeting>" + pairs(hub) + "</Meeting>";
                return "<GetMeetingInformationResult>" + inner + "</GetMeetingInformationResult>";
            }
            case "RequestModeratorToken": {
                String email = String.valueOf(args.get("moderatorEmail")).toLowerCase();
                boolean known = moderators.contains(email);
                if (known) tokens.put(email, UUID.randomUUID().toString());
                return "<RequestModeratorTokenResult><Success>" + known + "</Success><Status>"
                        + (known ? "TokenSent" : "UnknownModerator") + "</Status></RequestModeratorTokenResult>";
            }
            case "GetProfile": {
                Map<String, String> profile = profiles.get(String.valueOf(args.get("fqdn")));
                return "<GetProfileResult>" + (profile == null ? "" : pairs(profile)) + "</GetProfileResult>";
            }
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    private static String pairs(Map<String, String> values) {
        StringBuilder sb = new StringBuilder();
        values.forEach((k, v) -> sb.append("<KeyValuePair><Key>").append(esc(k)).append("</Key><Value>").append(esc(v))
                .append("</Value><isPublic>false</isPublic></KeyValuePair>"));
        return sb.toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static org.w3c.dom.Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(in);
    }

    private static Element firstElement(Node n) {
        while (n != null && !(n instanceof Element)) n = n.getNextSibling();
        return (Element) n;
    }
}
