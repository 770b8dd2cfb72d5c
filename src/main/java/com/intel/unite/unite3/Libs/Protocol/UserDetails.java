/*
 * User record holding a random per-instance id, a user name, a role, a token, a presenter type,
 * avatar bytes and a monitor mask whose positive value marks presenting. equals compares every
 * field, while Matches compares only the id.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.PresenterType;

import java.util.Arrays;
import java.util.UUID;

public class UserDetails
{
    /**
     * A fresh random UUID per construction; Matches relies on it alone to tell whether two records
     * are the same user.
     */
    public final UUID uniqueId = UUID.randomUUID();
    public String username;
    public Role Role;
    private String accessToken;
    private PresenterType PresenterType;
    private byte[] AvatarBytes;
    private final boolean AllowAnnotations;

    public byte MonitorMask;

    public UserDetails()
    {
        // Both constructors set AllowAnnotations to true, so it cannot differ between objects
        // built here.
        AllowAnnotations = true;
    }

    public UserDetails(String usrname, byte monitorMask)
    {
        AllowAnnotations = true;
        username = usrname;
        MonitorMask = monitorMask;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;

        if (!(o instanceof UserDetails)) return false;

        UserDetails that = (UserDetails) o;

        // uniqueId is compared first; because it is random per construction, two objects built
        // separately fail here even when every other field matches.
        if ((uniqueId != null && that.uniqueId != null) ? !uniqueId.equals(that.uniqueId) : (uniqueId != null) != (that.uniqueId != null))
            return false;
        if ((username != null && that.username != null) ? !username.equals(that.username) : (username != null) != (that.username != null))
            return false;
        if ((accessToken != null && that.accessToken != null) ? !accessToken.equals(that.accessToken) : (accessToken != null) != (that.accessToken != null))
            return false;
        if (PresenterType != that.PresenterType) return false;
        if (!Arrays.equals(AvatarBytes, that.AvatarBytes)) return false;
        if (AllowAnnotations != that.AllowAnnotations)
            return false;
        if (MonitorMask != that.MonitorMask)
            return false;
        return !(Role != null && that.Role != null) ? (Role != null) == (that.Role != null) : Role.equals(that.Role);

    }

    public Boolean IsPresenting()
    {
        // MonitorMask is a signed byte, so a mask with the top bit set, such as (byte)0x80 = -128,
        // reads as not presenting.
        return MonitorMask > 0;
    }

    public String FirstName()
    {
        if (username == null || username.length() == 0) {
            return "";
        }
        // Takes the text before the first dot and capitalises it: "john.smith" gives "John",
        // "j.smith" gives "J", ".smith" gives ""; a name without a dot comes back unchanged.
        if (username.contains(".")) {
            String subStr = username.substring(0, username.indexOf("."));
            if (subStr.length() > 1) {
                return subStr.substring(0, 1).toUpperCase() + subStr.substring(1).toLowerCase();
            } else {
                return subStr.toUpperCase();
            }
        } else {
            return username;
        }
    }

    /**
     * Compares uniqueId values with equals(), and returns false for null.
     */
    public boolean Matches(UserDetails user)
    {
        return user != null && (uniqueId == null ? user.uniqueId == null : uniqueId.equals(user.uniqueId));
    }

    @Override
    public String toString()
    {
        return "UserDetails::Username - " + username + " :: uniqueId - " + uniqueId;
    }
}
