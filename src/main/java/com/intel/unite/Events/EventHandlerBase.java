/*
 * Base for event handlers: keeps a lazily created, duplicate-free list of listener objects that
 * subclasses walk in their FireEvent override, while the base FireEvent does nothing.
 */
package com.intel.unite.Events;

import java.util.Vector;

public abstract class EventHandlerBase {
	protected Vector<Object> _CurrentListeners;

	public void AddListener(Object listener) {
		if (_CurrentListeners == null)
			_CurrentListeners = new Vector<Object>();
		if (_CurrentListeners != null) {
			if (_CurrentListeners.contains(listener) == false) {
				_CurrentListeners.addElement(listener);
			}
		}
	}

	public void RemoveListener(Object listener) {
		if (_CurrentListeners != null) {
			_CurrentListeners.remove(listener);
		}
	}

	public void FireEvent(EventArgsBase eventArgs) {

	}

}
