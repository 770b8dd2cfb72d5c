/*
 * Orders UserDetails for display, first by role and then by username.
 */
package com.intel.unite.unite3.Libs.Utils;

import com.intel.unite.unite3.Libs.Protocol.Role;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;

import java.util.Comparator;

public class UserDetailsComparators {

    /**
     * Puts the higher Role.Id first and breaks ties by username. If either user has no role, only
     * usernames are compared. For example, Ids 2 and 1 put the user with Id 2 first.
     */
    public static class UserDetailsRoleComparator implements Comparator<UserDetails> {

        @Override
        public int compare(UserDetails t, UserDetails t1) {

            final Role tRole = t.Role;
            final Role t1Role = t1.Role;

            if (tRole == null || t1Role == null) {
                return compareNames(t, t1);
            }

            if (tRole.Id == t1Role.Id) {
                return compareNames(t, t1);
            } else {
                return compareRoles(t, t1);
            }
        }
    }

    /**
     * Uses case-sensitive String.compareTo, so uppercase letters sort before lowercase ones. Both
     * usernames must be non-null.
     */
    private static int compareNames(UserDetails t, UserDetails t1) {
        return t.username.compareTo(t1.username);
    }

    private class UserDetailsNameComparator implements Comparator<UserDetails> {

        @Override
        public int compare(UserDetails t, UserDetails t1) {
            return compareNames(t, t1);
        }
    }

    private static int compareRoles(UserDetails t, UserDetails t1) {
        final int tRoleId = t.Role.Id;
        final int t1RoleId = t1.Role.Id;

        if (tRoleId == t1RoleId) {
            return compareNames(t, t1);
        } else {
            // The reversed result gives descending Id order: tRoleId 1 against t1RoleId 2 returns
            // 1, which places t after t1.
            if (tRoleId < t1RoleId) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
