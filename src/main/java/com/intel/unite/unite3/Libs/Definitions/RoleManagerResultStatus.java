/*
 * Result codes a role-manager operation can report, including lookup failures.
 */
package com.intel.unite.unite3.Libs.Definitions;

public enum RoleManagerResultStatus {
    None,
    Success,
    NotAuthorized,
    UknownRoleId,
    UnkownUserId
}
