/*
 * Carries a private network name plus public CommandId and Data fields.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;

public class OnNetworkChangeEventArgs extends EventArgsBase 
{
	public int CommandId;
	public byte[] Data;
	 private final String NetworkName;
	/**
	 * CommandId stays 0 and Data null unless set after construction.
	 */
	public OnNetworkChangeEventArgs(String networkName)
	{
		NetworkName = networkName;

	}	
}
