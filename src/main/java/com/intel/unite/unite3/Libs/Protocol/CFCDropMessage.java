/*
 * Carries a drop notification holding the cause in DroppedBy. It converts that notification
 * between Java-serialized bytes, an XML string parsed by the shared XMLSerlizerManager, and a
 * generic CFCCommand envelope tagged CFC_DROP_MESSAGE whose payload comes from the base class
 * ToData.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.DropCauseType;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

public class CFCDropMessage extends CFCCommand implements Serializable{
    public DropCauseType DroppedBy;

    public CFCDropMessage(){
        // Repeats the alias registration every time an instance is built, keyed by the simple
        // class name.
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(),getClass());
    }

    /// Serializes this command to raw bytes.
    public byte[] ToBytes(){
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCDropMessage FromBytes(byte[] data){
        return deserialize(data);
    }

    public CFCCommand ToCommand(){
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_DROP_MESSAGE.getValue();
        // The envelope payload is the base class ToData result, not the ToBytes serialization.
        cmd.Data = ToData();
        return cmd;
    }

    public static CFCDropMessage ToCommand(String XML){
        return (CFCDropMessage)XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData(){

        return super.ToData(this);
    }

}
