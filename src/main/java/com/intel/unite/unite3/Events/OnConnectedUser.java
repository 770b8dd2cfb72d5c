/*
 * Broadcasts connected-user updates from one shared, lazily created instance to each registered
 * listener.
 */
package com.intel.unite.unite3.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnConnectedUser extends EventHandlerBase {
    private static OnConnectedUser instance;

    public static OnConnectedUser GetInstance() {
        if (instance == null) {
            instance = new OnConnectedUser();
        }
        return instance;
    }

    public interface ListenerOnConnectedUser {
        void OnConnectedUser(OnConnectedUserEventArgs args);
    }

    @Override
    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();
        while (e.hasMoreElements()) {
            ListenerOnConnectedUser l = (ListenerOnConnectedUser) e.nextElement();
            // Null entries in the listener collection are passed over; any other entry must
            // implement ListenerOnConnectedUser and the argument must be OnConnectedUserEventArgs,
            // or the cast throws.
            if(l != null) {
                l.OnConnectedUser((OnConnectedUserEventArgs) cmdArgs);
            }
        }
    }
}
