/*
 * Selects no presenter or one of two presenter kinds.
 */
package com.intel.unite.unite3.Libs.Definitions;

public enum PresenterType {
    None,
    RFT,
    WebRTC
}
