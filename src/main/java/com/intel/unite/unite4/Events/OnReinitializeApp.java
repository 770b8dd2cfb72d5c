/*
 * Asks listeners to reinitialize an app: the single handler from GetInstance casts CmdArgs to
 * OnReinitializeAppArgs and hands it to every non-null registered listener.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnReinitializeApp extends EventHandlerBase 
{
	private static OnReinitializeApp instance=null;
	/**
	 * Lazily created once and reused on every later call.
	 */
	public static OnReinitializeApp GetInstance()
	{
		if(instance==null)
			instance=new OnReinitializeApp();
		return instance;
	}
		
	public interface ListenerOnReinitializeApp
	{
		public void OnReinitializeApp(OnReinitializeAppArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// Entries must implement ListenerOnReinitializeApp, or the cast throws.
				ListenerOnReinitializeApp Listener=(ListenerOnReinitializeApp)enm.nextElement();
				if(Listener!=null) Listener.OnReinitializeApp((OnReinitializeAppArgs)CmdArgs);
			}
		}
	}
}
