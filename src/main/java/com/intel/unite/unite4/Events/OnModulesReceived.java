/*
 * Publishes a received module list: FireEvent casts CmdArgs to OnModulesReceivedEventArgs and
 * calls each listener registered on the one shared handler.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnModulesReceived extends EventHandlerBase 
{
	private static OnModulesReceived instance=null;
	/**
	 * Creates the handler on first use and returns the same one afterwards.
	 */
	public static OnModulesReceived GetInstance()
	{
		if(instance==null)
			instance=new OnModulesReceived();
		return instance;
	}
		
	public interface ListenerOnModulesReceived
	{
		public void OnModulesReceived(OnModulesReceivedEventArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// A wrong entry type throws ClassCastException; null entries are skipped.
				ListenerOnModulesReceived Listener=(ListenerOnModulesReceived)enm.nextElement();
				if(Listener!=null) Listener.OnModulesReceived((OnModulesReceivedEventArgs)CmdArgs);
			}
		}
	}
}
