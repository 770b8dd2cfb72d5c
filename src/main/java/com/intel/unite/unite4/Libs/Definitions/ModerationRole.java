/*
 * Lists four moderation roles: NONE, GUEST, PRESENTER and MODERATOR, in that order.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum ModerationRole {
    NONE,
    GUEST,
    PRESENTER,
    MODERATOR
}
