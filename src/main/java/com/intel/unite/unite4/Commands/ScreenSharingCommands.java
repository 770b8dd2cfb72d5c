/*
 * Maps each screen-sharing command to its wire number and back. The numbers have gaps, so
 * fromValue uses a SparseArray filled once in the static block and returns null for a gap. For
 * example, 24 gives TAKEOVER_REQUEST and 25 gives null.
 */
package com.intel.unite.unite4.Commands;

import android.util.SparseArray;

public enum ScreenSharingCommands
{
    CAPABILITIES_REQUEST(1),
    CAPABILITIES_RESPONSE(2),
    RFT_DATA_BLOCK_REQUEST(19),
    RFT_DATA_BLOCK_RESPONSE(20),
    SDP_OFFER(17),
    SDP_ANSWER(18),
    START_REQUEST(3),
    START_RESPONSE(4),
    STOP_REQUEST(8),
    NEW_ANNOTATION_STROKE(22),
    RESOLUTION_CHANGE_NOTIFICATION(23),
    TAKEOVER_REQUEST(24),
    TAKEOVER_NOTIFICATION(33),
    ;

    private int value;

    private static final SparseArray<ScreenSharingCommands> valueMap = new SparseArray<>();

    private ScreenSharingCommands(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static ScreenSharingCommands fromValue(int value) {
        return valueMap.get(value);
    }

    static {
        // A repeated number would make the later constant replace the earlier one in the map.
        for (ScreenSharingCommands ObjectCommand: ScreenSharingCommands.values()) {
            valueMap.put(ObjectCommand.getValue(), ObjectCommand);
        }
    }
}
