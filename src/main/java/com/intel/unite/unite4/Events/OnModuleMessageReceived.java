/*
 * Dispatches a message addressed to a module: the single handler from GetInstance passes one
 * OnModuleMessageReceivedEventArgs to every non-null listener in the inherited collection.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnModuleMessageReceived extends EventHandlerBase 
{
	private static OnModuleMessageReceived instance=null;
	public static OnModuleMessageReceived GetInstance()
	{
		if(instance==null)
			instance=new OnModuleMessageReceived();
		return instance;
	}
		
	public interface ListenerOnModuleMessageReceived
	{
		public void OnModuleMessageReceived(OnModuleMessageReceivedEventArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		// With no listener collection, or an empty one, the message is dropped here.
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// Each entry must implement ListenerOnModuleMessageReceived or the cast throws.
				ListenerOnModuleMessageReceived Listener=(ListenerOnModuleMessageReceived)enm.nextElement();
				if(Listener!=null) Listener.OnModuleMessageReceived((OnModuleMessageReceivedEventArgs)CmdArgs);
			}
		}
	}
}
