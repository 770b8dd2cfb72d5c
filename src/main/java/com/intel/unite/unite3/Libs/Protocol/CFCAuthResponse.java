/*
 * Authentication reply holding ids, server info, auth and lock states, the moderation mode, a user
 * name and a stream-support value. It travels as Java-serialized bytes inside a CFCCommand or as
 * XML parsed by the shared serializer manager.
 */
package com.intel.unite.unite3.Libs.Protocol;

import android.util.Log;

import com.intel.unite.unite3.Libs.Definitions.LockMeetingsDefinitions;
import com.intel.unite.unite3.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite3.Libs.Models.UUIDConverter;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCAuthResponse extends CFCCommand implements Serializable {
    /**
     * Declared final with a null initializer.
     */
    public final UUID uniqueId = null;
    /**
     * Through UUIDConverter, an empty XML element for this field or for MeetingId becomes null
     * instead of failing.
     */
    @XStreamConverter(UUIDConverter.class)
    public UUID ReconnectId = null;
    @XStreamConverter(UUIDConverter.class)
    public UUID MeetingId = null;
    public String ServerName;
    public String Version;
    public boolean Authenticated;
    public LockMeetingsDefinitions.AuthenticationState AuthState;
    public LockMeetingsDefinitions.HubLockStatus HubLockStatus;
    public ModeratedMode ModeratedMode;
    public String UserName;
    /**
     * Starts at 0 for instances built locally.
     */
    public short StreamSupported = 0;

    public CFCAuthResponse() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(this.getClass().getSimpleName(), this.getClass());
    }

    private byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    public static CFCAuthResponse FromBytes(byte[] bytes) {
        return deserialize(bytes);
    }

    public CFCCommand ToCommand() {
        CFCCommand command = new CFCCommand();
        command.CommandId = CFCCommands.CFC_AUTH_RESPONSE.getValue();
        command.Data = ToBytes();
        return command;
    }

    public static CFCAuthResponse ToCommand(String xml) {
        // Logs the full incoming XML at info level before parsing it.
        Log.i("XML:CFCAuthResponse", xml);
        // Throws ClassCastException if the root element maps to another class.
        return (CFCAuthResponse) XMLSerlizerManager.getInstance().fromXML(xml);
    }

    public byte[] ToData(){
        return super.ToData(this);
    }
}
