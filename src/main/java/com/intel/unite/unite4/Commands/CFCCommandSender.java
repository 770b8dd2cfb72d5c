package com.intel.unite.unite4.Commands;

import android.util.SparseIntArray;

import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite4.Libs.Models.HubState;
import com.intel.unite.unite4.Libs.Protocol.ChecksumMessage;
import com.intel.unite.unite4.Libs.Protocol.KeepAliveEchoRequest;
import com.intel.unite.unite4.Libs.Protocol.PartialMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues commands in four priority lanes and writes at most one per sendNextQueuedMessage call.
 */
public class CFCCommandSender {

  private static final String TAG = CFCCommandSender.class.getName();

  private final LinkedBlockingQueue<CFCCommand> coreMessageQueue = new LinkedBlockingQueue<>();

  private final LinkedBlockingQueue<CFCCommand> highMessageQueue = new LinkedBlockingQueue<>();

  private final LinkedBlockingQueue<CFCCommand> mediumMessageQueue = new LinkedBlockingQueue<>();

  private final LinkedBlockingQueue<CFCCommand> lowMessageQueue = new LinkedBlockingQueue<>();

  /**
   * Counts consecutive sends for HIGH and MEDIUM.
   */
  private final SparseIntArray sentMessages = new SparseIntArray();

  /**
   * Caps only the high, medium and low queues; the core queue grows without limit. Chunks count
   * individually, so a command split into more than 15 pieces plus its checksum can never be
   * queued below CORE.
   */
  private final int maxMessageQueueSize = 16;

  private final int highPerMedium = 4;

  private final int mediumPerLow = 4;

  /**
   * Maximum size for a general hub CFCCommand sent or received.
   */
  int maxMessageSize = 65535;

  /**
   * Public constructor.
   */
  public CFCCommandSender() {
    sentMessages.put(CommandPriority.HIGH, 0);
    sentMessages.put(CommandPriority.MEDIUM, 0);
  }

  /**
   * Set the HubState.
   *
   * @param inHubState
   *          HubState to set
   */
  public void SetHubState(HubState inHubState) {
    // Only commands added afterwards use the new size; chunks already queued keep theirs.
    maxMessageSize = inHubState.getMaxMessageSize();
  }

  /**
   * Add a given CFCCommand to the HubSender queue.
   *
   * @param command
   *          the Command to be added
   */
  public boolean addMessageToQueue(CFCCommand command) {

    ArrayList<CFCCommand> commands = new ArrayList<>();

    // Must run before DataLength, since subclasses may build Data here.
    command.PrepData();

    // A command is sent whole regardless of size only when it is neither RemoteViewCommand nor
    // ScreenSharingCommand and also has CORE priority. The limit compares payload length, not
    // header.
    if (command.DataLength() > maxMessageSize && (!getCommandType(command).equals("CORE")
            || command.getPriority() != CommandPriority.CORE)) {
      commands = genChunkedMessages(command);
    } else {
      commands.add(command);
    }

    // Priorities outside 0 to 3 fall to the low queue.
    switch (command.getPriority()) {
    case CommandPriority.CORE: {
      coreMessageQueue.addAll(commands);
    }
    break;
    case CommandPriority.HIGH: {
      // Either all chunks are admitted or none are; on false nothing is queued.
      if (highMessageQueue.size() + commands.size() > maxMessageQueueSize) {
        return false;
      }
      highMessageQueue.addAll(commands);
    }
    break;
    case CommandPriority.MEDIUM: {
      if (mediumMessageQueue.size() + commands.size() > maxMessageQueueSize) {
        return false;
      }
      mediumMessageQueue.addAll(commands);
    }
    break;
    case CommandPriority.LOW:
    default: {
      if (lowMessageQueue.size() + commands.size() > maxMessageQueueSize) {
        return false;
      }
      lowMessageQueue.addAll(commands);
    }
    }

    return true;
  }

  /**
   * Check to see if we have any queued messages.
   *
   * @return true if we have messages queued
   */
  public boolean hasQueuedMessages() {
    return coreMessageQueue.size() > 0 || highMessageQueue.size() > 0
            || mediumMessageQueue.size() > 0 || lowMessageQueue.size() > 0;
  }

