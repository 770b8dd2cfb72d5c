/*
 * Keeps the version 4 enterprise servers ("rangers") known to the app, each identified
 * case-insensitively by org id. They live in an in-memory list loaded from and written back to
 * DbRanger rows, plus one version 3 server held apart. A background search started by
 * getServersFuture waits for that load, adds servers found through DNS, then asks servers for
 * their configuration and records which versions answered. Pairing, PIN, meeting, moderation and
 * log requests go to the ranger in use, through one cached Retrofit service, and PIN lookup can
 * fall back to the version 3 server. Each request passes through execute, which turns network
 * failures into null and certificate trust failures into EnterpriseTrustException; some callers
 * rethrow that exception and others swallow it.
 */
package com.intel.unite.unite4.EnterpriseServer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.util.ArrayMap;
import android.util.Pair;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.Definitions.AuthToken;
import com.intel.unite.unite3.EnterpriseServer.RangerClient;
import com.intel.unite.unite3.Libs.Definitions.KeyValuePair;
import com.intel.unite.unite4.Libs.Definitions.RangerPairingMode;
import com.intel.unite.unite4.Libs.Definitions.RangerPrivacyMode;
import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorRequestByAdDto;
import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorResponseByAdDto;
import com.intel.unite.unite4.Libs.Models.DTOs.RangerDto;
import com.intel.unite.unite4.Libs.Models.Hub;
import com.intel.unite.unite4.Libs.Models.Logging;
import com.intel.unite.unite4.Libs.Models.Ranger;
import com.intel.unite.unite4.Libs.Rooms.AppDatabase;
import com.intel.unite.unite4.Libs.Rooms.DbRanger;
import com.intel.unite.unite4.Libs.Rooms.DbRangerDao;
import com.intel.unite.unite4.Utils.EnterpriseTrustException;
import com.intel.unite.unite4.Utils.Log;

import java.io.IOException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.minidns.DnsClient;
import org.minidns.record.Data;
import org.minidns.record.Record;
import org.minidns.record.SRV;
import org.minidns.record.TXT;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Client of the version 4 enterprise servers ("rangers"). Keeps the known servers in memory, backed
 * by DbRanger rows, finds servers through DNS, and makes the REST calls for pairing, PIN and meeting
 * lookup, moderation and logs. Network calls block, so callers run them off the main thread; list
 * and used-ranger reads are served from memory and may run on the main thread.
 */
public class RangerV4Client {
    private static final String TAG = "RangerV4Client";
    // DNS names queried under each search domain: TXT "serviceurl=..|orgid=..|orgname=.." (version 4)
    // and SRV records of version 3 servers.
    private static final String DISCOVERY_TXT_PREFIX = "_ranger._tcp.";
    private static final String DISCOVERY_SRV_PREFIX = "_uniteservice._tcp.";
    /**
     * DnsClient's lookup mechanisms are static for the whole process, so the mechanism is
     * registered once across all instances, under the class lock.
     */
    private static boolean dnsLookupAdded = false;

    private final UserConfig _uc;
    private final AppDatabase _db;
    /**
     * A single daemon thread that runs loadRangers first, so database tasks queued later from the
     * main thread run after the load.
     */
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor(task -> daemon(task, "RangerDb"));
    /**
     * Released exactly once: after the load succeeds or fails, or at once when no load is asked
     * for.
     */
    private final CountDownLatch loaded = new CountDownLatch(1);
    /**
     * Guarded by its own lock, since the loader, discovery and callers on other threads all change
     * it.
     */
    private final ArrayList<Ranger> rangers = new ArrayList<>();
    /**
     * Holds 3 and/or 4; iterating it needs the set's lock, which getFoundVersions takes.
     */
    private final Set<Integer> foundVersions = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Methods copy it into a local first, so one request keeps using one ranger even if another
     * thread switches it.
     */
    private volatile Ranger usedRanger = null;
    /**
     * At most one version 3 server; addRanger, discovery and addDefaultVersion3Ranger each replace
     * it.
     */
    private volatile Ranger rangerV3 = null;
    /**
     * True only while checkServers runs DNS discovery.
     */
    private volatile boolean addingRangers = false;
    /**
     * Guarded by this object's lock; null until the first getServersFuture and again after a
     * reset.
     */
    private FutureTask<Boolean> serversFuture = null;
    private Map<String, String> deviceProperties = new HashMap<>();
    /**
     * Hubs from the last LookupPin, or an empty list when it found none.
     */
    private ArrayList<ArrayMap<String, String>> cachedPins = new ArrayList<>();
    /**
     * Set by LookupPin only when no hubs were found; a later version 3 success clears it.
     */
    private Pair<Integer, String> pinError = null;
    private String previousError = null;
    /**
     * Cleared by getAuthorizationToken after each answered token request.
     */
    private UUID otp = null;
    private String meetingId = null;
    /**
     * URL of the cached apiService; a different URL makes api rebuild the service.
     */
    private String apiUrl = null;
    private IRangerApiService apiService = null;

