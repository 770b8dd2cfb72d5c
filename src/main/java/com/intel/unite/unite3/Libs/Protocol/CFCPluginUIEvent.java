/*
 * Carries a UI event for a plugin, identified by plugin and element UUIDs with string data. It
 * converts the event to a CFC_PLUGIN_UI_EVENT envelope, reads it from XML, or rebuilds it from
 * bytes through the inherited deserialize.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCPluginUIEvent extends CFCCommand implements Serializable {
    public UUID PluginId;

    public UUID UIElementId;

    /**
     * This String field hides the inherited Data field of the same name; the envelope built in
     * ToCommand sets Data on a separate CFCCommand.
     */
    public String Data;

    public CFCPluginUIEvent() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(), getClass());
    }

    /// Serializes this command to raw bytes.
    private byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }


    /// Reads a command from the raw byte stream.
    public static CFCPluginUIEvent FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_PLUGIN_UI_EVENT.getValue();
        // The payload is the Java serialization of this object, not the ToData result.
        cmd.Data = (ToBytes());
        return cmd;
    }

    public static CFCPluginUIEvent ToCommand(String XML) {
        return (CFCPluginUIEvent) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }
}
