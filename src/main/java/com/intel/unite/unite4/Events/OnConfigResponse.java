/*
 * Singleton dispatcher for OnConfigResponse events; GetInstance builds it lazily. FireEvent passes
 * the same arguments object to every non-null ListenerOnConfigResponse in the inherited
 * collection. It does nothing when the collection is null or empty.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnConfigResponse extends EventHandlerBase {
    private static OnConfigResponse instance = null;

    public static OnConfigResponse GetInstance() {
        if (instance == null) instance = new OnConfigResponse();
        return instance;
    }

    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();

        while (e.hasMoreElements()) {
            // A listener of another type, or arguments that are not OnConfigResponseEventArgs,
            // make this loop throw ClassCastException.
            ListenerOnConfigResponse listener = (ListenerOnConfigResponse) e.nextElement();
            if (listener != null) {
                listener.OnConfigResponse((OnConfigResponseEventArgs) cmdArgs);
            }
        }
    }

    public interface ListenerOnConfigResponse {
        void OnConfigResponse(OnConfigResponseEventArgs cArgs);
    }
}
