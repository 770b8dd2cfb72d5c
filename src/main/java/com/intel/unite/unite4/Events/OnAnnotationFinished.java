/*
 * Singleton dispatcher that hands a finished annotation to each registered
 * ListenerOnAnnotationFinished. GetInstance creates the instance on first call. FireEvent walks
 * the inherited listener collection, skipping null entries and returning at once when there are no
 * listeners.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnAnnotationFinished extends EventHandlerBase {
    private static OnAnnotationFinished instance = null;

    public static OnAnnotationFinished GetInstance() {
        if (instance == null) instance = new OnAnnotationFinished();
        return instance;
    }

    public void FireEvent(EventArgsBase cmdArgs) {
        if (_CurrentListeners == null || _CurrentListeners.isEmpty()) return;
        Enumeration e = _CurrentListeners.elements();

        while (e.hasMoreElements()) {
            // Both casts expect only this interface to be registered and only
            // OnAnnotationFinishedEventArgs to be fired. Anything else throws ClassCastException
            // partway through, after earlier listeners have already run.
            ListenerOnAnnotationFinished listener = (ListenerOnAnnotationFinished) e.nextElement();
            if (listener != null) {
                listener.OnAnnotationFinished((OnAnnotationFinishedEventArgs) cmdArgs);
            }
        }
    }

    public interface ListenerOnAnnotationFinished {
        void OnAnnotationFinished(OnAnnotationFinishedEventArgs cArgs);
    }
}
