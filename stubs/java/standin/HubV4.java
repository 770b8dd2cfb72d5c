// Stand-in for a version-4 meeting-room hub: a plain TLS server on localhost that speaks the hub wire
// protocol exactly as the client's own code (CFCCommand, CFCCommandSender, MessageReceiver,
// ChecksumMessage, Protocol/*) reads and writes it. Not a rebuilt hub; just enough to let the client run.
package standin;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.Libs.Utils.CryptoHelper;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Libs.Definitions.IdType;
import com.intel.unite.unite4.Libs.Definitions.ModuleTypes;
import com.intel.unite.unite4.Libs.Models.RatioPoint;
import com.intel.unite.unite4.Libs.Protocol.ChecksumMessage;
import com.intel.unite.unite4.Libs.Protocol.PartialMessage;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One accept thread and one reader thread per client. Command ids are the values of CFCCommands,
 * RemoteViewCommands and ScreenSharingCommands, written as numbers because those enums need the
 * Android runtime (SparseArray) and the stand-in also runs in a plain JVM.
 */
public class HubV4 {
  // CFCCommands
  static final int NOP = 0x00, ECHO_REQ = 0x01, ECHO_RESP = 0x02, DROP_REQ = 0x03, DROP_RESP = 0x04,
          LOCK = 0x05, UNLOCK = 0x06, LOCK_STATUS = 0x07, CONTEXT_REQ = 0x08, CONTEXT_RESP = 0x09,
          USER_ADDED = 0x10, USER_REMOVED = 0x11, USER_CHANGED = 0x12, MODULES_REQ = 0x16,
          MODULES_RESP = 0x17, CONFIG_REQ = 0x18, CONFIG_RESP = 0x19, PROMOTE_ME_REQ = 0x1A,
          PROMOTE_ME_RESP = 0x1B, ROLE_REQ = 0x1C, ROLE_RESP = 0x1D, TOKEN_REQ = 0x20, TOKEN_RESP = 0x21,
          SETUP_REQ = 0x30, SETUP_RESP = 0x31, USER_CHANGE_REQ = 0x32, MODULE_STATUS_CHANGED = 0x33, MODULE_BY_ID_REQ = 0x34,
          MODULE_BY_ID_RESP = 0x35, PREVIEW_REQ = 0x51, PREVIEW_RESP = 0x52, START_DS_REQ = 0x53,
          START_DS_RESP = 0x54, STOP_DS_REQ = 0x55, STOP_DS_RESP = 0x56, AUTH_REQ = 0xFE, AUTH_RESP = 0xFF;
  // RemoteViewCommands
  static final int RV_ALL_REQ = 1, RV_ALL_RESP = 2, RV_STARTED = 3, RV_UPDATED = 4, RV_STOPPED = 5,
          RV_FRAME_REQ = 6, RV_FRAME_RESP = 7, RV_ANNOTATION = 8;
  // ScreenSharingCommands
  static final int SS_CAPS_REQ = 1, SS_CAPS_RESP = 2, SS_START_REQ = 3, SS_START_RESP = 4, SS_STOP = 8,
          SS_RFT_REQ = 19, SS_RFT_RESP = 20, SS_STROKE = 22, SS_RESOLUTION = 23, SS_TAKEOVER_REQ = 24,
          SS_TAKEOVER_NOTE = 33;
  /** Sent as CONFIG MessageSize; larger remote-view and screen-sharing payloads go in pieces. */
  static final int MAX_MESSAGE = 65535;
  static final UUID CORE = ModuleTypes.CORE;
  static final UUID APP_MODULE = UUID.fromString("5a1d0c3e-7b2f-4e61-9d84-2c6f0b7a9e15");
  static final String APP_HTML = "<html><body><script>var OSName = 'Unknown';"
          + "function onMessage(s){document.getElementById('o').textContent=atob(JSON.parse(s).Base64Data);}"
          + "</script><button onclick=\"jsInterface.sendMessage('1',btoa('hello'),'HIGH')\">Echo</button>"
          + "<div id='o'></div></body></html>";
  static final String[][] DISPLAYS = {{"0c9b8e3a-1f52-4d7e-a6b1-3e5f7a9c2d41", "Display 1", "Left", "0"},
          {"7d2e4f6a-8b1c-4a3d-9e5f-6a7b8c9d0e12", "Display 2", "Right", "1920"}};

  /** Settings: the auth answers "locked" / "in meeting"; a reset request (ResetSession) clears them. */
  public volatile boolean locked, inMeeting;
  /** ModeratedMode ordinal sent in AUTH_RESPONSE: 0 none, 1 first to promote, 2 strict. */
  public volatile int moderatedMode;
  /** Whether CFC_PROMOTE_ME_TO_MODERATOR_REQUEST succeeds. */
  public volatile boolean grantModerator = true;
  public volatile String hostname = "Meeting Room";
  /** Whether keep-alive echoes are answered (false plays a connection whose heartbeats are lost). */
  public volatile boolean echo = true;

