/*
 * Carries the result of promoting a user to a role: the target user id, whether the promotion
 * happened, and a RoleManagerResultStatus. ToCommand wraps the Java-serialized object in a new
 * CFCCommand tagged CFC_PROMOTE_USER_TO_ROLE_RESPONSE. FromBytes rebuilds it from such bytes, and
 * the static ToCommand(String) rebuilds it from XML.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.RoleManagerResultStatus;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCPromoteUserToRoleResponse extends CFCCommand implements Serializable {

    public UUID TargetUserId;
    public boolean Promoted;
    public RoleManagerResultStatus Status;

    public CFCPromoteUserToRoleResponse() {

        // Every construction registers the simple class name as an alias with the shared
        // XMLSerlizerManager, so the alias is in place once any instance has been created.
        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }

    private byte[] ToBytes() {
        // SerializationUtils writes the full object graph with Java serialization, and throws
        // SerializationException if a field holds a non-serializable value.
        return SerializationUtils.serialize(this);
    }

    public static CFCPromoteUserToRoleResponse FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_PROMOTE_USER_TO_ROLE_RESPONSE.getValue();
        Command.Data = this.ToBytes();

        return Command;
    }

    public static CFCPromoteUserToRoleResponse ToCommand(String XML) {
        // Parses the XML with the shared serializer and casts the result, so XML that decodes to
        // another type throws ClassCastException.
        return (CFCPromoteUserToRoleResponse) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
