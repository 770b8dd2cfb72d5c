/*
 * Outcomes of a role request: NONE, SUCCESS, or one of four refusals.
 */
package com.intel.unite.unite4.Libs.Definitions;

public enum RoleRequestResult
{
    NONE,
    SUCCESS,
    NOT_AUTHORIZED,
    UNKNOWN_ROLE_ID,
    UNKNOWN_USER_ID,
    REQUEST_PER_DAY_REACHED
}
