/*
 * Describes a change among connected hub users for OnConnectedUser listeners. The three
 * constructors fill more fields in turn: first the user list alone, then also an event name and
 * raw data, then also the affected user. Any field a constructor does not take stays null.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Models.HubUser;

import java.util.List;

public class OnConnectedUserEventArgs extends EventArgsBase {
    public final String Event;
    private final List<HubUser> Users;
    public final String Data;
    /**
     * Color is the only non-final field; no constructor sets it, so it stays 0 until a caller
     * assigns it.
     */
    public int Color;
    public final HubUser AffectedUser;

    public OnConnectedUserEventArgs(List<HubUser> users) {
        Users = users;
        Event = null;
        Data = null;
        AffectedUser = null;
    }

    public OnConnectedUserEventArgs(String event, List<HubUser> users, String rawData) {
        Event = event;
        Users = users;
        Data = rawData;
        AffectedUser = null;
    }

    public OnConnectedUserEventArgs(String event, List<HubUser> users, HubUser affectedUser, String rawData) {
        Event = event;
        Users = users;
        Data = rawData;
        AffectedUser = affectedUser;
    }
}
