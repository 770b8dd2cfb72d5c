/*
 * Lists operating system kinds, with Undefined for an unknown one.
 */
package com.intel.unite.Libs.Definitions;

public enum Os {
    Undefined,
    Windows,
    Mac,
    Ios,
    Android,
    Chrome,
    Linux
}
