/*
 * Hub reset request carrying a MeetingId. ToCommand tags a new CFCCommand with CFC_RESET_HUB. Its
 * payload comes from the overridden ToData, not from the Java-serialized bytes that ToBytes
 * produces.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCResetHub extends CFCCommand implements java.io.Serializable {
    public UUID MeetingId;

    public CFCResetHub() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }

    public byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    public static CFCResetHub FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_RESET_HUB.getValue();
        // Resolves to the override below, which is CFCCommand.ToData(this), so the payload has
        // whatever format that base method gives.
        Command.Data = ToData();

        return Command;
    }

    public static CFCResetHub ToCommand(String XML) {
        // The cast throws ClassCastException if the XML decodes to another type.
        return (CFCResetHub) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
