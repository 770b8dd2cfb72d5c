/*
 * Singleton dispatcher for desktop preview responses, created the first time GetInstance runs.
 * FireEvent returns when no listeners exist, and otherwise calls each non-null
 * ListenerOnDesktopFrameResponse with one shared arguments object.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnDesktopFrameResponse extends EventHandlerBase {
    private static OnDesktopFrameResponse instance = null;

    public static OnDesktopFrameResponse GetInstance() {
        if (instance == null) instance = new OnDesktopFrameResponse();
        return instance;
    }

    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();

        while (e.hasMoreElements()) {
            // The casts expect ListenerOnDesktopFrameResponse and OnDesktopFrameResponseEventArgs;
            // a mismatch throws ClassCastException after earlier listeners have run.
            ListenerOnDesktopFrameResponse listener = (ListenerOnDesktopFrameResponse) e.nextElement();
            if (listener != null) {
                listener.OnDesktopFrameResponse((OnDesktopFrameResponseEventArgs) cmdArgs);
            }
        }
    }

    public interface ListenerOnDesktopFrameResponse {
        void OnDesktopFrameResponse(OnDesktopFrameResponseEventArgs cArgs);
    }
}
