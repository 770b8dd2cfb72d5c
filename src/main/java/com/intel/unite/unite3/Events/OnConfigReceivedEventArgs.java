/*
 * Marks that a configuration arrived; it carries no data.
 */
package com.intel.unite.unite3.Events;

import com.intel.unite.Events.EventArgsBase;

public class OnConfigReceivedEventArgs extends EventArgsBase {
	public OnConfigReceivedEventArgs() {

	}
}
