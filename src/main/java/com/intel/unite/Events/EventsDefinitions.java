/*
 * Keys that EventManager switches on to pick which event handler to subscribe to, unsubscribe from
 * or fire.
 */
package com.intel.unite.Events;

public enum EventsDefinitions {
	OnCommandReceived,
	OnConnectedUserV3,
	OnConfigReceivedV3,
	OnClientReady,
	OnConfigResponse,
	OnConnectedUserV4,
	OnPresentationChange,
	OnConnectionStatusChange,
	OnLockStatusChange,
	OnConnectionChange,
	OnDesktopFrameRequest,
	OnDesktopFrameResponse,
	OnAnnotationFinished,
	/**
	 * No EventManager switch has a case for this key, so using it does nothing.
	 */
	OnUserSetupResponse,
	OnReinitializeApp,
	OnModulesUnload,
	OnModulesReceived,
	OnModuleConfigurationByModuleIDResponse,
	OnModuleMessageReceived,
	OnNetworkChange,
	OnTakeoverTokenResponse,
	OnHubAuthResponse,
	OnHubCapabilitiesResponse,
	OnModeratorTokenReceived,
	OnStartDesktopSharingRequest,
	OnStopDesktopSharingRequest
}
