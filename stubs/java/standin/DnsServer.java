// Stand-in for a company network's DNS server: answers, over UDP, the TXT and SRV questions that
// unite4/EnterpriseServer/RangerV4Client.discoverServers asks (_ranger._tcp.<domain>, and
// _uniteservice._tcp.<domain> for the version-3 server) from a table that the run fills, and NXDOMAIN
// for any other name. Messages are read and written with dnsjava.
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;

public class DnsServer {
    private static final long TTL = 60;
    private final Map<Name, List<Record>> records = new ConcurrentHashMap<>();
    private DatagramSocket socket;

    private List<Record> at(Name name) {
        return records.computeIfAbsent(name, n -> new CopyOnWriteArrayList<>());
    }

    private static Name name(String name) throws TextParseException {
        return Name.fromString(name, Name.root);
    }

    public void addTxt(String name, String text) throws TextParseException {
        at(name(name)).add(new TXTRecord(name(name), DClass.IN, TTL, text));
    }

    public void addSrv(String name, int port, String target) throws TextParseException {
        at(name(name)).add(new SRVRecord(name(name), DClass.IN, TTL, 0, 0, port, name(target)));
    }

    /** The TXT record by which discovery finds an organization of an enterprise server under that domain. */
    public void addOrganization(String domain, String serviceUrl, String orgId, String orgName) throws TextParseException {
        addTxt("_ranger._tcp." + domain, "serviceurl=" + serviceUrl + "|orgid=" + orgId + "|orgname=" + orgName);
    }

    /** Listens on that address and port (53, as DNS clients ask, needs root). */
    public void start(String address, int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(address), port));
        Thread thread = new Thread(this::serve, "dns stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        if (socket != null) socket.close();
    }

    private void serve() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength())));
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) System.err.println("dns stand-in: " + e);
            }
        }
    }

    private byte[] answer(Message query) {
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.AA);
        reply.getHeader().setFlag(Flags.RA);
        if (query.getHeader().getFlag(Flags.RD)) reply.getHeader().setFlag(Flags.RD);
        Record question = query.getQuestion();
        reply.addRecord(question, Section.QUESTION);
        List<Record> named = records.get(question.getName());
        if (named == null) {
            reply.getHeader().setRcode(Rcode.NXDOMAIN);
        } else {
            for (Record r : named) if (r.getType() == question.getType()) reply.addRecord(r, Section.ANSWER);
        }
        return reply.toWire(512);
    }

    /**
     * Runs alone, naming an enterprise stand-in and a version-3 SOAP stand-in that it starts:
     * java standin.DnsServer [address] [domain] (as root; a device then needs this server and domain
     * in its network's settings).
     */
    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.2", domain = args.length > 1 ? args[1] : "meeting.test";
        EnterpriseServer es = new EnterpriseServer();
        es.start(0);
        SoapEnterpriseServer soap = new SoapEnterpriseServer();
        soap.start(0);
        DnsServer dns = new DnsServer();
        dns.addOrganization(domain, es.getUrl(), es.getOrgId(), es.getOrgName());
        dns.addSrv("_uniteservice._tcp." + domain, Integer.parseInt(soap.getHostPort().replaceFirst(".*:", "")), "localhost");
        dns.start(address, 53);
        System.out.println("DNS " + address + ":53 for " + domain + ": enterprise server " + es.getUrl() + " orgId "
                + es.getOrgId() + ", SOAP server " + soap.getHostPort());
    }
}
