package com.intel.unite.unite4.Fragments;

import android.app.Fragment;
import android.util.Log;
import android.view.View;

import com.intel.unite.unite4.BaseV4Activity;
import com.intel.unite.unite4.Libs.ClientV4Service;
import com.intel.unite.unite4.Utils.KPIs.KPIsManager;

/**
 * It is the base class for all the Fragments. It adds common methods that the fragments use.
 */

public abstract  class BaseFragment extends Fragment {

    String TAG = "BaseFragment";   // Name of the class to be used with Logs
    View fragmentView;   // Reference to the layout
    public boolean _clientServiceBound = false;     // Status of the Networking service
    public KPIsManager _kpIsManager = new KPIsManager();    // Helper class to do Perf tests

    /**
     * Initiate the Base class
     */
    public void setUp() {
        // getClass().toString() includes a "class " prefix, e.g. "class
        // com.intel.unite.unite4.Fragments.AppSelectorFragment".
        TAG = getClass().toString();
    }

    /**
     * Retrieve the reference to the Networking service
     * @return Networking service
     */
    ClientV4Service getClientService() {
        ClientV4Service cs = null;

        // At most two attempts, sleeping 10 ms after each null result, so a caller can block about
        // 20 ms before getting null.
        int retries = 0;

        // We do retries once, to make sure that the service is connected
        // If not, return a null value

        do {
            try{
                cs = ((BaseV4Activity)getActivity())._clientService;
            } catch (Exception e) {
                Log.e(TAG, "Exception getting client service: " + e.toString());
            }

            if (cs == null) {
                try {
                    Thread.sleep(10);
                } catch(Exception e) {
                    Log.e(TAG, "Unable to sleep");
                }
            }

            retries++;
        } while(cs == null && retries < 2);

        return cs;
    }

    /**
     * Check if the networking service is bound
     * @return True if the networking service is bound
     */
    public boolean isClientServiceBound() {
        // No catch here, so those same cases throw to the caller.
        return ((BaseV4Activity)getActivity())._clientServiceBound;
    }

    /**
     * Close the fragment
     */
    public void closeFragment() {
        // Only hides the view; the fragment stays attached.
        fragmentView.setVisibility(View.GONE);
    }
}
