/*
 * Gives each drop-user reason a fixed integer code, and resolves codes back to constants through a
 * lookup table filled once at class load.
 */
package com.intel.unite.unite4.Libs.Definitions;

import android.util.SparseArray;

public enum DropUserRequestReason {
    DROP_USER(0),
    END_SESSION(1),
    RESET_SESSION(2);

    private static final SparseArray<DropUserRequestReason> valueMap = new SparseArray<>();

    static {
        for (DropUserRequestReason type : DropUserRequestReason.values()) {
            valueMap.put(type.getValue(), type);
        }
    }

    private int value;

    DropUserRequestReason(int val) {
        value = val;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * SparseArray.get returns null for a missing key, so any code other than 0, 1 or 2 yields
     * null.
     */
    public static DropUserRequestReason fromValue(int type) {
        return valueMap.get(type);
    }
}
