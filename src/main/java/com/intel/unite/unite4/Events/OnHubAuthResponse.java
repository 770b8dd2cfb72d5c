/*
 * Singleton dispatcher for hub authentication responses, built lazily by GetInstance. FireEvent
 * passes one arguments object to each non-null ListenerOnHubAuthResponse and returns at once if
 * there are no listeners.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnHubAuthResponse extends EventHandlerBase {
    private static OnHubAuthResponse instance = null;

    public static OnHubAuthResponse GetInstance() {
        if (instance == null) instance = new OnHubAuthResponse();
        return instance;
    }

    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();

        while (e.hasMoreElements()) {
            // Arguments other than OnHubAuthResponseEventArgs, or a listener of another type, make
            // these casts throw ClassCastException.
            ListenerOnHubAuthResponse listener = (ListenerOnHubAuthResponse) e.nextElement();
            if (listener != null) {
                listener.OnHubAuthResponse((OnHubAuthResponseEventArgs) cmdArgs);
            }
        }
    }

    public interface ListenerOnHubAuthResponse {
        void OnHubAuthResponse(OnHubAuthResponseEventArgs cArgs);
    }
}
