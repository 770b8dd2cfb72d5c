/*
 * Separates a preview request from a stop-user-confirmation message as bare constants.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum  PreviewRequestType {
    PreviewRequest,
    StopUserConfirmation
}
