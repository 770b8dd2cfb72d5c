/*
 * Singleton dispatcher for OnConnectionStatusChange events, built lazily by GetInstance. FireEvent
 * enumerates the inherited listener collection and calls each non-null
 * ListenerOnConnectionStatusChange with the same arguments object. A null or empty collection ends
 * the call immediately.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnConnectionStatusChange extends EventHandlerBase {
    private static OnConnectionStatusChange instance = null;

    public static OnConnectionStatusChange GetInstance() {
        if (instance == null) instance = new OnConnectionStatusChange();
        return instance;
    }

    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();

        while (e.hasMoreElements()) {
            // The casts expect only ListenerOnConnectionStatusChange entries and
            // OnConnectionStatusChangeEventArgs arguments; any other type throws
            // ClassCastException.
            ListenerOnConnectionStatusChange listener = (ListenerOnConnectionStatusChange) e.nextElement();
            if (listener != null) {
                listener.OnConnectionStatusChange((OnConnectionStatusChangeEventArgs) cmdArgs);
            }
        }
    }

    public interface ListenerOnConnectionStatusChange {
        void OnConnectionStatusChange(OnConnectionStatusChangeEventArgs cArgs);
    }
}
