/*
 * Asks the viewer to stop, carrying a StopMask byte and a TakeOver flag. ToCommand wraps the
 * Java-serialized object under CFC_VIEWER_REQUEST_STOP. FromBytes and the XML overload rebuild an
 * instance.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.apache.commons.lang3.SerializationUtils;

/**
 * The static XStream alias and the runtime registration in the constructor use the same name.
 */
@XStreamAlias("CFCViewerRequestStop")
public class CFCViewerRequestStop extends CFCCommand implements java.io.Serializable {
    /**
     * As a Java byte this field ranges from -128 to 127, so a set top bit reads as a negative
     * value.
     */
    public byte StopMask;
    public boolean TakeOver;

    public CFCViewerRequestStop() {

        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }

    private byte[] ToBytes() {
        return SerializationUtils.serialize(this);
    }

    public static CFCViewerRequestStop FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_VIEWER_REQUEST_STOP.getValue();
        Command.Data = this.ToBytes();

        return Command;
    }

    public static CFCViewerRequestStop ToCommand(String XML) {
        // The cast throws ClassCastException if the XML decodes to another type.
        return (CFCViewerRequestStop) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
