/*
 * Builds one grid cell per meeting participant, letting a moderator change other participants'
 * roles and letting users disconnect someone. getView inflates a fresh cell on each call and uses
 * checkUUIDForCurrentUser to decide whether the cell is the local user. It then wires the
 * disconnect button, the moderator and presenter switches and an expand toggle to the hosting
 * BaseV3Activity or to the dropUser listener. updateUsers replaces and role-sorts the list that
 * getCount and getView read. The context must be a BaseV3Activity, since getView and
 * checkUUIDForCurrentUser cast it.
 */
package com.intel.unite.unite3.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.intel.unite.R;
import com.intel.unite.unite3.BaseV3Activity;
import com.intel.unite.unite3.Libs.Definitions.Features;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;
import com.intel.unite.unite3.Libs.Utils.UserDetailsComparators;
import com.intel.unite.unite3.Views.UserDetailsView;

import java.util.ArrayList;
import java.util.Collections;

public class ParticipantsGridAdapter extends ArrayAdapter<UserDetails>
{
    private final Context context;
    /**
     * Read by getCount and getView. The list passed to super is only the one given to the
     * constructor.
     */
    private ArrayList<UserDetails> _users;
    private final ParticipantsGridAdapterListener _listener;
    /**
     * Last UUID read from the client service, reused by checkUUIDForCurrentUser while the service
     * is not bound.
     */
    private String currentUserUUID;

    public ParticipantsGridAdapter(Context context, ArrayList<UserDetails> users, ParticipantsGridAdapterListener listener)
    {
        super(context, R.layout.grid_v3_participant_item, users);
        this.context = context;
        this._users = users;
        this._listener = listener;
    }

    public interface ParticipantsGridAdapterListener
    {
        void dropUser(String uuid);
    }

    /**
     * Sorts the given list in place, so the caller's list is reordered too. It does not notify the
     * adapter of the change.
     */
    public void updateUsers(ArrayList<UserDetails> participants)
    {
        Log.e("updateUsers", "size: " + participants.size());

        this._users = participants;

        Collections.sort(this._users, new UserDetailsComparators.UserDetailsRoleComparator());
    }

    @Override
    public int getCount()
    {
        return this._users.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final UserDetails user = this._users.get(position);
        final BaseV3Activity activity = (BaseV3Activity) context;
        View rowView;
        // A new cell is inflated on every call and convertView is never reused, so no listener or
        // visibility state carries over between participants.
        rowView = layoutInflater.inflate(R.layout.grid_v3_participant_item, parent, false);

        final UserDetailsView userDetailsView = (UserDetailsView) rowView.findViewById(R.id.user_details);

        // canDisconnectUsers comes from the DisconnectOtherUsers feature and is passed to
        // UserDetailsView.update for other participants only. It stays false unless the context is
        // a BaseV3Activity.
        boolean canDisconnectUsers = false;
        if (this.context instanceof BaseV3Activity)
        {
            canDisconnectUsers = activity.hasFeature(Features.DisconnectOtherUsers);
        }

        final FrameLayout moderatorUiRoot = (FrameLayout) rowView.findViewById(R.id.moderator_ui);
        final LinearLayout moderatorControlsRoot = (LinearLayout) rowView.findViewById(R.id.moderator_controls);
        final ImageButton viewToggle = (ImageButton) rowView.findViewById(R.id.toggle_moderator_controls);
        final Switch moderatorSwitch = (Switch) rowView.findViewById(R.id.moderator_role_switch);
        final Switch presenterSwitch = (Switch) rowView.findViewById(R.id.presenter_role_switch);

        // Hook up handlers
        if (checkUUIDForCurrentUser(user.uniqueId.toString()))
        {
            // current user view
            userDetailsView.updateMe(user);
            moderatorUiRoot.setVisibility(View.GONE);
            userDetailsView.setDisconnectButtonOnClickListener(v -> activity.GoToSettings(true));
        }
        else
        {
            // Other participant view
            if (activity.currentlyAModerator())
            {
                // User is a moderator, show moderator UI
                moderatorUiRoot.setVisibility(View.VISIBLE);
                // Role controls start collapsed; viewToggle expands them.
                moderatorControlsRoot.setVisibility(View.GONE);
            }
            else
            {
                // User is not a moderator, participants cannot interact with other participants' roles
                moderatorUiRoot.setVisibility(View.GONE);
            }
            userDetailsView.update(user, canDisconnectUsers);

            // Drop user
            userDetailsView.setDisconnectButtonOnClickListener(v -> {
                if (_listener != null)
                {
                    _listener.dropUser(user.uniqueId.toString());
                }
            });
        }

        // Moderator switch setup
        moderatorSwitch.setOnClickListener(v -> {
            if (user.Role != null && user.Role.Id == 2)
            {
                // user is a moderator, disconnect moderator capabilities
                activity.promoteUserToRole(user.uniqueId, 0);
            }
            else
            {
                // user is not a moderator, promote them to be one
                activity.promoteUserToRole(user.uniqueId, 2);
                moderatorSwitch.setChecked(true);
            }
        });

        // Presenter switch setup
        presenterSwitch.setOnClickListener(v -> {
            if (user.Role != null && user.Role.Id == 1)
            {
                // user is a presenter, disconnect presenter capabilities
                activity.promoteUserToRole(user.uniqueId, 0);
            }
            else
            {
                // user is not a presenter, promote them to be one
                activity.promoteUserToRole(user.uniqueId, 1);
                presenterSwitch.setChecked(true);
            }
        });

        viewToggle.setOnClickListener(v -> {
            //expanded, collapse
            if (moderatorControlsRoot.getVisibility() == View.VISIBLE)
            {
                moderatorControlsRoot.setVisibility(View.GONE);
                viewToggle.setImageResource(R.drawable.icon_arrow_down);
            }
            //collapsed, expand
            else
            {
                moderatorControlsRoot.setVisibility(View.VISIBLE);
                viewToggle.setImageResource(R.drawable.icon_arrow_up);

                // Switch states are set only on expand, from the bound user's role. A moderator is
                // also shown as a presenter, and the presenter switch is locked. A user with role
                // 0 or a null role keeps both switches as inflated.
                if (user.Role != null)
                {
                    if (user.Role.Id == 2)
                    {
                        // Moderator: All toggles are on by default
                        moderatorSwitch.setChecked(true);
                        presenterSwitch.setChecked(true);
                        presenterSwitch.setEnabled(false); // Moderator cannot remove their presenter role
                    }
                    else if (user.Role.Id == 1)
                    {
                        // Presenter
                        presenterSwitch.setChecked(true);
                    }
                }
            }
        });

        Log.d("UserDetailsAdaptor", "info: " + user.toString());
        return rowView;
    }

    /**
     * Compares case-insensitively with the client service's UUID while the service is bound, and
     * caches that UUID. When the service is unbound it falls back to the cached value, and before
     * anything is cached it treats nobody as the local user.
     */
    private boolean checkUUIDForCurrentUser(String uuid)
    {
        BaseV3Activity baseV3Activity = (BaseV3Activity) context;

        // check for current user id

        Log.d("TESTING", "Comparing: " + uuid);

        if (baseV3Activity._clientServiceBound)
        {
            Log.d("TESTING", "To: " + baseV3Activity._clientService.currentClientUUID());
            currentUserUUID = baseV3Activity._clientService.currentClientUUID();
            return (uuid.equalsIgnoreCase(baseV3Activity._clientService.currentClientUUID()));
        }
        else if (currentUserUUID != null)
        {
            return (uuid.equalsIgnoreCase(currentUserUUID));
        }
        else
        {
            return false;
        }
    }
}