  /**
   * Send out the next queued message to the hub.
   *
   * @param outputStream
   *          the stream to write to
   * @return true if we sent a message out
   * @throws InterruptedException
   * @throws IOException
   */
  public boolean sendNextQueuedMessage(OutputStream outputStream)
          throws InterruptedException, IOException {
    boolean messageSent = false;

    // Two passes let a lane blocked by its run limit reset its counter in the first pass and send
    // in the second. So false means every queue was empty.
    for (int i = 0; i < 2 && !messageSent; i++) {
      // Always send CORE priority messages
      if (!messageSent && coreMessageQueue.size() > 0) {
        com.intel.unite.unite4.Utils.Log.v(TAG, "Sending core message");
        // Wait until we can take a message to send
        CFCCommand command = coreMessageQueue.take();
        sendCommand(outputStream, command);

        messageSent = true;
      } else {
        sentMessages.put(CommandPriority.CORE, 0);
      }

      // Try to send a high priority message.
      // Only send a few high priority messages in a row so we can interject medium priority
      // messages
      if (!messageSent && highMessageQueue.size() > 0
              && sentMessages.get(CommandPriority.HIGH) < highPerMedium) {
        com.intel.unite.unite4.Utils.Log.v(TAG, "Sending high message");
        // Wait until we can take a message to send
        CFCCommand command = highMessageQueue.take();
        sendCommand(outputStream, command);

        // Any sent higher-priority message resets the lower counters through their else branches.
        // With HIGH and MEDIUM always filled, the order is four HIGH then one MEDIUM, and LOW is
        // never reached. With MEDIUM empty, LOW takes that slot.
        int highMessages = sentMessages.get(CommandPriority.HIGH);
        sentMessages.put(CommandPriority.HIGH, highMessages + 1);

        messageSent = true;
      } else {
        sentMessages.put(CommandPriority.HIGH, 0);
      }

      // Try to send a medium priority message.
      // Only send a few medium priority messages in a row so we can interject low priority
      // messages
      if (!messageSent && mediumMessageQueue.size() > 0
              && sentMessages.get(CommandPriority.MEDIUM) < mediumPerLow) {
        com.intel.unite.unite4.Utils.Log.v(TAG, "Sending medium message");
        // Wait until we can take a message to send
        CFCCommand command = mediumMessageQueue.take();
        sendCommand(outputStream, command);

        int mediumMessages = sentMessages.get(CommandPriority.MEDIUM);
        sentMessages.put(CommandPriority.MEDIUM, mediumMessages + 1);

        messageSent = true;
      } else {
        sentMessages.put(CommandPriority.MEDIUM, 0);
      }

      // Send out low priority messages
      if (!messageSent && lowMessageQueue.size() > 0) {
        com.intel.unite.unite4.Utils.Log.v(TAG, "Sending low message");
        // Wait until we can take a message to send
        CFCCommand command = lowMessageQueue.take();
        sendCommand(outputStream, command);

        messageSent = true;
      }

    }
    return messageSent;
  }

  /**
   * Common method to send a command out.
   */
  private void sendCommand(OutputStream outputStream, CFCCommand command) throws IOException {
    SendUnhandledCommand(outputStream, command);
  }

  /**
   * Splits the payload into pieces of maxMessageSize minus the partial header. Each piece carries
   * the original header and CommandId, and one ChecksumMessage with the full length and data
   * follows. Example: at 65000 bytes per piece, 140000 bytes gives 65000, 65000 and 10000 plus the
   * checksum, four commands.
   */
  private ArrayList<CFCCommand> genChunkedMessages(CFCCommand command) {
    com.intel.unite.unite4.Utils.Log.v(TAG, "Generating chunked message");
    int commandId = command.getCommandId();
    int fullMessageLength = command.DataLength();

    byte[] fullMessageHeaders = command.HeaderToData();

    byte[] fullMessageData = command.ToData();

    ArrayList<CFCCommand> chunkedMessages = new ArrayList<>();

    // maxMessageSize must exceed the partial header length, or offset never advances.
    int maxMessageSizeNoHeaders = maxMessageSize - PartialMessage.getHeaderLength();

    for (int offset = 0; offset < fullMessageLength; offset += maxMessageSizeNoHeaders) {
      PartialMessage message = new PartialMessage();
      int partialMessageLength =
              Math.min(fullMessageLength - offset, maxMessageSizeNoHeaders);

      com.intel.unite.unite4.Utils.Log.v(TAG, "Partial Message Length: " + partialMessageLength);
      byte[] partialMessageData =
              Arrays.copyOfRange(fullMessageData, offset, partialMessageLength + offset);

      message.setHeaders(fullMessageHeaders);
      message.setMessageData(commandId, partialMessageData);

      chunkedMessages.add(message);
    }

    ChecksumMessage ChecksumMessage = new ChecksumMessage();

    com.intel.unite.unite4.Utils.Log.v(TAG, "Checksum Length: " + fullMessageLength);
    ChecksumMessage.setHeaders(fullMessageHeaders);
    ChecksumMessage.setMessageData(commandId, fullMessageLength, fullMessageData);

    chunkedMessages.add(ChecksumMessage);

    return chunkedMessages;
  }

