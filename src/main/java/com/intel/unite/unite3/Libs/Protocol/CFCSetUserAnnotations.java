/*
 * Turns user annotations on or off through a single Enabled flag. ToCommand wraps the
 * Java-serialized object in a CFCCommand tagged CFC_USER_SET_ANNOTATION. FromBytes and the XML
 * overload rebuild an instance.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

public class CFCSetUserAnnotations extends CFCCommand implements Serializable {
    public boolean Enabled;

    public CFCSetUserAnnotations() {

        // The simple class name is registered as an XML alias on each construction.
        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }

    private byte[] ToBytes() {
        // Uses Java serialization of the entire object, including fields inherited from
        // CFCCommand.
        return SerializationUtils.serialize(this);
    }

    public static CFCSetUserAnnotations FromBytes(byte[] data) {
        return (CFCSetUserAnnotations) deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_USER_SET_ANNOTATION.getValue();
        Command.Data = this.ToBytes();

        return Command;
    }

    public static CFCSetUserAnnotations ToCommand(String XML) {
        // The cast throws ClassCastException if the XML decodes to another type.
        return (CFCSetUserAnnotations) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
