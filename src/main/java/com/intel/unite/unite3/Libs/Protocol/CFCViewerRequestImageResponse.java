/*
 * Parses a viewer image reply from raw command bytes at fixed offsets into a width, a height and
 * image bytes.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite3.Libs.Definitions.ViewerRequestType;
import com.intel.unite.unite3.commands.CFCCommand;

import java.util.UUID;

public class CFCViewerRequestImageResponse extends CFCCommand {

    public UUID UserId;
    public ViewerRequestType ContentType;
    public int Width;
    public int Height;
    public byte[] ImgData;

    /**
     * Fills only Width, Height and ImgData; UserId and ContentType stay null.
     */
    public static CFCViewerRequestImageResponse ToCommand(byte[] CMDData) {

        CFCViewerRequestImageResponse Res = new CFCViewerRequestImageResponse();

        // Width is the 32-bit value at bytes 17–20 and Height the value at 21–24.
        Res.Width = BitConverter.ToInt32(CMDData, 17);
        Res.Height = BitConverter.ToInt32(CMDData, 21);

        // For a 100-byte input: imageData gets 75 bytes from offset 25, and ImgData gets 67 bytes
        // starting at offset 33. Inputs shorter than 33 bytes give a negative array size.
        byte[] imageData = new byte[CMDData.length - 25];
        System.arraycopy(CMDData, 25, imageData, 0, imageData.length);

        // skip the 8-byte prefix in front of the image bytes
        byte[] imgInfo = new byte[imageData.length - 8];

        System.arraycopy(imageData, 8, imgInfo, 0, imgInfo.length);
        Res.ImgData = imgInfo;

        return Res;
    }

    @Override
    public byte[] ToData() {
        return super.ToData(this);
    }
}
