/*
 * Two pairing modes, ENHANCED and LEGACY, held as plain enum constants.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum RangerPairingMode {
    ENHANCED,
    LEGACY
}
