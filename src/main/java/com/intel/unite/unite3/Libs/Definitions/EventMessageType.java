/*
 * Holds a single event message kind, whose ordinal is zero.
 */
package com.intel.unite.unite3.Libs.Definitions;

public enum EventMessageType {
   HubWasAddedToMeeting,      //0
}
