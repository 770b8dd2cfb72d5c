/*
 * Forwards a request to stop desktop sharing: the shared handler from GetInstance casts CmdArgs to
 * OnStopDesktopSharingRequestEventArgs and gives it to every non-null registered listener.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnStopDesktopSharingRequest extends EventHandlerBase 
{
	private static OnStopDesktopSharingRequest instance=null;
	/**
	 * Created lazily on the first call, then reused.
	 */
	public static OnStopDesktopSharingRequest GetInstance()
	{
		if(instance==null)
			instance=new OnStopDesktopSharingRequest();
		return instance;
	}
		
	public interface ListenerOnStopDesktopSharingRequest
	{
		public void OnStopDesktopSharingRequest(OnStopDesktopSharingRequestEventArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		// Returns without action when there are no listeners.
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// An entry not implementing ListenerOnStopDesktopSharingRequest makes this cast
				// throw.
				ListenerOnStopDesktopSharingRequest Listener=(ListenerOnStopDesktopSharingRequest)enm.nextElement();
				if(Listener!=null) Listener.OnStopDesktopSharingRequest((OnStopDesktopSharingRequestEventArgs)CmdArgs);
			}
		}
	}
}
