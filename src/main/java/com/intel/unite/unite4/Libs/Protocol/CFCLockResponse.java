package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;

/**
 * Lock command from the hub
 */
public class CFCLockResponse extends CFCCommand {
    public CFCLockResponse() {
        // Shares the CFC_LOCK command id with CFCLockRequest.
        CommandId = CFCCommands.CFC_LOCK.getValue();
    }

    /**
     * The serialized command is not parsed.
     *
     * @param data The serialized CFCCommand as a byte[]
     * @return Always null
     */
    public static CFCLockResponse toCommand(byte[] data) {
        // The payload is ignored. Callers always receive null.
        return null;
    }
}
