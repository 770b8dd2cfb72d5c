/*
 * Holds one module's configuration with a flag telling whether it is loaded.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Models.HubModule;

public class OnModuleConfigurationByModuleIDResponseArgs extends EventArgsBase 
{
    public final HubModule module;
    /**
     * Unlike module, this flag can be reassigned after construction.
     */
    public boolean isLoaded;

    public OnModuleConfigurationByModuleIDResponseArgs(HubModule newMod,boolean isLoaded)
    {
        module = newMod;
        this.isLoaded = isLoaded;
    }

  
}
