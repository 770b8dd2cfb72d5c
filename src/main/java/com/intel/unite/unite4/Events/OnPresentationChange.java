/*
 * Announces presentation changes: FireEvent passes one OnPresentationChangeEventArgs, cast from
 * CmdArgs, to each listener registered on the shared handler GetInstance returns.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnPresentationChange extends EventHandlerBase 
{
	private static OnPresentationChange instance=null;
	public static OnPresentationChange GetInstance()
	{
		if(instance==null)
			instance=new OnPresentationChange();
		return instance;
	}
		
	public interface ListenerOnPresentationChange
	{
		public void OnPresentationChange(OnPresentationChangeEventArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		// With no listeners nothing happens.
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// A registered object lacking the listener interface throws here; null entries are
				// passed over.
				ListenerOnPresentationChange Listener=(ListenerOnPresentationChange)enm.nextElement();
				if(Listener!=null) Listener.OnPresentationChange((OnPresentationChangeEventArgs)CmdArgs);
			}
		}
	}
}
