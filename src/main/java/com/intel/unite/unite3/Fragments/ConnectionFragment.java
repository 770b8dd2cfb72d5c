/*
 * Shows the hub name, the display count and a three-level connection rating, and lets the user
 * close the session. onCreateView inflates and hides the view, asks the service for connection
 * health when bound, and registers itself on the hosting ActiveSessionActivity; on mobile devices
 * it is shown at once. show refreshes the values, and the rating is read one second later from the
 * service's echo time difference.
 */
package com.intel.unite.unite3.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.intel.unite.R;
import com.intel.unite.unite3.ActiveSessionActivity;

public class ConnectionFragment extends BaseFragment {
    private TextView hubNameTextView;
    private TextView connectionStrengthTextView;
    private TextView displayCountTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setUp();
        fragmentView = inflater.inflate(R.layout.fragment_v3_connection_layout, container, false);

        hubNameTextView = fragmentView.findViewById(R.id.hub_name);
        connectionStrengthTextView = fragmentView.findViewById(R.id.connection_strength);
        displayCountTextView = fragmentView.findViewById(R.id.display_count);

        Button dismissButton = fragmentView.findViewById(R.id.dismiss_button);
        // The dismiss button is optional in the layout; the disconnect button below is assumed
        // present.
        if (dismissButton != null) {
            dismissButton.setOnClickListener(v -> hide());
        }
        Button disconnectButton = fragmentView.findViewById(R.id.disconnect_button);
        disconnectButton.setOnClickListener(view -> {
            ((ActiveSessionActivity)getActivity()).closeSession();
        });

        hide();

        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        if (activity._clientServiceBound) {
            activity._clientService.getConnectionHealth();
        }
        // Registering here lets the activity reach this fragment later, for example to call show.
        activity.connectionFragment = this;

        if (activity.isMobileDevice()) {
            show();
        }

        return fragmentView;
    }

    public void show() {
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        // Values are filled in before the view is made visible.
        updateUI();
        fragmentView.setVisibility(View.VISIBLE);
    }

    private void hide() {
        fragmentView.setVisibility(View.GONE);
    }

    private void updateUI() {
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        if (activity._clientServiceBound) {
            String hubName = activity._clientService.getHubName();
            hubNameTextView.setText(hubName);

            int hubDisplayCount = activity._clientService.getHubDisplayCount();
            displayCountTextView.setText("" + hubDisplayCount);

            activity._clientService.getConnectionHealth();

            // The handler is bound to the calling thread's looper, so updateHealth runs on that
            // thread after 1000 ms.
            Handler h = new Handler();
            h.postDelayed(this::updateHealth, 1000);
        }
    }

    private void updateHealth() {
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        // The activity is rechecked because the fragment may have been detached during the delay,
        // in which case getActivity returns null.
        if (activity != null && activity._clientServiceBound) {
            long timediff = activity._clientService.getEchoTimeDifference();
            // Below 100 rates good, 100 to 249 moderate, 250 and up poor; a difference of 180
            // reads moderate.
            if (timediff < 100) {
                connectionStrengthTextView.setText(getString(R.string.connection_good_v3));
            }
            else if (timediff < 250) {
                connectionStrengthTextView.setText(getString(R.string.connection_moderate_v3));
            }
            else {
                connectionStrengthTextView.setText(getString(R.string.connection_poor_v3));
            }
        }
    }
}
