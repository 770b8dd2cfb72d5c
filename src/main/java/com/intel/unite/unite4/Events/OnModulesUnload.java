/*
 * Tells listeners a module should be unloaded: FireEvent gives each registered
 * ListenerOnModulesUnload the same OnModulesUnloadArgs, via the single handler GetInstance
 * returns.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnModulesUnload extends EventHandlerBase 
{
	private static OnModulesUnload instance=null;
	public static OnModulesUnload GetInstance()
	{
		if(instance==null)
			instance=new OnModulesUnload();
		return instance;
	}
		
	public interface ListenerOnModulesUnload
	{
		public void OnModulesUnload(OnModulesUnloadArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		// An absent or empty listener collection turns the call into a no-op.
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// Non-null entries must implement the interface, or this cast throws.
				ListenerOnModulesUnload Listener=(ListenerOnModulesUnload)enm.nextElement();
				if(Listener!=null) Listener.OnModulesUnload((OnModulesUnloadArgs)CmdArgs);
			}
		}
	}
}
