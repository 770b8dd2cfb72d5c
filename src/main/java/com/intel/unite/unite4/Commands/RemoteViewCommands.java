/*
 * Maps each remote-view command to its wire number and back. For example, fromValue(3) gives
 * PRESENTATION_STARTED and fromValue(9) gives null.
 */
package com.intel.unite.unite4.Commands;

import android.util.SparseArray;

public enum RemoteViewCommands
{
    GET_ALL_PRESENTATIONS_REQUEST(1),
    GET_ALL_PRESENTATIONS_RESPONSE(2),
    SEND_ANNOTATION(8),
    GET_FRAME_RESPONSE(7),
    GET_FRAME_REQUEST(6),
    PRESENTATION_STOPPED(5),
    PRESENTATION_UPDATED(4),
    PRESENTATION_STARTED(3);

    private int value;

    /**
     * This field is declared before the static block, so it already exists when the block fills
     * it. The numbers must stay distinct, or a later constant would overwrite an earlier one.
     */
    private static final SparseArray<RemoteViewCommands> valueMap = new SparseArray<>();


    private RemoteViewCommands(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static RemoteViewCommands fromValue(int value) {
        return valueMap.get(value);
    }

    static {
        for (RemoteViewCommands cmd: RemoteViewCommands.values()) {
            valueMap.put(cmd.getValue(), cmd);
        }
    }

}
