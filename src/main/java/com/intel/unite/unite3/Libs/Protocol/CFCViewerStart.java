/*
 * Starts a viewer session, carrying aspect ratio text, width, height, an exclusive mask and a
 * monitor bitmask. ToCommand wraps the Java-serialized object under CFC_VIEWER_START. FromBytes
 * and the XML overload rebuild an instance.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Models.UnsignedByteConverter;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;
import com.thoughtworks.xstream.annotations.XStreamConverter;

import org.apache.commons.lang3.SerializationUtils;

public class CFCViewerStart extends CFCCommand implements java.io.Serializable {
    public String CurrentAspectRatio;
    public int Width;
    public int Height;
    /**
     * A signed Java byte, ranging from -128 to 127, with no converter annotation for XML.
     */
    public byte ExclusiveMask;

    /**
     * Unlike ExclusiveMask, this field goes through UnsignedByteConverter in XML. In Java the byte
     * is still signed, so a set top bit reads as negative.
     */
    @XStreamConverter(UnsignedByteConverter.class)
    public byte MonitorBitmask;


    public CFCViewerStart() {

        XMLSerlizerManager.getInstance().RegisterClassAlias(
                this.getClass().getSimpleName(),
                this.getClass());
    }

    private byte[] ToBytes() {
        // Java-serializes the whole object, including fields inherited from CFCCommand.
        return SerializationUtils.serialize(this);
    }

    public static CFCViewerStart FromBytes(byte[] data) {
        return deserialize(data);
    }

    public CFCCommand ToCommand() {
        CFCCommand Command = new CFCCommand();
        Command.CommandId = CFCCommands.CFC_VIEWER_START.getValue();
        Command.Data = this.ToBytes();

        return Command;
    }

    public static CFCViewerStart ToCommand(String XML) {
        // The cast throws ClassCastException if the XML decodes to another type.
        return (CFCViewerStart) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
