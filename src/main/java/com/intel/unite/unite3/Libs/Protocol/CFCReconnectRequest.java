/*
 * Reconnect request carrying host name, user name, version, avatar bytes and a ReconnectId.
 * ToCommand packs the Java-serialized object under CFC_RECONNECT_REQUEST. FromBytes and the static
 * XML ToCommand rebuild an instance.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCReconnectRequest extends CFCCommand implements java.io.Serializable {
    public String hostname;
    public String username;
    public String Version;
    /**
     * Serialized together with the object, so the avatar's size adds directly to the command
     * payload.
     */
    public byte[] AvatarBytes;
    public UUID ReconnectId;

    public CFCReconnectRequest() {

        // Registering the alias on each construction lets the XML overload resolve this class by
        // its simple name.
        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }


    private byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    public static CFCReconnectRequest FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_RECONNECT_REQUEST.getValue();
        Command.Data = this.ToBytes();

        return Command;
    }

    public static CFCReconnectRequest ToCommand(String XML) {
        return (CFCReconnectRequest) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        // Passes this instance to the base class's ToData overload.
        return super.ToData(this);
    }
}
