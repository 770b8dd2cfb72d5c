/*
 * Reports a hub lock status change. It converts that change between Java-serialized bytes, an XML
 * string, and a CFC_LOCK_STATUS envelope whose payload comes from the base class ToData.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.LockMeetingsDefinitions;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.apache.commons.lang3.SerializationUtils;

/**
 * The XStream alias equals the simple class name that the constructor also registers, so both name
 * the element the same way.
 */
@XStreamAlias("CFCLockStatusChange")
public class CFCLockStatusChange extends CFCCommand implements java.io.Serializable {
    public LockMeetingsDefinitions.HubLockStatus LockStatus;

    public CFCLockStatusChange() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(),getClass());
    }

    /// Serializes this command to raw bytes.
    public byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    /// Reads a command from the raw byte stream.
    public static CFCLockStatusChange FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_LOCK_STATUS.getValue();
        // Uses ToData, so the Java serialization in ToBytes is not part of the envelope.
        cmd.Data = ToData();
        return cmd;
    }

    public static CFCLockStatusChange ToCommand(String XML) {
        return (CFCLockStatusChange) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }

}
