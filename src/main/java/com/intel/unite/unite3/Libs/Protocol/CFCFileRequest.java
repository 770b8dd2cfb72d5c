/*
 * Requests a file by its UUID. It converts the request to a CFC_FILEIO_REQUESTFILE envelope, reads
 * it from an XML string through XMLSerlizerManager, or rebuilds it from bytes through the
 * inherited deserialize.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCFileRequest extends CFCCommand implements java.io.Serializable{

    public UUID fileId;

    public CFCFileRequest() {
        // Each construction repeats the alias registration under the simple class name.
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(),getClass());
    }
    /// Serializes this command to raw bytes.
    private byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCFileRequest FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_FILEIO_REQUESTFILE.getValue();
        // The envelope carries the Java-serialized object from ToBytes; the public ToData instead
        // returns the base class ToData result.
        cmd.Data = ToBytes();
        return cmd;
    }

    public static CFCFileRequest ToCommand(String XML) {
        return (CFCFileRequest) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }

}
