/*
 * Carries the UUID of a file transfer to abort. It converts that request to a CFCCommand envelope
 * tagged CFC_FILEIO_ABORT, reads it from XML through XMLSerlizerManager, or rebuilds it from bytes
 * through the inherited deserialize.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCFileAbort extends CFCCommand implements java.io.Serializable{

    public UUID fileId;

    public CFCFileAbort() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(),getClass());
    }

    /// Serializes this command to raw bytes.
    private byte[] ToBytes() {
        // Java serialization of the whole object. This is the payload ToCommand places in the
        // envelope, while the public ToData uses the base class ToData instead.
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCFileAbort FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_FILEIO_ABORT.getValue();
        cmd.Data = ToBytes();
        return cmd;
    }

    public static CFCFileAbort ToCommand(String XML) {
        return (CFCFileAbort) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }

}
