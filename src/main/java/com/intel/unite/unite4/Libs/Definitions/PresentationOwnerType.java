/*
 * Says who owns a presentation: a client, the hub, or UNKNOWN.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum PresentationOwnerType
{
    UNKNOWN,
    CLIENT,
    HUB
}
