/*
 * Shows a preference screen whose "Share" checkbox starts or stops SharingHeadService. The
 * checkbox stays disabled until ScreenSharePermissionChecker reports the required permission
 * granted. That check runs at creation and again when the permission screen returns with request
 * code 2121. While the fragment is resumed it listens for shared preference changes. Each change
 * of "Share" starts the service when the value is true and stops it when false.
 */
package com.intel.unite.Libs.ScreenSharingHead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.intel.unite.R;
import com.intel.unite.unite3.Libs.ScreenSharingHead.SharingHeadService;
import com.intel.unite.unite4.Utils.Log;

public class SharingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "SharingFragment";
    private static final String SERVICE_ENABLED_KEY = "Share";

    private ScreenSharePermissionChecker mPermissionChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.sharingfragment);

        // Disabled first, so the user cannot toggle sharing before the permission check below
        // decides.
        enableHeadServiceCheckbox(false);

        //check permission
        mPermissionChecker = new ScreenSharePermissionChecker(getActivity());
        boolean isGranted = mPermissionChecker.isRequiredPermissionGranted();
        if (!isGranted) {
            enableHeadServiceCheckbox(false);
            startActivityForResult(mPermissionChecker.createRequiredPermissionIntent(), 2121);
        } else {
            enableHeadServiceCheckbox(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.d(TAG, "Got requestCode " + requestCode + ", resultCode " + resultCode);
        // The result code is not used here. The permission is queried again, and the checkbox
        // stays disabled if it is still missing.
        if (requestCode == 2121) {
            if (mPermissionChecker.isRequiredPermissionGranted()) {
                enableHeadServiceCheckbox(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so toggles made while paused do not start
        // or stop the service.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (SERVICE_ENABLED_KEY.equals(key)) {
            boolean enabled = sharedPreferences.getBoolean(key, false);
            if (enabled) {
                startHeadService();
            } else {
                stopHeadService();
            }
        }
    }

    private void enableHeadServiceCheckbox(final boolean enabled) {
        // Requires R.xml.sharingfragment to define a preference keyed "Share"; otherwise
        // findPreference returns null and setEnabled throws.
        Preference serviceEnabled = getPreferenceScreen().findPreference(SERVICE_ENABLED_KEY);
        serviceEnabled.setEnabled(enabled);
    }

    private void startHeadService() {
        Context ctx = getActivity();
        Intent intent = new Intent(ctx, SharingHeadService.class);
        ctx.startService(intent);
    }

    private void stopHeadService() {
        Context ctx = getActivity();
        Intent intent = new Intent(ctx, SharingHeadService.class);
        ctx.stopService(intent);
    }
}
