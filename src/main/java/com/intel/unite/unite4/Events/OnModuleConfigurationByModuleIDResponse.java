/*
 * Relays a module configuration looked up by module ID: FireEvent casts CmdArgs to
 * OnModuleConfigurationByModuleIDResponseArgs and gives it to each listener held by the single
 * handler GetInstance returns.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnModuleConfigurationByModuleIDResponse extends EventHandlerBase 
{
	private static OnModuleConfigurationByModuleIDResponse instance=null;
	/**
	 * Shared handler, created on the first call.
	 */
	public static OnModuleConfigurationByModuleIDResponse GetInstance()
	{
		if(instance==null)
			instance=new OnModuleConfigurationByModuleIDResponse();
		return instance;
	}
		
	public interface ListenerOnModuleConfigurationByModuleIDResponse
	{
		public void OnModuleConfigurationByModuleIDResponse(OnModuleConfigurationByModuleIDResponseArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// Every entry receives the same argument object, so a change one listener makes to
				// its mutable isLoaded flag is seen by listeners called after it.
				ListenerOnModuleConfigurationByModuleIDResponse Listener=(ListenerOnModuleConfigurationByModuleIDResponse)enm.nextElement();
				if(Listener!=null) Listener.OnModuleConfigurationByModuleIDResponse((OnModuleConfigurationByModuleIDResponseArgs)CmdArgs);
			}
		}
	}
}
