/*
 * Asks to move a target user, given by UUID, to a role given by an int id. It converts the request
 * to a CFC_PROMOTE_USER_TO_ROLE_REQUEST envelope, reads it from XML, or rebuilds it from bytes
 * through the inherited deserialize.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCPromoteUserToRoleRequest extends CFCCommand implements Serializable {
    public UUID TargetUserId;

    /**
     * This is a primitive int, so it stays 0 until set.
     */
    public int TargetRoleId;

    public CFCPromoteUserToRoleRequest() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(), getClass());
    }

    /// Serializes this command to raw bytes.
    private byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCPromoteUserToRoleRequest FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_PROMOTE_USER_TO_ROLE_REQUEST.getValue();
        // The payload is the Java-serialized object from ToBytes; ToData uses the base class
        // ToData instead.
        cmd.Data = ToBytes();
        return cmd;
    }

    public static CFCPromoteUserToRoleRequest ToCommand(String XML) {
        return (CFCPromoteUserToRoleRequest) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }
}
