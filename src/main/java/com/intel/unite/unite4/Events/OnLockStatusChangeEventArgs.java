/*
 * Carries the hub lock state as a string, fixed at construction.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;

public class OnLockStatusChangeEventArgs extends EventArgsBase 
{
	public final String HubLocked;
	public  OnLockStatusChangeEventArgs(String hubLocked)
	{
		HubLocked = hubLocked;
	}
	
}
