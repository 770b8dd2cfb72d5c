/*
 * Tracks one screen-sharing session's flow control. advance counts frames sent,
 * setLastScreenImageResponseIndex records the last answered one, and frameLimitExceeded compares
 * the two. A separate timestamp holds work back for a window after a rotation.
 */
package com.intel.unite.unite4.Libs.Models;

import java.util.UUID;

public class ScreenSharingState {

    public static final long ROTATION_TIMEOUT = 2000L;  // ms
    public static final int FRAME_LIMIT = 3;

    private UUID sessionId;
    private int currentScreenShareIndex = 0;
    private int currentCaptureIndex = 0;
    private int _lastScreenImageResponseIndex = 0;
    private long lastRotated;

    public ScreenSharingState() {

    }

    public ScreenSharingState(UUID sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionId(UUID id) { this.sessionId = id; }

    public UUID getSessionId() { return this.sessionId; }

    public int getCurrentScreenShareIndex() {
        return this.currentScreenShareIndex;
    }

    public void advance() {
        this.currentScreenShareIndex++;
    }

    private int getLastScreenImageResponseIndex() {
        return this._lastScreenImageResponseIndex;
    }

    public void setLastScreenImageResponseIndex(int index) {
        this._lastScreenImageResponseIndex = index;
    }

    public boolean frameLimitExceeded() {
        // True once three or more frames lack a response, e.g. current index 7 with last response
        // index 4.
        return FRAME_LIMIT <= this.getCurrentScreenShareIndex() - this.getLastScreenImageResponseIndex();
    }

    public void setLastRotated(long time) {
        this.lastRotated = time;
    }

    public boolean waitForRotation(long time) {
        // True while time is less than ROTATION_TIMEOUT ms past lastRotated; with lastRotated at
        // 1000, calls before 3000 wait.
        return this.lastRotated + ROTATION_TIMEOUT > time;
    }

}
