/*
 * Announces a file transfer with its UUID, name and length, plus a list of target user ids. It
 * converts itself to a CFC_FILEIO_STARTFILE envelope, reads from XML, or rebuilds from bytes
 * through the inherited deserialize.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCFileStart extends CFCCommand implements java.io.Serializable {

    public UUID fileId;

    public String fileName;

    public long fileLength;

    /**
     * The list starts empty and, being final, is never replaced; the Java serialization in ToBytes
     * carries its contents.
     */
    private final List<UUID> targetUsers = new ArrayList<UUID>();


    public CFCFileStart() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(), getClass());
    }

	/// Serializes this command to raw bytes.

    private byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCFileStart FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId =CFCCommands.CFC_FILEIO_STARTFILE.getValue();
        // The envelope payload is the Java-serialized object, not the ToData result.
        cmd.Data = ToBytes();
        return cmd;
    }

    public static CFCFileStart ToCommand(String XML) {
        return (CFCFileStart) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }
}
