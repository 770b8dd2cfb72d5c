/*
 * GetInstance lazily creates one shared client-ready handler, and FireEvent calls OnClientReady()
 * on each non-null registered listener, ignoring its argument.
 */
package com.intel.unite.Events;

import java.util.Enumeration;

public class OnClientReady extends EventHandlerBase {

	private static OnClientReady instance;

	public interface ListenerOnClientReady
	{
		void OnClientReady();
	};

	public static OnClientReady GetInstance() {
		if (instance == null)
			instance = new OnClientReady();

		return instance;
	}

	@Override
	public void FireEvent(EventArgsBase eventArgs) {
		if (_CurrentListeners != null) {		
			if (_CurrentListeners.isEmpty() == false) {
				  for (Enumeration<Object> e = _CurrentListeners.elements(); e.hasMoreElements();) 
				  {
					  // A listener not implementing ListenerOnClientReady makes this cast throw,
					  // skipping later listeners.
					  ListenerOnClientReady currentListener = (ListenerOnClientReady)e.nextElement();
					  if (currentListener != null)
					  {
						  currentListener.OnClientReady();
			   		  }
			   	  }
			}
		}
	}
}
