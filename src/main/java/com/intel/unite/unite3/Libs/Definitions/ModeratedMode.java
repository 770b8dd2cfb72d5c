/*
 * Three moderation modes: unmanaged, self-promoted and strict.
 */
package com.intel.unite.unite3.Libs.Definitions;

public enum ModeratedMode {
    Unmanaged,
    Selfpromoted,
    Strict,
}
