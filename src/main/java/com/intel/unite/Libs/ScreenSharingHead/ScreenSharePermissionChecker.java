package com.intel.unite.Libs.ScreenSharingHead;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Checks and requests the "draw over other apps" permission the sharing head needs. Before
 * Android 6 the manifest entry alone grants it.
 */
public class ScreenSharePermissionChecker {
    private final Context mContext;

    public ScreenSharePermissionChecker(Context context) {
        mContext = context;
    }

    public boolean isRequiredPermissionGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(mContext);
    }

    // Opens this app's page of the overlay permission settings.
    public Intent createRequiredPermissionIntent() {
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + mContext.getPackageName()));
    }
}
