/*
 * Lock request without fields of its own. ToCommand returns a CFCCommand with only CommandId set
 * to CFC_LOCK. FromBytes and the XML overload rebuild an instance.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import org.apache.commons.lang3.SerializationUtils;

public class CFCRequestLock extends CFCCommand implements java.io.Serializable {

    public CFCRequestLock() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }

    public byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    public static CFCRequestLock FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        // Data is not assigned, so the returned command carries the id alone and ToBytes is not
        // involved.
        Command.CommandId = CFCCommands.CFC_LOCK.getValue();

        return Command;
    }

    public static CFCRequestLock ToCommand(String XML) {
        // The cast throws ClassCastException if the XML decodes to another type.
        return (CFCRequestLock) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
