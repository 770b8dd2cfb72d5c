/*
 * Signals receipt of a moderator token: FireEvent calls each registered
 * ListenerOnModeratorTokenReceived with no arguments, so whatever CmdArgs holds is ignored.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnModeratorTokenReceived extends EventHandlerBase 
{
	private static OnModeratorTokenReceived instance=null;
	/**
	 * Lazily builds one shared handler that later calls reuse.
	 */
	public static OnModeratorTokenReceived GetInstance()
	{
		if(instance==null)
			instance=new OnModeratorTokenReceived();
		return instance;
	}
		
	public interface ListenerOnModeratorTokenReceived
	{
		public void OnModeratorTokenReceived();
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// Entries that do not implement the interface make this cast throw; null entries
				// are skipped.
				ListenerOnModeratorTokenReceived Listener=(ListenerOnModeratorTokenReceived)enm.nextElement();
				if(Listener!=null) Listener.OnModeratorTokenReceived();
			}
		}
	}
}
