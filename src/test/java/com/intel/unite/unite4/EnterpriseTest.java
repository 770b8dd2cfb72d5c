/*
 * Drives the app from its launcher through adding an organization, pairing and PIN lookup.
 * register() opens a register deep link and follows the app to Welcome's email form, and pair()
 * submits a fresh email, confirms it on the server and follows the app to PinEntry. The tests
 * check the stored organization, DNS discovery, survival of a restart, error toasts, certificate
 * rejection and the invalid-PIN message. Room and blocking service calls go through a
 * single-thread executor. Waits poll a condition every 100 ms for up to 15 s.
 */
package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.intel.unite.AppTestBase;
import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Models.Ranger;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.DnsServer;
import standin.EnterpriseServer;

/** Adding an organization, pairing and PIN lookup against the enterprise stand-in, from the launcher. */
public class EnterpriseTest extends AppTestBase {
    /**
     * Room refuses the main thread, so database reads and clientAuthenticated() run here and are
     * awaited with get().
     */
    private static final ExecutorService background = Executors.newSingleThreadExecutor();

    private void link(String path) {
        open(LaunchActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("intelunite://localhost/" + path)));
    }

    /** Opens a register link and follows the app (through usage consent, if asked) to Welcome's email entry. */
    private WelcomeActivity register(String url, String orgId, boolean consent) throws Exception {
        link("register?serverurl=" + url + "&orgid=" + orgId + "&orgname=Demo");
        follow(SplashScreenActivity.class, 20000);
        // Pass consent as false when the server is not expected to show the usage-consent screen
        // before Welcome.
        if (consent) follow(PrivacyPolicyActivity.class, 20000).findViewById(R.id.yes_button).performClick();
        WelcomeActivity welcome = follow(WelcomeActivity.class, 20000);
        // Welcome can come up before its email layout is visible, so typing waits until it is.
        await(() -> welcome.findViewById(R.id.welcome_layout).getVisibility() == View.VISIBLE);
        return welcome;
    }

    private void submitEmail(WelcomeActivity welcome, String email) {
        ((EditText) welcome.findViewById(R.id.email_entry_box)).setText(email);
        welcome.findViewById(R.id.submit_email_button).performClick();
    }

    /** Registers, pairs with a new email, confirms it on the server and follows the app to PinEntry. */
    private PinEntryActivity pair() throws Exception {
        // A random address makes each run a new pairing on the server.
        String email = UUID.randomUUID() + "@example.com";
        submitEmail(register(enterprise.getUrl(), enterprise.getOrgId(), true), email);
        // Confirming on the server does what following the mailed link would; the app then moves
        // on to PinEntry by itself.
        await(() -> enterprise.confirmPairing(email) > 0);
        return follow(PinEntryActivity.class, 20000);
    }

    private void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once. After 15 s the wait fails with "timed out".
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            settle(100);
        }
    }

    @Test
    public void registerLinkAddsTheOrganizationAndGoesToWelcome() throws Exception {
        register(enterprise.getUrl(), enterprise.getOrgId(), true);
        Ranger used = service.getUsedRanger();
        assertEquals(enterprise.getOrgId(), used.getOrgId());
        assertEquals(enterprise.getOrgName(), used.getOrgName());
        // Exactly one organization is stored, and its row can be loaded from the database by org
        // id.
        assertEquals(1, service.getRangerClient().getRangers().size());
        assertNotNull(background.submit(() ->
                service.getDb().dbRangerDao().loadRanger(enterprise.getOrgId())).get());
    }

    /** The device on the company's Wi-Fi only, whose DHCP gave search domain meeting.test and the DNS stand-in. */
    ConnectivityManager onCompanyWifi() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        LinkProperties link = new LinkProperties();
        link.setDomains("meeting.test");
        link.addDnsServer(InetAddress.getByName("127.0.0.2"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        return cm;
    }

    /** Pairing by DNS: with nothing stored, the organization that the network's DNS names is offered and pairs. */
    @Test
    public void dnsDiscoveryOffersTheNetworksOrganizationAndPairs() throws Exception {
        DnsServer dns = new DnsServer();
        dns.start("127.0.0.2", 53);
        try {
            dns.addOrganization("meeting.test", enterprise.getUrl(), enterprise.getOrgId(), enterprise.getOrgName());
            dns.addTxt("_ranger._tcp.meeting.test", "serviceurl=" + enterprise.getUrl() + "|orgname=No id"); // skipped
            dns.addSrv("_uniteservice._tcp.meeting.test", 443, "localhost");
            onCompanyWifi();

            open(LaunchActivity.class, null);
            follow(SplashScreenActivity.class, 20000);
            follow(WelcomeActivity.class, 30000); // the found organization in use, its server asks for consent
            follow(PrivacyPolicyActivity.class, 20000).findViewById(R.id.yes_button).performClick();
            WelcomeActivity welcome = follow(WelcomeActivity.class, 20000);
            // Only one organization is stored, so the TXT record without an org id added nothing.
            assertEquals(1, service.getRangerClient().getRangers().size());
            assertTrue(service.getUsedRanger().isAutoDiscovered());
            assertEquals("the version-3 server too", "https://localhost/", service.getRangerClient().getRangerV3().getUrl());
            await(() -> welcome.findViewById(R.id.welcome_layout).getVisibility() == View.VISIBLE);
            String email = UUID.randomUUID() + "@example.com";
            submitEmail(welcome, email);
            await(() -> enterprise.confirmPairing(email) > 0);
            follow(PinEntryActivity.class, 20000);
            assertEquals(enterprise.getOrgId(), service.getUsedRanger().getOrgId());
        } finally {
            dns.stop();
        }
    }

    /** A second connected network that has no link properties yet does not stop DNS discovery on the Wi-Fi. */
    @Test
    public void dnsDiscoverySkipsANetworkWithoutLinkProperties() throws Exception {
        DnsServer dns = new DnsServer();
        dns.start("127.0.0.2", 53);
        try {
            dns.addOrganization("meeting.test", enterprise.getUrl(), enterprise.getOrgId(), enterprise.getOrgName());
            ConnectivityManager cm = onCompanyWifi();
            // an Ethernet network still coming up: connected, no link properties yet
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(77), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));

            open(LaunchActivity.class, null);
            follow(SplashScreenActivity.class, 20000);
            follow(WelcomeActivity.class, 30000);
            assertEquals(1, service.getRangerClient().getRangers().size());
        } finally {
            dns.stop();
        }
    }

    @Test
    public void pairingReachesPinEntryOnceActiveAndStaysPairedAfterARestart() throws Exception {
        pair();
        bindServices(); // a new start: new service and statics, same database and keystore
        open(LaunchActivity.class, null);
        follow(SplashScreenActivity.class, 20000);
        follow(WelcomeActivity.class, 20000);
        follow(PinEntryActivity.class, 20000);
        // the new start's service holds the stored token, not one from before the restart
        await(() -> "Active".equals(background.submit(service::clientAuthenticated).get()));
        assertEquals(enterprise.getOrgId(), service.getUsedRanger().getOrgId());
    }

    @Test
    public void wrongEmailAndWrongOneTimeCodeShowTheirMessages() throws Exception {
        WelcomeActivity welcome = register(enterprise.getUrl(), enterprise.getOrgId(), true);
        // The toast is checked straight after the click, so the email format check gives its
        // message without waiting on the server.
        submitEmail(welcome, "not-an-email");
        assertEquals(welcome.getString(R.string.invalid_email_address_v4), lastToast());

        // A random one-time code that the server never issued must end in the invalid-pairing
        // toast, which is polled for.
        link("pair?otp=" + UUID.randomUUID() + "&email=otp@example.com");
        follow(WelcomeActivity.class, 20000);
        String message = welcome.getString(R.string.invalid_one_time_pairing_v4);
        await(() -> message.equals(lastToast()));
    }

    @Test
    public void untrustedCertificateShowsTheUntrustedScreen() throws Exception {
        EnterpriseServer untrusted = new EnterpriseServer();
        // The keystore property is set only around start(), so that server alone uses it and later
        // servers use the default.
        System.setProperty("standin.keystore", "stubs/untrusted.p12");
        try {
            untrusted.start(0);
        } finally {
            System.clearProperty("standin.keystore");
        }
        try {
            submitEmail(register(untrusted.getUrl(), untrusted.getOrgId(), false), "pat@example.com");
            UntrustedRangerActivity screen = follow(UntrustedRangerActivity.class, 20000);
            // The header must name the rejected server's URL.
            assertTrue(((TextView) screen.findViewById(R.id.untrusted_ranger_header)).getText().toString().contains(untrusted.getUrl()));
        } finally {
            untrusted.stop();
        }
    }

    @Test
    public void unknownPinShowsTheInvalidPinMessage() throws Exception {
        PinEntryActivity pinEntry = pair();
        String pin = "000000".equals(hub.getPin()) ? "111111" : "000000";
        ((EditText) pinEntry.findViewById(R.id.hidden_pin_field)).setText(pin);
        String message = pinEntry.getString(R.string.pin_entry_invalid_pin_v4);
        await(() -> message.equals(lastToast()));
    }
}
