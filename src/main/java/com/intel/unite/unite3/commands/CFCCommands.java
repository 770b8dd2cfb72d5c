/*
 * Names each command id used on the wire and maps ids back to constants. Ids are grouped by their
 * high bits: 0x1000000 onward for ranger lookups, 0x2000000 onward for the viewer, and 0x30000000
 * onward for file transfer. The static block runs after all constants exist and fills a
 * SparseArray from value to constant once. fromValue reads only that table.
 */
package com.intel.unite.unite3.commands;

import android.util.SparseArray;

public enum CFCCommands {
    NOP(0), DISCONNECT(1), DEBUGMESSAGE(2), PROTOCOL_MESSAGE(4),
    CFC_LOCK(5), CFC_UNLOCK(6), CFC_LOCK_STATUS(7), CFC_RESET_HUB(8),
    /* RANGER START */
    RANGER_REGISTER_CAMPFIRE(0x1000000), RANGER_FIND_CAMPFIRE_BY_PIN(0x1000001), RANGER_FIND_CAMPFIRE_BY_PIN_RESPONSE(0x1000002),
    RANGER_FIND_CAMPFIRE_BY_MAC(0x1000003), RANGER_FIND_CAMPFIRE_BY_MAC_RESPONSE(0x1000004),
    /* RANGER END */
    /* VIEWER START */
    CFC_VIEWER_START(0x2000001),
    CFC_VIEWER_STOP(0x2000002),
    CFC_VIEWER_DATA(0x2000003),
    CFC_VIEWER_REQUEST_STOP(0x2000006),
    CFC_VIEWER_RESOLUTIONCHANGE(0x2000007),
    CFC_VIEWER_MOUSE_EVENT(0x2000008),
    CFC_VIEWER_KEYBOARD_EVENT(0x2000009),
    CFC_VIEWER_REQUEST_EXCLUSIVE(0x200000b),
    CFC_VIEWER_DRAW_STROKE(0x200000c),
    CFC_VIEWER_REQUEST_IMAGE(0x200000d),
    CFC_VIEWER_REQUEST_IMAGE_RESPONSE(0x200000e),
    CFC_VIEWER_SEND_CURSOR_POSITION(0x200000F),


    /**
     * 0x2000010 sits in the viewer range, one past CFC_VIEWER_SEND_CURSOR_POSITION at 0x200000F.
     */
    CFC_ECHO_INDEX(0x2000010),

    /* VIEWER END */
    CFC_PROMOTE_ME_TO_MODERATOR_REQUEST(0x3000000),
    CFC_PROMOTE_ME_TO_MODERATOR_RESPONSE(0x3000001),
    CFC_PROMOTE_USER_TO_ROLE_REQUEST(0x3000002),
    CFC_PROMOTE_USER_TO_ROLE_RESPONSE(0x3000003),

    CFC_CONFIG_REQUEST(0x4000000),
    CFC_CONFIG_RESPONSE(0x4000001),
    CFC_AUTH_REQUEST(0x4000002),
    CFC_AUTH_RESPONSE(0x4000003),
    CFC_RECONNECT_REQUEST(0x4000004),
    CFC_RECONNECT_RESPONSE(0x4000005),

    CFC_MESSAGE(0x5000000),

    CFC_PLUGIN_UI_UPDATED(0x8000001),
    CFC_PLUGIN_UI_EVENT(0x8000002),
    /* FILE IO START */
    CFC_FILEIO_STARTFILE(0x30000000),
    CFC_FILEIO_FILEBLOCK(0x30000001),
    CFC_FILEIO_FILEREADY(0x30000002),
    CFC_FILEIO_REQUESTFILE(0x30000003),
    CFC_FILEIO_ABORT(0x30000004),
    /* FILE IO END */


    CFC_CONNECTED_USERS(0x20000001),
    CFC_REQUEST_DROP_USER(0x20000002),
    CFC_USER_SET_ANNOTATION(0x20000003),
    CFC_DROP_MESSAGE(0x20000004),


    CFC_REQUEST_DROP_MEETING(0x40000000),
    CFC_EVENT_MESSAGES(0x40000001);
    private int value;
    /**
     * Keyed by int without boxing; if two constants ever shared a value, put would keep the one
     * declared later.
     */
    private static final SparseArray<CFCCommands> valueMap;

    static {
        SparseArray<CFCCommands> _valueMap = new SparseArray<CFCCommands>();
        CFCCommands[] vals = CFCCommands.values();
        for (int i = 0; i < vals.length; ++i) {
            // values() returns constants in declaration order, so the table is complete once this
            // loop ends.
            _valueMap.put(vals[i].getValue(), vals[i]);
        }
        valueMap = _valueMap;
    }

    CFCCommands(int _value) {
        value = _value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an id with no constant, so callers must check: fromValue(0x4000003) gives
     * CFC_AUTH_RESPONSE, but fromValue(3) gives null.
     */
    public static CFCCommands fromValue(int value) {
        return valueMap.get(value);
    }
}
