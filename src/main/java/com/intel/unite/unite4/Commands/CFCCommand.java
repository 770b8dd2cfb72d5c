/*
 * Base hub command: it holds a priority, four routing GUIDs, a command id and a payload byte
 * array, and turns them into the bytes that CFCCommandSender writes out. HeaderToData and
 * ToData(true) write the same priority-plus-GUID prefix, while ToData() returns only the payload.
 * Static helpers convert GUIDs to and from 16 big-endian bytes and reorder the bytes of a GUID
 * string's first three groups. parseUser and parseDisplay build HubUser and HubDisplay models from
 * JSON, throwing JSONException when a required field is missing or out of range.
 */
package com.intel.unite.unite4.Commands;

import android.graphics.BitmapFactory;
import android.util.Base64;

import com.intel.unite.Libs.Definitions.Os;
import com.intel.unite.Libs.Utils.BitConverter;
import com.intel.unite.unite4.Libs.Definitions.IdType;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Definitions.UniteImageType;
import com.intel.unite.unite4.Libs.Definitions.VerificationProvider;
import com.intel.unite.unite4.Libs.Models.HubDisplay;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Libs.Models.SourceIdSingleton;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CFCCommand {

  /**
   * The priority is the first header field and defaults to CORE (3);
   * CFCCommandSender.addMessageToQueue picks a queue by this value, and only the CORE queue has no
   * size limit.
   */
  int Priority = CommandPriority.CORE;

  UUID TargetId;

  protected int CommandId;

  public UUID SourceId;

  UUID TargetModuleId;

  UUID SourceModuleId;

  /**
   * setData stores the array reference it is given, so a null payload makes DataLength, ToData and
   * toString throw NullPointerException.
   */
  protected byte[] Data;

  public int DataLength() {
    return Data.length;
  }

  /**
   * The target GUID defaults to all ones and both module GUIDs to the same fixed value, and the
   * empty payload makes DataLength 0.
   */
  public CFCCommand() {
    this.TargetId = UUID.fromString("ffffffff-ffff-ffff-ffff-ffffffffffff");
    this.SourceId = SourceIdSingleton.getInstance().get();
    this.TargetModuleId = UUID.fromString("01000000-0000-0000-0000-000000000000");
    this.SourceModuleId = UUID.fromString("01000000-0000-0000-0000-000000000000");

    this.Data = new byte[] {};
  }

  public int getPriority() {
    return Priority;
  }

  public void setPriority(int inPriority) {
    Priority = inPriority;
  }

  public void setSourceModuleId(UUID inModuleId) {
    SourceModuleId = inModuleId;
  }

  public void setTargetModuleId(UUID inModuleId) {
    TargetModuleId = inModuleId;
  }

  public void setSourceId(UUID inModuleId) {
    SourceId = inModuleId;
  }

  /**
   * GUIDs follow the priority in the order source, source module, target, target module, each as
   * 16 big-endian bytes; ToData(true) and getHeaderLength depend on this order, and an IOException
   * is only logged, so the returned array may be short.
   */
  public byte[] HeaderToData() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {

      baos.write(BitConverter.GetBytes(Priority));
      baos.write(getBytesForGuid(SourceId));
      baos.write(getBytesForGuid(SourceModuleId));
      baos.write(getBytesForGuid(TargetId));
      baos.write(getBytesForGuid(TargetModuleId));

    } catch (IOException ex) {
      com.intel.unite.unite4.Utils.Log
              .e(getClass().toString(), "Error writing to bytes in HeaderToData(): " + ex.toString());
    }

    return baos.toByteArray();
  }

  public byte[] ToData() {
    return ToData(false);
  }

  /**
   * With headers the layout is the HeaderToData prefix, then CommandId, then DataLength, then the
   * payload; CFCCommandSender calls only ToData() and writes the header, id and length itself.
   */
  public byte[] ToData(boolean withHeaders) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      if (withHeaders) {
        baos.write(BitConverter.GetBytes(Priority));
        baos.write(getBytesForGuid(SourceId));
        baos.write(getBytesForGuid(SourceModuleId));
        baos.write(getBytesForGuid(TargetId));
        baos.write(getBytesForGuid(TargetModuleId));

        baos.write(BitConverter.GetBytes(CommandId));

        baos.write(BitConverter.GetBytes(DataLength()));
      }

      baos.write(Data);

    } catch (IOException ex) {
      com.intel.unite.unite4.Utils.Log
              .e(getClass().toString(), "Error writing to bytes in ToData(): " + ex.toString());
    }

    return baos.toByteArray();
  }

  /**
   * Reads two big-endian longs, most significant first, as the inverse of getBytesForGuid; fewer
   * than 16 bytes throws BufferUnderflowException, and bytes past 16 are ignored.
   */
  public static UUID getGuidFromByteArray(byte[] bytes) {
    ByteBuffer bb = ByteBuffer.wrap(bytes);
    long high = bb.getLong();
    long low = bb.getLong();

    UUID uuid = new UUID(high, low);

    return uuid;

  }

  public static byte[] getBytesForGuid(UUID uuid) {
    ByteBuffer bb = ByteBuffer.allocate(16);
    bb.putLong(uuid.getMostSignificantBits());
    bb.putLong(uuid.getLeastSignificantBits());
    return bb.array();
  }

  /**
   * This hook does nothing here; CFCCommandSender.addMessageToQueue calls it before reading
   * DataLength to decide whether to split the command into chunks.
   */
  public void PrepData() {}

  public static String byteArrayToHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {

      // Masking makes the byte unsigned, so -1 becomes 255 and prints "ff", and padding below 16
      // turns 10 into "0a", so each byte gives exactly two digits.
      int v = b & 0xFF;
      if (v < 16) {
        sb.append("0");
      }
      sb.append(Integer.toHexString(v));

    }
    return sb.toString();
  }

  public static UUID createProperUUID(UUID OriginalGUID) {
    return createProperUUID(OriginalGUID.toString());
  }

  /**
   * Reverses the byte order inside the first three groups and keeps the rest:
   * "00112233-4455-6677-8899-aabbccddeeff" becomes "33221100-5544-7766-8899-aabbccddeeff", and
   * applying it twice restores the input. The input must be the 36-character form, and the literal
   * "null" yields null.
   */
  public static UUID createProperUUID(String OriginalGUID) {
    if (OriginalGUID.equals("null")) {
      return null;
    }

    String NewUUIDString = "";

    NewUUIDString += OriginalGUID.substring(6, 8);
    NewUUIDString += OriginalGUID.substring(4, 6);
    NewUUIDString += OriginalGUID.substring(2, 4);
    NewUUIDString += OriginalGUID.substring(0, 2);

    NewUUIDString += OriginalGUID.substring(8, 9);

    NewUUIDString += OriginalGUID.substring(11, 13);
    NewUUIDString += OriginalGUID.substring(9, 11);
    NewUUIDString += OriginalGUID.substring(13, 14);
    NewUUIDString += OriginalGUID.substring(16, 18);
    NewUUIDString += OriginalGUID.substring(14, 16);

    NewUUIDString += OriginalGUID.substring(18, 36);

    UUID NewGuid = UUID.fromString(NewUUIDString);

    return NewGuid;
  }

  /**
   * IsLocal picks the branch: true reads ModeratorRole, VerificationProvider and an optional
   * ReconnectId, and false reads HubKeys instead. Id, SessionId, Name, Email, OsVersion, Os and
   * IsPresenting are required in both cases.
   */
  public static HubUser parseUser(JSONObject JSONUser, boolean IsLocal) throws JSONException {
    HubUser User = new HubUser();
    User.IsHuman = IsLocal;
    User.Id = createProperUUID(JSONUser.getString("Id"));

    User.SessionId = createProperUUID(JSONUser.getString("SessionId"));

    User.Name = JSONUser.getString("Name");
    User.Email = JSONUser.getString("Email");

    // isNull is true for an absent key or a JSON null, and either leaves Initials unset.
    if (!JSONUser.isNull("Initials")) {
      User.Initials = JSONUser.getString("Initials");
    }

    if (JSONUser.has("SupportsPreview")) {
      User.SupportsPreview = JSONUser.getBoolean("SupportsPreview");
    }

    if (!JSONUser.isNull("Avatar")) {

      JSONObject JSONAvatar = JSONUser.getJSONObject("Avatar");

      User.AvatarDataType = valueAt(UniteImageType.values(), JSONAvatar.getInt("DataType"),
              "DataType");
// getString throws JSONException when Size is absent, even if the rest of the avatar is present.
String JSONSize = JSONAvatar.getString("Size");
      try {
        // An empty Size gives a null AvatarSize, while text such as "12px" is rethrown as
        // JSONException.
        User.AvatarSize = JSONSize != null && !JSONSize.isEmpty() ? Integer.parseInt(JSONSize) : null;
      } catch (NumberFormatException ex) {
        throw new JSONException("Invalid avatar Size: " + JSONSize);
      }

      if (!JSONAvatar.isNull("Data")) {

        String b64 = JSONAvatar.getString("Data");

        if (b64.length() > 0) {
          byte[] decodedString = Base64.decode(b64, Base64.DEFAULT);

          if (decodedString.length > 0) {
            // BitmapFactory returns null for bytes it cannot decode, so Avatar can still be null
            // here.
            User.Avatar = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
          }
        }

      }

    }

    User.OsVersion = JSONUser.getString("OsVersion");

    User.Os = valueAt(Os.values(), JSONUser.getInt("Os"), "Os");

    User.IsPresenting = JSONUser.getBoolean("IsPresenting");

    if (User.IsHuman) {
      User.ModeratorRole = valueAt(ModerationRole.values(), JSONUser.getInt("ModeratorRole"),
              "ModeratorRole");

      if (JSONUser.has("ReconnectId")) {
        User.ReconnectId = createProperUUID(JSONUser.getString("ReconnectId"));
      }

      User.VerificationProvider = valueAt(VerificationProvider.values(), JSONUser
              .getInt("VerificationProvider"), "VerificationProvider");

    } else {
      User.HubKeys = new HashMap<>();
      JSONArray HubKeys = JSONUser.getJSONArray("HubKeys");

      // Key names are compared in lower case, so "Key" and "KEY" both match; an entry lacking
      // either part is skipped, and a repeated key overwrites the earlier value.
      for (int i = 0; i < HubKeys.length(); i++) {
        JSONObject hubKey = HubKeys.getJSONObject(i);
        String TmpKey = null;
        // Holds the tmp key string

        String TmpValue = null;
        // holds the tmp value string

        Iterator<String> temp = hubKey.keys();
        while (temp.hasNext()) {
          String key = temp.next();
          String lkey = key.toLowerCase();

          // lkey will be compared with lower case values to maintain case
          // insensitivity
          // The control structure will switch between different keys.
          switch (lkey) {
          case "key":
            // loads the contents of key into TmpKey. The same happens with
            // Value.
            TmpKey = hubKey.getString(key);
            break;
          case "value":
            TmpValue = hubKey.getString(key);
            break;
          }
        }
        // after both the keys have been found it is then written to the
        // HubKeys
        if (TmpKey != null && TmpValue != null) {
          User.HubKeys.put(TmpKey, TmpValue);
        }

      }

    }

    return User;

  }

  /**
   * Maps a JSON integer to the enum constant at that ordinal, so index 3 on a two-constant array
   * throws JSONException "Invalid Os value: 3" rather than ArrayIndexOutOfBoundsException.
   */
  private static <E> E valueAt(E[] values, int index, String name) throws JSONException {
    if (index < 0 || index >= values.length) {
      throw new JSONException("Invalid " + name + " value: " + index);
    }
    return values[index];
  }

  public int getCommandId() {
    return CommandId;
  }

  public void setCommandId(int inCommandId) {
    CommandId = inCommandId;
  }

  public void setData(byte[] inData) {
    Data = inData;
  }

  @Override
  public String toString() {
    // Decodes the payload as UTF-8, so binary payloads come out with replacement characters.
    return new String(Data, StandardCharsets.UTF_8);
  }

  /**
   * CFCCommandSender.SendUnhandledCommand branches on this: false writes HeaderToData, CommandId
   * and DataLength before ToData(), and true writes ToData() alone.
   */
  public boolean getIsPartialMessage() {
    return false;
  }

  /**
   * Needs data to hold Index.getValue() plus 16 bytes, or System.arraycopy throws; the GUID read
   * here gets the same reordering that parseUser and parseDisplay apply to JSON strings.
   */
  public static UUID getGuidFromHeader(byte[] data, IdType Index) {
    byte[] mUuidBytes = new byte[16];
    System.arraycopy(data, Index.getValue(), mUuidBytes, 0, 16);
    UUID guid = getGuidFromByteArray(mUuidBytes);

    return createProperUUID(guid.toString());
  }

  /**
   * Every field is required, and the nested Size object carries the position X and Y along with
   * Height and Width.
   */
  public static HubDisplay parseDisplay(final JSONObject JSONDisp) throws JSONException {
    HubDisplay Disp = new HubDisplay();

    Disp.IsVirtualExtendedDisplay = JSONDisp.getBoolean("IsVirtualExtendedDisplay");
    Disp.IsPrimary = JSONDisp.getBoolean("IsPrimary");
    Disp.NumberOfPresentations = JSONDisp.getInt("NumberOfPresentations");

    Disp.Id = createProperUUID(JSONDisp.getString("Id"));
    Disp.Name = JSONDisp.getString("Name");
    Disp.FriendlyName = JSONDisp.getString("FriendlyName");

    JSONObject JSONSize = JSONDisp.getJSONObject("Size");
    Disp.X = JSONSize.getInt("X");
    Disp.Y = JSONSize.getInt("Y");
    Disp.Height = JSONSize.getInt("Height");
    Disp.Width = JSONSize.getInt("Width");

    return Disp;
  }

  /**
   * Four 16-byte GUIDs make up 64 of these 68 bytes and the priority makes up the rest; the
   * CommandId and length that ToData(true) appends are not counted.
   */
  public static int getHeaderLength() {
    return 68;
  }

}
