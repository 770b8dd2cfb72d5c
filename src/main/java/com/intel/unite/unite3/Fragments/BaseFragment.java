/*
 * Shared base for the session fragments: subclasses call setUp and assign fragmentView in
 * onCreateView. They reach the client service through the hosting activity, which must be a
 * BaseV3Activity.
 */
package com.intel.unite.unite3.Fragments;

import android.app.Fragment;
import android.view.View;

import com.intel.unite.unite3.BaseV3Activity;
import com.intel.unite.unite3.Libs.ClientV3Service;

public abstract class BaseFragment extends Fragment {

    String TAG;
    View fragmentView;

    public boolean _clientServiceBound = false;

    public void setUp() {
        TAG = this.getClass().toString();
    }

    ClientV3Service getClientService() {
        return ((BaseV3Activity) getActivity())._clientService;
    }

    /**
     * Reads the activity's flag, not this fragment's _clientServiceBound field.
     */
    public boolean isClientServiceBound() {
        return ((BaseV3Activity) getActivity())._clientServiceBound;
    }

    public void closeFragment() {
        fragmentView.setVisibility(View.GONE);
    }
}
