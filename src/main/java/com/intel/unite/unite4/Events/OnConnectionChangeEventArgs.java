/*
 * Reports a dropped connection: Status is always "dropped", and the given DropUserRequestReason is
 * kept alongside it.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Definitions.DropUserRequestReason;

public class OnConnectionChangeEventArgs extends EventArgsBase {
    private final DropUserRequestReason DropReasonId;

    public final String Status;

    public OnConnectionChangeEventArgs(DropUserRequestReason dropReasonId) {
        DropReasonId = dropReasonId;
        Status = "dropped";
    }
}
