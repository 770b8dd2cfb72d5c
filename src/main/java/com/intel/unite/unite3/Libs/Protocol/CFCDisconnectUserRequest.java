/*
 * Request to drop one target user. It carries only that user's id as raw GUID bytes, both as its
 * data and as the command payload.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.UUID;

public class CFCDisconnectUserRequest extends CFCCommand {
    public UUID TargetUserId;

    public CFCDisconnectUserRequest() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(this.getClass().getSimpleName(), this.getClass());
    }

    public byte[] ToData(){
        // Returns just the GUID bytes, not the base class serialization the other commands use.
        return getBytesForGuid(TargetUserId);
    }

    public static CFCDisconnectUserRequest FromBytes(byte[] bytes) {
        CFCDisconnectUserRequest cfcDisconnectUserRequest = new CFCDisconnectUserRequest();

        // Decodes with the same helper pair used for encoding.
        cfcDisconnectUserRequest.TargetUserId = getGuidFromByteArray(bytes);

        return cfcDisconnectUserRequest;
    }

    public CFCCommand ToCommand() {
        CFCCommand command = new CFCCommand();
        command.CommandId = (CFCCommands.CFC_REQUEST_DROP_USER).getValue();
        // Same bytes as ToData, tagged with the drop-user id.
        command.Data = getBytesForGuid(TargetUserId);

        return command;
    }
}
