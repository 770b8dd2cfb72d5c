/*
 * Carries a subject and message text as a command. It converts them between Java-serialized bytes,
 * an XML string read through XMLSerlizerManager, and a CFC_MESSAGE envelope.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

public class CFCMessage extends CFCCommand implements java.io.Serializable {
    public String Subject;
    public String Message;

    public CFCMessage() {
        // Registers the XML alias under the simple class name on every construction.
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(), getClass());
    }

    /// Serializes this command to raw bytes.
    public byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCMessage FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_MESSAGE.getValue();
        // The envelope payload is the base class ToData result rather than ToBytes.
        cmd.Data = ToData();
        return cmd;
    }

    public static CFCMessage ToCommand(String XML) {
        return (CFCMessage) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }
}
