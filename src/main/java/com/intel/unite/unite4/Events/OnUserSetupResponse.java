/*
 * Reports a user setup response: the shared handler from GetInstance casts CmdArgs to
 * OnUserSetupResponseArgs and passes it to every non-null registered listener.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnUserSetupResponse extends EventHandlerBase 
{
	private static OnUserSetupResponse instance=null;
	public static OnUserSetupResponse GetInstance()
	{
		if(instance==null)
			instance=new OnUserSetupResponse();
		return instance;
	}
		
	/**
	 * Package-private, so only classes in this package can implement it.
	 */
	interface ListenerOnUserSetupResponse 
	{
		public void OnUserSetupResponse(OnUserSetupResponseArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		// With no listeners the call is a no-op.
		if(_CurrentListeners != null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				ListenerOnUserSetupResponse Listener=(ListenerOnUserSetupResponse )enm.nextElement();
				if(Listener!=null) Listener.OnUserSetupResponse((OnUserSetupResponseArgs)CmdArgs);
			}
		}
	}
}
