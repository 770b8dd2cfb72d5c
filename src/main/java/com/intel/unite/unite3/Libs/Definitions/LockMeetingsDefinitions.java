package com.intel.unite.unite3.Libs.Definitions;

public class LockMeetingsDefinitions {
    /**
     * Authentication state of the user. Use this to determine what to show the user.
     */
    public enum AuthenticationState {
        AuthenticatedAndJoined,
        NotAuthenticated,
        AuthenticatedAndWaitingForResetHub // Note: Waiting for the hub to reset
    }

    public enum HubLockStatus {
        Unlocked,
        Locked
    }
}
