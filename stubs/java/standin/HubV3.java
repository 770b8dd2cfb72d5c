// Stand-in for a version-3 meeting-room hub: TLS on localhost, frames [int32 LE command id][int32 LE length][payload]
// with the ids of unite3/commands/CFCCommands and the XStream XML bodies of the unite3/Libs/Protocol classes.
// Authenticates by PIN token or meeting, sends the configuration, the connected users on every change and NOPs,
// echoes ECHO_INDEX, serves the presenters' latest VIEWER_DATA to image requests, handles takeover, promotion,
// roles, drop and lock. Can itself present a picture as a participant.
package standin;

import com.intel.unite.Libs.Definitions.AuthTokenType;
import com.intel.unite.Libs.Utils.CryptoHelper;
import com.intel.unite.unite3.Libs.Definitions.Features;
import com.intel.unite.unite3.Libs.Definitions.LockMeetingsDefinitions;
import com.intel.unite.unite3.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite3.Libs.Definitions.RoleManagerResultStatus;
import com.intel.unite.unite3.Libs.Protocol.*;
import com.intel.unite.unite3.commands.CFCCommand;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HubV3 {
    // Values of unite3/commands/CFCCommands; that enum builds an android.util.SparseArray, which only loads
    // under Robolectric, so the hub keeps the ids itself to also run as a plain program.
    public static final int NOP = 0, DISCONNECT = 1, LOCK = 5, UNLOCK = 6, LOCK_STATUS = 7,
            VIEWER_START = 0x2000001, VIEWER_STOP = 0x2000002, VIEWER_DATA = 0x2000003, VIEWER_REQUEST_STOP = 0x2000006,
            VIEWER_REQUEST_IMAGE = 0x200000d, VIEWER_REQUEST_IMAGE_RESPONSE = 0x200000e, ECHO_INDEX = 0x2000010,
            PROMOTE_ME = 0x3000000, PROMOTE_ME_RESPONSE = 0x3000001, PROMOTE_USER = 0x3000002, PROMOTE_USER_RESPONSE = 0x3000003,
            CONFIG_REQUEST = 0x4000000, CONFIG_RESPONSE = 0x4000001, AUTH_REQUEST = 0x4000002, AUTH_RESPONSE = 0x4000003,
            CONNECTED_USERS = 0x20000001, REQUEST_DROP_USER = 0x20000002;
    private static final Set<Integer> BINARY = Set.of(NOP, ECHO_INDEX, VIEWER_DATA, REQUEST_DROP_USER);
    private static final XStream XS = new XStream(new DomDriver());

    static {
        Class<?>[] types = {CFCAuthRequest.class, CFCAuthResponse.class, CFCConfigRequest.class, CFCRXConfiguration.class,
                CFCConnectedUsers.class, UserDetails.class, Role.class, CFCViewerStart.class, CFCViewerStop.class,
                CFCViewerRequestImage.class, CFCViewerRequestStop.class, CFCPromoteMeToModeratorRequest.class,
                CFCPromoteMeToModeratorResponse.class, CFCPromoteUserToRoleRequest.class, CFCPromoteUserToRoleResponse.class,
                CFCSetUserAnnotations.class, CFCDisconnect.class, CFCLockStatusChange.class, CFCRequestLock.class, CFCRequestUnlock.class};
        XS.allowTypesByWildcard(new String[]{"com.intel.unite.**"});
        XS.processAnnotations(types);
        for (Class<?> c : types) XS.alias(c.getSimpleName(), c);
    }

    /** A received frame: command id, the sender's user id (null before authentication), parsed body or raw bytes. */
    public static final class Msg {
        public final int id;
        public final UUID from;
        public final Object body;

        Msg(int id, UUID from, Object body) {
            this.id = id;
            this.from = from;
            this.body = body;
        }
    }

    /** A participant: a client connection, or the hub's own presenter (socket null). */
    private static final class Peer {
        final Socket socket;
        UserDetails user;
        boolean joined;
        byte[] block;           // last VIEWER_DATA block: [int32 length][int16 left][int16 top][JPEG]
        int width, height;

        Peer(Socket socket) {
            this.socket = socket;
        }
    }

    public final List<Msg> received = new CopyOnWriteArrayList<>();
    /** How long the echo of ECHO_INDEX takes, as over a slow link. */
    public volatile int echoDelayMillis;
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private final Set<String> meetings = new HashSet<>();
    private final String roomName, pin;
    private final int displays;
    private ModeratedMode mode = ModeratedMode.Unmanaged;
    private boolean locked;
    private String certHash;
    private ServerSocket server;
    private ScheduledExecutorService nops;
    private SoapEnterpriseServer es;

    /** pin null picks a random 6-digit PIN. */
    public HubV3(String roomName, String pin, int displays) {
        this.roomName = roomName;
        this.pin = pin != null ? pin : String.format("%06d", new Random().nextInt(1000000));
        this.displays = displays;
    }

    public void start(int port) throws Exception {
        byte[] der = SoapEnterpriseServer.keyStore().getCertificate(SoapEnterpriseServer.ALIAS).getEncoded();
        certHash = CFCCommand.byteArrayToHexString(MessageDigest.getInstance("SHA-256").digest(der));
        // Listens only on the loopback address, so unlike a room hub that devices join over the
        // network, only clients on this machine can connect; the lookup row it registers
        // accordingly gives 127.0.0.1.
        server = SoapEnterpriseServer.sslContext().getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        nops = Executors.newSingleThreadScheduledExecutor(r -> daemon(new Thread(r, "HubV3-nop")));
        nops.scheduleAtFixedRate(() -> peers.stream().filter(p -> p.joined).forEach(p -> send(p, NOP, new byte[0])), 3, 3, TimeUnit.SECONDS);
        daemon(new Thread(() -> {
            try {
                while (true) {
                    Peer p = new Peer(server.accept());
                    peers.add(p);
                    daemon(new Thread(() -> serve(p), "HubV3-peer")).start();
                }
            } catch (Exception ignored) {
                // server closed
            }
        }, "HubV3-accept")).start();
    }

    private static Thread daemon(Thread t) {
        t.setDaemon(true);
        return t;
    }

    public void stop() throws Exception {
        nops.shutdownNow();
        server.close();
        for (Peer p : peers) if (p.socket != null) p.socket.close();
        peers.clear();
    }

    public String getPin() {
        return pin;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Lowercase hex SHA-256 of the certificate's DER, as lookups return it (the client salts the PIN token with it). */
    public String getCertHash() {
        return certHash;
    }

    /** The lookup row of this hub, as SoapEnterpriseServer answers it. */
    public Map<String, String> row() {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("CertificateHash", certHash);
        row.put("IPAddress", "127.0.0.1");
        row.put("ServicePort", String.valueOf(getPort()));
        row.put("ClientHostName", roomName);
        return row;
    }

    /** Registers this hub under its PIN; promote-me tokens are then checked against the server's tokens. */
    public void register(SoapEnterpriseServer es) {
        this.es = es;
        es.registerHub(row(), pin);
    }

    /** Starts a meeting in this room: clients may then join with its id, and the server's lookup finds it here. */
    public synchronized void startMeeting(String meetingId) {
        meetings.add(meetingId.toLowerCase());
        if (es != null) es.addMeeting(meetingId, row());
    }

    public synchronized void setModeratedMode(ModeratedMode mode) {
        this.mode = mode;
    }

    /** Locks or unlocks the session and tells every participant (CFC_LOCK_STATUS). */
    public synchronized void lock(boolean on) {
        locked = on;
        CFCLockStatusChange c = new CFCLockStatusChange();
        c.LockStatus = on ? LockMeetingsDefinitions.HubLockStatus.Locked : LockMeetingsDefinitions.HubLockStatus.Unlocked;
        sendAll(null, LOCK_STATUS, c);
    }

    /** The hub itself presents a JPEG as participant name; returns its user id. */
    public synchronized String presentPicture(String name, byte[] jpeg, int width, int height) {
        Peer p = peers.stream().filter(q -> q.socket == null && q.user.username.equals(name)).findFirst().orElse(null);
        if (p == null) {
            p = new Peer(null);
            p.user = new UserDetails(name, (byte) 1);
            p.user.Role = defaultRole();
            p.joined = true;
            peers.add(p);
        }
        p.block = ByteBuffer.allocate(8 + jpeg.length).order(ByteOrder.LITTLE_ENDIAN).putInt(jpeg.length).putInt(0).put(jpeg).array();
        p.width = width;
        p.height = height;
        p.user.MonitorMask = 1;
        broadcastUsers();
        return p.user.uniqueId.toString();
    }

    public synchronized List<UserDetails> users() {
        return joined().map(p -> p.user).collect(java.util.stream.Collectors.toList());
    }

    /** Drops a participant (CFC_REQUEST_DROP_USER to it, then closes its connection). */
    public synchronized void drop(String userId) {
        Peer t = find(UUID.fromString(userId));
        if (t == null) return;
        send(t, REQUEST_DROP_USER, guid(t.user.uniqueId));
        leave(t);
    }

    private void serve(Peer p) {
        try (DataInputStream in = new DataInputStream(p.socket.getInputStream())) {
            while (true) {
                int id = Integer.reverseBytes(in.readInt());
                byte[] b = new byte[Integer.reverseBytes(in.readInt())];
                in.readFully(b);
                Object body = b;
                if (!BINARY.contains(id) && b.length > 0) {
                    try {
                        body = XS.fromXML(new String(b, StandardCharsets.UTF_8));
                    } catch (Exception e) {
                        System.out.println("HubV3: unreadable body of " + id + ": " + e);
                    }
                }
                if (id != NOP) received.add(new Msg(id, p.user == null ? null : p.user.uniqueId, body));
                if (!handle(p, id, b, body)) break;
            }
        } catch (Exception ignored) {
            // connection closed
        }
        synchronized (this) {
            leave(p);
        }
    }

    /** Returns false when the connection is to be closed. */
    private synchronized boolean handle(Peer p, int id, byte[] b, Object body) {
        if (p.user == null && id != AUTH_REQUEST) return id == NOP;
        switch (id) {
            case AUTH_REQUEST:
                return auth(p, (CFCAuthRequest) body);
            case CONFIG_REQUEST: {
                CFCRXConfiguration c = new CFCRXConfiguration();
                c.RoomName = roomName;
                c.DisplayCount = displays;
                sendXml(p, CONFIG_RESPONSE, c);
                p.joined = true;
                broadcastUsers();
                break;
            }
            case ECHO_INDEX:
                b[0] = 1;   // isEcho
                nops.schedule(() -> send(p, ECHO_INDEX, b), echoDelayMillis, TimeUnit.MILLISECONDS);
                break;
            case VIEWER_START: {
                CFCViewerStart s = (CFCViewerStart) body;
                byte mask = s.MonitorBitmask != 0 ? s.MonitorBitmask : 1;
                if (s.ExclusiveMask != 0) {  // take over: whoever shows on these displays must stop
                    for (Peer o : joined().filter(o -> o != p && (o.user.MonitorMask & mask) != 0).toArray(Peer[]::new)) {
                        CFCViewerRequestStop stop = new CFCViewerRequestStop();
                        stop.StopMask = o.user.MonitorMask;
                        stop.TakeOver = true;
                        sendAll(p, VIEWER_REQUEST_STOP, stop);
                        o.user.MonitorMask = 0;
                        o.block = null;
                    }
                }
                p.user.MonitorMask = mask;
                p.width = s.Width;
                p.height = s.Height;
                broadcastUsers();
                break;
            }
            case VIEWER_STOP:
                p.user.MonitorMask = 0;
                p.block = null;
                broadcastUsers();
                break;
            case VIEWER_DATA:
                p.block = b;
                break;
            case VIEWER_REQUEST_IMAGE: {
                Peer t = find((UUID) field(body, "UserId", null));
                if (t != null && t.block != null) {
                    byte[] r = ByteBuffer.allocate(25 + t.block.length).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) 0).put(guid(t.user.uniqueId)).putInt(t.width).putInt(t.height).put(t.block).array();
                    send(p, VIEWER_REQUEST_IMAGE_RESPONSE, r);
                }
                break;
            }
            case PROMOTE_ME: {
                String token = ((CFCPromoteMeToModeratorRequest) body).Token;
                CFCPromoteMeToModeratorResponse r = new CFCPromoteMeToModeratorResponse();
                r.Promoted = mode == ModeratedMode.Selfpromoted
                        || mode == ModeratedMode.Strict && es != null && es.isModeratorToken(token);
                r.Status = r.Promoted ? RoleManagerResultStatus.Success : RoleManagerResultStatus.NotAuthorized;
                if (r.Promoted) {
                    p.user.Role = role(2);
                    broadcastUsers();
                }
                sendXml(p, PROMOTE_ME_RESPONSE, r);
                break;
            }
            case PROMOTE_USER: {
                CFCPromoteUserToRoleRequest q = (CFCPromoteUserToRoleRequest) body;
                Peer t = find(q.TargetUserId);
                CFCPromoteUserToRoleResponse r = new CFCPromoteUserToRoleResponse();
                r.TargetUserId = q.TargetUserId;
                r.Status = p.user.Role == null || p.user.Role.Id != 2 ? RoleManagerResultStatus.NotAuthorized
                        : t == null ? RoleManagerResultStatus.UnkownUserId
                        : role(q.TargetRoleId) == null ? RoleManagerResultStatus.UknownRoleId : RoleManagerResultStatus.Success;
                r.Promoted = r.Status == RoleManagerResultStatus.Success;
                if (r.Promoted) {
                    t.user.Role = role(q.TargetRoleId);
                    broadcastUsers();
                }
                sendXml(p, PROMOTE_USER_RESPONSE, r);
                break;
            }
            case REQUEST_DROP_USER: {
                // The client sends the id as a .NET GUID: the first three groups byte-swapped.
                UUID target = CFCCommand.createProperUUID(CFCCommand.getGuidFromByteArray(b).toString());
                if (has(p, Features.DisconnectOtherUsers)) drop(target.toString());
                break;
            }
            case LOCK:
            case UNLOCK:
                if (has(p, Features.LockSession)) lock(id == LOCK);
                break;
            case DISCONNECT:
                return false;
            default:
                break;
        }
        return true;
    }

    private boolean auth(Peer p, CFCAuthRequest a) {
        boolean pinOk = CryptoHelper.CreateAuthToken(pin, certHash).equalsIgnoreCase(a.AuthToken);
        boolean meetingOk = a.MeetingId != null && meetings.contains(a.MeetingId.toString());
        boolean ok = a.AuthTokenType == AuthTokenType.MeetingID ? meetingOk
                : a.AuthTokenType == AuthTokenType.PinAndMeetingID ? pinOk && meetingOk : pinOk;
        UserDetails user = new UserDetails(a.username, (byte) 0);
        user.Role = defaultRole();
        CFCAuthResponse r = new CFCAuthResponse();
        if (ok) field(r, "uniqueId", user.uniqueId);
        r.Authenticated = ok && !locked;
        r.AuthState = ok ? LockMeetingsDefinitions.AuthenticationState.AuthenticatedAndJoined
                : LockMeetingsDefinitions.AuthenticationState.NotAuthenticated;
        r.HubLockStatus = locked ? LockMeetingsDefinitions.HubLockStatus.Locked : LockMeetingsDefinitions.HubLockStatus.Unlocked;
        r.ModeratedMode = mode;
        r.ServerName = roomName;
        r.UserName = a.username;
        r.Version = "3.0";
        r.MeetingId = a.MeetingId;
        sendXml(p, AUTH_RESPONSE, r);
        if (r.Authenticated) p.user = user;
        return r.Authenticated;
    }

    private Role defaultRole() {
        return mode == ModeratedMode.Strict ? role(1) : null;
    }

    /** Role ids as the participants grid sends them: 0 viewer, 1 presenter, 2 moderator; null for others. */
    private static Role role(int id) {
        HashSet<Features> f = new HashSet<>(Arrays.asList(Features.RemoteView, Features.AnnotateLocally));
        if (id >= 1) f.addAll(Arrays.asList(Features.Present, Features.AnnotateRemotely, Features.TakeOver));
        if (id == 2) f.addAll(Arrays.asList(Features.values()));
        return id < 0 || id > 2 ? null : new Role(id, new String[]{"Viewer", "Presenter", "Moderator"}[id], f);
    }

    /** An empty or missing feature set means every feature, as the client reads it. */
    private static boolean has(Peer p, Features f) {
        return p.user.Role == null || p.user.Role.Features == null || p.user.Role.Features.isEmpty() || p.user.Role.Features.contains(f);
    }

    private java.util.stream.Stream<Peer> joined() {
        return peers.stream().filter(p -> p.joined);
    }

    private Peer find(UUID id) {
        return joined().filter(p -> p.user.uniqueId.equals(id)).findFirst().orElse(null);
    }

    private void leave(Peer p) {
        if (!peers.remove(p)) return;
        try {
            if (p.socket != null) p.socket.close();
        } catch (Exception ignored) {
            // already closed
        }
        if (p.joined) broadcastUsers();
    }

    private void broadcastUsers() {
        CFCConnectedUsers users = new CFCConnectedUsers();
        users.Users.addAll(users());
        sendAll(null, CONNECTED_USERS, users);
    }

    private void sendAll(Peer except, int id, Object body) {
        byte[] xml = XS.toXML(body).getBytes(StandardCharsets.UTF_8);
        joined().filter(p -> p != except).forEach(p -> send(p, id, xml));
    }

    private void sendXml(Peer p, int id, Object body) {
        send(p, id, XS.toXML(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Peer p, int id, byte[] data) {
        if (p.socket == null) return;
        synchronized (p) {
            try {
                OutputStream out = p.socket.getOutputStream();
                out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(id).putInt(data.length).array());
                out.write(data);
                out.flush();
            } catch (Exception ignored) {
                // the reader thread sees the closed connection
            }
        }
    }

    /** The 16 bytes of a .NET GUID (Guid.ToByteArray order), as the client writes user ids. */
    private static byte[] guid(UUID id) {
        UUID net = CFCCommand.createProperUUID(id.toString());
        return ByteBuffer.allocate(16).putLong(net.getMostSignificantBits()).putLong(net.getLeastSignificantBits()).array();
    }

    /** Reads (value null) or sets a private or final field of a protocol object. */
    private static Object field(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            if (value != null) f.set(o, value);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a SOAP enterprise server and a hub registered with it: args [soapPort [hubPort [pin]]]. */
    public static void main(String[] args) throws Exception {
        SoapEnterpriseServer es = new SoapEnterpriseServer();
        es.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        HubV3 hub = new HubV3("Room V3", args.length > 2 ? args[2] : null, 1);
        hub.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        hub.register(es);
        System.out.println("SOAP server " + es.getHostPort() + ", hub port " + hub.getPort() + ", PIN " + hub.getPin());
    }
}
