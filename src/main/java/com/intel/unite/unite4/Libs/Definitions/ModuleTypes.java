/*
 * Holds fixed UUIDs for the core, remote-view and screen-sharing modules, parsed once when the
 * class loads.
 */
package com.intel.unite.unite4.Libs.Definitions;

import java.util.UUID;

public class ModuleTypes {
    public static final UUID CORE = UUID.fromString("00000001-0000-0000-0000-000000000000");
    public static final UUID REMOTE_VIEW = UUID.fromString("964767aa-99e7-42ff-bd0b-b2a030eb5658");
    public static final UUID SCREEN_SHARING = UUID.fromString("6e74de91-1458-4793-9110-50dd087e6fcf");
}
