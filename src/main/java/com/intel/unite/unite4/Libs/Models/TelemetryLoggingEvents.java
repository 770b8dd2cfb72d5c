/*
 * Defines the integer type ids that TelemetryLogging switches on to decide how queued events are
 * summarised and which window they get.
 */
package com.intel.unite.unite4.Libs.Models;

public class TelemetryLoggingEvents {
        public static final int PRESENT_SCREEN = 0;
        public static final int PRESENT_APP = 1;
        public static final int RFT = 2;
        public static final int LINK_CLICK = 7;
        public static final int APP_VERSION = 35;
        public static final int CPU = 20;
        public static final int OS = 19;
        public static final int LANGUAGE = 36;
        public static final int PLUGIN_DEFINED = 39;
}
