/*
 * Encodes an echo flag, a source UUID and a long index in a fixed 25-byte layout, and decodes it
 * back. Byte 0 holds the flag, bytes 1 to 16 hold the UUID from the inherited getBytesForGuid, and
 * bytes 17 to 24 hold the index from BitConverter. ToData and ToCommand both emit this layout, and
 * FromBytes and ToCommand(byte[]) both read it, so both sides must keep the same offsets.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.UUID;

public class CFCEchoIndexCommand extends CFCCommand {
    public Boolean isEcho;
    public UUID IndexSource;
    public long Index;


    public CFCEchoIndexCommand() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(), getClass());
    }

    /// Converts this command to raw bytes.
    private byte[] ToBytes() {
        // 1 flag byte + 16 UUID bytes + 8 long bytes = 25.
        byte[] cfcByte = new byte[1 + 16 + 8];
        // A null isEcho is written as 0, the same as false.
        cfcByte[0] = Boolean.TRUE.equals(isEcho) ? ((byte) 1) : ((byte) 0);
        System.arraycopy(getBytesForGuid(IndexSource), 0, cfcByte, 1, 16);
        System.arraycopy(BitConverter.GetBytes(Index), 0, cfcByte, 1 + 16, 8);
        return cfcByte;
    }

    /// Reads a command from the raw byte stream.
    public static CFCEchoIndexCommand FromBytes(byte[] data) {
        CFCEchoIndexCommand cmd = new CFCEchoIndexCommand();
        // Only the value 1 reads as true; any other byte reads as false. Input shorter than 17
        // bytes makes the UUID copy below throw.
        cmd.isEcho = data[0] == 1;
        byte[] indexSourceUuidBytes = new byte[16];
        System.arraycopy(data, 1, indexSourceUuidBytes, 0, 16);
        cmd.IndexSource = getGuidFromByteArray(indexSourceUuidBytes);
        cmd.Index = BitConverter.ToLong(data, 1 + 16);
        return cmd;
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_ECHO_INDEX.getValue();
        cmd.Data = (ToBytes());
        return cmd;
    }

    public static CFCEchoIndexCommand ToCommand(byte[] CMDData) {
        CFCEchoIndexCommand cmd = new CFCEchoIndexCommand();

        cmd.isEcho = CMDData[0] == 1;
        byte[] indexSourceUuidBytes = new byte[16];
        System.arraycopy(CMDData, 1, indexSourceUuidBytes, 0, 16);
        cmd.IndexSource = getGuidFromByteArray(indexSourceUuidBytes);
        // Decodes the same way as FromBytes, except that the long is read with an explicit length
        // of 8.
        cmd.Index = BitConverter.ToLong(CMDData, 1 + 16, 8);
        return cmd;
    }

    public static CFCEchoIndexCommand ToCommand(String XML) {
        return (CFCEchoIndexCommand) XMLSerlizerManager.getInstance().fromXML(XML);
    }


    public byte[] ToData() {
        return ToBytes();
    }

}
