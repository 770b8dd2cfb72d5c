/*
 * Builds a fixed 4-byte resolution payload from Width and Height under
 * CFC_VIEWER_RESOLUTIONCHANGE, instead of Java-serializing the object. The class has no
 * constructor that registers an XML alias.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

public class CFCViewerResolutionChangeCommand extends CFCCommand {

    private int Width;
    private int Height;

    public static CFCViewerResolutionChangeCommand FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_VIEWER_RESOLUTIONCHANGE.getValue();
        // The layout is fixed: two bytes for Width followed by two bytes for Height.
        Command.Data = new byte[4];
        // Copies only the first two bytes of each GetBytes result: Width goes to Data[0..1] and
        // Height to Data[2..3].
        System.arraycopy(BitConverter.GetBytes(Width), 0, Command.Data, 0, 2);
        System.arraycopy(BitConverter.GetBytes(Height), 0, Command.Data, 2, 2);

        return Command;
    }

    public static CFCViewerResolutionChangeCommand ToCommand(String XML) {
        // The cast throws ClassCastException if the XML decodes to another type.
        return (CFCViewerResolutionChangeCommand) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
