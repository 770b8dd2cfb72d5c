/*
 * Wraps a CFCTakeoverTokenResponse as the argument for OnTakeoverTokenResponse listeners.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Protocol.CFCTakeoverTokenResponse;

public class OnTakeoverTokenResponseEventArgs extends EventArgsBase 
{
	 public final CFCTakeoverTokenResponse TakeoverToken;
     public  OnTakeoverTokenResponseEventArgs(CFCTakeoverTokenResponse inToken)
     {
    
         // Stored as passed, so it may be null.
         TakeoverToken = inToken;
     }
}