  /** Recorded for tests: "MODULE:commandId payload" per received command (keep-alives left out). */
  public final List<String> received = Collections.synchronizedList(new ArrayList<>());
  /** RV SEND_ANNOTATION bodies. */
  public final List<JSONObject> annotations = Collections.synchronizedList(new ArrayList<>());
  /** Screen-sharing frames composed from RFT tiles, a snapshot per data block (last 20 kept). */
  public final List<BufferedImage> frames = Collections.synchronizedList(new ArrayList<>());
  /** Tiles in each RFT data block received. */
  public final List<Integer> tiles = Collections.synchronizedList(new ArrayList<>());
  /** Whether RFT data blocks are acknowledged (RFT_DATA_BLOCK_RESPONSE) at once; else held until releaseAcks. */
  public volatile boolean acknowledgeFrames = true;
  private final List<Object[]> heldAcks = new ArrayList<>();
  private final List<String> takeoverTokens = new CopyOnWriteArrayList<>();

  private final String keystore;
  /** The PIN it shows and registers; set it before register to share another hub's. */
  public volatile String pin = String.format("%06d", new SecureRandom().nextInt(1000000));
  private final String hubId = UUID.randomUUID().toString();
  private String sessionId = UUID.randomUUID().toString();
  private String certHash;
  private ServerSocket server;
  private final List<Conn> conns = new CopyOnWriteArrayList<>();
  private final List<User> users = new CopyOnWriteArrayList<>();
  private final List<Pres> presentations = new CopyOnWriteArrayList<>();

  static class User {
    String id = UUID.randomUUID().toString(), name, initials = "", email = "", osVersion = "", avatar;
    int os = 4, role;
    boolean presenting;
    Conn conn;
    BufferedImage screen; // a simulated participant's screen, shown in previews and shared on request
  }

  static class Pres {
    String id = UUID.randomUUID().toString();
    User user;
    int width, height;
    BufferedImage image;
    List<String> displays = new ArrayList<>();
    String takeoverToken;
  }

  class Conn {
    Socket socket;
    OutputStream out;
    User user;
    boolean joined;
    final Map<String, ByteArrayOutputStream> pieces = new HashMap<>();
  }

  public HubV4() {
    this(System.getProperty("standin.keystore", "stubs/standin.p12"));
  }

  /** keystorePath: PKCS12, password changeit, alias standin. */
  public HubV4(String keystorePath) {
    keystore = keystorePath;
  }