    /**
     * With loadStoredRangers the stored rangers, and the used one (UserConfig's version 4 org id),
     * are loaded in the background.
     */
    public RangerV4Client(UserConfig userConfig, AppDatabase db, boolean loadStoredRangers) {
        _uc = userConfig;
        _db = db;
        if (loadStoredRangers) {
            // The used ranger is picked while loading, so it stays null until the load finishes.
            dbExecutor.execute(this::loadRangers);
        } else {
            loaded.countDown();
        }
    }

    private void loadRangers() {
        try {
            // Read once, so each row is compared against the same org id.
            String usedOrgId = _uc.getOrgId(4);
            for (DbRanger row : _db.dbRangerDao().loadAll()) {
                Ranger ranger = fromDb(row);
                // Each ranger is added on its own, so readers on other threads can see the list
                // while it is still filling.
                synchronized (rangers) {
                    rangers.add(ranger);
                }
                if (ranger.getOrgId().equalsIgnoreCase(usedOrgId)) {
                    usedRanger = ranger;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to load stored rangers: " + e.toString());
        } finally {
            // In finally, so a failed load still releases any waiting awaitLoaded.
            loaded.countDown();
        }
    }

    /**
     * Daemon threads never keep the VM from exiting.
     */
    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private void awaitLoaded() {
        // The main thread never waits, so it may see the list while it is still loading; other
        // threads wait at most 5 seconds and then go on silently.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            try {
                loaded.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Log.d(TAG, "Interrupted while loading rangers");
            }
        }
    }

