/*
 * Fans a hub capabilities response out to listeners: GetInstance supplies one shared handler, and
 * FireEvent casts the argument and hands it to each entry in the inherited _CurrentListeners.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnHubCapabilitiesResponse extends EventHandlerBase 
{
	private static OnHubCapabilitiesResponse instance=null;
	/**
	 * Created on the first call, then the same object is returned.
	 */
	public static OnHubCapabilitiesResponse GetInstance()
	{
		if(instance==null)
			instance=new OnHubCapabilitiesResponse();
		return instance;
	}
		
	public interface ListenerOnHubCapabilitiesResponse
	{
		public void OnHubCapabilitiesResponse(OnHubCapabilitiesResponseEventArgs Response);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// Entries must implement the listener interface or this cast throws; null entries
				// are skipped.
				ListenerOnHubCapabilitiesResponse Listener=(ListenerOnHubCapabilitiesResponse)enm.nextElement();
				if(Listener!=null) Listener.OnHubCapabilitiesResponse((OnHubCapabilitiesResponseEventArgs) CmdArgs);
			}
		}
	}
}
