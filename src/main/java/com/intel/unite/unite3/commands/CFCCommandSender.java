/*
 * Frames a command for a stream as an 8-byte header, with the command's value in the first 4 bytes
 * and the payload length in the next 4, followed by the payload, all sent in one write and then
 * flushed. SendCommand logs and swallows any exception, while UnhandledSendCommand lets an
 * IOException reach its caller.
 */
package com.intel.unite.unite3.commands;

import android.util.Log;

import com.intel.unite.Libs.Utils.BitConverter;

import java.io.IOException;
import java.io.OutputStream;

public class CFCCommandSender {
    public void SendCommand(OutputStream os, byte[] data, CFCCommands command) {
        try {
            byte[] packet;
            // A 10-byte payload gives an 18-byte packet, with the payload starting at offset 8.
            packet = new byte[data.length + 8];
            System.arraycopy(BitConverter.GetBytes(command.getValue()), 0, packet, 0, 4);
            System.arraycopy(BitConverter.GetBytes(data.length), 0, packet, 4, 4);

            System.arraycopy(data, 0, packet, 8, data.length);
            Log.d("CommandSender", "Length: " + data.length + " Command: " + command );
            Log.d("CommandSender", "Data: " + CFCCommand.byteArrayToHexString(data));
            os.write(packet);
            os.flush();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("CFCCommandSender Error: " + e.getMessage());
        }
    }

    public void UnhandledSendCommand(OutputStream os, byte[] data, CFCCommands command) throws IOException {
        byte[] packet;
        packet = new byte[data.length + 8];
        System.arraycopy(BitConverter.GetBytes(command.getValue()), 0, packet, 0, 4);
        System.arraycopy(BitConverter.GetBytes(data.length), 0, packet, 4, 4);

        System.arraycopy(data, 0, packet, 8, data.length);
        Log.d("CommandSender", "Length: " + data.length + " Command: " + command );
        Log.d("CommandSender", "Data: " + CFCCommand.byteArrayToHexString(data));
        os.write(packet);
        os.flush();
    }
}
