/*
 * Decodes a binary frame reply into a frame type, a presentation id and a list of image tiles.
 * toCommand reads a little-endian buffer: a 4-byte frame type, a 16-byte id, then repeated tile
 * records, each decoded to a Bitmap. toString renders the result as a one-line JSON summary for
 * logging. Any read or decode exception makes toCommand return null.
 */
package com.intel.unite.unite4.Libs.Protocol;

import android.graphics.BitmapFactory;

import com.intel.unite.unite4.Commands.RemoteViewCommand;
import com.intel.unite.unite4.Libs.Definitions.FrameType;
import com.intel.unite.unite4.Libs.Models.Tile;
import com.intel.unite.unite4.Utils.Log;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteViewGetFrameResponse extends RemoteViewCommand {
    private static String TAG = "RemoteViewGetFrameResponse";

    private FrameType frameType;
    private UUID Id;
    public ArrayList<Tile> Tiles;


    public static RemoteViewGetFrameResponse toCommand(byte[] data) {
        try {
            RemoteViewGetFrameResponse response = new RemoteViewGetFrameResponse();
            response.Data = data;
            response.Tiles = new ArrayList<>();

            ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            byte[] idByte = new byte[16];
            // The frame type is an ordinal index into FrameType.values(); an out-of-range value
            // throws and toCommand returns null.
            int frame_type_int = (int) bb.getInt();
            response.frameType = FrameType.values()[frame_type_int];
            bb.get(idByte,0,16);

            response.Id = getGuidFromByteArray(idByte);
            // Each tile is a 4-byte image length, four shorts for Left, Top, Width and Height,
            // then the image bytes, so a tile with 100 image bytes consumes 112 bytes. A length of
            // zero or less ends the loop early. If one to three bytes trail, getInt throws and the
            // whole response becomes null.
            while(bb.hasRemaining()){
                int length = (int) bb.getInt();
                if (length <= 0)
                    break;
                Log.d(TAG, "Length is " + length + ", and total size is " + data.length);
                Tile t = new Tile();
                t.Left = bb.getShort();
                t.Top = bb.getShort();
                t.Width = bb.getShort();
                t.Height = bb.getShort();
                // Checking before allocating keeps a corrupt length from creating a buffer larger
                // than the remaining data.
                if (length > bb.remaining())
                    throw new BufferUnderflowException();
                byte imgBuf[] = new byte[length];
                bb.get(imgBuf,0,length);
                // BitmapFactory returns null for bytes it cannot decode, so a tile can be added
                // with null Data.
                t.Data = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
                response.Tiles.add(t);
            }
            return response;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            for (StackTraceElement ste: e.getStackTrace()) {
                Log.e(TAG, ste.toString());
            }
            return null;
        }
    }


    @Override
    public String toString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("Id", Id.toString());
            obj.put("FrameType", frameType);
            JSONArray arr = new JSONArray();

            for (Tile i : Tiles) {
                JSONObject tileObj = new JSONObject();
                tileObj.put("Left", i.Left);
                tileObj.put("Top", i.Top);
                tileObj.put("Width", i.Width);
                tileObj.put("Height", i.Height);
                // Size is the decoded bitmap's pixel byte count, not the compressed length
                // received, and 0 for a tile without a bitmap.
                tileObj.put("Size", i.Data == null ? 0 : i.Data.getByteCount());

                arr.put(tileObj);
            }

            obj.put("Tiles", arr);
            // Newlines are replaced so the summary stays on one log line.
            return obj.toString().replace("\n", " ");

        }
        catch (JSONException e) {
            Log.e(getClass().toString(), "Cannot encode RemoteViewGetFrameResponse");
            return null;
        }
    }
}
