/*
 * Carries the command and the user it came from to OnCommandReceived listeners; both are set once
 * in the constructor and never reassigned.
 */
package com.intel.unite.unite3.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite3.Libs.Protocol.CFCUser;
import com.intel.unite.unite3.commands.CFCCommand;

class OnCommandReceivedEventArgs extends EventArgsBase {
    private final CFCUser user;
    private final CFCCommand command;

    public OnCommandReceivedEventArgs(CFCCommand cmd, CFCUser cfuser) {
        command = cmd;
        user = cfuser;
    }
}
