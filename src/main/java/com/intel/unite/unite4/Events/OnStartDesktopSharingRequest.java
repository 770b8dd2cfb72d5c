/*
 * Forwards a request to start desktop sharing: FireEvent casts CmdArgs to
 * OnStartDesktopSharingRequestEventArgs, which carries no data, and calls every listener
 * registered on the handler GetInstance shares.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnStartDesktopSharingRequest extends EventHandlerBase 
{
	private static OnStartDesktopSharingRequest instance=null;
	/**
	 * The first call creates the handler; later calls return the same instance.
	 */
	public static OnStartDesktopSharingRequest GetInstance()
	{
		if(instance==null)
			instance=new OnStartDesktopSharingRequest();
		return instance;
	}
		
	public interface ListenerOnStartDesktopSharingRequest
	{
		public void OnStartDesktopSharingRequest(OnStartDesktopSharingRequestEventArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// Null entries are skipped; others must implement the interface or the cast
				// throws.
				ListenerOnStartDesktopSharingRequest Listener=(ListenerOnStartDesktopSharingRequest)enm.nextElement();
				if(Listener!=null) Listener.OnStartDesktopSharingRequest((OnStartDesktopSharingRequestEventArgs)CmdArgs);
			}
		}
	}
}
