/*
 * Names the module to unload by its UUID, fixed at construction.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;

import java.util.UUID;

public class OnModulesUnloadArgs extends EventArgsBase 
{
	public final UUID toUnload;

    public OnModulesUnloadArgs(UUID moduleId) 
    {
        toUnload = moduleId;
    }
}
