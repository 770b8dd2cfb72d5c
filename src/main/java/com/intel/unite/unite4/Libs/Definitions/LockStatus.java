/*
 * Two lock states, with ordinal-based parsing and fixed text and integer forms.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum LockStatus {
    UNLOCKED,
    LOCKED;

    /**
     * Indexes by ordinal, so 0 gives UNLOCKED, 1 gives LOCKED, and anything else throws
     * ArrayIndexOutOfBoundsException.
     */
    public static LockStatus fromInt(int i) {
        return LockStatus.values()[i];
    }

    public String ToString() {
        switch (this) {
            case UNLOCKED: return "Unlocked";
            case LOCKED: return "Locked";
        }
        return null;
    }

    public Integer ToInteger() {
        switch (this) {
            case UNLOCKED: return 0;
            case LOCKED: return 1;
        }
        return null;
    }
}
