/*
 * Viewer stop message with no fields of its own. ToCommand wraps its Java-serialized bytes under
 * CFC_VIEWER_STOP, and FromBytes rebuilds an instance.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

public class CFCViewerStop extends CFCCommand implements java.io.Serializable {
    public CFCViewerStop() {

        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }

    private byte[] ToBytes() {
        // Serializes the full object, so its payload includes any inherited CFCCommand fields.
        return SerializationUtils.serialize(this);
    }

    public static CFCViewerStop FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_VIEWER_STOP.getValue();
        Command.Data = this.ToBytes();

        return Command;
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
