/*
 * Gives four ID kinds fixed integer values (4, 20, 36, 52), spaced 16 apart.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum IdType {
    TARGET_ID(4),
    TARGET_MODULE_ID(20),
    SOURCE_ID(36),
    SOURCE_MODULE_ID(52);

    private final int value;

    IdType(int type) {
        value = type;
    }

    public int getValue()
    {
        return value;
    }
}