  public void start() throws Exception {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(keystore)) {
      ks.load(in, "changeit".toCharArray());
    }
    // the client compares the hex digest of the DER against certificateHash (ClientV4Service.getSocket)
    certHash = CFCCommand.byteArrayToHexString(MessageDigest.getInstance("SHA-256")
            .digest(ks.getCertificate("standin").getEncoded()));
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), null, null);
    server = ctx.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    daemon(() -> {
      while (!server.isClosed()) {
        try {
          Conn c = new Conn();
          c.socket = server.accept();
          c.out = c.socket.getOutputStream();
          conns.add(c);
          daemon(() -> serve(c));
        } catch (Exception e) {
          // closed
        }
      }
    });
    System.out.println("Hub stand-in on 127.0.0.1:" + getPort() + ", PIN " + pin);
  }

  public void stop() {
    try {
      server.close();
    } catch (Exception ignored) {
    }
    for (Conn c : conns) close(c);
  }

  /** Registers the lookup row (the keys Hub.fromArrayMap reads) and the PIN. */
  public void register(EnterpriseServer es) {
    Map<String, String> row = new HashMap<>();
    row.put("version", "4");
    row.put("certificateHash", certHash);
    row.put("certificateAlgorithm", "SHA256");
    row.put("ipAddresses", "127.0.0.1");
    row.put("listenPort", String.valueOf(getPort()));
    row.put("hostname", hostname);
    es.registerHub(row, pin);
  }

  public String getPin() { return pin; }

  public int getPort() { return server.getLocalPort(); }

  public String getCertificateHash() { return certHash; }

  /** Names of everyone in the session, simulated participants included. */
  public List<String> getUserNames() {
    List<String> names = new ArrayList<>();
    for (User u : users) names.add(u.name);
    return names;
  }

  // ---- simulation ----

  /** Adds a fake participant presenting a generated picture; returns the presentation id. */
  public String presentPicture(String name) {
    BufferedImage img = new BufferedImage(1280, 720, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setPaint(new GradientPaint(0, 0, Color.BLUE, 1280, 720, Color.ORANGE));
    g.fillRect(0, 0, 1280, 720);
    g.setColor(Color.WHITE);
    g.fillOval(440, 160, 400, 400);
    g.dispose();
    return presentPicture(name, img);
  }

  public synchronized String presentPicture(String name, BufferedImage img) {
    User u = new User();
    u.name = name;
    u.presenting = true;
    users.add(u);
    broadcast(null, CORE, USER_ADDED, obj("UserInfo", userJson(u)));
    Pres p = new Pres();
    p.user = u;
    p.image = img;
    p.width = img.getWidth();
    p.height = img.getHeight();
    p.displays.add(DISPLAYS[0][0]);
    presentations.add(p);
    broadcast(null, ModuleTypes.REMOTE_VIEW, RV_STARTED, obj("Presentation", presJson(p)));
    return p.id;
  }

  /** Closes every connection without a word and forgets the session, its settings back to their defaults. */
  public synchronized void reset() {
    for (Conn c : conns) close(c);
    endSession(null, 2);
    moderatedMode = 0;
    grantModerator = echo = true;
  }

  /** Adds a fake participant who is not presenting; its screen can be previewed and shared in the room. */
  public synchronized String addParticipant(String name) {
    User u = new User();
    u.name = name;
    u.screen = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = u.screen.createGraphics();
    g.setPaint(new GradientPaint(0, 0, Color.GREEN, 640, 360, Color.MAGENTA));
    g.fillRect(0, 0, 640, 360);
    g.dispose();
    users.add(u);
    broadcast(null, CORE, USER_ADDED, obj("UserInfo", userJson(u)));
    return u.id;
  }

  /** A moderator elsewhere gives the named participants a role (ModerationRole ordinal). */
  public synchronized void setRole(String name, int role) {
    for (User u : users) if (u.name != null && u.name.equals(name)) setRole(u, role);
  }

  /** The hub blocks or unblocks its app module for those who are not moderators. */
  public synchronized void blockAppModule(boolean blocked) {
    broadcast(null, CORE, MODULE_STATUS_CHANGED, obj("ModuleId", APP_MODULE.toString(), "IsBlocked", blocked));
  }

  /** A moderator elsewhere drops the named participant, or ends the session for everyone when name is null. */
  public synchronized void drop(String name) {
    if (name == null) endSession(null, 1);
    for (User u : users) {
      if (u.name != null && u.name.equals(name) && u.conn != null) {
        send(u.conn, CORE, DROP_REQ, obj("UserId", u.id, "ReasonId", 0));
        close(u.conn);
      }
    }
  }

  /** Ends a simulated presentation and removes its participant. */
  public synchronized void stopPicture(String presentationId) {
    Pres p = pres(presentationId);
    if (p == null) return;
    stopPresentation(p);
    users.remove(p.user);
    broadcast(null, CORE, USER_REMOVED, obj("UserId", p.user.id));
  }

  /** Imposes a stop on every client sharing its screen (SS STOP_REQUEST with the presentation id). */
  public synchronized void imposeStop() {
    for (Pres p : presentations) {
      if (p.user.conn != null) {
        send(p.user.conn, ModuleTypes.SCREEN_SHARING, SS_STOP, obj("Id", p.id));
        stopPresentation(p);
      }
    }
  }

  /** Sends an annotation stroke (SS NEW_ANNOTATION_STROKE) to every sharer; xy are ratio pairs 0..1. */
  public synchronized void sendAnnotationStroke(long argb, int thickness, double... xy) {
    JSONArray points = new JSONArray();
    for (int i = 0; i + 1 < xy.length; i += 2) points.put(new RatioPoint(xy[i], xy[i + 1]).toString());
    JSONObject stroke = obj("Stroke", obj("Thickness", thickness, "ArgbColor", argb, "Points", points));
    for (Pres p : presentations) {
      if (p.user.conn != null) send(p.user.conn, ModuleTypes.SCREEN_SHARING, SS_STROKE, stroke);
    }
  }

  /** A simulated participant takes over the first display: its sharers are told and stopped. */
  public synchronized String takeOverPicture(String name) {
    for (Pres p : presentations) {
      if (p.user.conn != null && p.displays.contains(DISPLAYS[0][0])) {
        send(p.user.conn, ModuleTypes.SCREEN_SHARING, SS_TAKEOVER_NOTE, obj("DisplayId", DISPLAYS[0][0]));
        stopPresentation(p);
      }
    }
    return presentPicture(name);
  }

  /** Sends the held acknowledgements and acknowledges at once again. */
  public synchronized void releaseAcks() {
    acknowledgeFrames = true;
    for (Object[] ack : heldAcks) send((Conn) ack[0], ModuleTypes.SCREEN_SHARING, SS_RFT_RESP, obj("Index", ack[1]));
    heldAcks.clear();
  }

  /** Locks or unlocks the session, as a moderator at the room would (CFC_LOCK_STATUS to all). */
  public synchronized void lock(boolean lock) {
    locked = lock;
    broadcast(null, CORE, LOCK_STATUS, obj("LockStatusId", locked ? "1" : "0"));
  }

  public BufferedImage lastFrame() {
    synchronized (frames) {
      return frames.isEmpty() ? null : frames.get(frames.size() - 1);
    }
  }

  // ---- connection ----

  private void serve(Conn c) {
    try {
      DataInputStream in = new DataInputStream(c.socket.getInputStream());
      byte[] header = new byte[76];
      while (true) {
        in.readFully(header);
        int cmd = BitConverter.ToInt32(header, 68);
        byte[] data = new byte[BitConverter.ToInt32(header, 72)];
        in.readFully(data);
        // the same place MessageReceiver reads the module from
        UUID module = CFCCommand.getGuidFromHeader(header, IdType.TARGET_MODULE_ID);
        if (cmd > 0xFFFFFF) {
          // pieces (0x4xxxxxxx) then a checksum (0x2xxxxxxx), as CFCCommandSender sends them
          String key = module + "/" + (cmd & 0xFFFF);
          if (cmd >> 28 == 4) {
            c.pieces.computeIfAbsent(key, k -> new ByteArrayOutputStream()).write(data);
            continue;
          }
          ByteArrayOutputStream whole = c.pieces.remove(key);
          if (cmd >> 28 != 2 || whole == null) continue;
          cmd &= 0xFFFF;
          data = whole.toByteArray();
        }
        synchronized (this) {
          try {
            handle(c, module, cmd, data);
          } catch (Exception e) {
            received.add("error " + e);
          }
        }
      }
    } catch (Exception e) {
      // end of stream or closed
    }
    synchronized (this) {
      leave(c);
    }
  }

  private void handle(Conn c, UUID module, int cmd, byte[] data) throws Exception {
    String text = new String(data, StandardCharsets.UTF_8);
    boolean binary = module.equals(ModuleTypes.SCREEN_SHARING) && cmd == SS_RFT_REQ
            || module.equals(CORE) && cmd == PREVIEW_RESP;
    if (!(module.equals(CORE) && cmd == ECHO_REQ)) {
      received.add(name(module) + ":" + cmd + " " + (binary ? data.length + " bytes" : text));
    }
    JSONObject o = binary || !text.startsWith("{") ? new JSONObject() : new JSONObject(text);
    if (module.equals(CORE)) {
      core(c, cmd, o, data);
    } else if (c.joined && module.equals(ModuleTypes.REMOTE_VIEW)) {
      remoteView(c, cmd, o);
    } else if (c.joined && module.equals(ModuleTypes.SCREEN_SHARING)) {
      screenSharing(c, cmd, o, data);
    } else if (c.joined) {
      send(c, module, cmd, data); // hub app module: echo
    }
  }

  private void core(Conn c, int cmd, JSONObject o, byte[] data) {
    if (cmd == AUTH_REQ) {
      auth(c, o);
      return;
    }
    if (c.user == null) return;
    User u = c.user;
    switch (cmd) {
      case SETUP_REQ:
        u.name = o.optString("Username", "");
        u.email = o.optString("Email", "");
        u.initials = o.optString("Initials", "");
        u.osVersion = o.optString("OsVersion", "");
        u.avatar = o.isNull("AvatarBytes") ? null : o.optString("AvatarBytes");
        u.role = moderatedMode == 0 ? 0 : o.has("ModerationToken") ? 3 : 1;
        send(c, CORE, SETUP_RESP, obj("UserInfo", obj("Id", u.id, "IsPresenting", false,
                "VerificationProvider", 0, "ReconnectId", UUID.randomUUID().toString(),
                "SessionId", sessionId, "SupportsPreview", true)));
        if (!c.joined) {
          c.joined = true;
          users.add(u);
          broadcast(c, CORE, USER_ADDED, obj("UserInfo", userJson(u)));
        }
        break;
      case CONFIG_REQ:
        send(c, CORE, CONFIG_RESP, obj("AvailableDisplays", displaysJson(), "MessageSize", MAX_MESSAGE));
        break;
      case MODULES_REQ:
        JSONArray modules = new JSONArray();
        for (UUID id : new UUID[] {ModuleTypes.CORE, ModuleTypes.REMOTE_VIEW, ModuleTypes.SCREEN_SHARING, APP_MODULE}) {
          modules.put(moduleJson(id));
        }
        send(c, CORE, MODULES_RESP, obj("Modules", modules));
        break;
      case MODULE_BY_ID_REQ:
        if (APP_MODULE.toString().equalsIgnoreCase(o.optString("ModuleId"))) {
          send(c, CORE, MODULE_BY_ID_RESP, obj("Module", moduleJson(APP_MODULE)));
        }
        break;
      case CONTEXT_REQ:
        JSONArray list = new JSONArray();
        for (User each : users) list.put(userJson(each));
        send(c, CORE, CONTEXT_RESP, obj("Users", list, "Hubs", new JSONArray().put(hubJson()),
                "SessionKeys", new JSONArray().put(obj("Key", "LockStatus", "Value", locked ? "Locked" : "Unlocked"))
                        .put(obj("Key", "SessionPreviewStatus", "Value", "PreviewStrictModerationSupported"))));
        break;
      case ECHO_REQ:
        if (echo) send(c, CORE, ECHO_RESP, data);
        break;
      case LOCK:
      case UNLOCK:
        locked = cmd == LOCK;
        send(c, CORE, cmd, obj()); // CFCLockResponse / CFCUnlockResponse
        broadcast(null, CORE, LOCK_STATUS, obj("LockStatusId", locked ? "1" : "0"));
        break;
      case PROMOTE_ME_REQ:
        if (grantModerator) setRole(u, 3);
        send(c, CORE, PROMOTE_ME_RESP, obj("Success", grantModerator, "Status", grantModerator ? "1" : "2"));
        break;
      case ROLE_REQ:
        User target = user(o.optString("TargetUser"));
        send(c, CORE, ROLE_RESP, obj("Success", target != null, "Status", target != null ? "1" : "4"));
        if (target != null) setRole(target, o.optInt("TargetRole"));
        break;
      case DROP_REQ:
        send(c, CORE, DROP_RESP, obj("StatusId", "0"));
        if (o.optInt("ReasonId") == 1) {
          endSession(null, 1);
        } else {
          User drop = user(o.optString("UserId"));
          if (drop != null && drop.conn != null) {
            send(drop.conn, CORE, DROP_REQ, obj("UserId", drop.id, "ReasonId", 0));
            close(drop.conn);
          } else if (drop != null) {
            for (Pres p : presentations) if (p.user == drop) stopPresentation(p);
            users.remove(drop);
            broadcast(null, CORE, USER_REMOVED, obj("UserId", drop.id));
          }
        }
        break;
      case TOKEN_REQ:
        // a UTC date with seven fractional digits, as a real hub sends it
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.0000000Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String until = utc.format(new Date(System.currentTimeMillis() + 60000));
        takeoverTokens.add(UUID.randomUUID().toString());
        send(c, CORE, TOKEN_RESP, obj("Success", true,
                "Token", obj("Token", takeoverTokens.get(takeoverTokens.size() - 1), "UtcExpirationDate", until)));
        break;
      case USER_CHANGE_REQ:
        u.name = o.optString("Name", u.name);
        u.initials = o.optString("Initials", u.initials);
        JSONObject avatar = o.optJSONObject("Avatar");
        if (avatar != null) u.avatar = avatar.optString("Data", null);
        broadcast(null, CORE, USER_CHANGED, obj("UserInfo", userJson(u)));
        break;
      case PREVIEW_REQ:
        preview(c, o, data);
        break;
      case PREVIEW_RESP:
        byte[] requester = Arrays.copyOfRange(data, 2, 18);
        relay(CFCCommand.createProperUUID(CFCCommand.getGuidFromByteArray(requester)).toString(), cmd, data);
        break;
      case START_DS_REQ:
      case STOP_DS_REQ:
        User t = user(o.optString("TargetUserId"));
        if (t != null && t.conn != null) {
          send(t.conn, CORE, cmd, data);
        } else if (t != null && cmd == STOP_DS_REQ) {
          for (Pres p : presentations) if (p.user == t) stopPresentation(p);
          send(c, CORE, STOP_DS_RESP, obj("StopDesktopSharingResponseStatus", "0",
                  "RequesterUserId", o.optString("RequesterUserId"), "TargetUserId", t.id));
        } else if (t != null && t.screen != null && !t.presenting) {
          // a simulated participant shares its screen in the room
          Pres shared = new Pres();
          shared.user = t;
          shared.image = t.screen;
          shared.width = t.screen.getWidth();
          shared.height = t.screen.getHeight();
          shared.displays.add(DISPLAYS[0][0]);
          presentations.add(shared);
          t.presenting = true;
          broadcast(null, ModuleTypes.REMOTE_VIEW, RV_STARTED, obj("Presentation", presJson(shared)));
          broadcast(null, CORE, USER_CHANGED, obj("UserInfo", userJson(t)));
        }
        if (cmd == START_DS_REQ) {
          send(c, CORE, START_DS_RESP, obj("StartDesktopSharingResponseStatus", t != null && (t.conn != null || t.screen != null) ? "0" : "4",
                  "RequesterUserId", o.optString("RequesterUserId"), "TargetUserId", o.optString("TargetUserId")));
        }
        break;
      case STOP_DS_RESP:
        relay(o.optString("RequesterUserId"), cmd, data);
        break;
      default:
        break;
    }
  }

  private void auth(Conn c, JSONObject o) {
    String token = o.optString("AuthorizationToken", null);
    // the client sends CryptoHelper.CreateAuthToken(pin, certificateHash), or a meeting id alone
    boolean valid = CryptoHelper.CreateAuthToken(pin, certHash).equals(token) || o.has("MeetingId");
    int status; // AuthenticationStatus ordinal
    if (!valid) {
      status = 0;
    } else if (o.optBoolean("ResetSession")) {
      endSession(c, 2);
      status = 1;
    } else {
      status = locked ? 2 : inMeeting ? 4 : 1;
    }
    if (status == 1 && c.user == null) {
      c.user = new User();
      c.user.conn = c;
    }
    send(c, CORE, AUTH_RESP, obj("AuthenticationStatus", status, "Username", "", "HostName", hostname,
            "Version", "4.0.0.0", "UniqueId", c.user != null ? c.user.id : new UUID(0, 0).toString(),
            "ReconnectId", UUID.randomUUID().toString(), "MeetingId", o.optString("MeetingId", new UUID(0, 0).toString()),
            "ModeratedMode", moderatedMode, "SessionId", sessionId));
  }

  private void remoteView(Conn c, int cmd, JSONObject o) throws Exception {
    if (cmd == RV_ALL_REQ) {
      JSONArray list = new JSONArray();
      for (Pres p : presentations) list.put(presJson(p));
      send(c, ModuleTypes.REMOTE_VIEW, RV_ALL_RESP, obj("Presentations", list));
    } else if (cmd == RV_FRAME_REQ) {
      // RemoteViewGetFrameResponse: int frame type, 16-byte id, then tiles (length, left, top, width,
      // height, JPEG); the client shows the first tile, so the whole picture goes as one tile
      Pres p = pres(o.optString("Id"));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(BitConverter.GetBytes(0));
      out.write(guidBytes(o.optString("Id")));
      if (p != null && p.image != null) {
        byte[] jpeg = jpeg(p.image);
        out.write(BitConverter.GetBytes(jpeg.length));
        for (int v : new int[] {0, 0, p.image.getWidth(), p.image.getHeight()}) out.write(BitConverter.GetBytes((short) v));
        out.write(jpeg);
      }
      send(c, ModuleTypes.REMOTE_VIEW, RV_FRAME_RESP, out.toByteArray());
    } else if (cmd == RV_ANNOTATION) {
      annotations.add(o);
    }
  }

  private void screenSharing(Conn c, int cmd, JSONObject o, byte[] data) throws Exception {
    Pres mine = null;
    for (Pres p : presentations) if (p.user == c.user) mine = p;
    switch (cmd) {
      case SS_CAPS_REQ:
        send(c, ModuleTypes.SCREEN_SHARING, SS_CAPS_RESP, obj("ScreenCount", DISPLAYS.length,
                "Codecs", new JSONArray().put(0), "Screens", displaysJson(), "HighPerformanceMousePort", 0,
                "Ip", "127.0.0.1"));
        break;
      case SS_START_REQ:
        if (mine == null) {
          mine = new Pres();
          mine.user = c.user;
          JSONArray selected = o.optJSONArray("SelectedDisplays");
          for (int i = 0; selected != null && i < selected.length(); i++) {
            mine.displays.add(selected.getJSONObject(i).optString("Id"));
          }
          mine.width = o.optInt("Width");
          mine.height = o.optInt("Height");
          mine.takeoverToken = o.optString("TakeOverToken", null);
          presentations.add(mine);
          broadcast(null, ModuleTypes.REMOTE_VIEW, RV_STARTED, obj("Presentation", presJson(mine)));
          c.user.presenting = true;
          broadcast(null, CORE, USER_CHANGED, obj("UserInfo", userJson(c.user)));
        }
        send(c, ModuleTypes.SCREEN_SHARING, SS_START_RESP, obj("Success", true, "SessionId", mine.id));
        break;
      case SS_RFT_REQ:
        // ScreenSharingRftDataBlockRequest: int index, then per tile int size, short left, short top, JPEG
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int index = b.getInt(), count = 0;
        while (mine != null && b.remaining() >= 8) {
          byte[] jpeg = new byte[b.getInt()];
          int left = b.getShort() & 0xFFFF, top = b.getShort() & 0xFFFF;
          b.get(jpeg);
          count++;
          BufferedImage tile = ImageIO.read(new ByteArrayInputStream(jpeg));
          if (tile == null) continue;
          int w = Math.max(mine.width, left + tile.getWidth()), h = Math.max(mine.height, top + tile.getHeight());
          if (mine.image == null || mine.image.getWidth() < w || mine.image.getHeight() < h) {
            BufferedImage grown = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            if (mine.image != null) grown.getGraphics().drawImage(mine.image, 0, 0, null);
            mine.image = grown;
          }
          mine.image.getGraphics().drawImage(tile, left, top, null);
        }
        if (mine != null && mine.image != null) {
          BufferedImage copy = new BufferedImage(mine.image.getWidth(), mine.image.getHeight(), BufferedImage.TYPE_INT_RGB);
          copy.getGraphics().drawImage(mine.image, 0, 0, null);
          synchronized (frames) {
            frames.add(copy);
            if (frames.size() > 20) frames.remove(0);
          }
        }
        tiles.add(count);
        if (acknowledgeFrames) send(c, ModuleTypes.SCREEN_SHARING, SS_RFT_RESP, obj("Index", index));
        else heldAcks.add(new Object[] {c, index});
        break;
      case SS_STOP:
        if (mine != null) stopPresentation(mine);
        break;
      case SS_RESOLUTION:
        if (mine != null) {
          mine.width = o.optInt("Width");
          mine.height = o.optInt("Height");
          mine.image = null;
          broadcast(null, ModuleTypes.REMOTE_VIEW, RV_UPDATED, obj("Presentation", presJson(mine)));
        }
        break;
      case SS_TAKEOVER_REQ:
        // the sharer whose start request carried a token the hub issued takes over the displays it
        // shares to: the others on them are stopped
        if (mine == null || mine.takeoverToken == null || !takeoverTokens.removeIf(mine.takeoverToken::equalsIgnoreCase)) break;
        for (Pres p : presentations) {
          if (p == mine) continue;
          for (String display : p.displays) {
            if (!mine.displays.contains(display)) continue;
            if (p.user.conn != null) {
              send(p.user.conn, ModuleTypes.SCREEN_SHARING, SS_TAKEOVER_NOTE, obj("DisplayId", display));
            }
            stopPresentation(p);
            break;
          }
        }
        break;
      default:
        break;
    }
  }

  /** Desktop-frame preview: relayed to a client, answered here for a simulated participant. */
  private void preview(Conn c, JSONObject o, byte[] data) {
    User target = user(o.optString("TargetUserId"));
    if (target != null && target.conn != null) {
      send(target.conn, CORE, PREVIEW_REQ, data);
      return;
    }
    Pres p = null;
    for (Pres each : presentations) if (each.user == target) p = each;
    BufferedImage screen = p != null ? p.image : target != null ? target.screen : null;
    try {
      // CFCDesktopFrameResponse: short status, requester and target ids, JPEG
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(BitConverter.GetBytes((short) (screen != null ? 0 : 6)));
      out.write(guidBytes(o.optString("RequesterUserId")));
      out.write(guidBytes(o.optString("TargetUserId")));
      if (screen != null) out.write(jpeg(screen));
      send(c, CORE, PREVIEW_RESP, out.toByteArray());
    } catch (Exception ignored) {
    }
  }

  private void relay(String userId, int cmd, byte[] data) {
    User u = user(userId);
    if (u != null && u.conn != null) send(u.conn, CORE, cmd, data);
  }

  private void setRole(User u, int role) {
    u.role = role;
    broadcast(null, CORE, USER_CHANGED, obj("UserInfo", userJson(u)));
  }

  private void stopPresentation(Pres p) {
    if (!presentations.remove(p)) return;
    broadcast(null, ModuleTypes.REMOTE_VIEW, RV_STOPPED, obj("Id", p.id));
    p.user.presenting = false;
    if (users.contains(p.user)) broadcast(null, CORE, USER_CHANGED, obj("UserInfo", userJson(p.user)));
  }

  /** Drops every client but keep (reason END_SESSION 1 or RESET_SESSION 2) and starts a new session. */
  private void endSession(Conn keep, int reason) {
    for (Conn each : conns) {
      if (each == keep) continue;
      if (each.joined) send(each, CORE, DROP_REQ, obj("UserId", "ffffffff-ffff-ffff-ffff-ffffffffffff", "ReasonId", reason));
      close(each);
    }
    users.clear();
    presentations.clear();
    locked = false;
    inMeeting = false;
    sessionId = UUID.randomUUID().toString();
  }

  private void leave(Conn c) {
    close(c);
    if (c.user == null || !users.remove(c.user)) return;
    for (Pres p : presentations) if (p.user == c.user) stopPresentation(p);
    broadcast(null, CORE, USER_REMOVED, obj("UserId", c.user.id));
  }

  private void close(Conn c) {
    conns.remove(c);
    try {
      c.socket.close();
    } catch (Exception ignored) {
    }
  }

  // ---- sending ----

  private void broadcast(Conn except, UUID module, int cmd, Object body) {
    for (Conn c : conns) if (c != except && c.joined) send(c, module, cmd, body);
  }

  /** Frames body (JSONObject or bytes) as CFCCommand does; big non-core payloads go in pieces. */
  private void send(Conn c, UUID module, int cmd, Object body) {
    byte[] data = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
    CFCCommand command = new CFCCommand();
    command.setCommandId(cmd);
    command.setData(data);
    command.setSourceId(CFCCommand.createProperUUID(hubId));
    command.setSourceModuleId(CFCCommand.createProperUUID(module));
    command.setTargetModuleId(CFCCommand.createProperUUID(module));
    try {
      synchronized (c) {
        if (data.length > MAX_MESSAGE && !module.equals(CORE)) {
          int step = MAX_MESSAGE - PartialMessage.getHeaderLength();
          for (int off = 0; off < data.length; off += step) {
            PartialMessage piece = new PartialMessage();
            piece.setHeaders(command.HeaderToData());
            piece.setMessageData(cmd, Arrays.copyOfRange(data, off, Math.min(data.length, off + step)));
            c.out.write(piece.ToData());
          }
          ChecksumMessage checksum = new ChecksumMessage();
          checksum.setHeaders(command.HeaderToData());
          checksum.setMessageData(cmd, data.length, data);
          c.out.write(checksum.ToData());
        } else {
          c.out.write(command.ToData(true));
        }
        c.out.flush();
      }
    } catch (Exception e) {
      close(c);
    }
  }

  // ---- JSON the client's Protocol classes parse ----

  private JSONObject userJson(User u) {
    JSONObject o = obj("Id", u.id, "SessionId", sessionId, "Name", u.name, "Email", u.email,
            "Initials", u.initials, "OsVersion", u.osVersion, "Os", u.os, "IsPresenting", u.presenting,
            "ModeratorRole", u.role, "VerificationProvider", 0, "SupportsPreview", true);
    if (u.avatar != null && !u.avatar.isEmpty()) {
      put(o, "Avatar", obj("DataType", 4, "Size", "", "Data", u.avatar));
    }
    return o;
  }

  private JSONObject hubJson() {
    return obj("Id", hubId, "SessionId", sessionId, "Name", hostname, "Email", "", "OsVersion", "10",
            "Os", 1, "IsPresenting", false, "HubKeys", new JSONArray());
  }

  private JSONObject presJson(Pres p) {
    return obj("Id", p.id, "FormattedName", p.user.name, "FriendlyName", p.user.name, "UserInfo", userJson(p.user),
            "Width", p.width, "Height", p.height, "AllowAnnotations", true, "OwnerType", 1);
  }

  private JSONArray displaysJson() {
    JSONArray list = new JSONArray();
    for (int i = 0; i < DISPLAYS.length; i++) {
      int count = 0;
      for (Pres p : presentations) if (p.displays.contains(DISPLAYS[i][0])) count++;
      list.put(obj("Id", DISPLAYS[i][0], "Name", DISPLAYS[i][1], "FriendlyName", DISPLAYS[i][2],
              "IsPrimary", i == 0, "IsVirtualExtendedDisplay", false, "NumberOfPresentations", count,
              "Size", obj("X", Integer.parseInt(DISPLAYS[i][3]), "Y", 0, "Width", 1920, "Height", 1080)));
    }
    return list;
  }

  private JSONObject moduleJson(UUID id) {
    String name = id.equals(ModuleTypes.CORE) ? "Core" : id.equals(ModuleTypes.REMOTE_VIEW) ? "HubRemoteViewModule"
            : id.equals(ModuleTypes.SCREEN_SHARING) ? "ScreenSharingHubModule" : "Echo App";
    JSONObject module = obj("Info", obj("ModuleType", id.equals(APP_MODULE) ? 1 : 0, "Id", id.toString(),
            "Name", name, "Description", name, "Copyright", "", "Vendor", "Stand-in", "Version", "4.0.0.0"));
    if (id.equals(APP_MODULE)) put(module, "HtmlContentOrUrl", APP_HTML);
    return module;
  }

  // ---- helpers ----

  private static String name(UUID module) {
    return module.equals(CORE) ? "CORE" : module.equals(ModuleTypes.REMOTE_VIEW) ? "RV"
            : module.equals(ModuleTypes.SCREEN_SHARING) ? "SS" : module.toString();
  }

  private User user(String id) {
    for (User u : users) if (u.id.equalsIgnoreCase(id)) return u;
    return null;
  }

  private Pres pres(String id) {
    for (Pres p : presentations) if (p.id.equalsIgnoreCase(id)) return p;
    return null;
  }

  /** GUID bytes as the client writes them (getBytesForGuid of its swapped UUID). */
  private static byte[] guidBytes(String id) {
    return CFCCommand.getBytesForGuid(CFCCommand.createProperUUID(id.isEmpty() ? new UUID(0, 0).toString() : id));
  }

  private static byte[] jpeg(BufferedImage img) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "jpg", out);
    return out.toByteArray();
  }

  private static JSONObject obj(Object... kv) {
    JSONObject o = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
    return o;
  }

  private static void put(JSONObject o, String key, Object value) {
    try {
      o.put(key, value);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void daemon(Runnable r) {
    Thread t = new Thread(r, "hub-v4");
    t.setDaemon(true);
    t.start();
  }

  /** Starts the enterprise-server stand-in and this hub, registered there, until killed. */
  public static void main(String[] args) throws Exception {
    EnterpriseServer es = new EnterpriseServer();
    es.start(0);
    System.out.println("enterprise server " + es.getUrl() + ", orgId " + es.getOrgId());
    HubV4 hub = new HubV4();
    hub.start();
    hub.register(es);
    Thread.currentThread().join();
  }
}
