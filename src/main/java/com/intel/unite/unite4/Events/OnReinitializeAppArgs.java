/*
 * Names the hub module to reinitialize; the reference is fixed at construction.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Models.HubModule;

public  class OnReinitializeAppArgs extends EventArgsBase 
{
    public final HubModule toInitialize;

    public OnReinitializeAppArgs(HubModule module) 
    {
        toInitialize = module;
    }	
}
