/*
 * Singleton dispatcher for OnConnectionChange events; the instance is made on the first
 * GetInstance call. FireEvent skips the work when there are no listeners, and otherwise delivers
 * one arguments object to each non-null ListenerOnConnectionChange.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnConnectionChange extends EventHandlerBase {
    private static OnConnectionChange instance = null;

    public static OnConnectionChange GetInstance() {
        if (instance == null) instance = new OnConnectionChange();
        return instance;
    }

    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();

        while (e.hasMoreElements()) {
            // Both casts assume matching types, and a mismatch throws ClassCastException after
            // earlier listeners have been called.
            ListenerOnConnectionChange listener = (ListenerOnConnectionChange) e.nextElement();
            if (listener != null) {
                listener.OnConnectionChange((OnConnectionChangeEventArgs) cmdArgs);
            }
        }
    }

    public interface ListenerOnConnectionChange {
        void OnConnectionChange(OnConnectionChangeEventArgs cArgs);
    }
}
