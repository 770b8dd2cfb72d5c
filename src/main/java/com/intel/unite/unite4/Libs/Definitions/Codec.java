/*
 * Names three codec options as plain constants, with no attached values or behavior.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum  Codec {
    // Supported codecs
    RFT,
    WEBRTC,
    WEBRTC_TOUCHBACK,
}
