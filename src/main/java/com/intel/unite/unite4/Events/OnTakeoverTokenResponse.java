/*
 * Delivers a takeover token response: FireEvent casts CmdArgs to OnTakeoverTokenResponseEventArgs
 * and passes it to each listener registered on the single handler GetInstance returns.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnTakeoverTokenResponse extends EventHandlerBase 
{
	private static OnTakeoverTokenResponse instance=null;
	/**
	 * Builds the handler on the first call; every later call gets the same object.
	 */
	public static OnTakeoverTokenResponse GetInstance()
	{
		if(instance==null)
			instance=new OnTakeoverTokenResponse();
		return instance;
	}
		
	public interface ListenerOnTakeoverTokenResponse 
	{
		public void OnTakeoverTokenResponse(OnTakeoverTokenResponseEventArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		if(_CurrentListeners != null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// Null entries are skipped; any other must implement the listener interface or
				// this cast throws.
				ListenerOnTakeoverTokenResponse Listener=(ListenerOnTakeoverTokenResponse )enm.nextElement();
				if(Listener!=null) Listener.OnTakeoverTokenResponse((OnTakeoverTokenResponseEventArgs)CmdArgs);
			}
		}
	}
}
