/*
 * Singleton dispatcher for OnConnectedUser events, created on the first GetInstance call.
 * FireEvent returns early without listeners; otherwise it calls each non-null
 * ListenerOnConnectedUser in enumeration order with the same arguments.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnConnectedUser extends EventHandlerBase {
    private static OnConnectedUser instance = null;

    public static OnConnectedUser GetInstance() {
        if (instance == null) instance = new OnConnectedUser();
        return instance;
    }

    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();

        while (e.hasMoreElements()) {
            // The casts require registered listeners to implement ListenerOnConnectedUser and
            // callers to pass OnConnectedUserEventArgs; otherwise ClassCastException is thrown.
            ListenerOnConnectedUser listener = (ListenerOnConnectedUser) e.nextElement();
            if (listener != null) listener.OnConnectedUser((OnConnectedUserEventArgs) cmdArgs);
        }
    }

    public interface ListenerOnConnectedUser {
        void OnConnectedUser(OnConnectedUserEventArgs cArgs);
    }
}
