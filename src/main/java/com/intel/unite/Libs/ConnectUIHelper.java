package com.intel.unite.Libs;

import android.graphics.Bitmap;

//
//  Protocol interfaces allow for out of Activity callbacks
//
public interface ConnectUIHelper {

    void StopRemoteView();
    void StopPresenting();
    void UpdatedImage( Bitmap inBitmap );

    /**
     * Connection progress callbacks; a failure arrives as a UniteError carrying the reason code.
     */
    void connectingToServer(String serverName);
    void connectedToServer();
    void waitingForMeetingToStart();
    void errorConnectingToServer(UniteError inReason);

}
