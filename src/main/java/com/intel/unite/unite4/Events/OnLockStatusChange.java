/*
 * Notifies listeners of a lock status change: the shared handler from GetInstance passes one
 * OnLockStatusChangeEventArgs to every non-null entry in the inherited listener collection.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.Events.EventHandlerBase;

import java.util.Enumeration;

public class OnLockStatusChange extends EventHandlerBase 
{
	private static OnLockStatusChange instance=null;
	public static OnLockStatusChange GetInstance()
	{
		if(instance==null)
			instance=new OnLockStatusChange();
		return instance;
	}
		
	public interface ListenerOnLockStatusChange
	{
		public void OnLockStatusChange(OnLockStatusChangeEventArgs e);
	}
	@Override
	public void FireEvent(EventArgsBase CmdArgs)
	{
		// A missing or empty collection makes the call a no-op.
		if(_CurrentListeners!=null && !_CurrentListeners.isEmpty())
		{
			Enumeration<Object> enm = _CurrentListeners.elements();
			while(enm.hasMoreElements())
			{
				// A non-matching entry throws ClassCastException; a CmdArgs of another type fails
				// the cast on the next line.
				ListenerOnLockStatusChange Listener=(ListenerOnLockStatusChange)enm.nextElement();
				if(Listener!=null) Listener.OnLockStatusChange((OnLockStatusChangeEventArgs)CmdArgs);
			}
		}
	}
}
