/*
 * Reply to a reconnect attempt. It carries a meeting id, an authentication flag, stream support,
 * server and user names, hub lock state, moderated mode, version and two ids. Instances travel as
 * Java-serialized bytes inside a CFCCommand, or as XML that is logged before it is parsed.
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

import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCReconnectResponse extends CFCCommand implements java.io.Serializable {
    /**
     * In XML this field goes through UUIDConverter, as ReconnectId does; uniqueId has no converter
     * annotation.
     */
    @XStreamConverter(UUIDConverter.class)
    public UUID MeetingId = null;
    public boolean Authenticated;
    /**
     * Starts at 0 for instances created with new.
     */
    public short StreamSupported = 0;
    public String ServerName;
    public String UserName;
    public LockMeetingsDefinitions.HubLockStatus HubLockStatus;
    public ModeratedMode ModeratedMode;
    public String Version;
    public UUID uniqueId;
    @XStreamConverter(UUIDConverter.class)
    public UUID ReconnectId = null;

    public CFCReconnectResponse() {

        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }

    private byte[] ToBytes() {
        // Java-serializes the whole object, so every field value must be serializable or
        // SerializationException is thrown.
        return SerializationUtils.serialize(this);
    }

    public static CFCReconnectResponse FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_AUTH_RESPONSE.getValue();
        Command.Data = this.ToBytes();

        return Command;
    }

    public static CFCReconnectResponse ToCommand(String XML) {
        // Writes the complete raw XML to the Android log at info level under the tag
        // XMLCFCReconnectResponse before parsing.
        Log.i("XMLCFCReconnectResponse",XML);
        // The cast throws ClassCastException when the XML decodes to another type.
        return (CFCReconnectResponse) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
