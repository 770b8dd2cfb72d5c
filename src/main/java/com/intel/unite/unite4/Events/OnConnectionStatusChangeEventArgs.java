/*
 * Wraps the new ConnectionStatus for OnConnectionStatusChange listeners; the value is fixed when
 * the object is built.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Definitions.ConnectionStatus;

public class OnConnectionStatusChangeEventArgs extends EventArgsBase {
    public final ConnectionStatus connectionStatus;

    public OnConnectionStatusChangeEventArgs(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }
}
