/*
 * Lists the session's connected users in a grid and offers buttons to request moderator rights or
 * enter a moderator token. UpdateListView copies the users from the client service into the list
 * the grid adapter holds, then sets button visibility and text from the activity's moderation mode
 * and state. It runs on creation for mobile devices, on each show and on configuration changes.
 * Dropping a user from the grid is passed on to the activity.
 */
package com.intel.unite.unite3.Fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;

import com.intel.unite.R;
import com.intel.unite.unite3.ActiveSessionActivity;
import com.intel.unite.unite3.Adapters.ParticipantsGridAdapter;
import com.intel.unite.unite3.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;

import java.util.ArrayList;

public class ParticipantsFragment extends BaseFragment implements ParticipantsGridAdapter.ParticipantsGridAdapterListener {

    private final ArrayList<UserDetails> participants = new ArrayList<>();
    private GridView participantGrid;
    private ParticipantsGridAdapter _gridAdapter;
    private Button requestModeratorButton;
    private Button enterTokenButton;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid and buttons after a configuration change, such as rotation.
        UpdateListView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setUp();
        fragmentView = inflater.inflate(R.layout.fragment_v3_participants_layout, container, false);

        participantGrid = fragmentView.findViewById(R.id.participants_grid);

        ImageButton closeButton = fragmentView.findViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> closeFragment());
        }

        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();

        enterTokenButton = fragmentView.findViewById(R.id.enter_token_button);

        requestModeratorButton = fragmentView.findViewById(R.id.request_to_moderate_button);
        // The request only goes out while the service is bound; otherwise the tap does nothing.
        requestModeratorButton.setOnClickListener(v -> {
            if (activity._clientServiceBound) {
                Log.d(TAG, "Requesting moderation");
                activity._clientService.promoteMeToModerator();
            }
        });

        enterTokenButton.setOnClickListener( v -> {
            activity.askUserForToken();
        });

        // The fragment starts hidden; show makes it visible.
        fragmentView.setVisibility(View.GONE);

        // initialize grid adapter
        _gridAdapter = new ParticipantsGridAdapter(getActivity(), this.participants, this);
        participantGrid.setAdapter(_gridAdapter);
        participantGrid.setOnItemClickListener((parent, clickedView, position, id) -> {
            Log.e(TAG, "GridTap: " + position);
        });

        // Lets the activity reach this fragment later.
        activity.participantsFragment = this;

        if (activity.isMobileDevice()) {
            UpdateListView();
            show();
        }

        return fragmentView;
    }

    public void show() {
        UpdateListView();
        fragmentView.setVisibility(View.VISIBLE);
    }

    public void UpdateListView() {

        // With no user list yet, the grid and both buttons keep their current state.
        if (getClientService().connectedUsers == null) {
            return;
        }

        // participants is the same list handed to the adapter at creation, so it is cleared and
        // refilled rather than replaced.
        participants.clear();
        participants.addAll(getClientService().connectedUsers.Users);

        _gridAdapter.updateUsers(participants);
        _gridAdapter.notifyDataSetChanged();

        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        if (activity.canRequestModeration()) {
            requestModeratorButton.setVisibility(View.VISIBLE);
        }
        else {
            requestModeratorButton.setVisibility(View.GONE);
        }

        // In Strict mode a non-moderator sees the token button; a Strict moderator falls through
        // to the hidden case, as do Selfpromoted and Unmanaged.
        switch(activity.getModeratedMode()) {
            case Strict:
                if (!activity.currentlyAModerator()) {
                    enterTokenButton.setVisibility(View.VISIBLE);
                    break;
                }
            case Selfpromoted:
            case Unmanaged:
                enterTokenButton.setVisibility(View.GONE);
                break;
        }

        // NOT (self-promoted OR (strict AND token-installed))
        if ( !(activity.getModeratedMode() == ModeratedMode.Selfpromoted
                || (activity.getModeratedMode() == ModeratedMode.Strict && activity.hasModeratorTokenInstalled())) ) {
            // The request text is used unless the mode is Selfpromoted, or Strict with a moderator
            // token installed; for example Unmanaged gets the request text, and Strict with a
            // token gets the become-moderator text.
            requestModeratorButton.setText(R.string.request_moderator_permissions_button_v3);
        } else {
            requestModeratorButton.setText(R.string.become_moderator_button_v3);
        }
    }

    @Override
    public void dropUser(String userID) {
        // The drop request comes from the grid adapter and is handled by the activity.
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        activity.dropUser(userID);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
