/*
 * Config request command with no fields of its own. Its payload is its serialized form inside a
 * CFCCommand, and it can be restored from bytes or from XML.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

public class CFCConfigRequest extends CFCCommand implements Serializable {

    public CFCConfigRequest() {
        // Registers the class-name alias so the XML reader can resolve this element.
        XMLSerlizerManager.getInstance().RegisterClassAlias(this.getClass().getSimpleName(), this.getClass());
    }

    private byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    public static CFCConfigRequest FromBytes(byte[] bytes) {
        return deserialize(bytes);
    }

    public CFCCommand ToCommand() {
        CFCCommand command = new CFCCommand();
        // Only the command id and the serialized bytes set this request apart.
        command.CommandId = (CFCCommands.CFC_CONFIG_REQUEST).getValue();
        command.Data = ToBytes();
        return command;
    }

    public static CFCConfigRequest ToCommand(String xml) {
        XMLSerlizerManager xmlSerlizerManager = XMLSerlizerManager.getInstance();

        return (CFCConfigRequest) xmlSerlizerManager.fromXML(xml);
    }

    public byte[] ToData(){
        // Serializes through the base class, passing this instance.
        return super.ToData(this);
    }
}
