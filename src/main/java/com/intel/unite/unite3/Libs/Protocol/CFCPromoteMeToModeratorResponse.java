/*
 * Answers a promote-to-moderator request with a result status and a promoted flag. It converts the
 * answer to a CFC_PROMOTE_ME_TO_MODERATOR_RESPONSE envelope, reads it from XML, or rebuilds it
 * from bytes through the inherited deserialize.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.RoleManagerResultStatus;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

public class CFCPromoteMeToModeratorResponse  extends CFCCommand implements Serializable{

    public RoleManagerResultStatus Status;

    /**
     * This is a primitive, so it stays false until set.
     */
    public boolean Promoted;

    public CFCPromoteMeToModeratorResponse(){
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(),getClass());
    }

    /// Serializes this command to raw bytes.
    private byte[] ToBytes(){
        // Java serialization writes Status too, so the RoleManagerResultStatus value must be
        // serializable.
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCPromoteMeToModeratorResponse FromBytes(byte[] data){
        return deserialize(data);
    }

    public CFCCommand ToCommand(){
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_PROMOTE_ME_TO_MODERATOR_RESPONSE.getValue();
        // Uses ToBytes for the payload, not the base class ToData.
        cmd.Data = ToBytes();
        return cmd;
    }

    public static CFCPromoteMeToModeratorResponse ToCommand(String XML){
        return (CFCPromoteMeToModeratorResponse)XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData(){

        return super.ToData(this);
    }

}
