/*
 * Wraps an EventMessageType value as a command. It converts that value between Java-serialized
 * bytes, an XML string read through XMLSerlizerManager, and a CFCCommand envelope tagged
 * CFC_EVENT_MESSAGES.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.EventMessageType;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

public class CFCEventMessage extends CFCCommand implements java.io.Serializable{

    public EventMessageType EventMessages;

    public CFCEventMessage() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(),getClass());
    }

    /// Serializes this command to raw bytes.
    public byte[] ToBytes() {
        // Serializes the whole object through SerializationUtils, so EventMessages must itself be
        // serializable or serialization fails.
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCEventMessage FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_EVENT_MESSAGES.getValue();
        // The envelope payload comes from the base class ToData, not from ToBytes.
        cmd.Data = ToData();
        return cmd;
    }

    public static CFCEventMessage ToCommand(String XML) {
        return (CFCEventMessage) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }
}
