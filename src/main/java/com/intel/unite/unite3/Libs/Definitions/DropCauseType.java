/*
 * Lists the causes by which a drop can be classified.
 */
package com.intel.unite.unite3.Libs.Definitions;

public enum DropCauseType {
    
    Uknown,
    HubInLockedMeeting,
    FailHubReset,
    FailAddMeeting,
    HubResetTimeout
}
