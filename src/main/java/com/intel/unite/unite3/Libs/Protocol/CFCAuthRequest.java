/*
 * Authentication request carrying a meeting id, a version, user and host names, avatar bytes and a
 * typed token. It is Java-serialized into a CFCCommand payload, restored by FromBytes, or read
 * from XML.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.Libs.Definitions.AuthTokenType;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCAuthRequest extends CFCCommand implements java.io.Serializable {
    public UUID MeetingId;
    public String Version;
    public String username;
    public String hostname;
    public byte[] AvatarBytes;
    public String AuthToken;
    public AuthTokenType AuthTokenType;

    public CFCAuthRequest() {
        // The alias has to be registered before fromXML meets this element name, so every
        // constructor call registers it.
        XMLSerlizerManager.getInstance().RegisterClassAlias(this.getClass().getSimpleName(), this.getClass());
    }

    private byte[] ToBytes() {
        // Java-serializes the whole object, so every field type must be serializable or
        // SerializationUtils throws.
        return SerializationUtils.serialize(this);
    }

    public static CFCAuthRequest FromBytes(byte[] bytes) {
        return deserialize(bytes);
    }

    public CFCCommand ToCommand() {
        CFCCommand command = new CFCCommand();
        // Pairs the auth-request id with the serialized bytes in one wrapper.
        command.CommandId = CFCCommands.CFC_AUTH_REQUEST.getValue();
        command.Data = ToBytes();
        return command;
    }

    public static CFCAuthRequest ToCommand(String xml) {
        return (CFCAuthRequest) XMLSerlizerManager.getInstance().fromXML(xml);
    }

    public byte[] ToData(){
        return super.ToData(this);
    }
}
