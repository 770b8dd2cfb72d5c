/*
 * Carries the hub user from a setup response in a private final field; the class is
 * package-private.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Models.HubUser;

class OnUserSetupResponseArgs extends EventArgsBase 
{
	private final HubUser User;

    public  OnUserSetupResponseArgs(HubUser inUser)
    {
        User = inUser;
    }
}
