/*
 * Comparators for sorting hub users by moderation role and then by name; both comparator classes
 * delegate to shared static helpers for the name and role steps.
 */
package com.intel.unite.unite4.Utils;

import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Models.HubUser;

import java.util.Comparator;

public class HubUserComparators {
    /**
     * Used to compare by name but only names
     */
    private class HubUserNameComparator implements Comparator<HubUser> {
        @Override
        public int compare(HubUser userDetails, HubUser t1) {
            return HubUserComparators.compareNames(userDetails, t1);
        }
    }

    /**
     * Uses String.compareTo, which orders by character value, so it is case-sensitive: "Zed" sorts
     * before "amy".
     */
    private static int compareNames(HubUser userDetails, HubUser t1) {
        return userDetails.Name.compareTo(t1.Name);
    }

    /**
     * Used to compare by Role and if equals by Name
     */
    public static class HubUserRoleComparator implements Comparator<HubUser> {
        /**
         * Users with different roles sort by role; equal roles, or a missing role on either side,
         * fall back to name order.
         */
        @Override
        public int compare(HubUser userDetails, HubUser t1) {
            ModerationRole role0 = userDetails.ModeratorRole;
            ModerationRole role1 = t1.ModeratorRole;

            if (role0 == null || role1 == null) {
                return HubUserComparators.compareNames(userDetails, t1);
            } else if (role0.ordinal() == role1.ordinal()) {
                return HubUserComparators.compareNames(userDetails, t1);
            } else {
                return compareRoles(userDetails, t1);
            }
        }
    }

    /**
     * Inverts ordinal order: ordinal 2 against ordinal 0 gives -1, so the user whose role has the
     * higher ordinal comes first.
     */
    private static int compareRoles(HubUser userDetails, HubUser t1) {
        int ord0 = userDetails.ModeratorRole.ordinal();
        int ord1 = t1.ModeratorRole.ordinal();
        if (ord0 == ord1) {
            return compareNames(userDetails, t1);
        } else if (ord0 < ord1) {
            return 1;
        } else {
            return -1;
        }
    }

}
