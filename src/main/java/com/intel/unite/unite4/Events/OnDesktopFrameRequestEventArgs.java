/*
 * Carries a preview request to OnDesktopFrameRequest listeners: the requesting user's id, the
 * target user's id and the PreviewRequestType, all fixed at construction.
 */
package com.intel.unite.unite4.Events;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Definitions.PreviewRequestType;

import java.util.UUID;

public class OnDesktopFrameRequestEventArgs extends EventArgsBase {
    public final UUID RequesterUserId;
    public final UUID TargetUserId;
    public final PreviewRequestType Request;

    public OnDesktopFrameRequestEventArgs(UUID requesterUserId, UUID targetUserId, PreviewRequestType request) {
        RequesterUserId = requesterUserId;
        TargetUserId = targetUserId;
        Request = request;
    }
}
