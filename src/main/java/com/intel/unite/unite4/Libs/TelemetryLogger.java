/*
 * Gathers telemetry and remote-log events for the current hub user and uploads them through
 * RangerV4Client with the held auth token. Some events are sent immediately, while others are
 * appended to one lazily created, database-backed background log; sendBackgroundLog later reloads
 * the stored rows, submits them and deletes them. sendMetricEvents uploads CPU, language and OS
 * details when the last recorded send is missing or over 30 days old. Each logging or sending
 * method first requires the used Ranger to hold a last-metric-sent timestamp.
 */
package com.intel.unite.unite4.Libs;

import android.os.AsyncTask;

import com.intel.unite.Libs.Definitions.AuthToken;
import com.intel.unite.unite4.EnterpriseServer.RangerV4Client;
import com.intel.unite.unite4.Libs.Models.HubState;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Libs.Models.RemoteLogging;
import com.intel.unite.unite4.Libs.Models.TelemetryLogging;
import com.intel.unite.unite4.Libs.Models.TelemetryLoggingEvents;
import com.intel.unite.unite4.Libs.Rooms.AppDatabase;
import com.intel.unite.unite4.Libs.Rooms.DbRanger;
import com.intel.unite.unite4.Libs.Rooms.DbTelemetryLogging;
import com.intel.unite.unite4.Utils.Log;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

class TelemetryLogger {
    private final static String TAG = TelemetryLogger.class.getCanonicalName();
    private final AppDatabase _db;
    private final RangerV4Client _rangerClient;
    /**
     * Shared log that "app", "app-presenting" and event-style "main" entries append to; null until
     * first use and again after clearBackgroundLog.
     */
    private TelemetryLogging backgroundLog = null;
    private final ReentrantLock dbSendingLock = new ReentrantLock(); // grants access for whole method
    /**
     * Not final because setAuthToken can replace it; queued background sends read the value
     * current when they run.
     */
    private AuthToken _authToken;

    public TelemetryLogger(AppDatabase db, RangerV4Client rangerClient, AuthToken authToken) {
        _db = db;
        _rangerClient = rangerClient;
        _authToken = authToken;
    }

    /**
     * True only when the used Ranger has a last-metric-sent timestamp.
     */
    private boolean canCollectData() {
        return _rangerClient.getUsedRanger().getLastMetricSent() != null;
    }

    /**
     * Dispatches on logType: unknown types are ignored, and a null logType makes the string switch
     * throw NullPointerException.
     */
    public void submitLogEvent(HubState hubState, String logType, JSONObject params) {
        if (!canCollectData())
            return;
        switch (logType) {
            case "app":
                createBackgroundLog(hubState.getCurrentUser());
                // Stored with the background log, so it is uploaded with it.
                getBackgroundLog().addPartialTelemetryEvent(TelemetryLoggingEvents.PLUGIN_DEFINED, params.toString());
                break;
            case "app-presenting":
                createBackgroundLog(hubState.getCurrentUser());
                getBackgroundLog().addPartialTelemetryEvent(1, params.toString());
                break;
            case "main":
                Log.d("ClientServiceV4", "Submitting main log");
                // A missing event, severity, source or message key raises JSONException, which is
                // logged, and nothing is sent.
                try {
                    RemoteLogging remoteLogging = new RemoteLogging(
                            params.getString("event"),
                            params.getInt("severity"),
                            params.getString("source"),
                            params.getString("message"),
                            _rangerClient.getWorkingFqdn()
                    );
                    _rangerClient.submitLog(_authToken, remoteLogging);
                } catch (JSONException e) {
                    Log.e("ClientServiceV4", "Remote logging exception: " + e.toString());
                }
                break;
            case "telemetry":
                Log.d("ClientServiceV4", "Submitting telemetry log");
                TelemetryLogging telemetryLogging = new TelemetryLogging();
                HubUser curUser = hubState.getCurrentUser();
                telemetryLogging.setSessionId(curUser.SessionId);
                telemetryLogging.setSource(curUser.Id);
                telemetryLogging.pluginEvent(params);
                _rangerClient.submitLog(_authToken, telemetryLogging);
                break;
        }
    }

    private TelemetryLogging getBackgroundLog() {
        return backgroundLog;
    }

    public void clearBackgroundLog() {
        backgroundLog = null;
    }

