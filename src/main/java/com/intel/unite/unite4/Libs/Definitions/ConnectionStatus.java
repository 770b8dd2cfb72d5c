/*
 * Grades connection quality in four levels, from GOOD down to NONE.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum ConnectionStatus {
    GOOD,
    MODERATE,
    POOR,
    NONE
}
