/*
 * Two verification providers, EMAIL and ACTIVE_DIRECTORY, with no attached data.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum VerificationProvider {
    EMAIL,
    ACTIVE_DIRECTORY
}
