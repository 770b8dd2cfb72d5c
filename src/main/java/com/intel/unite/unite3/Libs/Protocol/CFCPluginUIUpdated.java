/*
 * Carries an updated plugin UI description with an element id and string data. It converts the
 * update to a CFC_PLUGIN_UI_UPDATED envelope, reads it from XML, or rebuilds it from bytes through
 * the inherited deserialize. Its constructor registers XML aliases for both itself and PluginUI.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;

public class CFCPluginUIUpdated extends CFCCommand implements Serializable {
    public PluginUI UI;

    public UUID UIElementId;

    public String Data;

    public CFCPluginUIUpdated() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(), getClass());

        // The PluginUI instance exists only so its class can be read for the alias registration.
        PluginUI pl = new PluginUI();
        XMLSerlizerManager.getInstance().RegisterClassAlias(pl.getClass().getSimpleName(), pl.getClass());
    }

    /// Serializes this command to raw bytes.
    private byte[] ToBytes() {
        // Java serialization also writes the nested UI object, so that object must be serializable
        // whenever it is non-null.
        return SerializationUtils.serialize(this);
    }


    /// Reads a command from the raw byte stream.
    public static CFCPluginUIUpdated FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_PLUGIN_UI_UPDATED.getValue();
        cmd.Data = (ToBytes());
        return cmd;
    }

    public static CFCPluginUIUpdated ToCommand(String XML) {
        return (CFCPluginUIUpdated) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }
}
