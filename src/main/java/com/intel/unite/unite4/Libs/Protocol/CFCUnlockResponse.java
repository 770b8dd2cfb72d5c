package com.intel.unite.unite4.Libs.Protocol;

import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;

/**
 * Unlock response from the hub; its payload is not parsed.
 */
public class CFCUnlockResponse extends CFCCommand {

    /**
     * Uses the same CommandId as CFCUnlockRequest.
     */
    public CFCUnlockResponse() {
        CommandId = CFCCommands.CFC_UNLOCK.getValue();
    }

    /**
     * Always returns null, whatever data holds.
     */
    public static CFCUnlockResponse toCommand(byte[] data) {
        return null;
    }
}
