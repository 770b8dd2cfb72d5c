/*
 * Carries a preview answer to OnDesktopFrameResponse listeners. The PreviewResponseStatus and the
 * frame Bitmap are public, and the requester and target user ids sit in private fields. The
 * constructor takes the status and frame before the two ids.
 */
package com.intel.unite.unite4.Events;

import android.graphics.Bitmap;

import com.intel.unite.Events.EventArgsBase;
import com.intel.unite.unite4.Libs.Definitions.PreviewResponseStatus;

import java.util.UUID;

public class OnDesktopFrameResponseEventArgs extends EventArgsBase
{
    private final UUID RequesterUserId;
    private final UUID TargetUserId;

    public final PreviewResponseStatus Status;
    public final Bitmap Frame;

    public OnDesktopFrameResponseEventArgs(PreviewResponseStatus status, Bitmap frame, UUID requesterUserId, UUID targetUserId)
    {
        Status = status;
        Frame = frame;
        RequesterUserId = requesterUserId;
        TargetUserId = targetUserId;
    }

}
