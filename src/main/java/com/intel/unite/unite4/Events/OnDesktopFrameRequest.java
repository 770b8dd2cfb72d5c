/*
 * Singleton dispatcher for desktop preview requests; GetInstance creates it on first use.
 * FireEvent does nothing without listeners, and otherwise hands the same arguments to each
 * non-null ListenerOnDesktopFrameRequest in enumeration order.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnDesktopFrameRequest extends EventHandlerBase {
    private static OnDesktopFrameRequest instance = null;

    public static OnDesktopFrameRequest GetInstance() {
        if (instance == null) instance = new OnDesktopFrameRequest();
        return instance;
    }

    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();

        while (e.hasMoreElements()) {
            // A registered object of another type, or arguments other than
            // OnDesktopFrameRequestEventArgs, throws ClassCastException here.
            ListenerOnDesktopFrameRequest listener = (ListenerOnDesktopFrameRequest) e.nextElement();
            if (listener != null) {
                listener.OnDesktopFrameRequest((OnDesktopFrameRequestEventArgs) cmdArgs);
            }
        }
    }

    public interface ListenerOnDesktopFrameRequest {
        void OnDesktopFrameRequest(OnDesktopFrameRequestEventArgs cArgs);
    }
}
