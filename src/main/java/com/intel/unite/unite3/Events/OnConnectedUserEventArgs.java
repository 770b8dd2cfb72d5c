/*
 * Carries the current list of connected users to OnConnectedUser listeners; the list reference is
 * kept as given.
 */
package com.intel.unite.unite3.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;

import java.util.List;

public class OnConnectedUserEventArgs extends EventArgsBase {
    public final List<UserDetails> Users;

    public OnConnectedUserEventArgs(List<UserDetails> usersList) {
       Users = usersList;
    }
}
