/*
 * Outcomes of starting desktop sharing: Success or one of six failure reasons.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum  StartDesktopSharingResponseStatus
{
    Success,
    FailHubMissingPermissions,
    FailRequesterMissingPermissions,
    FailTargetMissingPermissions,
    FailedToStartPresentation,
    FailHubInternalError,
    FailAlreadyPresenting
}
