package com.intel.unite.unite3.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnCommandReceived extends EventHandlerBase {
    interface ListenerOnCommandReceived {
        void OnCommandReceived(OnCommandReceivedEventArgs args);
    }

    private static OnCommandReceived instance;

    public static OnCommandReceived GetInstance() {
        if (instance == null) {
            instance = new OnCommandReceived();
        }
        return instance;
    }

    @Override
    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();
        while (e.hasMoreElements()) {
            // Every registered listener must implement ListenerOnCommandReceived and the argument
            // must be OnCommandReceivedEventArgs, or the casts throw ClassCastException and the
            // remaining listeners are skipped.
            ListenerOnCommandReceived l = (ListenerOnCommandReceived) e.nextElement();
            l.OnCommandReceived((OnCommandReceivedEventArgs) cmdArgs);
        }
    }
}
