/*
 * Routes subscribe, unsubscribe and fire requests from an EventsDefinitions key to the handler
 * object that the matching event class's GetInstance() returns, so callers never name handler
 * classes directly. A listener added through SubscribeToEvent is reached by FireEvent only because
 * both switches resolve a key through the same GetInstance() call, so the three switches must stay
 * in step when a key is added. Keys with no case, such as OnUserSetupResponse, fall through each
 * switch silently. The V3 and V4 connected-user keys map to handler classes in the unite3 and
 * unite4 packages respectively.
 */
package com.intel.unite.Events;

import com.intel.unite.unite3.Events.OnCommandReceived;
import com.intel.unite.unite3.Events.OnConfigReceived;
import com.intel.unite.unite3.Events.OnConnectedUser;
import com.intel.unite.unite4.Events.OnAnnotationFinished;
import com.intel.unite.unite4.Events.OnConfigResponse;
import com.intel.unite.unite4.Events.OnConnectionChange;
import com.intel.unite.unite4.Events.OnConnectionStatusChange;
import com.intel.unite.unite4.Events.OnDesktopFrameRequest;
import com.intel.unite.unite4.Events.OnDesktopFrameResponse;
import com.intel.unite.unite4.Events.OnHubAuthResponse;
import com.intel.unite.unite4.Events.OnHubCapabilitiesResponse;
import com.intel.unite.unite4.Events.OnLockStatusChange;
import com.intel.unite.unite4.Events.OnModeratorTokenReceived;
import com.intel.unite.unite4.Events.OnModuleConfigurationByModuleIDResponse;
import com.intel.unite.unite4.Events.OnModuleMessageReceived;
import com.intel.unite.unite4.Events.OnModulesReceived;
import com.intel.unite.unite4.Events.OnModulesUnload;
import com.intel.unite.unite4.Events.OnNetworkChange;
import com.intel.unite.unite4.Events.OnPresentationChange;
import com.intel.unite.unite4.Events.OnReinitializeApp;
import com.intel.unite.unite4.Events.OnStartDesktopSharingRequest;
import com.intel.unite.unite4.Events.OnStopDesktopSharingRequest;
import com.intel.unite.unite4.Events.OnTakeoverTokenResponse;

public class EventManager 
{
	/**
	 * Returns a handler only for OnCommandReceived; every other key, including the ones
	 * SubscribeToEvent handles, yields null, so callers must null-check the result.
	 */
	public static EventHandlerBase GetEventHandler(EventsDefinitions eventKey) 
	{
		if (eventKey == EventsDefinitions.OnCommandReceived) 
		{
			return OnCommandReceived.GetInstance();
		}
		
		return null;
	}
	
	/**
	 * Registers listener with the key's handler, whose AddListener ignores an object already
	 * present, so repeated calls with the same listener register it once. The listener must match
	 * what the handler casts to when firing: for OnClientReady, one that does not implement
	 * ListenerOnClientReady makes FireEvent throw ClassCastException.
	 */
	public static void SubscribeToEvent (EventsDefinitions eventKey,Object listener) 
	{
		// A null eventKey throws NullPointerException here, as any switch on a null enum does;
		// keys without a case leave the call a no-op.
		switch (eventKey) 
		{
			case OnConfigResponse:
		         OnConfigResponse.GetInstance().AddListener(listener);
		         break;
			case OnCommandReceived:
				 OnCommandReceived.GetInstance().AddListener(listener);
		         break;
			// The unqualified OnConfigReceived and OnConnectedUser names resolve to the unite3
			// imports, which is what the V3 keys need.
			case OnConfigReceivedV3:
			     OnConfigReceived.GetInstance().AddListener(listener);
			     break;
			case OnConnectedUserV3:
			     OnConnectedUser.GetInstance().AddListener(listener);
			     break;
			// The unite4 OnConnectedUser is written fully qualified because its simple name is
			// already taken by the unite3 import.
			case OnConnectedUserV4:
				     com.intel.unite.unite4.Events.OnConnectedUser.GetInstance().AddListener(listener);
				     break;
			// OnClientReady lives in this package, so it needs no import.
			case OnClientReady:
			     OnClientReady.GetInstance().AddListener(listener);
			     break;
			case OnPresentationChange:
			     OnPresentationChange.GetInstance().AddListener(listener);
			     break;
			case OnModuleConfigurationByModuleIDResponse:
				 OnModuleConfigurationByModuleIDResponse.GetInstance().AddListener(listener);
			     break;
			case OnConnectionStatusChange:
				 OnConnectionStatusChange.GetInstance().AddListener(listener);	
				 break;
			case OnDesktopFrameResponse:
				 OnDesktopFrameResponse.GetInstance().AddListener(listener);	 
				 break;
			case OnDesktopFrameRequest:
				 OnDesktopFrameRequest.GetInstance().AddListener(listener);	
				 break;
			case OnLockStatusChange:
				 OnLockStatusChange.GetInstance().AddListener(listener);	
				 break;
			case OnConnectionChange:
				 OnConnectionChange.GetInstance().AddListener(listener);	
				 break;
			case OnAnnotationFinished:
				 OnAnnotationFinished.GetInstance().AddListener(listener);	 
				 break;
			case OnModulesReceived:
				 OnModulesReceived.GetInstance().AddListener(listener);
				 break;
			case OnReinitializeApp:
				 OnReinitializeApp.GetInstance().AddListener(listener);
				 break;
			case OnModulesUnload:
				 OnModulesUnload.GetInstance().AddListener(listener);
				 break;
			case OnModuleMessageReceived:
				 OnModuleMessageReceived.GetInstance().AddListener(listener);
				 break;
			case OnNetworkChange:
				 OnNetworkChange.GetInstance().AddListener(listener);
				 break;
			case OnTakeoverTokenResponse:
				 OnTakeoverTokenResponse.GetInstance().AddListener(listener);
				 break;
			case OnHubAuthResponse:
				 OnHubAuthResponse.GetInstance().AddListener(listener);
				 break;
			case OnHubCapabilitiesResponse:
				 OnHubCapabilitiesResponse.GetInstance().AddListener(listener);
				 break;
			case OnModeratorTokenReceived:
				 OnModeratorTokenReceived.GetInstance().AddListener(listener);
				 break;
			case OnStartDesktopSharingRequest:
				 OnStartDesktopSharingRequest.GetInstance().AddListener(listener);
				 break;
			case OnStopDesktopSharingRequest:
				 OnStopDesktopSharingRequest.GetInstance().AddListener(listener);
				 break;
		}
	}
	
