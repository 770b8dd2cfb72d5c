/*
 * Packs a batch of image tiles into a binary payload: an index, then each tile's JPEG size, its
 * position and its JPEG bytes. PrepData does the packing into Data. ToData only wraps the
 * inherited call, so failures are logged and turn into a null result.
 */
package com.intel.unite.unite4.Libs.Protocol;

import android.graphics.Bitmap;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite4.Commands.ScreenSharingCommand;
import com.intel.unite.unite4.Commands.ScreenSharingCommands;
import com.intel.unite.unite4.Libs.Models.Tile;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ScreenSharingRftDataBlockRequest extends ScreenSharingCommand {
    public int Index;
    public ArrayList<Tile> Tiles;

    public ScreenSharingRftDataBlockRequest() {
        super();
        CommandId = ScreenSharingCommands.RFT_DATA_BLOCK_REQUEST.getValue();
    }

    @Override
    public void PrepData() {
        try {
            ScreenSharingRftDataBlockRequest command = new ScreenSharingRftDataBlockRequest();
            command.Tiles = new ArrayList<>();

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] index = BitConverter.GetBytes(Index);
            stream.write(index);

            for (Tile tile : Tiles) {
                ByteArrayOutputStream tileStream = new ByteArrayOutputStream();
                // Each Bitmap is JPEG-encoded at quality 75 into its own stream, so its length is
                // known before it is written.
                tile.Data.compress(Bitmap.CompressFormat.JPEG, 75, tileStream);
                tileStream.close();

                // The size is measured after compression. A tile that compresses to 1200 bytes
                // writes the bytes for 1200, then its position, then exactly those 1200 bytes.
                byte[] size = BitConverter.GetBytes(tileStream.size());
                stream.write(size);

                byte[] left = BitConverter.GetBytes(tile.Left);
                // Only the first two bytes of each coordinate's BitConverter form are written, so
                // each position field takes exactly two bytes in the layout.
                for (int i=0; i<2; i++) {
                    stream.write(left[i]);
                }

                byte[] top = BitConverter.GetBytes(tile.Top);
                for (int i=0; i<2; i++) {
                    stream.write(top[i]);
                }

                stream.write(tileStream.toByteArray());
            }

            stream.close();
            Data = stream.toByteArray();
        } catch (Exception ex) {
            Log.e (ScreenSharingRftDataBlockRequest.class.toString(), ex.toString());
            for (StackTraceElement el : ex.getStackTrace()) {
                Log.e (ScreenSharingRftDataBlockRequest.class.toString(), el.toString());
            }
        }
    }


    @Override
    public byte[] ToData() {
        try {
            return super.ToData();
        } catch(Exception ex) {
            Log.e (ScreenSharingRftDataBlockRequest.class.toString(), ex.toString());
            for (StackTraceElement el : ex.getStackTrace()) {
                Log.e (ScreenSharingRftDataBlockRequest.class.toString(), el.toString());
            }
        }
        return null;
    }
}
