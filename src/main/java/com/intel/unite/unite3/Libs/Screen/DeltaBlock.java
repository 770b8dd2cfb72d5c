/*
 * Packs one screen delta block into a byte array: an 8-byte header holding the payload length and
 * the block's left and top, followed by the payload.
 */
package com.intel.unite.unite3.Libs.Screen;

import android.graphics.Rect;

import com.intel.unite.Libs.Utils.BitConverter;

public class DeltaBlock {
    public boolean isEncoded = false;
    public int groupIndex = -1;
    public Rect rect = new Rect(0, 0, 0, 0);
    public byte[] Data = {};

    public byte[] ToCFCFormat() {
        int length = Data.length;

        byte[] type1 = new byte[Data.length + 8];

        try {
            // Set data fields inside the block
            // bytes 0-3: data length, 4-5: left, 6-7: top, 8..: data
            System.arraycopy(BitConverter.GetBytes(length), 0, type1, 0, 4);
            // Only the first two of the bytes GetBytes returns for each coordinate are copied.
            System.arraycopy(BitConverter.GetBytes(rect.left), 0, type1, 4, 2);
            System.arraycopy(BitConverter.GetBytes(rect.top), 0, type1, 6, 2);
            System.arraycopy(Data, 0, type1, 8, Data.length);
        } catch (Exception err) {
            // Errors are only printed; the array is still returned, holding whatever was copied
            // before the failure.
            System.out.println("DeltaBlock error: " + err.getMessage());
        }

        return type1;
    }
}
