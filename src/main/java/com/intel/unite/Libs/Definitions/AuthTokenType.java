/*
 * Lists which credentials authenticate: PIN, meeting ID, or both.
 */
package com.intel.unite.Libs.Definitions;

public enum AuthTokenType {
    Pin,
    MeetingID,
    PinAndMeetingID;
}
