/*
 * Outcomes of a preview request: success, waiting for user confirmation, or one of seven failures.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum  PreviewResponseStatus {
    Success,
    WaitingForUserConfirmation,
    FailedUserDeniedPreview,
    FailHubMissingPermissions,
    FailRequesterMissingPermissions,
    FailTargetMissingPermissions,
    FailedToGetFrame,
    FailHubInternalError,
    FailAlreadyPresenting
}
