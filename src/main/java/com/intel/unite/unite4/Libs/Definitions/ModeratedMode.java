/*
 * Three moderation modes; fromInt maps ordinals 0 to 2 onto them.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum ModeratedMode {
    NONE,
    FIRST_TO_PROMOTE,
    STRICT;

    public static ModeratedMode fromInt(int i) {
        return ModeratedMode.values()[i];
    }
}
