/*
 * Broadcasts a network change: the shared handler from GetInstance casts CmdArgs to
 * OnNetworkChangeEventArgs and calls every non-null registered listener with it.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnNetworkChange extends EventHandlerBase 
{
	private static OnNetworkChange instance=null;
	/**
	 * Built on the first call; every caller after that gets the same handler.
	 */
	public static OnNetworkChange GetInstance()
	{
		if(instance==null)
			instance=new OnNetworkChange();
		return instance;
	}
		
	public interface ListenerOnNetworkChange
	{
		public void OnNetworkChange(OnNetworkChangeEventArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// Fails with ClassCastException if an entry does not implement
				// ListenerOnNetworkChange.
				ListenerOnNetworkChange Listener=(ListenerOnNetworkChange)enm.nextElement();
				if(Listener!=null) Listener.OnNetworkChange((OnNetworkChangeEventArgs)CmdArgs);
			}
		}
	}
}
