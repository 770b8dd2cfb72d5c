/*
 * Signals that a file is ready by carrying the CFCFileStart that described it. It converts itself
 * to a CFC_FILEIO_FILEREADY envelope, reads from XML, or rebuilds from bytes through the inherited
 * deserialize.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

public class CFCFileReady extends CFCCommand implements Serializable {
    private CFCFileStart fileStartInfo;

    public CFCFileReady() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(), getClass());
    }

    public CFCFileReady(CFCFileStart fileStart) {
        // Unlike the no-argument constructor, this one does not register the XML alias.
        this.fileStartInfo = fileStart;
    }

	/// Serializes this command to raw bytes.

    private byte[] ToBytes() {
        // Java serialization also writes the nested CFCFileStart together with its fields.
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCFileReady FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId =CFCCommands.CFC_FILEIO_FILEREADY.getValue();
        // ToCommand uses this serialized form rather than ToData.
        cmd.Data = ToBytes();
        return cmd;
    }

    public static CFCFileReady ToCommand(String XML) {
        return (CFCFileReady) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }
}
