/*
 * Carries who asked to stop desktop sharing and, in a private field, whose sharing is targeted.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;

import java.util.UUID;

public class OnStopDesktopSharingRequestEventArgs  extends EventArgsBase 
{
	/**
	 * Both IDs stay null.
	 */
	public OnStopDesktopSharingRequestEventArgs()
	{}
	public OnStopDesktopSharingRequestEventArgs(UUID inRequesterId, UUID inTargetId)
	{
	
		RequesterId = inRequesterId;
		TargetId = inTargetId;
	}
	public UUID RequesterId;
	private UUID TargetId;

}
