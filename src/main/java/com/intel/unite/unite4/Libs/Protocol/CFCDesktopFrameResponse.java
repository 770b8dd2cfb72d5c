/*
 * Encodes and decodes a preview response as binary rather than JSON: a 2-byte status, the
 * requester and target ids of 16 bytes each, then JPEG bytes. PrepData builds Data from the
 * fields, toCommand reads them back in the same order and decodes a Bitmap, and both constructors
 * mark the command high priority.
 */
package com.intel.unite.unite4.Libs.Protocol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Commands.CommandPriority;
import com.intel.unite.unite4.Libs.Definitions.PreviewResponseStatus;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Response containing the captured desktop in Bitmap form.
 */
public class CFCDesktopFrameResponse extends CFCCommand {
    private final String TAG = "CFCDesktopFrameResponse";
    public Bitmap Frame;
    public PreviewResponseStatus previewResponseStatus;
    public UUID RequesterUserId = null;
    public UUID TargetUserId = null;

    /**
     * Creates a new CFCDesktopFrameResponse.
     */
    public CFCDesktopFrameResponse() {
        this.setPriority(CommandPriority.HIGH);
        CommandId = CFCCommands.CFC_DESKTOP_FRAME_RESPONSE_COMMAND.getValue();
    }

    /**
     * Sets the same priority and command id as the public constructor plus the three header
     * fields, and leaves Frame null.
     */
    private CFCDesktopFrameResponse(PreviewResponseStatus previewResponseStatus, UUID RequesterUserId, UUID TargetUserId) {
        this.setPriority(CommandPriority.HIGH);
        CommandId = CFCCommands.CFC_DESKTOP_FRAME_RESPONSE_COMMAND.getValue();
        this.previewResponseStatus = previewResponseStatus;
        this.RequesterUserId = RequesterUserId;
        this.TargetUserId = TargetUserId;
    }

    /**
     * Creates a new CFCDesktopFrameResponse from a serialized command.
     *
     * @param data The serialized CFCDesktopFrameResponse(CFCCommand) as a byte[]
     * @return A new CFCDesktopFrameResponse(CFCCommand) object
     */
    public static CFCDesktopFrameResponse toCommand(byte[] data) {
        try {
            CFCDesktopFrameResponse resp = new CFCDesktopFrameResponse();
            resp.Data = data;

            ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            byte[] guid = new byte[16];

            //Read the PreviewResponseStatus (2 bytes) at offset 0
            int i = buf.getShort();
            // The short is used directly as an index into the enum's declared constants, so a
            // negative or too large value throws and the method returns null.
            resp.previewResponseStatus = PreviewResponseStatus.values()[i];

            //Read 16 bytes starting at offset 2
            buf.get(guid, 0, 16);
            resp.RequesterUserId = getGuidFromByteArray(guid);

            //Read 16 bytes starting at offset 18
            buf.get(guid, 0, 16);
            resp.TargetUserId = getGuidFromByteArray(guid);

            //The frame starts at offset 34
            byte[] dest = new byte[data.length - 34];
            // Everything after the 34-byte header is the image; a 1034-byte message yields 1000
            // image bytes. Input shorter than 34 bytes underflows the buffer on an earlier read
            // and yields null.
            buf.get(dest);
            // decodeByteArray returns null rather than throwing when the bytes are not a decodable
            // image, so Frame can be null on a returned response.
            resp.Frame = BitmapFactory.decodeByteArray(dest, 0, dest.length);

            return resp;
        } catch (Exception e) {
            for (StackTraceElement element : e.getStackTrace()) {
                Log.e(CFCDesktopFrameResponse.class.toString(), element.toString());
            }

        }

        return null;
    }

    /**
     * Makes this a valid CFCCommand
     */
    @Override
    public void PrepData() {
        ByteArrayOutputStream compress = new ByteArrayOutputStream();
        // With no frame or a recycled one, nothing is compressed, and Data holds only the 34-byte
        // header.
        if (Frame != null && !Frame.isRecycled()) {
            Frame.compress(Bitmap.CompressFormat.JPEG, 75, compress);
        }

        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        byte[] b = compress.toByteArray();
        // The write order must match the offsets toCommand reads: status, requester id, target id,
        // image. A null previewResponseStatus throws on the first write, and Data ends up empty.
        try {
            //Create the byte[]
            outputBuffer.write(BitConverter.GetBytes((short)previewResponseStatus.ordinal()));
            Log.d(TAG, "RequesterUserID is " + CFCCommand.createProperUUID(RequesterUserId) + " and TargetUserId is " + CFCCommand.createProperUUID(TargetUserId));
            outputBuffer.write(getBytesForGuid(RequesterUserId));
            outputBuffer.write(getBytesForGuid(TargetUserId));
            outputBuffer.write(b);
        } catch(Exception ex) {
            Log.e(TAG, "In to data exception: " + ex.toString());
        }
        Data = outputBuffer.toByteArray();
    }

    /**
     * @return The serialized CFCDesktopFrameResponse(CFCCommand), ready to be sent over the SocketService
     */
    @Override
    public byte[] ToData() {
        // Data is built by PrepData, not here; this override only returns the base class result.
        return super.ToData();
    }
}
