/*
 * Outcomes of stopping desktop sharing: Success or one of five failures.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum  StopDesktopSharingResponseStatus
{
    Success,
    FailHubMissingPermissions,
    FailRequesterMissingPermissions,
    FailTargetMissingPermissions,
    FailedToStopPresentation,
    FailHubInternalError
}
