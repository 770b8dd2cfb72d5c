/*
 * Marks a presentation change as ADDED, REMOVED or a whole LIST.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum PresentationChangeType
{
    ADDED,
    REMOVED,
    LIST
}
