/*
 * Carries the list of hub modules received, kept as the same ArrayList reference passed in.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Models.HubModule;

import java.util.ArrayList;

public class OnModulesReceivedEventArgs extends EventArgsBase 
{
	/**
	 * Only the reference is final; the list contents stay mutable.
	 */
	public final ArrayList<HubModule> moduleList;
	public OnModulesReceivedEventArgs(ArrayList<HubModule> inModuleList)
	{
		moduleList = inModuleList;
	}
	
}
