/*
 * Talks to an enterprise directory service over SOAP 1.1 and can find the service's address
 * through DNS SRV records. discoverServer fills discoveryServer, which URL uses in place of the
 * configured server when discovery is enabled in UserConfig; setOverrideUrl bypasses both.
 * getMeetingInfo, getProfile and LookupPin each post one request to URL and turn the reply text
 * into KeyValuePair entries with the same regex. RequestModeratorToken wraps the reply in a
 * RangerSuccessMessageResponse. All network calls block the calling thread, and with discovery on,
 * discoverServer must finish before a request can use the discovered address.
 */
package com.intel.unite.unite3.EnterpriseServer;

import android.util.Log;

import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.R;
import com.intel.unite.unite3.Libs.Definitions.KeyValuePair;
import com.intel.unite.unite3.Libs.Definitions.RangerSuccessMessageResponse;
import com.intel.unite.unite3.Libs.GlobalConsts;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xbill.DNS.Address;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Options;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class RangerClient
{
    private static final String TAG = "RangerClient";
    /**
     * Holds host:port from the last SRV record seen by discoverServer; null until one is found.
     */
    private String discoveryServer;
    private String overrideUrl = null;
    private final UserConfig _uc;

    public RangerClient(UserConfig userConfig) {
        this._uc = userConfig;
    }

    private String URL()
    {
        if(overrideUrl != null) {
            return overrideUrl + GlobalConsts.ServiceRecordSuffix;
        }

        String protocol = "https://";
        String server = _uc.getServerLink(3);
        String url = GlobalConsts.ServiceRecordSuffix;

        if(_uc.getServerDiscovery(3))
        {
            server = discoveryServer;
        }

        String fullUrl = protocol +  server + url;

        return fullUrl;
    }

    public void discoverServer()
    {
        try
        {
            // DNS servers are read from the hidden android.os.SystemProperties through reflection.
            // A failure here ends discovery through the outer catch and leaves discoveryServer
            // unchanged.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);

            ArrayList<String> servers = new ArrayList<String>();

            String[] dnsProperties = new String[]{
                "net.dns1", "net.dns2", "net.dns3", "net.dns4"};

            String dns;
            // Reads net.dns1 to net.dns4 and keeps each non-empty value once, in order.
            for (int i = 0; i < 4; i++)
            {
                dns = (String)get.invoke(c, dnsProperties[i]);
                if (dns != null && !"".equals(dns) && !servers.contains(dns))
                {
                    servers.add(dns);
                }
            }

            Log.d("DNS Servers", servers.toString());

            // Turns on dnsjava's verbose output for the lookups below.
            Options.set("verbose");

            ArrayList<String> tmpHosts = new ArrayList<String>();

            // The suffix is only logged; the candidate names below are built from the DNS servers
            // instead.
            String dnsSuffix = findDnsSuffix();
            Log.d(TAG, "DNSSuffix: " + dnsSuffix);

            // Each DNS server adds up to three candidate SRV names: the service name under the
            // server's address text, under the domain of the server's reverse-resolved name, and
            // under the name that dnsjava's reverse lookup returns.
            for (String s : servers)
            {
                tmpHosts.add(GlobalConsts.ServiceRecordName + "." + s);

                Log.d(TAG, "DNS Tests:: Host: " + s);
                final String dnsHost = InetAddress.getByName(s).getHostName();
                Log.d(TAG, "DNSHost: " + dnsHost);
                if (!dnsHost.equalsIgnoreCase(s))
                {
                    // split with limit 2 cuts at the first dot only. For example, ns1.corp.example
                    // gives ns1 and corp.example, so the service name is looked up under
                    // corp.example.
                    String[] subdomains = dnsHost.split("\\.", 2);
                    if (subdomains.length >= 2)
                    {
                        tmpHosts.add(GlobalConsts.ServiceRecordName + "." + subdomains[subdomains.length-1]);
                    }
                }

                try {
                    String addressHost = Address.getHostName(Address.getByAddress(s));
                    Log.d(TAG, "Address test: " + addressHost);
                    if (!addressHost.equalsIgnoreCase(s))
                    {
                        tmpHosts.add(GlobalConsts.ServiceRecordName + "." + addressHost);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "Address test exception: " + Address.getByAddress(s));
                    ex.printStackTrace();
                }
            }

            // The bare service name is tried last, leaving dnsjava to apply its search path.
            tmpHosts.add(GlobalConsts.ServiceRecordName);

            for (String ss : tmpHosts)
            {
                Log.d(TAG, "DNS Query Test: " + ss);

                // Only SRV records are asked for, so each record is cast to SRVRecord.
                Lookup query = new Lookup(ss, Type.SRV);
                // A failing query is logged, and the loop goes on with the next candidate.
                try {
                    Record[] records = query.run();
                    Log.d(TAG, "DNS DEBUG: " + query.getResult());
                    if (records != null)
                    {
                        for(Record recordTmp : records)
                        {
                            Record record = recordTmp;
                            SRVRecord srvRecord = (SRVRecord) record;
                            // SRV targets are absolute names that end in a dot. The dot is dropped
                            // so the host fits into the URL.
                            String host = srvRecord.getTarget().toString().replaceFirst("\\.$", "");
                            int port = srvRecord.getPort();
                            System.out.println(host + ":" + port);
                            android.util.Log.i("SERVERAUTODETECT", host+":"+port);
                            // Overwritten for every record, so the last record of the last
                            // answering query wins, together with its port.
                            discoveryServer = host + ":" + port;
                            Log.d(TAG, "Record:" + record);
                        }
                    }
                    else
                    {
                        Log.d(TAG, "RECORDS DNE!!!");
                    }
                }
                catch(Exception ex)
                {
                    Log.d(TAG, "Exception for query test: " + ss);
                    ex.printStackTrace();
                }
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG, "RangerClient Exception");
            ex.printStackTrace();
        }

        Log.d(TAG, "RangerClient Tests complete");
    }

    /**
     * Returns the domain part of the local host name, including its leading dot, or an empty
     * string. For each interface that is up, it reverse-resolves each non-multicast address and
     * takes the text after the host name. For example, host phone and PTR phone.corp.example give
     * .corp.example. If isUp throws, that interface is still examined.
     */
    private String findDnsSuffix()
    {
        String hostname = null;

        try {
            hostname = InetAddress.getLocalHost().getHostName().toLowerCase();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        if( hostname == null )
        {
            return "";
        }

        Enumeration<NetworkInterface> ifaces = null;
        try {
            ifaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if( ifaces == null )
        {
            return "";
        }

        for (NetworkInterface iface : Collections.list(ifaces)) {
            try {
                if (!iface.isUp())
                    continue;
            } catch (SocketException e) {
                e.printStackTrace();
            }

            for (InetAddress addr : Collections.list(iface.getInetAddresses())) {
                if (addr.isMulticastAddress())
                    continue;

                String ptr = addr.getHostName().toLowerCase();
                if (ptr.startsWith(hostname)) {
                    String dnsSuffix = ptr.substring(hostname.length());
                    if (dnsSuffix.startsWith("."))
                        return dnsSuffix;
                }
            }
        }

        return "";
    }

    public ArrayList<KeyValuePair> getMeetingInfo(String meetingId)
    {
        String ranger_url = URL();
        String SOAP_ACTION = "http://tempuri.org/GetMeetingInformation";
        String METHOD_NAME = "GetMeetingInformation";
        String NAMESPACE = "http://tempuri.org/";
        ArrayList<KeyValuePair> ret = new ArrayList<>();
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("meetingId", meetingId);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet mode makes ksoap2 serialize the request in the form a .NET service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);

            HttpTransportSE androidHttpTransport =  new  HttpTransportSE(ranger_url);
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapObject bodyIn = (SoapObject) envelope.bodyIn;
            String bodyStr = bodyIn.toString();
            Log.i("bodyIn", bodyStr);

            // The Meeting node's text is parsed when present; otherwise the whole body text is
            // parsed.
            SoapObject resp = (SoapObject)bodyIn.getProperty("GetMeetingInformationResult");
            String result = "";
            if(resp.hasProperty("Meeting"))
            {
                SoapObject result2 = (SoapObject)resp.getProperty("Meeting");
                result = result2.toString();
            } else {
                result = bodyStr;
            }


            // Matches entries in ksoap2's text form, such as Key=Room; Value=A1; isPublic=true;,
            // which gives Room, A1 and true. Keys and values end at the first semicolon. isPublic
            // is true only for the text true, in any letter case.
            String regex = "Key=([^;]*);\\sValue=([^;]*);\\sisPublic=([^;]*);";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(result);

            while( m.find() )
            {
                String key = m.group(1);
                String val = m.group(2);
                Log.d(TAG,key+","+val);
                ret.add(new KeyValuePair(key,val,Boolean.valueOf(m.group(3))));
            }
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }

        return ret;
    }

    public List<KeyValuePair> getProfile(String fqdn)
    {
        String ranger_url = URL();
        String SOAP_ACTION = "http://tempuri.org/GetProfile";
        String METHOD_NAME = "GetProfile";
        String NAMESPACE = "http://tempuri.org/";
        List<KeyValuePair> ret = new ArrayList<>();
        try
        {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);
            Request.addProperty("fqdn", fqdn);


            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);


            HttpTransportSE androidHttpTransport =  new  HttpTransportSE(ranger_url);
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapObject result = (SoapObject) envelope.bodyIn;


            // The whole body text is scanned with the same regex as in getMeetingInfo.
            String resultStr = envelope.bodyIn.toString();
            String regex = "Key=([^;]*);\\sValue=([^;]*);\\sisPublic=([^;]*);";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(resultStr);

            while( m.find() )
            {
                String key = m.group(1);
                String val = m.group(2);
                ret.add(new KeyValuePair(key,val,Boolean.valueOf(m.group(3))));
            }
        } catch (Exception e) {
            Log.e("Error", e.toString());
        }

        return ret;
    }

    public ArrayList<KeyValuePair> LookupPin(String pin)
    {
        String ranger_url = URL();

        Log.e("RangerClient", "getUrlV3: "+ranger_url);

        String METHOD_NAME = "LookupPin";
        String NAMESPACE = "http://tempuri.org/";
        ArrayList<KeyValuePair> ret = new ArrayList<KeyValuePair>();
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            Request.addProperty("Pin", pin);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);

            try{
                HttpTransportSE androidHttpTransport =  new  HttpTransportSE(ranger_url);
                // The SOAP action is the namespace followed by the method name.
                androidHttpTransport.call(NAMESPACE + METHOD_NAME, envelope);
            } catch (Exception ignored) {
                ret.add(new KeyValuePair("ERROR", Integer.toString(R.string.problem_connecting_v3), Boolean.valueOf(false)));
            }

            SoapObject bodyIn = (SoapObject) envelope.bodyIn;
            String bodyStr = bodyIn.toString();
            Log.i("bodyIn", bodyStr);

            // A body with no properties yields a single ERROR entry that carries the incorrect-pin
            // resource id.
            if( bodyIn.getPropertyCount() == 0 ) {
                ret.add( new KeyValuePair("ERROR", Integer.toString(R.string.lookupin_pin_incorrect_v3), Boolean.valueOf(false)));
            } else {
                String result = bodyStr;
                String regex = "Key=([^;]*);\\sValue=([^;]*);\\sisPublic=([^;]*);";
                Pattern p = Pattern.compile(regex);
                Matcher m = p.matcher(result);

                while (m.find()) {
                    String key = m.group(1);
                    String val = m.group(2);
                    ret.add(new KeyValuePair(key, val, Boolean.valueOf(m.group(3))));
                }
            }
        } catch (Exception e) {
            System.out.println( METHOD_NAME + " Error: " + e.getMessage() );
        }

        return ret;
    }

    /**
     * Returns a response built from the reply body and the strings Success and Status. If the
     * request or the reading of the body throws, it returns a failure response with
     * UnexpectedServerResponse.
     */
    public RangerSuccessMessageResponse RequestModeratorToken(String emailAddress) {
        String ranger_url = URL();

        Log.e("RangerClient", "getUrlV3: "+ranger_url);

        String METHOD_NAME = "RequestModeratorToken";
        String NAMESPACE = "http://tempuri.org/";
        RangerSuccessMessageResponse result = null;
        try {
            SoapObject Request = new SoapObject(NAMESPACE, METHOD_NAME);

            Request.addProperty("moderatorEmail", emailAddress);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(Request);

            try{
                HttpTransportSE androidHttpTransport =  new  HttpTransportSE(ranger_url);
                androidHttpTransport.call(NAMESPACE + METHOD_NAME, envelope);
            } catch (Exception ex) {
                result = new RangerSuccessMessageResponse(false, "UnexpectedServerResponse");
            }

            SoapObject bodyIn = (SoapObject) envelope.bodyIn;
            String bodyStr = bodyIn.toString();
            Log.i("bodyIn", bodyStr);

            result = new RangerSuccessMessageResponse(bodyStr, "Success", "Status");

        } catch (Exception e) {
            System.out.println( "RangerSuccessMessageResponse Error: " + e.getMessage() );
            result = new RangerSuccessMessageResponse(false, "UnexpectedServerResponse");
        }

        return result;
    }

    /**
     * A non-null value replaces the whole scheme-and-host part of URL, with ServiceRecordSuffix
     * still appended. Null returns to the configured or discovered server.
     */
    public void setOverrideUrl(String inUrl) {
        overrideUrl = inUrl;
    }
}
