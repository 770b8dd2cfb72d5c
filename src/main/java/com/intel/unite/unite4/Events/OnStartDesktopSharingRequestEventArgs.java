/*
 * Argument type for a start desktop sharing request; it has no fields.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;

public class OnStartDesktopSharingRequestEventArgs extends EventArgsBase 
{

}
