/*
 * Keeps the client's view of one hub session: its users, presentations, displays, modules, codecs,
 * session keys and device properties, plus flags set while the session runs. Adding or removing a
 * user or presentation builds a new list and swaps it in, so a caller still looping over a list it
 * got earlier keeps a stable snapshot; updates by id instead replace entries in place. The current
 * user is the listed user whose Id equals the auth response's UniqueId, so it is resolved when
 * either the auth response or a matching user arrives, in whichever order.
 */
package com.intel.unite.unite4.Libs.Models;

import android.util.ArraySet;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Libs.Definitions.Codec;
import com.intel.unite.unite4.Libs.Definitions.ConnectionStatus;
import com.intel.unite.unite4.Libs.Definitions.LockStatus;
import com.intel.unite.unite4.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite4.Libs.Definitions.PreviewResponseStatus;
import com.intel.unite.unite4.Libs.Protocol.CFCAuthResponse;
import com.intel.unite.unite4.Utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class HubState {
    private final static String TAG = "HubState";
    private ArrayList<HubDisplay> displays;
    private ArrayList<HubUser> users;
    private ArrayList<HubPresentation> presentations;
    private HubUser currentUser;
    private ArrayList<HubModule> modules;
    private CFCAuthResponse authResponse = null;
    /**
     * Final and changed in place; its getter hands out this same set.
     */
    private final ArraySet<UUID> waitingPreviewClients = new ArraySet<>();
    private ArrayList<Codec> hubCodecs;
    private HashMap<String, String> sessionKeys = null;
    /**
     * Used until setMaxMessageSize replaces it.
     */
    private int maxMessageSize = 65535;
    private boolean wasOnceModerator = false;
    private Map<String, String> deviceProperties = new HashMap<>();
    /**
     * Kept unless device properties carry a TileCompression value.
     */
    private int tileCompression = 85;
    private List<HubDisplay> screenSharedDisplays;
    private boolean screenSharingCapabilitiesResponseReceived = false;
    private String weSupportPreview = null;
    private ConnectionStatus currentStatus = ConnectionStatus.GOOD;
    private ModeratedMode moderatedMode = ModeratedMode.NONE;
    private PreviewResponseStatus lastPreviewResponseState = null;
    private String hubName;
    private UUID hubId;

    public HubState() {
        displays = new ArrayList<>();
        users = new ArrayList<>();
        presentations = new ArrayList<>();
        modules = new ArrayList<>();
        hubCodecs = new ArrayList<>();
    }

    public ArrayList<HubDisplay> getDisplays() {
        return displays;
    }

    public void setDisplays(ArrayList<HubDisplay> displays) {
        this.displays = displays;
    }

    public void setMaxMessageSize(int inMaxMessageSize){
        this.maxMessageSize = inMaxMessageSize;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }

    public CFCAuthResponse getAuthResponse() {
        return authResponse;
    }

    /**
     * Scans the known users for the one matching UniqueId; if several share that Id the last one
     * wins. Also overwrites the hub name with the response's Hostname, replacing any value from
     * setHubName.
     */
    public void setAuthResponse(CFCAuthResponse authResponse) {
        this.authResponse = authResponse;
        for (HubUser user : users){
            if(user.Id.equals(authResponse.UniqueId)){
                currentUser = user;
            }
        }
        this.hubName = authResponse.Hostname;
    }

    public ArrayList<HubUser> getUsers() {
        return users;
    }

    /**
     * If the auth response has not arrived yet, the current user is picked later by
     * setAuthResponse.
     */
    public void addUser(HubUser user) {
        if(authResponse!=null && user.Id.equals(authResponse.UniqueId)){
            currentUser = user;
        }
        // A new list, so that the main thread's loops over the old one are not disturbed.
        users = new ArrayList<>(users);
        users.add(user);
    }

    /**
     * Drops the current user but keeps the auth response, so the next matching addUser restores
     * it.
     */
    public void clearUsers() {
        users = new ArrayList<>();
        currentUser = null;
    }

    /**
     * Replaces every entry with the same Id in place, without copying the list, so a caller
     * holding the list sees the change.
     */
    public void updateUser(HubUser user) {
        for(int i = 0; i<users.size(); i++){
            if(users.get(i).Id.equals(user.Id)){
                users.set(i, user);
                if(authResponse!=null && user.Id.equals(authResponse.UniqueId)){
                    currentUser = user;
                }
            }
        }
    }

    /**
     * Removes only the last entry whose Id matches; currentUser is left as it was.
     */
    public void removeUser(UUID userId) {
        HubUser inUser = null;
        for(HubUser user : users){
            if(user.Id.equals(userId)){
                inUser = user;
            }
        }
        if(inUser != null){
            users = new ArrayList<>(users);
            users.remove(inUser);
        }
    }

    public ArrayList<HubPresentation> getPresentations() {
        return presentations;
    }

    public HubUser getCurrentUser() {
        return currentUser;
    }

    public void setSessionKeys(HashMap<String, String> sessionKeys) {
        this.sessionKeys = sessionKeys;
    }

    public void setPresentations(ArrayList<HubPresentation> presentations) {
        Log.d(this.getClass().toString(), "[PRES] Number of presentations set to " + presentations.size());
        this.presentations = presentations;
    }

    /**
     * Builds a new list of the presentations whose user is flagged as human.
     */
    public List<HubPresentation> getPeoplePresenting() {
        List<HubPresentation> presenting = new ArrayList<>();
        for (HubPresentation pres : presentations) {
            if (pres.UserInfo.IsHuman) {
                presenting.add(pres);
            }
        }

        return presenting;
    }
    public void addPresentation(HubPresentation pres) {
        // A new list, as for users, so that the main thread's loops over the old one are not
        // disturbed.
        presentations = new ArrayList<>(presentations);
        presentations.add(pres);
        Log.d(this.getClass().toString(), "[PRES] Added presentation, now size is " + presentations.size());
    }

    public void removePresentation(UUID id) {
        HubPresentation inPres = null;
        for(HubPresentation pres : presentations){
            if(pres.Id.equals(id)){
                inPres = pres;
            }
        }
        if(inPres!=null){
            presentations = new ArrayList<>(presentations);
            presentations.remove(inPres);
            Log.d(this.getClass().toString(), "[PRES] Removed presentation, now size is " + presentations.size());
        }
    }

    /**
     * Replaces the matching entry in the current list in place rather than swapping in a copy.
     */
    public void updatePresentation(UUID id, HubPresentation newPres){
        for(HubPresentation pres : presentations){
            if(pres.Id.equals(id)){
                presentations.set(presentations.indexOf(pres), newPres);
            }
        }
    }

    public void setModeratedMode(ModeratedMode newMode){
        moderatedMode = newMode;
    }

    public ModeratedMode getModeratedMode(){
        return moderatedMode;
    }

    /**
     * Parses the number, maps it through LockStatus.fromInt and stores its text under LockStatus;
     * an out-of-range index is logged and stores an empty string, which getLockStatus then reads
     * as null. Needs session keys to have been set first.
     */
    public void UpdateLockStatus(String inStatus) {
        String status = "";
        try {
            status = LockStatus.fromInt(Integer.parseInt(inStatus)).ToString();
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, e.toString());
        }

        sessionKeys.put("LockStatus", status);
    }

    /**
     * Returns null when there are no session keys, no LockStatus key, or any value other than
     * exactly Unlocked or Locked.
     */
    public LockStatus getLockStatus() {
        if (sessionKeys != null && sessionKeys.containsKey("LockStatus")) {
            if (Objects.equals(sessionKeys.get("LockStatus"), "Unlocked")) {
                return LockStatus.UNLOCKED;
            }
            if (Objects.equals(sessionKeys.get("LockStatus"), "Locked")) {
                return LockStatus.LOCKED;
            }
        }
        return null;
    }
    /**
     * True only for the one exact SessionPreviewStatus value; a missing key or any other value
     * gives false.
     */
    public boolean supportsPreview(){
        if (sessionKeys != null && sessionKeys.containsKey("SessionPreviewStatus")) {
            return "PreviewStrictModerationSupported".equals(sessionKeys.get("SessionPreviewStatus"));
        }
        return false;
    }

    public ArrayList<HubModule> getModules() {
        return modules;
    }

    /**
     * Builds a new filtered list on each call; the module list itself is not changed.
     */
    public ArrayList<HubModule> getApps() {
        final ArrayList<HubModule> result = new ArrayList<>(modules.size());
        for (HubModule module : modules) {
            if (module.isApp()) {
                result.add(module);
            }
        }
        return result;
    }

    public void addModule(HubModule module) {
        modules.add(module);
    }

    public void setModules(ArrayList<HubModule> modules) {
        this.modules = modules;
    }

    /**
     * Exact, case-sensitive name match against the first module found.
     */
    public boolean hasModule(String name){
        for(HubModule module : modules){
            if(module.Name.equals(name)){
                return true;
            }
        }
        return false;
    }

    public void setScreenSharingCapabilitiesResponseReceived(boolean responseReceived)
    {
        this.screenSharingCapabilitiesResponseReceived = responseReceived;
    }

    public boolean getScreenSharingCapabilitiesResponseReceived()
    {
        return this.screenSharingCapabilitiesResponseReceived;
    }

    public void setCodecs(ArrayList<Codec> codecs){
        this.hubCodecs = codecs;
    }

    public boolean hasCodec(Codec checkCodec){
        return hubCodecs.contains(checkCodec);
    }

    public boolean hasAnyCodecs(){
        return !hubCodecs.isEmpty();
    }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this state.
     */
    public void setScreenSharedDisplays(List<HubDisplay> inlist){
        screenSharedDisplays = new ArrayList<>(inlist);
    }

    /**
     * With exactly one hub display, or when useDefault is set and no selection was stored, returns
     * a new one-element list holding the first display. Otherwise it returns the stored list
     * itself, and if that holds one display with zero presentations its count is raised to 1, so
     * getOpenSlots then reports 4 - 1 = 3.
     */
    public List<HubDisplay> getScreenSharedDisplays(boolean useDefault){
        if (displays != null && (displays.size() == 1 || (useDefault && screenSharedDisplays == null))){
            List<HubDisplay> toReturn = new ArrayList<>();
            toReturn.add(displays.get(0));
            return toReturn;
        }
        if(screenSharedDisplays.size() == 1 && screenSharedDisplays.get(0).NumberOfPresentations == 0){
            screenSharedDisplays.get(0).NumberOfPresentations = 1;
        }
        return screenSharedDisplays;
    }

    public ConnectionStatus getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(ConnectionStatus currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getHubName(){
        return this.hubName;
    }

    public void setHubName(String newHubName){
        this.hubName = newHubName;
    }

    /**
     * Stores the id after passing its string form through CFCCommand.createProperUUID.
     */
    public void setHubId(UUID newHubId){
        hubId = CFCCommand.createProperUUID(newHubId.toString());
    }

    public void setWasOnceModerator(boolean was){
        this.wasOnceModerator = was;
    }
    public boolean wasOnceModerator(){
        return this.wasOnceModerator;
    }

    public Map<String, String> getDeviceProperties() {
        return deviceProperties;
    }

    /**
     * Keeps the given map as is, then reads two known keys: TileCompression is parsed as an int,
     * so "70" gives 70, and UserSupportsPreview is kept as a string. An absent or null value
     * leaves the earlier setting.
     */
    public void setDeviceProperties(Map<String, String> deviceProperties) {
        this.deviceProperties = deviceProperties;
        for(String key : Arrays.asList("TileCompression", "UserSupportsPreview")){
            if(deviceProperties.containsKey(key) && deviceProperties.get(key)!=null){
                switch (key){
                    case "TileCompression": {
                        tileCompression = Integer.parseInt(deviceProperties.get(key));
                        break;
                    }
                    case "UserSupportsPreview":{
                        weSupportPreview = deviceProperties.get(key);
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }
        }
    }

    public int getTileCompression() {
        return tileCompression;
    }

    public String getWeSupportPreview() {
        return weSupportPreview;
    }

    public PreviewResponseStatus getLastPreviewResponseState() {
        return lastPreviewResponseState;
    }

    public void setLastPreviewResponseState(PreviewResponseStatus state) {
        this.lastPreviewResponseState = state;
    }

    /**
     * Returns the live set, so callers see later additions and removals.
     */
    public Set<UUID> getWaitingPreviewClients() {
        return waitingPreviewClients;
    }

    public void addWaitingPreviewClient(UUID uuid) {
        waitingPreviewClients.add(uuid);
    }

    public void removeWaitingPreviewClient(UUID uuid) {
        waitingPreviewClients.remove(uuid);
    }

    public void clearWaitingPreviewClients() {
        waitingPreviewClients.clear();
    }

    public HashMap<String, String> getSessionKeys() {
        return sessionKeys;
    }

    public UUID getHubId() {
        return hubId;
    }
}
