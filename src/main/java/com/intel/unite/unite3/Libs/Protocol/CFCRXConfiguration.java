/*
 * Holds receiver settings: room name, remote-view switch, display count, mouse port, file size
 * limit and file-transfer support. The class does not extend CFCCommand. ToCommand wraps its
 * Java-serialized bytes in a new CFCCommand tagged CFC_CONFIG_RESPONSE, and FromBytes reverses
 * this.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;

public class CFCRXConfiguration implements Serializable {
    public String RoomName;
    public boolean DisableRemoteView;
    public int DisplayCount;
    public int HighPerformanceMousePort;
    public int FileMaxSize;
    public boolean SupportsFileTransfer;

    public CFCRXConfiguration() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }


    private byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    public static CFCRXConfiguration FromBytes(byte[] data) {
        // Called through the class name because this type does not inherit deserialize from
        // CFCCommand.
        return CFCCommand.deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_CONFIG_RESPONSE.getValue();
        Command.Data = this.ToBytes();

        return Command;
    }

    public static CFCRXConfiguration ToCommand(String XML) {
        // The cast throws ClassCastException if the XML decodes to a different type.
        return (CFCRXConfiguration) XMLSerlizerManager.getInstance().fromXML(XML);
    }
}
