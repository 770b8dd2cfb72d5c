/*
 * List of connected users' details, read from XML. The constructor registers XML aliases for this
 * class, UserDetails and Role, so one fromXML call can rebuild the whole nested tree.
 */
package com.intel.unite.unite3.Libs.Protocol;

import com.intel.unite.unite3.Libs.Definitions.Features;
import com.intel.unite.unite3.Libs.XMLSerilizer.XMLSerlizerManager;
import com.intel.unite.unite3.commands.CFCCommand;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CFCConnectedUsers extends CFCCommand {

    /**
     * Final and starts empty, so it is never null on an instance built locally; equality depends
     * only on this list.
     */
    public final List<UserDetails> Users;

    public CFCConnectedUsers() {
        this.Users = new ArrayList<>();

        XMLSerlizerManager.getInstance().RegisterClassAlias(this.getClass().getSimpleName(), this.getClass());

        // The UserDetails and Role objects exist only to supply their classes for alias
        // registration, and are then discarded.
        UserDetails userDetails = new UserDetails();
        XMLSerlizerManager.getInstance().RegisterClassAlias(userDetails.getClass().getSimpleName(), userDetails.getClass());

        HashSet<Features> features = new HashSet<>();
        features.add(Features.RemoteView);
        // Built with placeholder values; only its class is used.
        Role role = new Role(0, "", features);
        XMLSerlizerManager.getInstance().RegisterClassAlias(role.getClass().getSimpleName(), role.getClass());
    }

    public static CFCConnectedUsers ToCommand(String xml) {
        XMLSerlizerManager xmlSerlizerManager = XMLSerlizerManager.getInstance();

        return (CFCConnectedUsers) xmlSerlizerManager.fromXML(xml);
    }

    public byte[] ToData() {
        return super.ToData(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof CFCConnectedUsers) {
            CFCConnectedUsers CFCConnectedUsers = (CFCConnectedUsers) obj;
            // List equality compares elements pairwise in order, so the same users in a different
            // order are not equal.
            return this.Users.equals(CFCConnectedUsers.Users);
        }

        return false;
    }
}