	/**
	 * Removes listener from the key's handler. Because AddListener prevents duplicates, one
	 * RemoveListener call fully unregisters it; removing a listener that was never added, or
	 * before the handler has any listeners, changes nothing.
	 */
	public static void UnsubscribeToEvent(EventsDefinitions eventKey,Object listener) 
	{
		// Cases must mirror SubscribeToEvent's; a key present there but missing here would leave
		// its listeners impossible to remove through this class.
		switch (eventKey) 
		{
			case OnConfigResponse:
		         OnConfigResponse.GetInstance().RemoveListener(listener);
		         break;
			case OnCommandReceived:
				 OnCommandReceived.GetInstance().RemoveListener(listener);
		         break;
			case OnConfigReceivedV3:
			     OnConfigReceived.GetInstance().RemoveListener(listener);
			     break;
			case OnConnectedUserV3:
			     OnConnectedUser.GetInstance().RemoveListener(listener);
			     break;
			// Same fully qualified unite4 class as in SubscribeToEvent, so V4 subscribers are
			// removed from the handler they were added to.
			case OnConnectedUserV4:
			     com.intel.unite.unite4.Events.OnConnectedUser.GetInstance().RemoveListener(listener);
			     break;
			case OnClientReady:
			     OnClientReady.GetInstance().RemoveListener(listener);
			     break;
			case OnPresentationChange:
				 OnPresentationChange.GetInstance().RemoveListener(listener);
				 break;
			case OnModuleConfigurationByModuleIDResponse:
				 OnModuleConfigurationByModuleIDResponse.GetInstance().RemoveListener(listener);
				 break;
			case OnConnectionStatusChange:
				 OnConnectionStatusChange.GetInstance().RemoveListener(listener);
				 break;
			case OnDesktopFrameResponse:
				 OnDesktopFrameResponse.GetInstance().RemoveListener(listener);
				 break;
			case OnDesktopFrameRequest:
				 OnDesktopFrameRequest.GetInstance().RemoveListener(listener);
				 break;
			case OnLockStatusChange:
				 OnLockStatusChange.GetInstance().RemoveListener(listener);	
				 break;
			case OnConnectionChange:
				 OnConnectionChange.GetInstance().RemoveListener(listener);	
				 break;
			case OnAnnotationFinished:
				 OnAnnotationFinished.GetInstance().RemoveListener(listener);
				 break;
			case OnModulesReceived:
				 OnModulesReceived.GetInstance().RemoveListener(listener);
				 break;
			case OnReinitializeApp:
				 OnReinitializeApp.GetInstance().RemoveListener(listener);
				 break;
			case OnModulesUnload:
				 OnModulesUnload.GetInstance().RemoveListener(listener);
				 break;
			case OnModuleMessageReceived:
				 OnModuleMessageReceived.GetInstance().RemoveListener(listener);
				 break;
			case OnNetworkChange:
				 OnNetworkChange.GetInstance().RemoveListener(listener);
				 break;
			case OnTakeoverTokenResponse:
				 OnTakeoverTokenResponse.GetInstance().RemoveListener(listener);
				 break;
			case OnHubAuthResponse:
				 OnHubAuthResponse.GetInstance().RemoveListener(listener);
				 break;
			case OnHubCapabilitiesResponse:
				 OnHubCapabilitiesResponse.GetInstance().RemoveListener(listener);
				 break;
			case OnModeratorTokenReceived:
				 OnModeratorTokenReceived.GetInstance().RemoveListener(listener);
				 break;
			case OnStartDesktopSharingRequest:
				 OnStartDesktopSharingRequest.GetInstance().RemoveListener(listener);
				 break;
			case OnStopDesktopSharingRequest:
				 OnStopDesktopSharingRequest.GetInstance().RemoveListener(listener);
				 break;
		}
	}
	
