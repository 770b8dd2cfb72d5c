/*
 * Disconnect command with no fields; ToCommand yields a wrapper that carries only the disconnect
 * id.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

public class CFCDisconnect extends CFCCommand implements java.io.Serializable {

    public CFCDisconnect() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(this.getClass().getSimpleName(), this.getClass());
    }

    public byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    public static CFCDisconnect FromBytes(byte[] bytes) {
        return deserialize(bytes);
    }

    public CFCCommand ToCommand() {
        CFCCommand command = new CFCCommand();
        // Only the id is set; with no fields there is no payload to attach.
        command.CommandId = (CFCCommands.DISCONNECT).getValue();

        return command;
    }

    public static CFCDisconnect ToCommand(String xml) {
        // Casts the parsed XML object; an object of another class throws ClassCastException.
        return (CFCDisconnect) XMLSerlizerManager.getInstance().fromXML(xml);
    }

    public byte[] ToData(){
        return super.ToData(this);
    }
}
