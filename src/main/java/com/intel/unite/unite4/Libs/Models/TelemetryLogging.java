/*
 * Builds the JSON telemetry payload that toString returns, an object holding an "events" array and
 * a fixed deviceType. With a database, setLoggingMetaData stores a header row and keeps its id;
 * the String overload of addPartialTelemetryEvent stores sub-events under that id; and
 * loadLogFromDb later rebuilds the header fields and queues those sub-events in partialEvents. On
 * output, processPartialEvents groups the queued events by type into Events. If Events is still
 * null after that, a single event is built from EventId, the timestamps and Metadata. toString
 * changes state: it fills in missing timestamps and Events.
 */
package com.intel.unite.unite4.Libs.Models;

import android.os.Build;
import android.util.ArrayMap;

import com.intel.unite.unite4.Libs.Rooms.AppDatabase;
import com.intel.unite.unite4.Libs.Rooms.DbTelemetryLogging;
import com.intel.unite.unite4.Libs.Rooms.DbTelemetryLoggingEvent;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelemetryLogging implements Logging {

    private static final String TAG = "TLog";
    private String Api;
    private UUID SessionId;
    private UUID Source;
    private Integer EventId;
    private Long StartTimestamp;
    private Long EndTimestamp;
    private JSONObject Metadata;
    /**
     * Stays null until an event array is built. Once it is non-null, toString sends this array and
     * never the single event made from EventId, the timestamps and Metadata.
     */
    private JSONArray Events = null;

    private AppDatabase Db;
    /**
     * Row id of the stored header. The String overload of addPartialTelemetryEvent and
     * loadLogFromDb do nothing while it is null.
     */
    private Long LoggingDbId;

    /**
     * In-memory queue that processPartialEvents summarises. It is filled by loadLogFromDb and by
     * the Long overload of addPartialTelemetryEvent, and nothing here clears it.
     */
    private final ArrayList<TelemetryEvent> partialEvents;

    /**
     * Without a database, setLoggingMetaData, the String overload of addPartialTelemetryEvent and
     * loadLogFromDb all return with no effect.
     */
    public TelemetryLogging(){
        Api = "metrics";
        Events = null;
        partialEvents = new ArrayList<>();
    }

    public TelemetryLogging(AppDatabase inDb){
        Api = "metrics";
        Events = null;
        Db = inDb;
        partialEvents = new ArrayList<>();
    }

    @Override
    public String getApi() {
        return this.Api;
    }

    public void setApi(String inApi) {
        this.Api = inApi;
    }

    public void setSessionId(UUID sessionId){
        this.SessionId = sessionId;
    }

    public void setSource(UUID source){
        this.Source = source;
    }

    public void setLoggingDbId(Long inDbId){this.LoggingDbId = inDbId;}

    /**
     * Runs only when there is a database. It records the ids and the start time, then inserts a
     * header row built from this object plus orgId and EventId, and keeps the returned row id.
     * Call it before the String overload of addPartialTelemetryEvent, which needs that id.
     */
    public void setLoggingMetaData(UUID sessionId, UUID source, String orgId){

        if(Db == null)
            return;

        this.SessionId = sessionId;
        this.Source = source;
        this.StartTimestamp = System.currentTimeMillis();

        DbTelemetryLogging dbTeleLog = new DbTelemetryLogging();
        dbTeleLog.fromTelemetryLogging(this);
        dbTeleLog.setRangerOrgId(orgId);
        dbTeleLog.setEventId(this.EventId);

        this.LoggingDbId = Db.dbTelemetryLoggingDao().insert(dbTeleLog);
    }

    public void addPartialTelemetryEvent(Integer inEventId, String inModifier){
        // Without a database or a stored header id, the event is dropped silently.
        if(Db != null && this.LoggingDbId != null) {
            DbTelemetryLoggingEvent event = new DbTelemetryLoggingEvent(this.LoggingDbId, inEventId, inModifier);
            Db.dbTelemetryLoggingEventDao().insert(event);
        }
    }

    /**
     * Restores the header fields from the stored row and appends every stored sub-event to
     * partialEvents. Calling it twice queues the same rows twice.
     */
    public void loadLogFromDb() {

        if(Db == null || this.LoggingDbId == null)
            return;

        final DbTelemetryLogging log = Db.dbTelemetryLoggingDao().loadById(this.LoggingDbId);
        this.Api = log.getApi();
        // UUID.fromString throws IllegalArgumentException if a stored value is not in UUID form.
        this.SessionId = UUID.fromString(log.getSessionId());
        this.Source = UUID.fromString(log.getSource());
        this.EventId = log.getEventId();
        this.StartTimestamp = log.getStartTimestamp();
        this.EndTimestamp = log.getEndTimestamp();
        try {
            // If the stored metadata is null, or if parsing it fails (the failure is logged),
            // Metadata keeps its previous value.
            if (log.getMetadata() != null)
                this.Metadata = new JSONObject(log.getMetadata());
        }
        catch(JSONException e){
            Log.e(TAG, "Exception parsing database UUIDs: " + e.toString());
        }

        final ArrayList<DbTelemetryLoggingEvent> events = new ArrayList<>(Db.dbTelemetryLoggingEventDao().loadAllByBaseTelemetryLog(this.LoggingDbId));
        for(DbTelemetryLoggingEvent event : events) {
            partialEvents.add(new TelemetryEvent(event));
        }
    }

    public void addPartialTelemetryEvent(Integer inEventId, Long inTimestamp){
        // Queues in memory only, with a null modifier, so nothing is persisted.
        partialEvents.add(TelemetryEvent.createEvent(inEventId, null, inTimestamp));
    }

    /**
     * Appends one plugin-defined event straight to Events. Each key of appData becomes a {key,
     * value, index 0} entry, and the start and end are both the current time. Creating Events here
     * means toString no longer sends the single field-based event. Any exception is logged, and
     * that event is skipped.
     */
    public void addAppLog(JSONObject appData){
        if(Events == null)
            Events = new JSONArray();
        long timestamp = System.currentTimeMillis();
        Iterator keys = appData.keys();
        JSONObject eventObj = null;
        try {
            eventObj = new JSONObject();
            JSONArray metaData = new JSONArray();
            while (keys.hasNext()) {
                JSONObject object = new JSONObject();
                String key = (String) keys.next();
                object.put("key",key);
                object.put("value",appData.get(key));
                object.put("index",0);
                metaData.put(object);
            }

            eventObj.put("metadata",metaData);
            eventObj.put("sessionId", this.SessionId);
            eventObj.put("source", this.Source);
            eventObj.put("id", TelemetryLoggingEvents.PLUGIN_DEFINED);
            eventObj.put("startTimestamp", timestamp);
            eventObj.put("endTimestamp", timestamp);
            this.Events.put(eventObj);
        } catch (Exception e) {
            Log.e(TAG,"Error adding app log event: " + e.toString());
        }
    }

    /**
     * Sets only the session and source. With no database, the persisting methods do nothing for
     * this log.
     */
    public static TelemetryLogging createPresentScreenLog(UUID sessionId, UUID source){
        TelemetryLogging log = new TelemetryLogging();
        log.setSessionId(sessionId);
        log.setSource(source);

        return log;
    }

    /**
     * Reads /proc/cpuinfo through cat and keeps the text after "Hardware\t: ". If the read fails
     * or no line matches, the CPU value is Build.MODEL followed by a space.
     */
    public void setCPUName() {
        String cpuType = "";
        try {
            String[] DATA = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder processBuilder = new ProcessBuilder(DATA);
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            byte[] byteArray = new byte[1024];
            ByteArrayOutputStream cpuInfoBytes = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = inputStream.read(byteArray)) != -1) {
                cpuInfoBytes.write(byteArray, 0, bytesRead);
            }
            String cpuInfo = cpuInfoBytes.toString();
            // Splits on LF or CRLF line endings.
            String[] cpuInfoStrings = cpuInfo.split("\\r?\\n");

            for (String data : cpuInfoStrings) {
                // A later matching line overwrites an earlier one, so the last "Hardware" line
                // wins.
                if (data.contains("Hardware"))
                    cpuType = data.replace("Hardware\t: ", "");
            }
            inputStream.close();
        }
        catch (IOException e) { e.printStackTrace(); }

        JSONObject metaObject = new JSONObject();

        try {
            metaObject.put("CPU", Build.MODEL + " " + cpuType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.StartTimestamp = System.currentTimeMillis();
        // A 30-day window: 30*24*60*60*1000 = 2,592,000,000 ms after the start.
        this.EndTimestamp = this.StartTimestamp + (30L*24*60*60*1000);
        this.EventId = TelemetryLoggingEvents.CPU;
        this.Metadata = metaObject;
    }

    public void setOSVersion(){
        // Gives text such as "Android 13".
        String osVersion = "Android " + Build.VERSION.RELEASE;
        JSONObject metaObject = new JSONObject();

        try {
            metaObject.put("OS", osVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.StartTimestamp = System.currentTimeMillis();
        this.EndTimestamp = this.StartTimestamp + (30L*24*60*60*1000);
        this.EventId = TelemetryLoggingEvents.OS;
        this.Metadata = metaObject;
    }

    public void setSystemLanguage(){
        JSONObject metaObject = new JSONObject();

        try {
            // Both keys get the default locale's language code, for example "en".
            metaObject.put("OS Language", Locale.getDefault().getLanguage());
            metaObject.put("Unite Language", Locale.getDefault().getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.StartTimestamp = System.currentTimeMillis();
        this.EndTimestamp = this.StartTimestamp + (30L*24*60*60*1000);
        this.EventId = TelemetryLoggingEvents.LANGUAGE;
        this.Metadata = metaObject;
    }

    /**
     * Leaves the timestamps untouched. If both are null, toString sets the window to run from now
     * to 30 days later.
     */
    public void pluginEvent(JSONObject appData) {
        this.EventId = TelemetryLoggingEvents.PLUGIN_DEFINED;
        this.Metadata = appData;
    }
    /**
     * Builds one JSON event per distinct queued type and appends it to Events. PLUGIN_DEFINED is
     * the exception: its events go through addAppLog one by one. If nothing is queued, the method
     * returns before creating Events.
     */
    private void processPartialEvents() {
        if(partialEvents.size() == 0)
            return;

        if(Events == null)
            Events = new JSONArray();

        // Groups the queued events by type, keeping their queue order within each type.
        final ArrayMap<Integer, ArrayList<TelemetryEvent>> eventMap = new ArrayMap<>();
        for(TelemetryEvent event : partialEvents) {
            ArrayList<TelemetryEvent> arry = !eventMap.containsKey(event.getType()) ? new ArrayList<TelemetryEvent>()
                    : eventMap.get(event.getType());
            arry.add(event);
            eventMap.put(event.getType(), arry);
        }

        for(Integer key : eventMap.keySet())
        {
            final JSONObject eventObj;
            final ArrayList<TelemetryEvent> events = eventMap.get(key);
            try {
                eventObj = new JSONObject();
                eventObj.put("sessionId", SessionId);
                eventObj.put("source", Source);
                eventObj.put("id", key);

                // metaData stays null in the default case, so those events carry no "metadata"
                // key.
                JSONArray metaData = null;
                switch(key) {
                    //Start/stop pairs: reported as total duration and count
                    case TelemetryLoggingEvents.PRESENT_SCREEN:
                    case TelemetryLoggingEvents.PRESENT_APP:
                    case TelemetryLoggingEvents.RFT:
                        metaData = new JSONArray();
                        // The TreeSets sort the timestamps and drop duplicates, so two starts with
                        // the same timestamp count once.
                        final TreeSet<Long> startTimestamps = new TreeSet<>();
                        final TreeSet<Long> endTimestamps = new TreeSet<>();
                        for (TelemetryEvent event : events) {
                            String modifier = event.getModifier();
                            if (modifier.equals("start"))
                                startTimestamps.add(event.getTimestamp());
                            else if (event.getModifier().equals("stop"))
                                endTimestamps.add(event.getTimestamp());
                        }

                        if (!(startTimestamps.size() == 0) && !(endTimestamps.size() == 0)) {
                            // Timestamps here are written as strings, while addAppLog and toString
                            // write numbers.
                            eventObj.put("startTimestamp", startTimestamps.first().toString());
                            eventObj.put("endTimestamp", endTimestamps.last().toString());

                            // Pairs each start with the first stop after it, unless another start
                            // comes first; a start or stop without its partner adds nothing.
                            // Example: starts {1000, 5000} and stops {3000, 9000} give
                            // (3000-1000)+(9000-5000) = 6000 ms, sent as Duration "6" and Count
                            // "2".
                            long duration = 0;
                            for (Long start : startTimestamps) {
                                Long stop = endTimestamps.higher(start);
                                Long nextStart = startTimestamps.higher(start);
                                if (stop != null && (nextStart == null || stop <= nextStart))
                                    duration += stop - start;
                            }

                            JSONObject durObj = new JSONObject();

                            durObj.put("key", "Duration");
                            // Integer division truncates to whole seconds: 6500 ms becomes "6".
                            durObj.put("value", String.valueOf(duration / 1000));
                            durObj.put("index", "0");
                            metaData.put(durObj);

                            JSONObject screenCount = new JSONObject();
                            screenCount.put("key", "Count");
                            // Count is the number of distinct stop timestamps, not the number of
                            // matched pairs. For example, start {1000} with stops {3000, 4000}
                            // gives a duration of 2000 ms but Count "2".
                            screenCount.put("value", String.valueOf(endTimestamps.size()));
                            screenCount.put("index", "0");
                            metaData.put(screenCount);
                        }
                        else {
                            // continue skips Events.put, so a start/stop type without a start
                            // or a stop produces no event.
                            continue;
                        }
                        break;

                    case TelemetryLoggingEvents.PLUGIN_DEFINED:
                        // Stored app logs: the modifier holds the plugin's JSON.
                        for (TelemetryEvent event : events) addAppLog(new JSONObject(event.getModifier()));
                        // continue skips this.Events.put, because addAppLog has already appended
                        // each event.
                        continue;

                    case TelemetryLoggingEvents.LINK_CLICK :
                        Log.d(TAG, "Processing link click telemetry log event");
                        // Only the first queued click's timestamp is used. Count is the number
                        // of queued clicks.
                        eventObj.put("startTimestamp", events.get(0).getTimestamp().toString());
                        // The end is the time of processing, not the time of any click.
                        eventObj.put("endTimestamp", String.valueOf(System.currentTimeMillis()));
                        metaData = new JSONArray();

                        JSONObject linkOne = new JSONObject();
                        linkOne.put("key", "Count");
                        linkOne.put("value", String.valueOf(events.size()));
                        linkOne.put("index", "0");
                        metaData.put(linkOne);

                        break;

                    case TelemetryLoggingEvents.APP_VERSION :
                        Log.d(TAG, "Processing app version telemetry log event");
                        // Uses only the first queued event's timestamp and modifier, even if more
                        // are queued.
                        eventObj.put("startTimestamp", events.get(0).getTimestamp().toString());
                        eventObj.put("endTimestamp", String.valueOf(System.currentTimeMillis()));
                        metaData = new JSONArray();

                        JSONObject versionOne = new JSONObject();
                        versionOne.put("key", "App Version");
                        // The value is the app's version name, queued as the event's modifier.
                        versionOne.put("value", events.get(0).getModifier());
                        versionOne.put("index", 0);
                        metaData.put(versionOne);

                        break;
                    // Any other type gets only ids and a 30-day window starting now.
                    default:
                        eventObj.put("startTimestamp", String.valueOf(System.currentTimeMillis()));
                        eventObj.put("endTimestamp", String.valueOf(System.currentTimeMillis() + (30L*24*60*60*1000)));
                        break;
                }
                if(metaData != null)
                    eventObj.put("metadata",metaData);

                this.Events.put(eventObj);
            } catch (JSONException e) {
                Log.e(TAG, "Queued event JSON loading bug: " + e.toString());
            }
        }
    }

    @Override
    public String toString(){
        JSONObject eventDataObj = new JSONObject();

        processPartialEvents();

        // If both timestamps are null, the window is now to now plus 30 days. If only the end is
        // null, the end becomes now. If only the start is null, the start becomes now.
        if(EndTimestamp == null){
            if (StartTimestamp == null) {
                StartTimestamp = System.currentTimeMillis();
                EndTimestamp = StartTimestamp + (30L*24*60*60*1000);
            }
            else {
                EndTimestamp = System.currentTimeMillis();
            }
        } else if (StartTimestamp == null) {
            StartTimestamp = System.currentTimeMillis();
        }

        try {
            JSONArray array = new JSONArray();
            // Counts occurrences per key to set "index". JSONObject keys are unique, so every
            // index comes out 0.
            ArrayMap<String,Integer> metadataMap = new ArrayMap<>();
            if(Metadata != null) {
                Iterator keys = Metadata.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    JSONObject object = new JSONObject();
                    object.put("key", key);
                    object.put("value", Metadata.get(key));
                    if (!metadataMap.containsKey(key))
                        metadataMap.put(key, 0);
                    object.put("index", metadataMap.get(key));
                    metadataMap.put(key, metadataMap.get(key) + 1);
                    array.put(object);
                }
            }
            // Used only when neither addAppLog nor processPartialEvents produced events. In that
            // case this object's own fields form the single event.
            if (Events == null)
                Events = new JSONArray()
                        .put(new JSONObject()
                                .put("sessionId",SessionId)
                                .put("source", Source)
                                .put("id", EventId)
                                .put("startTimestamp",StartTimestamp)
                                .put("endTimestamp", EndTimestamp)
                                .put("metadata", array));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // If Events is still null here, for example after a JSONException above,
            // JSONObject.put removes the "events" key.
            eventDataObj.put("events", Events);
            eventDataObj.put("deviceType", 1);

        } catch (JSONException e) {
            Log.e(TAG,"Event loading JSON loading bug: " + e.toString());
        }
        return eventDataObj.toString();
    }

    /**
     * addLogToDB in the database helper calls toString on these values, so they must be set before
     * a row is stored.
     */
    public UUID getSessionId() { return SessionId; }
    public UUID getSource() { return Source; }

    public Integer getEventId() { return EventId; }
    public void setEventId(Integer inEventId) { EventId = inEventId; }
    public Long getStartTimestamp() { return StartTimestamp; }
    public void setStartTimestamp(Long inTimestamp) { StartTimestamp = inTimestamp; }
    public Long getEndTimestamp() { return EndTimestamp; }
    public void setEndTimestamp(Long inTimestamp) { EndTimestamp = inTimestamp; }
    public JSONObject getMetadata() { return Metadata; }
    public void setMetadata(JSONObject inMetadata) { Metadata = inMetadata; }
}
