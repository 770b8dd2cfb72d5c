/*
 * Carries one block of a file transfer in a custom binary layout: 16 bytes of file UUID, one EOF
 * byte at offset 16, a 4-byte length at offsets 17 to 20, then the data from offset 21. ToCommand
 * writes this layout into a CFC_FILEIO_FILEBLOCK envelope, and FromBytes and ToCommand(byte[])
 * parse it with identical steps. The constructor is private and no setters are shown, so outside
 * code obtains instances only through the static parsers.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;
import com.intel.unite.unite3.commands.CFCCommands;

import java.util.UUID;

public class CFCFileBlock extends CFCCommand {

    private UUID fileId;
    private Boolean isEOF;
    private int dataLen;

    private byte[] fileData;

    private CFCFileBlock() {
        XMLSerlizerManager.getInstance().RegisterClassAlias(getClass().getSimpleName(), getClass());
    }

    /// Converts this command to raw bytes.
    private byte[] ToBytes() {
        // The buffer size follows dataLen: a 100-byte block yields 121 bytes. fileData must hold
        // at least dataLen bytes or the copy below throws.
        byte[] cfcByte = new byte[16 + 1 + 4 + dataLen];

        System.arraycopy(getBytesForGuid(fileId), 0, cfcByte, 0, 16);
        // Unboxing a null isEOF throws NullPointerException.
        cfcByte[16] = isEOF ? ((byte) 1) : ((byte) 0);
        System.arraycopy(BitConverter.GetBytes(dataLen), 0, cfcByte, 16 + 1, 4);
        System.arraycopy(fileData, 0, cfcByte, 21, dataLen);
        return cfcByte;
    }

    /// Reads a command from the raw byte stream.
    public static CFCFileBlock FromBytes(byte[] data) {
        CFCFileBlock cmd = new CFCFileBlock();
        byte[] bFileId = new byte[16];
        System.arraycopy(data, 0, bFileId, 0, bFileId.length);
        cmd.fileId = getGuidFromByteArray(bFileId);
        cmd.isEOF = data[16] == 1;
        cmd.dataLen = BitConverter.ToInt32(data, 16 + 1);
        // The block takes every byte after offset 21 rather than the stored dataLen, so input must
        // be at least 21 bytes long. A 121-byte buffer gives 100 data bytes.
        cmd.fileData = new byte[data.length - 21];
        System.arraycopy(data, 16 + 1 + 4, cmd.fileData, 0, cmd.fileData.length);
        return cmd;
    }

    public CFCCommand ToCommand() {
        CFCCommand cmd = new CFCCommand();
        cmd.CommandId = CFCCommands.CFC_FILEIO_FILEBLOCK.getValue();
        cmd.Data = (ToBytes());
        return cmd;
    }

    public static CFCFileBlock ToCommand(byte[] CMDData) {
        CFCFileBlock cmd = new CFCFileBlock();
        byte[] bFileId = new byte[16];
        System.arraycopy(CMDData, 0, bFileId, 0, bFileId.length);
        cmd.fileId = getGuidFromByteArray(bFileId);
        cmd.isEOF = CMDData[16] == 1;
        cmd.dataLen = BitConverter.ToInt32(CMDData, 16 + 1);
        cmd.fileData = new byte[CMDData.length - 21];
        System.arraycopy(CMDData, 16 + 1 + 4, cmd.fileData, 0, cmd.fileData.length);
        return cmd;
    }

    public static CFCFileBlock ToCommand(String XML) {
        return (CFCFileBlock) XMLSerlizerManager.getInstance().fromXML(XML);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }

}
