/*
 * Delivers configuration-received notifications to registered listeners through one lazily created
 * shared instance. Callers get it with GetInstance, and FireEvent passes the same argument object
 * to each listener in enumeration order.
 */
package com.intel.unite.unite3.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnConfigReceived extends EventHandlerBase {
    public interface ListenerOnConfigReceived {
        void OnConfigReceived(OnConfigReceivedEventArgs args);
    }
    private static OnConfigReceived instance;

    public static OnConfigReceived GetInstance() {
        if (instance == null) {
            instance = new OnConfigReceived();
        }
        return instance;
    }

    @Override
    public void FireEvent(EventArgsBase cmdArgs) {
        // Returns at once when no listener is registered; otherwise each entry must implement
        // ListenerOnConfigReceived, or the cast throws.
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();
        while (e.hasMoreElements()) {
            ListenerOnConfigReceived l = (ListenerOnConfigReceived) e.nextElement();
            l.OnConfigReceived((OnConfigReceivedEventArgs) cmdArgs);
        }
    }
}