  /**
   * Send a command that isn't one of the common implementations.
   *
   * @param outputStream
   *          output stream to write out to
   * @param command
   *          CFCCommand to send
   * @throws IOException
   *           Indicates an IO error.
   */
  public void SendUnhandledCommand(OutputStream outputStream, CFCCommand command)
          throws IOException {
    Long startTime = System.currentTimeMillis();

    // Keep-alive pings are left out of the timing log.
    boolean ping = command instanceof KeepAliveEchoRequest;

    if (!ping) {
      com.intel.unite.unite4.Utils.Log.d("timing",
              "Beginning sending: " + command.getClass().getName() + " at time: "
                      + startTime.toString());
    }

    byte[] bytes = command.ToData();

    com.intel.unite.unite4.Utils.Log.d(TAG,
            "Length: " + bytes.length + " Command: " + command.getClass().getName()
                    + " with ID " + command.getCommandId());
    com.intel.unite.unite4.Utils.Log
            .v(TAG, "Header: " + CFCCommand.byteArrayToHexString(command.HeaderToData()));
    com.intel.unite.unite4.Utils.Log.v(TAG, "Data: " + CFCCommand.byteArrayToHexString(bytes));

    if (command.Priority == CommandPriority.HIGH) {
      com.intel.unite.unite4.Utils.Log.d(TAG, "I'm sending: " + new String(command.Data));
    }

    if (command.getIsPartialMessage()) {
      com.intel.unite.unite4.Utils.Log.v(TAG, "Sending partial message");

      // Write out partial message.
      outputStream.write(bytes);
    } else {
      // Wire order is the 68-byte header, CommandId, declared length, then payload. A length that
      // differs from the payload is only logged.
      int len = command.DataLength();

      com.intel.unite.unite4.Utils.Log.v(TAG, "Sending straight message");

      // First, serialize header
      outputStream.write(command.HeaderToData());

      // Write command CommandId
      outputStream.write(BitConverter.GetBytes(command.getCommandId()));

      outputStream.write(BitConverter.GetBytes(len));
      if (len != bytes.length) {
        com.intel.unite.unite4.Utils.Log.v("sizeTesting", "strait message");
        com.intel.unite.unite4.Utils.Log.v("sizeTesting", "reported length: " + len);
        com.intel.unite.unite4.Utils.Log.v("sizeTesting", "actual length: " + bytes.length);
      }
      // Now write data
      outputStream.write(bytes);
    }

    // Write the data to the stream
    outputStream.flush();

    Long finishedTime = System.currentTimeMillis();

    if (!ping) {
      com.intel.unite.unite4.Utils.Log.d("timing",
              "Ending sending: " + command.getClass().getName() + " elapsed: "
                      + (finishedTime - startTime));
    }
  }

  /**
   * Get the command type string.
   */
  private String getCommandType(CFCCommand command) {
    // ScreenSharingCommand is checked last, so it wins if both types apply.
    String commandType = "CORE";

    if (command instanceof RemoteViewCommand) {
      commandType = "REMOTE_VIEW";
    }
    if (command instanceof ScreenSharingCommand) {
      commandType = "SCREEN_SHARING";
    }
    return commandType;
  }

  /**
   * Return whether or not the queues are saturated.
   */
  public HashMap<String, Boolean> getQueuesSaturated() {
    HashMap<String, Boolean> queues = new HashMap<>();

    // Uses >=, so an uncapped core queue above 16 also reads as saturated.
    queues.put("core", coreMessageQueue.size() >= maxMessageQueueSize);
    queues.put("high", highMessageQueue.size() >= maxMessageQueueSize);
    queues.put("medium", mediumMessageQueue.size() >= maxMessageQueueSize);
    queues.put("low", lowMessageQueue.size() >= maxMessageQueueSize);

    return queues;
  }

}
