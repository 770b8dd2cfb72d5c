package com.intel.unite.unite4.Libs.MessageParsing;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite4.Commands.CFCCommand;
import com.intel.unite.unite4.Libs.Definitions.IdType;
import com.intel.unite.unite4.Utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MessageReceiver {
    private final static String TAG = "MessageReceiver";
    private final static int READ_CHUNK_SIZE = 8192;


    /**
     * Read up to bytesToRead bytes from stream into destAr, starting at offset bytesRead.
     *
     * @param stream      stream to read from
     * @param destAr      array to store the data
     * @param bytesRead   bytes read so far
     * @param bytesToRead bytes still to read
     * @return number of bytes actually read, -1 at end of stream
     * @throws Exception if error occurs
     */
    private static int getStreamData(InputStream stream, byte[] destAr, int bytesRead, int bytesToRead) throws Exception {
        final int bytesReceived = stream.read(destAr, bytesRead, bytesToRead);
        return bytesReceived;
    }

    /**
     * Read the first 76 header bytes from the specified stream, return the data as a ParsedMessageData.
     *
     * @param stream input stream to read from, Assumes stream is blocking or has data to read
     * @param mRun   has stopped running will defeat ability to end loop when disconnected
     * @return ParsedMessageData, null if couldn't read from stream (i.e. stream was closed)
     * @throws Exception , IOException; if an I/O error occurs.
     */
    public static ParsedMessageData receiveMessageHeader(InputStream stream, boolean mRun) throws Exception {
        final ParsedMessageData data = new ParsedMessageData();
        byte[] headerData = new byte[76];

        int headerbytesRead = 0;
        int bytesReceived = 0;
        final int bytesToRead = Math.max(0, Math.min(76, Integer.MAX_VALUE));
        while ((headerbytesRead < bytesToRead) && mRun) {
            if (headerbytesRead > -1) {
                bytesReceived = getStreamData(stream, headerData, headerbytesRead, 76 - headerbytesRead);
                headerbytesRead = headerbytesRead + bytesReceived;
            }
            if (bytesReceived == -1) {
                Log.d(TAG,"No bytes read from stream. Ending.");
                return null;
            }
        }

        // Command id and data length sit at the end of the header
        data.CommandId = BitConverter.ToInt32(headerData, 68);
        data.DataLength = BitConverter.ToInt32(headerData, 72);
        data.ModuleId = CFCCommand.getGuidFromHeader(headerData, IdType.TARGET_MODULE_ID);
        return data;
    }

    /**
     * Reads the entire message data part from stream and stored in ParsedMessageData
     *
     * @param stream          stream to read from
     * @param messageDataSize size of the data to read
     * @return returns the data received as an array of bytes
     * @throws Exception
     */
    public static byte[] receiveMessageData(InputStream stream, int messageDataSize) throws Exception {
        if (messageDataSize < 0) {
            throw new IOException("Invalid message data size: " + messageDataSize);
        }
        final byte buffer[] = new byte[Math.min(messageDataSize, READ_CHUNK_SIZE)];
        final ByteArrayOutputStream messageData = new ByteArrayOutputStream(buffer.length);
        int receiveCounter = 0;
        final int bytesToRead = messageDataSize;
        while (receiveCounter < bytesToRead) {
            final int bytesReceived = stream.read(buffer, 0, Math.min(buffer.length, bytesToRead - receiveCounter));
            if (bytesReceived == -1) {
                throw new EOFException("End of stream after " + receiveCounter + " of " + bytesToRead + " bytes");
            }
            messageData.write(buffer, 0, bytesReceived);
            receiveCounter += bytesReceived;
        }
        return messageData.toByteArray();
    }

    /**
     * Reads a message from stream and stores in a ParsedMessageData
     *
     * @param stream input stream to read from, assumes stream is blocking or has data to read
     * @param mRun   has stopped running will defeat ability to end loop when disconnected
     * @return message received, null at end of stream
     * @throws Exception
     */
    public static ParsedMessageData receiveMessage(InputStream stream, boolean mRun) throws Exception {
        ParsedMessageData data = receiveMessageHeader(stream, mRun);
        if (data == null) return null;
        data.CMDData = receiveMessageData(stream, data.DataLength);
        Log.d(TAG,"Got body " + CFCCommand.byteArrayToHexString(data.CMDData));
        Log.d(TAG,"Module ID is "+ data.ModuleId + " and CommandId is "+ data.CommandId);
        return data;
    }
}
