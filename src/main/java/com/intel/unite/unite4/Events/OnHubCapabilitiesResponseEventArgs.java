/*
 * Argument type for the capabilities response event; it carries no fields.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;

public class OnHubCapabilitiesResponseEventArgs extends EventArgsBase 
{

}