    /**
     * Builds the background log only once, stamped with the session id, user id and org id current
     * at that moment; later calls reuse it. Returns false only when collection is off.
     */
    private boolean createBackgroundLog(HubUser currentUser) {
        if (!canCollectData())
            return false;
        if (getBackgroundLog() == null) {
            backgroundLog = new TelemetryLogging(_db);
            getBackgroundLog().setLoggingMetaData(currentUser.SessionId, currentUser.Id, _rangerClient.getUsedRanger().getOrgId());
        }
        return true;
    }

    /**
     * Returns at once and queues the upload on a background thread; nothing is queued when orgId,
     * the client or its Ranger is null, collection is off, or the lock is taken.
     */
    public void sendBackgroundLog(final String orgId, final Long uploadDate) {
        if (orgId == null | _rangerClient == null || _rangerClient.getUsedRanger() == null) {
            return;
        }
        if (!canCollectData())
            return;
        if (!dbSendingLock.tryLock()) {
            // the thread that has the lock is already sending the logs, no need to wait and send them again:
            return;
        }
        try {
            AsyncTask.execute(() -> {
                // Walks a fresh copy of the rows returned for orgId and uploadDate, rebuilding
                // each log from the database by its uid.
                for (DbTelemetryLogging telemetryLogging: new ArrayList<>(_db.dbTelemetryLoggingDao().loadAllByOrgIdBeforeTimestamp(orgId, uploadDate))) {
                    TelemetryLogging curLog = new TelemetryLogging(_db);
                    curLog.setLoggingDbId(telemetryLogging.getUid());
                    curLog.loadLogFromDb();
                    try {
                        _rangerClient.submitLog(_authToken, curLog);
                    } catch (Exception e) {
                        Log.e(TAG, "Telemetry log submission error: " + e.getMessage());
                    }
                    // Runs after the catch, so each row is deleted whether its submission
                    // succeeded or threw.
                    _db.dbTelemetryLoggingDao().delete(telemetryLogging);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Exception sending background log: " + e.toString());
        } finally {
            dbSendingLock.unlock();
        }
    }

    /**
     * Handles only the "main" type, creating the background log if needed and appending the event
     * and modifier; other types do nothing.
     */
    public void submitLogEvent(final HubState hubState, String logType, final Integer event, final String modifier) {
        if (!canCollectData())
            return;
        if ("main".equals(logType) && createBackgroundLog(hubState.getCurrentUser())) {
            // add the event to the background log in another thread
            AsyncTask.execute(() -> {
                try {
                    getBackgroundLog().addPartialTelemetryEvent(event, modifier);
                } catch (Exception e) {
                    Log.e(TAG, "Error adding background log event: " + e.getMessage());
                }
            });
        }
    }

    /**
     * On a background thread, loads the stored Ranger row and, if the send is due, submits three
     * one-field logs tagged with this user's session id and id.
     */
    public void sendMetricEvents(final HubUser hubUser) {
        if (!canCollectData())
            return;
        AsyncTask.execute(() -> {
            DbRanger ranger = _db.dbRangerDao().loadRanger(_rangerClient.getUsedRanger().getOrgId());
            // 30 days is 30*24*3600*1000 = 2,592,000,000 ms, above Integer.MAX_VALUE
            // (2,147,483,647), so the long cast keeps the product from overflowing.
            if (ranger.getLastMetricSent() == null ||
                    ranger.getLastMetricSent() < (System.currentTimeMillis() - ((long) 30 * 24 * 3600 * 1000))) { // more than 30 days from last metric sent
                boolean sendingResult = true;
                for (int contentType = 0; contentType <= 2; contentType++) {
                    TelemetryLogging curLog = new TelemetryLogging();
                    curLog.setSessionId(hubUser.SessionId);
                    curLog.setSource(hubUser.Id);
                    switch (contentType) {
                        case 0:
                            curLog.setCPUName();
                            break;
                        case 1:
                            curLog.setSystemLanguage();
                            break;
                        case 2:
                            curLog.setOSVersion();
                            break;
                    }
                    // The non-short-circuit &= still sends the remaining logs after a failure, but
                    // any single false leaves sendingResult false.
                    sendingResult &= _rangerClient.submitLog(_authToken, curLog);
                }
                // The timestamp is saved in memory and in the database only when all three sends
                // succeed, so after a partial failure the next call sends again.
                if (sendingResult) {
                    Long currentTimeStamp = System.currentTimeMillis();
                    _rangerClient.getUsedRanger().setLastMetricSent(currentTimeStamp);
                    ranger.setLastMetricSent(currentTimeStamp);
                    _db.dbRangerDao().update(ranger);
                }
            }
        });
    }

    public void setAuthToken(AuthToken authToken) {
        this._authToken = authToken;
    }
}
