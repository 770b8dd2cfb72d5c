/*
 * Tells full, partial and thumbnail frames apart as bare constants.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum FrameType {
    FULL,
    PARTIAL,
    THUMBNAIL
}