	/**
	 * Hands eventArgs to the key's handler, which delivers it to its current listeners and decides
	 * how to read it. A key with no case, or a handler that keeps the empty base FireEvent, does
	 * nothing; for OnClientReady, a handler with no listeners also does nothing.
	 */
	public static void FireEvent(EventsDefinitions eventKey,EventArgsBase eventArgs) 
	{
		// As in the other switches, a null key throws NullPointerException and an unlisted key is
		// ignored; the case order differs from SubscribeToEvent but has no effect since each case
		// breaks.
		switch (eventKey) 
		{
			case OnCommandReceived:
				OnCommandReceived.GetInstance().FireEvent(eventArgs);
				break;
			case OnConfigReceivedV3:
				OnConfigReceived.GetInstance().FireEvent(eventArgs);
				break;
			case OnConfigResponse:
				OnConfigResponse.GetInstance().FireEvent(eventArgs);
				break;
			case OnConnectedUserV3:
				OnConnectedUser.GetInstance().FireEvent(eventArgs);
				break;
			// V4 connected-user events reach only listeners subscribed under OnConnectedUserV4,
			// not V3 ones, because the two keys resolve to different handler classes.
			case OnConnectedUserV4:
				com.intel.unite.unite4.Events.OnConnectedUser.GetInstance().FireEvent(eventArgs);
				break;
			// eventArgs is dropped and null passed, since ListenerOnClientReady's callback takes
			// no arguments and OnClientReady.FireEvent never reads its parameter.
			case OnClientReady:
				OnClientReady.GetInstance().FireEvent(null);
				break;
			case OnPresentationChange:
				OnPresentationChange.GetInstance().FireEvent(eventArgs);
				break;
			case OnModuleConfigurationByModuleIDResponse:
				OnModuleConfigurationByModuleIDResponse.GetInstance().FireEvent(eventArgs);
				break;
			case OnConnectionStatusChange:
				OnConnectionStatusChange.GetInstance().FireEvent(eventArgs);
				break;
			case OnDesktopFrameResponse:
				OnDesktopFrameResponse.GetInstance().FireEvent(eventArgs);
				break;
			case OnDesktopFrameRequest:
				OnDesktopFrameRequest.GetInstance().FireEvent(eventArgs);
				break;
			case OnLockStatusChange:
				OnLockStatusChange.GetInstance().FireEvent(eventArgs);
				break;
			case OnConnectionChange:
				OnConnectionChange.GetInstance().FireEvent(eventArgs);
				break;
			case OnAnnotationFinished:
				OnAnnotationFinished.GetInstance().FireEvent(eventArgs);
				break;
			case OnModulesReceived:
				OnModulesReceived.GetInstance().FireEvent(eventArgs);
				break;
			case OnReinitializeApp:
				OnReinitializeApp.GetInstance().FireEvent(eventArgs);
				break;
			case OnModulesUnload:
				OnModulesUnload.GetInstance().FireEvent(eventArgs);
				break;
			case OnModuleMessageReceived:
				OnModuleMessageReceived.GetInstance().FireEvent(eventArgs);
				break;
			case OnNetworkChange:
				OnNetworkChange.GetInstance().FireEvent(eventArgs);
				break;
			case OnTakeoverTokenResponse:
				OnTakeoverTokenResponse.GetInstance().FireEvent(eventArgs);
				break;
			case OnHubAuthResponse:
				OnHubAuthResponse.GetInstance().FireEvent(eventArgs);
				break;
			case OnHubCapabilitiesResponse:
				OnHubCapabilitiesResponse.GetInstance().FireEvent(eventArgs);
				break;
			case OnModeratorTokenReceived:
				OnModeratorTokenReceived.GetInstance().FireEvent(eventArgs);
				break;
			case OnStartDesktopSharingRequest:
				OnStartDesktopSharingRequest.GetInstance().FireEvent(eventArgs);
				break;
			case OnStopDesktopSharingRequest:
				OnStopDesktopSharingRequest.GetInstance().FireEvent(eventArgs);
				break;
		}
	}

}
