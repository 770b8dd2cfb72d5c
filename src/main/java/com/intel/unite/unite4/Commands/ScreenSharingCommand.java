/*
 * Base for screen-sharing commands, presetting high priority, the all-f target id and one module
 * id as both source and target.
 */
package com.intel.unite.unite4.Commands;

public abstract class ScreenSharingCommand extends CFCCommand
{
    protected ScreenSharingCommand() {
        Priority = CommandPriority.HIGH;
        TargetId = createProperUUID("ffffffff-ffff-ffff-ffff-ffffffffffff");

        TargetModuleId = createProperUUID("6e74de91-1458-4793-9110-50dd087e6fcf");
        SourceModuleId = createProperUUID("6e74de91-1458-4793-9110-50dd087e6fcf");
    }
}
