/*
 * Groups a user's input stream, raw command header and data buffers, user details, and a reconnect
 * id that is random for each instance.
 */
package com.intel.unite.unite3.Libs.Protocol;

import java.io.InputStream;
import java.util.UUID;

public class CFCUser {

    public InputStream stream;

    public byte[] CMDHeader;
    public byte[] CMDData;
    private final UserDetails User_Details = new UserDetails();

    private final UUID ReconnectId = UUID.randomUUID();
}
