/*
 * Drop-meeting request holding one user id, which is converted to and from raw GUID bytes instead
 * of using Java serialization.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.UUID;

public class CFCDisconnectMeetingRequest extends CFCCommand {
    private UUID UserId;

    /**
     * Private, so FromBytes is the only way to get an instance.
     */
    private CFCDisconnectMeetingRequest() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(this.getClass().getSimpleName(), this.getClass());
    }

    public static CFCDisconnectMeetingRequest FromBytes(byte[] bytes) {
        CFCDisconnectMeetingRequest cfcDisconnectMeetingRequest = new CFCDisconnectMeetingRequest();

        // The whole payload is read as GUID bytes by the base class helper.
        cfcDisconnectMeetingRequest.UserId = getGuidFromByteArray(bytes);

        return cfcDisconnectMeetingRequest;
    }

    public CFCCommand ToCommand() {
        CFCCommand command = new CFCCommand();
        command.CommandId = (CFCCommands.CFC_REQUEST_DROP_MEETING).getValue();
        // Encodes the same id again, so FromBytes followed by ToCommand keeps it unchanged.
        command.Data = getBytesForGuid(UserId);

        return command;
    }
}
