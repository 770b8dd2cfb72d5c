/*
 * Lists authentication states; fromInt maps a declaration-order index to its state.
 */
package com.intel.unite.Libs.Definitions;

public enum AuthenticationStatus {
    NOT_AUTHENTICATED,
    AUTHENTICATED,
    WAITING_FOR_USER_ACTION,
    UnableToAddMeeting,
    WaitingForResetMeeting,
    DeniedAccess;

    /**
     * An id outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public static AuthenticationStatus fromInt(int id) {
        return AuthenticationStatus.values()[id];
    }
}
