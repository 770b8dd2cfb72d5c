/*
 * Checks the parsing and state rules that the session screen's jobs rely on. A binary frame
 * response must decode into positioned JPEG tiles, and a cut-off frame must be refused. A takeover
 * token's expiry JSON must be read as UTC, and lock status strings must map to lock states while
 * the lock command ids round-trip. Hub role changes must show up in the menu's present and lock
 * controls. The role test uses the hub, session and service fields from SessionTestBase, and it
 * must call join before it looks up any menu view.
 */
package com.intel.unite.unite4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.intel.unite.R;
import com.intel.unite.unite4.Commands.CFCCommands;
import com.intel.unite.unite4.Libs.Definitions.LockStatus;
import com.intel.unite.unite4.Libs.Models.HubState;
import com.intel.unite.unite4.Libs.Models.Tile;
import com.intel.unite.unite4.Libs.Protocol.CFCTakeoverTokenResponse;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewGetFrameResponse;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The rules the session jobs rest on: frame tiles, lock state, role changes. */
public class SessionRulesTest extends SessionTestBase {

    @Test
    public void frameResponseCarriesItsTilesAndATruncatedOneIsRefused() throws Exception {
        byte[] left = jpeg(640, 720), right = jpeg(640, 720);
        // Buffer size is a 20-byte frame header (an int plus 16 bytes), then 12 bytes per tile
        // header (an int length plus four shorts), then the JPEG bytes of both tiles. The order is
        // little-endian.
        ByteBuffer b = ByteBuffer.allocate(20 + 2 * 12 + left.length + right.length).order(ByteOrder.LITTLE_ENDIAN);
        // The frame header is all zero. The assertions below only show that the parser steps past
        // these 20 bytes before it reads tiles.
        b.putInt(0).put(new byte[16]);
        b.putInt(left.length).putShort((short) 0).putShort((short) 0).putShort((short) 640).putShort((short) 720).put(left);
        // The second tile starts at left 640, so the two 640 x 720 tiles sit side by side.
        b.putInt(right.length).putShort((short) 640).putShort((short) 0).putShort((short) 640).putShort((short) 720).put(right);
        RemoteViewGetFrameResponse frame = RemoteViewGetFrameResponse.toCommand(b.array());
        assertEquals(2, frame.Tiles.size());
        Tile second = frame.Tiles.get(1);
        assertEquals(Arrays.asList(640, 0, 640, 720), Arrays.asList((int) second.Left, (int) second.Top, (int) second.Width, (int) second.Height));
        // A decoded width of 640 shows that the tile's bytes became an image, not just a stored
        // byte array.
        assertEquals(640, second.Data.getWidth());
        // Dropping the last 10 bytes leaves the right tile's JPEG shorter than its declared
        // length, and toCommand must return null for that buffer.
        assertNull(RemoteViewGetFrameResponse.toCommand(Arrays.copyOf(b.array(), b.capacity() - 10)));
    }

    @Test
    public void takeoverTokenExpiryIsReadAsUtc() {
        String json = "{\"Success\":true,\"Token\":{\"Token\":\"" + UUID.randomUUID() + "\",\"UtcExpirationDate\":\"2026-12-17T18:30:00.1234567Z\"}}";
        CFCTakeoverTokenResponse token =
                CFCTakeoverTokenResponse.toCommand(json.getBytes(StandardCharsets.UTF_8));
        // The seven fraction digits are cut to milliseconds (.1234567 becomes 123). A parse in
        // local time would move the epoch value by the zone offset.
        assertEquals(1797532200123L, token.validUntil.getTime()); // 18:30:00.123 UTC
    }

    @Test
    public void lockStatusIdsAndCommandIds() {
        HubState state = new HubState();
        state.setSessionKeys(new java.util.HashMap<>()); // as the session context sets them
        // The status string "1" is read as LOCKED and "0" as UNLOCKED.
        state.UpdateLockStatus("1");
        assertEquals(LockStatus.LOCKED, state.getLockStatus());
        state.UpdateLockStatus("0");
        assertEquals(LockStatus.UNLOCKED, state.getLockStatus());
        // For each of these three commands, fromValue on its own value must give back the same
        // constant.
        for (CFCCommands lock : new CFCCommands[]{CFCCommands.CFC_LOCK, CFCCommands.CFC_UNLOCK, CFCCommands.CFC_LOCK_STATUS}) {
            assertEquals(lock, CFCCommands.fromValue(lock.getValue()));
        }
    }

    @Test
    public void roleChangesFromTheHubSetWhatTheUserMayDo() throws Exception {
        hub.moderatedMode = 1; // first to promote
        hub.presentPicture("Alice");
        join("Carol");
        View present = session.findViewById(R.id.menu_present), lock = session.findViewById(R.id.menu_hub_lock);
        assertEquals(1f, present.getAlpha(), 0);
        // Role 3 makes a user a moderator. With another user moderating, the viewer's present item
        // dims and the lock item hides.
        hub.setRole("Alice", 3); // someone else moderates: a viewer may neither present nor lock
        // Role changes come from the hub asynchronously, so the test polls. An alpha below 1 marks
        // the present item as unavailable.
        waitFor(() -> present.getAlpha() < 1f, 5000);
        assertEquals(View.GONE, lock.getVisibility());
        assertFalse(service.canRequestModeration());
        // Role 2 (presenter) restores the present item but still keeps the lock item hidden.
        hub.setRole("Carol", 2);
        waitFor(() -> present.getAlpha() == 1f, 5000);
        assertEquals(View.GONE, lock.getVisibility());
        hub.setRole("Carol", 3);
        waitFor(() -> lock.getVisibility() == View.VISIBLE, 5000);
        // Each promotion must have produced its own notice.
        assertTrue(notices().containsAll(Arrays.asList("You are now a presenter.", "You are now a moderator.")));
    }

    /**
     * Encodes an all-black RGB image of the given size as JPEG bytes, for use as tile data.
     */
    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }
}