    /**
     * Database work runs inline off the main thread and on the client's own thread from it.
     */
    private void runDb(final Runnable task) {
        // Exceptions are logged and swallowed, so a failed task never reaches the caller or kills
        // the database thread.
        Runnable safeTask = () -> {
            try {
                task.run();
            } catch (Exception e) {
                Log.e(TAG, "Ranger database error: " + e.toString());
            }
        };
        // From the main thread the task is queued behind any load; from any other thread it runs
        // inline and finishes before runDb returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dbExecutor.execute(safeTask);
        } else {
            safeTask.run();
        }
    }

    private Ranger fromDb(DbRanger row) {
        Ranger ranger = row.generateRanger(_uc);
        // An empty stored token becomes null, so the null checks elsewhere treat it as absent.
        if ("".equals(ranger.getAuthtoken())) {
            ranger.setAuthToken(null);
        }
        if (row.getPrivacyMode() != null) {
            // The privacy mode is stored as the enum's ordinal.
            ranger.setPrivacyMode(RangerPrivacyMode.values()[row.getPrivacyMode()]);
        }
        ranger.setModeratorToken(row.getDecryptedModeratorToken(_uc));
        ranger.setModeratorTokenEmail(row.getModeratorTokenEmail());
        ranger.setLastMetricSent(row.getLastMetricSent());
        // Only a stored 1 means true; null or any other value means false.
        ranger.setCollectUsageAsked(Integer.valueOf(1).equals(row.getCollectUsageAsked()));
        ranger.setSupportLink(row.getSupportLink());
        ranger.setEnterpriseKey(row.getEnterpriseKey());
        ranger.setAutoGeneratesEmail(Integer.valueOf(1).equals(row.getAutoGenEmail()));
        return ranger;
    }

    /**
     * Copies into "to" what it has not set from "from", another copy of the same organization.
     */
    private static void fill(Ranger to, Ranger from) {
        // Null fields are filled; for example, a null org name becomes "X" when the other copy has
        // "X", while a set name is kept.
        if (to.getOrgName() == null) to.setOrgName(from.getOrgName());
        if (to.getAuthtoken() == null) to.setAuthToken(from.getAuthtoken());
        if (to.getEnterpriseKey() == null) to.setEnterpriseKey(from.getEnterpriseKey());
        if (to.getPrivacyMode() == null) to.setPrivacyMode(from.getPrivacyMode());
        if (to.getModeratorToken() == null) to.setModeratorToken(from.getModeratorToken());
        if (to.getModeratorTokenEmail() == null) to.setModeratorTokenEmail(from.getModeratorTokenEmail());
        if (to.getLastMetricSent() == null) to.setLastMetricSent(from.getLastMetricSent());
        if (to.getSupportLink() == null) to.setSupportLink(from.getSupportLink());
        // ENHANCED counts as not set, so it is replaced by the other copy's mode.
        if (to.getPairingMode() == RangerPairingMode.ENHANCED) to.setPairingMode(from.getPairingMode());
        // Flags are ORed: a true in either copy stays true, so fill never turns a flag off.
        to.setCollectUsageAsked(to.getCollectUsageAsked() || from.getCollectUsageAsked());
        to.setAutoGeneratesEmail(to.autoGeneratesEmail() || from.autoGeneratesEmail());
        to.setUseAdModeration(to.isUseAdModeration() || from.isUseAdModeration());
        to.setADConfigured(to.isADConfigured() || from.isADConfigured());
        to.setAutoDiscovered(to.isAutoDiscovered() || from.isAutoDiscovered());
    }

    private Ranger findRanger(String orgId) {
        synchronized (rangers) {
            for (Ranger ranger : rangers) {
                // A null org id matches nothing, because equalsIgnoreCase(null) is false.
                if (ranger.getOrgId().equalsIgnoreCase(orgId)) return ranger;
            }
        }
        return null;
    }

    private static boolean sameOrg(Ranger a, Ranger b) {
        // Needs both org ids non-null; beyond that, sameness is decided by Ranger.equals.
        return a != null && b != null && a.getOrgId() != null && b.getOrgId() != null && a.equals(b);
    }

    private void putInList(Ranger ranger) {
        synchronized (rangers) {
            for (int i = 0; i < rangers.size(); i++) {
                if (sameOrg(rangers.get(i), ranger)) {
                    rangers.set(i, ranger);
                    // Cleared to mark that an entry was replaced, so the ranger is not appended as
                    // well.
                    ranger = null;
                    break;
                }
            }
            if (ranger != null) rangers.add(ranger);
        }
    }

    // ---- stored rangers

    /**
     * Writes the ranger to its database row (inserting it if new). A cleared auth or moderator
     * token clears the stored one.
     */
    public void saveRanger(final Ranger ranger) {
        // Queued from the main thread; from any other thread it is stored before returning.
        runDb(() -> saveNow(ranger));
    }

    private void saveNow(Ranger ranger) {
        // Only version 4 rangers with an org id are stored; anything else is skipped without
        // notice.
        if (ranger == null || ranger.getOrgId() == null || !Integer.valueOf(4).equals(ranger.getVersion())) return;
        DbRangerDao dao = _db.dbRangerDao();
        DbRanger row = dao.loadRanger(ranger.getOrgId());
        boolean isNew = row == null;
        if (isNew) row = new DbRanger(ranger.getOrgId());
        row.loadFromRanger(_uc, ranger);
        // Null tokens are written explicitly, so a token cleared in memory is also cleared in the
        // row.
        if (ranger.getAuthtoken() == null) row.setAuthTokenString(null);
        if (ranger.getModeratorToken() == null) row.setModeratorToken(null);
        // Every save refreshes the row's last-seen time.
        row.setLastSeen(System.currentTimeMillis());
        if (isNew) {
            dao.insert(row);
        } else {
            dao.update(row);
        }
    }

    /**
     * Fills what the ranger lacks from the known copy of its organization (or its stored row),
     * then stores it.
     */
    public void syncRanger(final Ranger ranger) {
        runDb(() -> syncNow(ranger));
    }

    private void syncNow(Ranger ranger) {
        if (ranger == null || ranger.getOrgId() == null) return;
        // Waits for the load, so a ranger already in the list is found there rather than re-read.
        awaitLoaded();
        Ranger known = findRanger(ranger.getOrgId());
        if (known == null) {
            // A ranger not in the list, for example one removed by clearRangers, still gets its
            // stored row's values.
            DbRanger row = _db.dbRangerDao().loadRanger(ranger.getOrgId());
            if (row != null) known = fromDb(row);
        }
        // Filling an object from itself is skipped.
        if (known != null && known != ranger) fill(ranger, known);
        saveNow(ranger);
    }

    /**
     * A ranger without organization (version 3) becomes the version 3 server.
     */
    public void addRanger(final Ranger ranger) {
        if (ranger == null) return;
        // Rangers without an org id, and version 3 rangers, never enter the list or the database.
        if (ranger.getOrgId() == null || Integer.valueOf(3).equals(ranger.getVersion())) {
            rangerV3 = ranger;
            return;
        }
        runDb(() -> {
            // Synced before it replaces the list entry, so it carries the old copy's tokens and
            // flags when it does.
            syncNow(ranger);
            putInList(ranger);
            // The used ranger is switched to the new object, so later requests see its merged
            // values.
            if (sameOrg(usedRanger, ranger)) usedRanger = ranger;
        });
    }

    public void useRanger(Ranger ranger) {
        useRanger(ranger, true);
    }

    /**
     * Makes the ranger the one in use, remembered by its org id; save also stores it.
     */
    public void useRanger(Ranger ranger, boolean save) {
        if (ranger == null) return;
        Ranger previous = usedRanger;
        usedRanger = ranger;
        // Changing organization restarts the server search the next time getServersFuture is
        // called.
        if (!sameOrg(previous, ranger)) resetServerVersionChecker();
        // Persisted as version 4 settings; loadRangers uses this org id to pick the used ranger at
        // the next start.
        _uc.setOrgId(4, ranger.getOrgId());
        _uc.setServerLink(4, ranger.getUrl());
        // Only replaces a known entry; a ranger not in the list is not added to it.
        if (findRanger(ranger.getOrgId()) != null) putInList(ranger);
        if (save) saveRanger(ranger);
    }

    public Ranger getUsedRanger() {
        return usedRanger;
    }

    public void clearUsedRanger() {
        usedRanger = null;
        // The used org id is blanked in the settings too, so the next load picks no ranger.
        _uc.setOrgId(4, "");
    }

    public void removeRanger(Ranger ranger) {
        final String orgId = ranger.getOrgId();
        if (orgId == null) {
            // A version 3 ranger is only dropped when it is the same object as the one held.
            if (ranger == rangerV3) rangerV3 = null;
            return;
        }
        synchronized (rangers) {
            Iterator<Ranger> iterator = rangers.iterator();
            while (iterator.hasNext()) {
                // Removes every entry of that org, compared case-insensitively.
                if (iterator.next().getOrgId().equalsIgnoreCase(orgId)) iterator.remove();
            }
        }
        if (sameOrg(usedRanger, ranger)) clearUsedRanger();
        // The stored row goes as well, so the ranger does not come back at the next load.
        runDb(() -> {
            DbRanger row = _db.dbRangerDao().loadRanger(orgId);
            if (row != null) _db.dbRangerDao().delete(row);
        });
    }

    /**
     * Forgets the known rangers in memory; their stored rows (and pairings) stay.
     */
    public void clearRangers() {
        synchronized (rangers) {
            rangers.clear();
        }
    }

    public void clearAuthToken(Ranger ranger) {
        // Different objects can stand for the same org, so the given one, the listed one and the
        // used one are each cleared, then the stored row.
        ranger.clearAuthToken();
        final String orgId = ranger.getOrgId();
        if (orgId == null) return;
        Ranger known = findRanger(orgId);
        if (known != null) known.clearAuthToken();
        if (usedRanger != null && orgId.equalsIgnoreCase(usedRanger.getOrgId())) usedRanger.clearAuthToken();
        runDb(() -> _db.dbRangerDao().clearAuthToken(orgId));
    }

    /**
     * The live list of known version 4 rangers.
     */
    public ArrayList<Ranger> getRangers() {
        // Background threads change this list, so callers must hold its lock while iterating.
        return rangers;
    }

    public ArrayList<Ranger> getAuthedRangers() {
        // A snapshot taken under the lock; rangers with a null or empty token are left out.
        ArrayList<Ranger> authed = new ArrayList<>();
        synchronized (rangers) {
            for (Ranger ranger : rangers) {
                if (ranger.getAuthtoken() != null && !ranger.getAuthtoken().isEmpty()) authed.add(ranger);
            }
        }
        return authed;
    }

    /**
     * The version 3 (SOAP) server set in the version 3 settings, if any.
     */
    public void addDefaultVersion3Ranger() {
        String server = _uc.getServerLink(3);
        if (server != null && !server.isEmpty()) {
            // Replaces any version 3 server already held, found by discovery or added.
            rangerV3 = new Ranger(server, null, 3);
        }
    }

    public Ranger getRangerV3() {
        return rangerV3;
    }

    public void deleteRangerV3() {
        rangerV3 = null;
    }

    // ---- discovery and server versions

    /**
     * Starts, once until reset, the search for servers: stored rangers, DNS discovery, then a check
     * of which server versions answer. Its result is whether any did.
     */
    public synchronized FutureTask<Boolean> getServersFuture() {
        // Every caller gets the same future, and its result, until a reset.
        if (serversFuture == null) {
            serversFuture = new FutureTask<>(this::checkServers);
            daemon(serversFuture, "RangerServers").start();
        }
        return serversFuture;
    }

    /**
     * Dropping the future does not stop a search already running.
     */
    public synchronized void resetServerVersionChecker() {
        serversFuture = null;
        foundVersions.clear();
    }

    /**
     * Keeps the finished future, so getServersFuture still returns its old result while the set is
     * empty.
     */
    public void resetVersion() {
        foundVersions.clear();
    }

    public boolean isAddingRangers() {
        return addingRangers;
    }

    public Set<Integer> getFoundVersions() {
        synchronized (foundVersions) {
            // Copied under the set's lock, so the caller can iterate freely.
            return new HashSet<>(foundVersions);
        }
    }

    /**
     * Waits up to 10 seconds for the server search.
     */
    public boolean foundValidRanger() {
        try {
            // A timeout, an interruption or a failed search gives false; the search itself keeps
            // running.
            return Boolean.TRUE.equals(getServersFuture().get(10, TimeUnit.SECONDS));
        } catch (Exception e) {
            Log.d(TAG, "No valid ranger: " + e.toString());
            return false;
        }
    }

    private Boolean checkServers() {
        addingRangers = true;
        try {
            awaitLoaded();
            discoverServers();
        } finally {
            // In finally, so the flag is cleared even when discovery throws.
            addingRangers = false;
        }
        ArrayList<Ranger> candidates = new ArrayList<>();
        // With a used ranger only that one is tried; otherwise each known ranger is tried in list
        // order.
        if (usedRanger != null) {
            candidates.add(usedRanger);
        } else {
            synchronized (rangers) {
                candidates.addAll(rangers);
            }
        }
        for (Ranger ranger : candidates) {
            // Stops at the first server that answers, so at most one configuration is fetched per
            // search.
            if (requestServerConfig(ranger)) {
                foundVersions.add(4);
                break;
            }
        }
        // Version 3 is counted when a server is held, without contacting it.
        if (rangerV3 != null) foundVersions.add(3);
        return !foundVersions.isEmpty();
    }

    private void discoverServers() {
        boolean version4 = _uc.getServerDiscovery(4);
        // Version 3 discovery is skipped when a version 3 server is already held.
        boolean version3 = _uc.getServerDiscovery(3) && rangerV3 == null;
        if (!version4 && !version3) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) _uc.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            List<String> searchDomains = ModernDnsServerLookupMechanism.getDomains(cm);
            if (searchDomains.isEmpty()) return;
            synchronized (RangerV4Client.class) {
                if (!dnsLookupAdded) {
                    DnsClient.addDnsServerLookupMechanism(new ModernDnsServerLookupMechanism(cm));
                    dnsLookupAdded = true;
                }
            }
            DnsClient client = new DnsClient();
            for (String domains : searchDomains) {
                // One entry can hold several names; one listing two names separated by a comma and
                // a space yields two queries.
                for (String domain : domains.split("[\\s,]+")) {
                    if (domain.isEmpty()) continue;
                    if (version4) {
                        for (TXT txt : answers(client, DISCOVERY_TXT_PREFIX + domain, Record.TYPE.TXT, TXT.class)) {
                            StringBuilder text = new StringBuilder();
                            // A TXT record can be split into several character strings; they are
                            // joined before parsing.
                            for (String part : txt.getCharacterStrings()) text.append(part);
                            try {
                                Ranger found = Ranger.fromTXTRecord(text.toString());
                                // Only organizations not yet known are added; this runs off the
                                // main thread, so addRanger stores them inline.
                                if (findRanger(found.getOrgId()) == null) addRanger(found);
                            } catch (Exception e) {
                                Log.d(TAG, "Ignoring TXT record: " + e.getMessage());
                            }
                        }
                    }
                    if (version3) {
                        for (SRV srv : answers(client, DISCOVERY_SRV_PREFIX + domain, Record.TYPE.SRV, SRV.class)) {
                            // The first SRV answer wins; the rest are ignored.
                            if (rangerV3 == null) rangerV3 = Ranger.fromSRVRecord(srv);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Server discovery failed: " + e.toString());
        }
    }

    private static <D extends Data> List<D> answers(DnsClient client, String name, Record.TYPE type, Class<D> dataClass) {
        List<D> result = new ArrayList<>();
        try {
            for (Record<? extends Data> record : client.query(name, type).response.answerSection) {
                // Only records of the asked type are kept, so other records in the answer section
                // are dropped.
                if (record.type == type) result.add(dataClass.cast(record.payloadData));
            }
        } catch (IOException e) {
            Log.d(TAG, "DNS query " + name + " failed: " + e.getMessage());
        }
        return result;
    }

    // ---- REST calls

    private IRangerApiService api(Ranger ranger) {
        if (ranger == null || !Integer.valueOf(4).equals(ranger.getVersion())) return null;
        String url = ranger.getFullUrl();
        synchronized (this) {
            // Same monitor as getServersFuture; a rebuilt service replaces the cached one for
            // every caller.
            if (!url.equals(apiUrl)) {
                retrofit2.Retrofit retrofit = RangerApiService.getClient(url);
                // When no client can be built the previous cache is kept and null is returned, so
                // the caller treats the server as absent.
                if (retrofit == null) return null;
                apiService = retrofit.create(IRangerApiService.class);
                apiUrl = url;
            }
            return apiService;
        }
    }

    /**
     * Returns null when the server cannot be reached; a certificate the platform does not trust
     * throws.
     */
    private static <T> Response<T> execute(Call<T> call, Ranger ranger) throws EnterpriseTrustException {
        try {
            return call.execute();
        } catch (IOException e) {
            // Walks the cause chain; for example, an SSLHandshakeException caused by a
            // CertificateException throws EnterpriseTrustException, while a timeout returns null.
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof CertificateException || cause instanceof CertPathValidatorException
                        || cause instanceof SSLPeerUnverifiedException) {
                    throw new EnterpriseTrustException(ranger.getUrl());
                }
            }
            Log.e(TAG, "Request to " + ranger.getUrl() + " failed: " + e.toString());
            return null;
        }
    }

    private static Map<String, String> data(Response<RangerDto> response) {
        // Null for no response, an HTTP error, or an empty body.
        if (response == null || !response.isSuccessful() || response.body() == null) return null;
        return response.body().RangerInfo;
    }

    private static String error(Response<?> response) {
        if (response == null) return "Unable to contact server";
        try {
            // Any failure falls back to the code; a successful reply has no error body, so a 200
            // without a token gives "Server error 200".
            return JsonParser.parseString(response.errorBody().string()).getAsJsonObject().get("error").getAsString();
        } catch (Exception e) {
            return "Server error " + response.code();
        }
    }

    private static ArrayMap<String, String> toRow(JsonObject object) {
        ArrayMap<String, String> row = new ArrayMap<>();
        // Put first, so a "version" key sent by the server overwrites it.
        row.put("version", "4");
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            // Primitives become their text; objects and arrays become JSON text, so ["a"] is
            // stored as the string ["a"].
            row.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return row;
    }

    /**
     * Refreshes the ranger's settings from its server-configuration. True when the server answered,
     * including with an untrusted certificate (the pairing calls then report it).
     */
    private boolean requestServerConfig(Ranger ranger) {
        IRangerApiService api = api(ranger);
        if (api == null) return false;
        Map<String, String> config;
        try {
            config = data(execute(api.getServerConfigRetrofit(), ranger));
        } catch (EnterpriseTrustException e) {
            // An untrusted server counts as answering, but none of its settings are read.
            return true;
        }
        if (config == null) return false;
        // An unknown privacy mode also skips the pairing mode, because both are in one try.
        try {
            if (config.get("orgName") != null) ranger.setOrgName(config.get("orgName"));
            if (config.get("privacyMode") != null) ranger.setPrivacyMode(RangerPrivacyMode.valueOf(config.get("privacyMode")));
            if (config.get("pairingMode") != null) ranger.setPairingMode(RangerPairingMode.valueOf(config.get("pairingMode")));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Unknown server configuration value: " + e.getMessage());
        }
        if (config.get("supportLink") != null) ranger.setSupportLink(config.get("supportLink"));
        // Missing flags parse as false, so a server that omits them turns them off.
        ranger.setAutoGeneratesEmail(Boolean.parseBoolean(config.get("autoGenerateEmail")));
        ranger.setUseAdModeration(Boolean.parseBoolean(config.get("useAdModeration")));
        ranger.setADConfigured(Boolean.parseBoolean(config.get("adConfigured")));
        foundVersions.add(4);
        // Stored inline on the calling thread, not through runDb.
        saveNow(ranger);
        return true;
    }

    public void getServerConfigRetrofit(Ranger ranger) {
        // The result is dropped; on success foundVersions gains 4 and the ranger is stored.
        requestServerConfig(ranger);
    }

    // ---- pairing

    public AuthToken getAuthorizationToken(String email, String machineName) throws EnterpriseTrustException {
        // Asks without a one-time code.
        return getAuthorizationToken(email, null, machineName);
    }

    /**
     * Asks the used ranger for a device token; a valid one-time code makes it active at once,
     * otherwise it waits for the pairing to be confirmed. Returns null on failure, with
     * getPreviousError telling why.
     */
    public AuthToken getAuthorizationToken(String email, String oneTimeCode, String machineName) throws EnterpriseTrustException {
        // Cleared first, so after a success getPreviousError returns null.
        previousError = null;
        Ranger ranger = usedRanger;
        IRangerApiService api = api(ranger);
        if (api == null) {
            previousError = "No enterprise server";
            return null;
        }
        Map<String, String> request = new HashMap<>();
        request.put("email", email);
        request.put("machineName", machineName);
        // The code is sent only when given.
        if (oneTimeCode != null) request.put("otp", oneTimeCode);
        Response<RangerDto> response = execute(api.requestAuthorizationToken(request), ranger);
        // Cleared after any answer, success or not; when execute throws, it is kept.
        otp = null;
        Map<String, String> data = data(response);
        if (data == null || data.get("token") == null) {
            previousError = error(response);
            return null;
        }
        // Falls back to the given email when the server does not echo one.
        AuthToken token = new AuthToken(data.get("token"), data.get("email") != null ? data.get("email") : email, machineName);
        if (data.get("status") != null) token.setStatus(data.get("status"));
        token.setRangerUrl(ranger.getUrl());
        return token;
    }

    /**
     * True when the used ranger knows the token; its status (Active, Inactive, Expired) is updated.
     */
    public boolean updateAuthorizationTokenStatus(AuthToken token) throws EnterpriseTrustException {
        // An empty or missing token returns false without any request.
        if (token == null || token.getAuthorizationToken() == null || token.getAuthorizationToken().isEmpty()) return false;
        Ranger ranger = usedRanger;
        IRangerApiService api = api(ranger);
        if (api == null) return false;
        Map<String, String> data = data(execute(api.getAuthorizationTokenStatus(token.getAuthorizationToken()), ranger));
        if (data == null || data.get("status") == null) return false;
        token.setStatus(data.get("status"));
        token.setRangerUrl(ranger.getUrl());
        return true;
    }

    public String getPreviousError() {
        return previousError;
    }

    public void setOtp(UUID oneTimeCode) {
        otp = oneTimeCode;
    }

    public String getOtp() {
        return otp == null ? null : otp.toString();
    }

    // ---- device properties

    public void getDevicePropertiesFromServer(String token) {
        Ranger ranger = usedRanger;
        IRangerApiService api = api(ranger);
        if (api == null) return;
        try {
            Map<String, String> data = data(execute(api.getDeviceProperties(token), ranger));
            // On failure the previous properties are kept.
            if (data != null) deviceProperties = data;
        } catch (EnterpriseTrustException e) {
            Log.e(TAG, "Untrusted ranger for device properties");
        }
    }

    public Map<String, String> getDeviceProperties() {
        // Returns the stored map itself, not a copy.
        return deviceProperties;
    }

    // ---- PIN and meeting lookup

    /**
     * Hubs showing the PIN, as rows for Hub.fromArrayMap. The used version 4 ranger is asked first
     * (with a token), then the version 3 server. Errors are kept for getPinError.
     */
    public ArrayList<ArrayMap<String, String>> LookupPin(AuthToken authToken, String pin) throws EnterpriseTrustException {
        pinError = null;
        ArrayList<ArrayMap<String, String>> hubs = null;
        Ranger ranger = usedRanger;
        IRangerApiService api = api(ranger);
        // Without a token no request is made: an empty list counts as a version 4 answer and leads
        // to the version 3 fallback.
        if (api != null && authToken == null) {
            foundVersions.add(4);
            hubs = new ArrayList<>();
        } else if (api != null) {
            Response<JsonObject> response = execute(api.lookupPin(authToken.getAuthorizationToken(), pin), ranger);
            if (response != null && response.isSuccessful() && response.body() != null && response.body().has("data")) {
                foundVersions.add(4);
                hubs = new ArrayList<>();
                for (JsonElement hub : response.body().getAsJsonArray("data")) {
                    hubs.add(toRow(hub.getAsJsonObject()));
                }
            } else if (response == null) {
                pinError = new Pair<>(0, error(null));
            } else {
                // 404 is mapped to code 3 (unknown PIN); any other status keeps its HTTP code, for
                // example 401 gives (401, message).
                pinError = new Pair<>(response.code() == 404 ? 3 : response.code(), error(response));
            }
        }
        // Version 3 is asked only when version 4 found no hubs.
        if ((hubs == null || hubs.isEmpty()) && rangerV3 != null) {
            RangerClient v3Client = new RangerClient(_uc);
            // One trailing slash is removed before the URL is used.
            v3Client.setOverrideUrl(rangerV3.getUrl().replaceFirst("/$", ""));
            ArrayList<KeyValuePair> pairs = v3Client.LookupPin(pin);
            // A first key of "ERROR" marks a version 3 error; anything else is a single hub.
            if (!pairs.isEmpty() && !"ERROR".equalsIgnoreCase(pairs.get(0).Key)) {
                ArrayMap<String, String> row = new ArrayMap<>();
                row.put("version", "3");
                for (KeyValuePair pair : pairs) row.put(pair.Key, pair.Value);
                hubs = new ArrayList<>();
                hubs.add(row);
                // A version 3 hit clears the version 4 error.
                pinError = null;
                foundVersions.add(3);
            } else if (pinError == null && !pairs.isEmpty()) {
                // The value of the ERROR pair is parsed as a string resource id; it is used only
                // when version 4 left no error.
                pinError = new Pair<>(3, _uc.getContext().getString(Integer.parseInt(pairs.get(0).Value)));
            }
        }
        // Replaced on every lookup, even a failed one.
        cachedPins = hubs == null ? new ArrayList<ArrayMap<String, String>>() : hubs;
        return hubs;
    }

    public ArrayList<ArrayMap<String, String>> GetCachedPinData() {
        return cachedPins;
    }

    /**
     * The error of the last PIN lookup as (code, message), code 3 for an unknown PIN; null when it
     * found hubs.
     */
    public Pair<Integer, String> getPinError(ArrayList<ArrayMap<String, String>> pinHubs) {
        return (pinHubs == null || pinHubs.isEmpty()) ? pinError : null;
    }

    public void setMeetingId(String inMeetingId) {
        meetingId = inMeetingId;
    }

    public String getMeetingId() {
        return meetingId;
    }

    /**
     * The hub hosting the meeting once it is in progress, else null.
     */
    public Hub meetingIdInProgress() throws EnterpriseTrustException {
        // Reads the meeting id and ranger once, so a concurrent change does not mix them.
        String id = meetingId;
        Ranger ranger = usedRanger;
        IRangerApiService api = api(ranger);
        if (id == null || id.isEmpty() || api == null) return null;
        // Uses the ranger's own auth token, not a device token passed in.
        Response<JsonObject> response = execute(api.getMeeting(ranger.getAuthtoken(), id), ranger);
        if (response == null || !response.isSuccessful() || response.body() == null) return null;
        JsonObject meeting = response.body().getAsJsonObject("data");
        // A missing hub, a missing flag or a false inProgress all give null.
        if (meeting == null || !meeting.has("hub") || !meeting.has("inProgress") || !meeting.get("inProgress").getAsBoolean()) return null;
        return new Hub(toRow(meeting.getAsJsonObject("hub")));
    }

    // ---- moderation

    public Boolean getModerationStatus(AuthToken token, String email) {
        Ranger ranger = usedRanger;
        IRangerApiService api = api(ranger);
        // Every failure, an untrusted server included, gives false; the method never returns null.
        if (token == null || api == null) return false;
        try {
            Map<String, String> data = data(execute(api.getModerationStatus(token.getAuthorizationToken(), email), ranger));
            return data != null && Boolean.parseBoolean(data.get("isModerator"));
        } catch (EnterpriseTrustException e) {
            return false;
        }
    }

    /**
     * Asks the used ranger to make the user a moderator; true when the request was accepted.
     */
    public boolean requestModeratorStatus(AuthToken token, String email, String name) throws EnterpriseTrustException {
        Ranger ranger = usedRanger;
        IRangerApiService api = api(ranger);
        if (token == null || api == null) return false;
        Map<String, String> request = new HashMap<>();
        request.put("email", email);
        request.put("name", name);
        Response<RangerDto> response = execute(api.requestModeratorStatus(token.getAuthorizationToken(), request), ranger);
        // Only the HTTP status is checked; the body is not read.
        return response != null && response.isSuccessful();
    }

    /**
     * Checks AD credentials with the used ranger; on success its answer's email becomes the used
     * ranger's moderator email, otherwise that email is cleared.
     */
    public void requestModeratorStatusByAdRetrofit(String authToken, ModeratorRequestByAdDto requestDto) {
        Ranger ranger = usedRanger;
        IRangerApiService api = api(ranger);
        if (api == null) return;
        String email = null;
        try {
            Response<ModeratorResponseByAdDto> response = execute(api.requestModeratorStatusByAd("application/json", authToken, requestDto), ranger);
            if (response != null && response.isSuccessful() && response.body() != null && response.body().ModeratorResponseData != null) {
                email = response.body().ModeratorResponseData.get("email");
            }
        } catch (EnterpriseTrustException e) {
            Log.e(TAG, "Untrusted ranger for AD moderation");
        }
        // Any failure clears the email, so a user who has been refused loses the earlier moderator
        // email.
        if (email != null) {
            ranger.setModeratorTokenEmail(email);
        } else {
            ranger.clearModeratorTokenEmail();
        }
        // Persisted through syncRanger, queued when called from the main thread.
        syncRanger(ranger);
    }

    // ---- logs

    /**
     * Posts the log's JSON to its API on the used ranger; true when accepted.
     */
    public boolean submitLog(AuthToken token, Logging log) {
        Ranger ranger = usedRanger;
        IRangerApiService api = api(ranger);
        String body = log == null ? null : log.toString();
        // No ranger in use or no log gives false without a request.
        if (api == null || body == null) return false;
        try {
            // The endpoint comes from the log itself; without a token, null is passed.
            Response<Void> response = execute(api.submitLog(log.getApi(), token == null ? null : token.getAuthorizationToken(),
                    RequestBody.create(MediaType.parse("application/json"), body)), ranger);
            return response != null && response.isSuccessful();
        } catch (EnterpriseTrustException e) {
            return false;
        }
    }

    /**
     * Host name of the ranger in use.
     */
    public String getWorkingFqdn() {
        Ranger ranger = usedRanger;
        // Null when no ranger is in use.
        return ranger == null ? null : Uri.parse(ranger.getUrl()).getHost();
    }
}
