/*
 * Carries a module message: the target module ID, a command number and its payload bytes.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;

import java.util.UUID;

public class OnModuleMessageReceivedEventArgs extends EventArgsBase 
{
	public final UUID ModuleId;
	public final int CommandId;
	public final byte[] Data;
	public OnModuleMessageReceivedEventArgs(UUID inModuleId, int inCommandId, byte[] inData)
	{
	    ModuleId = inModuleId;
	    CommandId = inCommandId;
	    // Stored as passed, not copied.
	    Data = inData;
	}		
}
