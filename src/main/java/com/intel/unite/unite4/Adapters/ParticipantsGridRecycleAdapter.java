/*
 * Binds each HubUser in a shared list to a participant grid cell, showing the user's details and,
 * depending on the local user's rights, role radio buttons, a disconnect button and a preview or
 * stop-presenting button. The context must be a BaseV4Activity, because its _clientService is read
 * on every bind for moderator status, the current client UUID and hub state. Role changes and
 * drops are sent to the activity, while some disconnect and preview actions go to the listener,
 * which is cast to ParticipantsFragment. The selected user, the local role from setCurUserRole and
 * the hub preview flag from setHubSupportPreview are adapter-wide state read during binding, so
 * the grid must be redrawn after they change. Whether the inflated item has a user_id view decides
 * between an inline moderation layout and a tap-to-expand one.
 */
package com.intel.unite.unite4.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.intel.unite.R;
import com.intel.unite.unite4.BaseV4Activity;
import com.intel.unite.unite4.Fragments.ParticipantsFragment;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Utils.Log;
import com.intel.unite.unite4.Views.UserDetailsView;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Adapts the list of hub users to the participants grid.
 * Implements the view holder pattern.
 */

public class ParticipantsGridRecycleAdapter extends RecyclerView.Adapter<ParticipantsGridRecycleAdapter.ViewHolder> {
    private static final String TAG = "ParticipantsGridRecycleAdapter";
    /**
     * Held by reference, not copied, so updateData and addItem change the caller's list and
     * getUsers returns that same list.
     */
    private ArrayList<HubUser> _users;
    private final ParticipantsGridAdapterListener _listener;
    private Context _context;
    /**
     * String form of the current user's id, cached from hub state at the end of the first bind. It
     * is the fallback for checkUUIDForCurrentUser when the service is unbound, and it keeps the
     * current user from getting a preview button.
     */
    private String currentUserUUID;
    /**
     * Re-read from the client service on every bind, so the click handlers created during a bind
     * see the value from the most recent bind.
     */
    private boolean isModerator;
    /**
     * Re-read on every bind; while it is false, the tap-to-expand moderation controls never open.
     */
    private boolean canDisconnect;

    private String filterString = "";
    /**
     * Local user's role from setCurUserRole. While it is null, the role-based button rules are
     * skipped and no preview button is shown.
     */
    private ModerationRole userRole = null;
    /**
     * String id of the one user whose inline moderation controls are open, or null for none. The
     * options button sets it and the close button clears it.
     */
    private String selectedModeratedUser = null;
    /**
     * Set by setHubSupportPreview; the preview button can appear only while this is true and the
     * local role is MODERATOR.
     */
    private boolean hubSupportPreview = false;

    /**
     * The constructor requires some initial data to start the adaptor.
     * @param context - a context.
     * @param data - a list of users to provide the initial data structure.
     */
    public ParticipantsGridRecycleAdapter(Context context, ArrayList<HubUser> data, ParticipantsGridAdapterListener listener) {
        // The list is kept as given. The context is cast to BaseV4Activity on every bind, so it
        // must be one.
        this._users = data;
        this._listener = listener;
        this._context = context;
    }

    /**
     * Every cell uses the same layout whatever the viewType. attachToRoot is false because the
     * RecyclerView attaches the view itself.
     */
    @Override
    public ParticipantsGridRecycleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View view = layoutInflater.inflate(R.layout.grid_v4_participant_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);

        return viewHolder;
    }

    /**
     * Empties out the list of available users
     */
    public void updateData() {
        // Clears the shared list in place, which empties the caller's list too, then redraws so no
        // stale cells remain.
        _users.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without notifying the RecyclerView, so a refresh such as notifyDataSetChanged is
     * needed before the new user appears.
     */
    public void addItem(HubUser aItem) {
        _users.add(aItem);
    }

    @Override
    public void onBindViewHolder(ParticipantsGridRecycleAdapter.ViewHolder holder, int position) {

        final HubUser user = _users.get(position);
        final BaseV4Activity activity = (BaseV4Activity) _context;
        // Both rights are stored in adapter-wide fields, which the click lambdas below read at tap
        // time rather than at bind time.
        isModerator = activity._clientService.currentlyAModerator();
        canDisconnect = activity._clientService.canDisconnect();

        if (holder.moderator_options_button != null) {
            // Reads this cell's displayed id, which is set from user.Id further down, then rebinds
            // every cell so only this user shows the inline controls.
            holder.moderator_options_button.setOnClickListener(view -> {
                selectedModeratedUser = holder.userId.getText().toString();
                refreshView();
            });
        }

        holder.userDetailsView.setDisconnectButtonOnClickListener(view -> {
            activity.GoToSettings(true);
        });


        // If the user is presenting, this asks the service to stop them. Otherwise it opens the
        // preview only when hub state exists and the first display has fewer than 4 presentations:
        // with 3 it opens, with 4 nothing happens.
        holder.preview_user_button.setOnClickListener(view -> {
            if (user.IsPresenting) {
                activity._clientService.requestUserStopPresenting(user.Id);
            } else {
                if ((activity._clientService.getHubState() != null) && (activity._clientService.getHubState().getDisplays().get(0).NumberOfPresentations < 4)){
                    ((ParticipantsFragment)_listener).openPreviewFragment(user);
                }
            }
        });
        holder.userDetailsView.setDisconnectButtonOnClickListener(view -> {
            if (_listener != null) {
                _listener.dropUser(user.Id);
            }
        });

        // Toggles the role: a MODERATOR is set to GUEST, and any other role, PRESENTER included,
        // is set to MODERATOR.
        if (holder.moderator_user_button != null) {
            holder.moderator_user_button.setOnClickListener(view -> {
                if (user.ModeratorRole == ModerationRole.MODERATOR) {
                    activity.promoteUserToRole(user.Id, ModerationRole.GUEST);
                } else {
                    activity.promoteUserToRole(user.Id, ModerationRole.MODERATOR);
                }
            });
        }

        if (holder.viewer_user_button != null) {
            holder.viewer_user_button.setOnClickListener(view -> {
                activity.promoteUserToRole(user.Id, ModerationRole.GUEST);
            });
        }

        if (holder.presenter_user_button != null) {
            holder.presenter_user_button.setOnClickListener(view -> {
                activity.promoteUserToRole(user.Id, ModerationRole.PRESENTER);
            });
        }

        if (holder.close_moderation_button != null) {
            holder.close_moderation_button.setOnClickListener(view -> {
                selectedModeratedUser = null;
                refreshView();
            });
        }

        // This disconnect button calls the activity directly, not the listener.
        holder.disconnect_user_button.setOnClickListener(view -> {
            activity.dropUser(user.Id);
        });


        // Sections are reset to visible on every bind because a recycled holder may still have
        // GONE from a previous user; later steps hide whatever does not apply.
        if (holder.moderatorUserSection != null) {
            holder.moderatorUserSection.setVisibility(View.VISIBLE);
        }

        if (holder.presenterUserSection != null) {
            holder.presenterUserSection.setVisibility(View.VISIBLE);
        }
        if (holder.viewerUserSection != null) {
            holder.viewerUserSection.setVisibility(View.VISIBLE);
        }
        if (holder.moderatorOnlyControls != null) {
            holder.moderatorOnlyControls.setVisibility(View.VISIBLE);
        }

        // A user_id view marks the inline layout. It holds the id as text for the options button
        // to read, and the three role buttons are cast to RadioButton here.
        if (holder.userId != null) {
            holder.userId.setText(user.Id.toString());
            RadioButton moderator = (RadioButton) holder.moderator_user_button;
            RadioButton presenter = (RadioButton) holder.presenter_user_button;
            RadioButton viewer = (RadioButton) holder.viewer_user_button;
            // All three buttons are unchecked first so a recycled cell loses the previous user's
            // check. A null role leaves none checked, and any role other than MODERATOR or
            // PRESENTER checks the viewer button.
            moderator.setChecked(false);
            presenter.setChecked(false);
            viewer.setChecked(false);
            if (user.ModeratorRole != null) {
                if (user.ModeratorRole == ModerationRole.MODERATOR) moderator.setChecked(true);
                else if (user.ModeratorRole == ModerationRole.PRESENTER)
                    presenter.setChecked(true);
                else viewer.setChecked(true);
            }
        }

        if (checkUUIDForCurrentUser(user.Id, _context)) {
            // This is the current user
            holder.userDetailsView.updateMe(user);

        } else {

            Log.e("updateUsers", "users is human: " + user.IsHuman + " , user:" + user);

            // The handset options button follows the moderator flag read at the start of this
            // bind.
            if (isModerator) {
                // For moderators show the details button for everyone
                if (holder.handset_moderator_options_button != null) {
                    holder.handset_moderator_options_button.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.handset_moderator_options_button != null) {
                    holder.handset_moderator_options_button.setVisibility(View.GONE);
                }
            }

            // Tap-to-expand applies only to the layout without user_id. A tap opens the controls
            // for a human user when they are closed and disconnecting is allowed, after the
            // fragment closes every other panel. Any other tap just closes all panels.
            if (holder.userDetailsView != null && holder.userId == null) {
                // Also add an onclick listener to open the moderator controls
                holder.userDetailsView.setOnClickListener(view -> {
                    if (holder.moderatorControls.getVisibility() != View.VISIBLE && user.IsHuman) {
                        if (canDisconnect) {
                            ((ParticipantsFragment) _listener).hideAllModerations();
                            ((ParticipantsFragment) _listener).showCancelbutton();
                            holder.moderatorControls.setVisibility(View.VISIBLE);
                            holder.moderatorUserSection.setVisibility(View.VISIBLE);
                            holder.presenterUserSection.setVisibility(View.VISIBLE);
                            holder.viewerUserSection.setVisibility(View.VISIBLE);
                            holder.moderatorOnlyControls.setVisibility((View.VISIBLE));
                            // A moderator sees every role section except the one for the user's
                            // current role; for example, a PRESENTER gets only the moderator and
                            // viewer choices. A non-moderator gets the sections without the
                            // moderator-only controls.
                            if (isModerator) {
                                holder.moderatorUserSection.setVisibility(View.VISIBLE);
                                holder.presenterUserSection.setVisibility(View.VISIBLE);
                                holder.viewerUserSection.setVisibility(View.VISIBLE);
                                if (user.ModeratorRole == ModerationRole.PRESENTER) {
                                    holder.presenterUserSection.setVisibility(View.GONE);
                                } else if (user.ModeratorRole == ModerationRole.MODERATOR) {
                                    holder.moderatorUserSection.setVisibility(View.GONE);
                                } else if (user.ModeratorRole == ModerationRole.GUEST) {
                                    holder.viewerUserSection.setVisibility(View.GONE);
                                }
                                holder.moderatorOnlyControls.setVisibility(View.VISIBLE);
                            } else {
                                holder.moderatorOnlyControls.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        ((ParticipantsFragment) _listener).hideAllModerations();

                    }
                });
            }

            // Applies the same expand logic to the handset options button, but only when the item
            // has a user_is_presenting view. Taps are ignored while that button is GONE.
            if (holder.user_is_presenting != null && holder.userId == null) {
                // Also add an onclick listener to open the moderator controls
                holder.handset_moderator_options_button.setOnClickListener(view -> {
                    if (holder.handset_moderator_options_button.getVisibility() == View.GONE) {
                        return;
                    }
                    if (holder.moderatorControls.getVisibility() != View.VISIBLE && user.IsHuman) {
                        if (canDisconnect) {
                            ((ParticipantsFragment) _listener).hideAllModerations();
                            ((ParticipantsFragment) _listener).showCancelbutton();
                            holder.moderatorControls.setVisibility(View.VISIBLE);
                            holder.moderatorUserSection.setVisibility(View.VISIBLE);
                            holder.presenterUserSection.setVisibility(View.VISIBLE);
                            holder.viewerUserSection.setVisibility(View.VISIBLE);
                            holder.moderatorOnlyControls.setVisibility((View.VISIBLE));
                            if (isModerator) {
                                holder.moderatorUserSection.setVisibility(View.VISIBLE);
                                holder.presenterUserSection.setVisibility(View.VISIBLE);
                                holder.viewerUserSection.setVisibility(View.VISIBLE);
                                if (user.ModeratorRole == ModerationRole.PRESENTER) {
                                    holder.presenterUserSection.setVisibility(View.GONE);
                                } else if (user.ModeratorRole == ModerationRole.MODERATOR) {
                                    holder.moderatorUserSection.setVisibility(View.GONE);
                                } else if (user.ModeratorRole == ModerationRole.GUEST) {
                                    holder.viewerUserSection.setVisibility(View.GONE);
                                }
                                holder.moderatorOnlyControls.setVisibility(View.VISIBLE);
                            } else {
                                holder.moderatorOnlyControls.setVisibility(View.GONE);
                            }
                        }

                    } else {
                        ((ParticipantsFragment) _listener).hideAllModerations();

                    }
                });
            }


            // Controls start collapsed on every bind, so any rebind closes a panel the tap
            // handlers had opened.
            if(holder.moderatorControls != null) {
                holder.moderatorControls.setVisibility(View.GONE);
            }
            // Only human users have their details view refreshed, and the moderator flag is passed
            // along.
            if (user.IsHuman) {
                holder.userDetailsView.update(user, isModerator);
            }
        }

        // The close button shows the user's name as both its text and its accessibility
        // description.
        if (holder.close_moderation_button != null) {
            holder.close_moderation_button.setText(user.Name);
            holder.close_moderation_button.setContentDescription(user.Name);
        }
        // Reset to visible before the role rules below, which may hide it.
        holder.disconnect_user_button.setVisibility(View.VISIBLE);


        // Local-role rules for the inline layout. NONE hides options and keeps disconnect;
        // MODERATOR shows options and hides disconnect; GUEST and PRESENTER leave both unchanged;
        // any other role makes disconnect INVISIBLE, which keeps its space.
        if (userRole != null && holder.userId != null) {
            if (userRole == ModerationRole.NONE) {
                holder.moderator_options_button.setVisibility(View.GONE);
                holder.disconnect_user_button.setVisibility(View.VISIBLE);
            } else if (userRole == ModerationRole.MODERATOR) {
                holder.moderator_options_button.setVisibility(View.VISIBLE);
                holder.disconnect_user_button.setVisibility(View.GONE);
            } else if (userRole != ModerationRole.GUEST && userRole != ModerationRole.PRESENTER) { // OTHERS
                holder.disconnect_user_button.setVisibility(View.INVISIBLE);
            }
        }

        Log.d("UserDetailsAdaptor", "info: " + _users.get(position).toString());
        holder.userDetailsView.setVisibility(View.VISIBLE);
        // Final inline visibility, which runs after and overrides the role rules. The current user
        // gets no controls or disconnect; the selected user has details swapped for controls and
        // disconnect; everyone else shows details only.
        if (holder.userId != null) {
            if (checkUUIDForCurrentUser(_users.get(position).Id, _context)) {
                holder.userDetailsView.setVisibility(View.VISIBLE);
                holder.moderatorOnlyControls.setVisibility(View.GONE);
                holder.disconnect_user_button.setVisibility(View.INVISIBLE);
                holder.moderator_options_button.setVisibility(View.GONE);
            } else if (selectedModeratedUser != null && selectedModeratedUser.equals(_users.get(position).Id.toString())) {
                holder.userDetailsView.setVisibility(View.GONE);
                holder.moderatorOnlyControls.setVisibility(View.VISIBLE);
                holder.disconnect_user_button.setVisibility(View.VISIBLE);
                holder.moderator_options_button.setVisibility(View.GONE);
            } else {
                holder.userDetailsView.setVisibility(View.VISIBLE);
                holder.moderatorOnlyControls.setVisibility(View.GONE);
            }
        } else {
            // In the expandable layout, the current user loses the disconnect button and its
            // divider line.
            if (checkUUIDForCurrentUser(_users.get(position).Id, _context)) {
                // This is the current user
                holder.disconnectUserButtonLine.setVisibility(View.GONE);
                holder.moderatorOnlyControls.setVisibility(View.GONE);
                holder.disconnect_user_button.setVisibility(View.GONE);
            }

        }
        // Cached once, after the self checks above have run. From then on it is also the fallback
        // in checkUUIDForCurrentUser.
        if (currentUserUUID == null) {
            currentUserUUID = activity._clientService.getHubState().getCurrentUser().Id.toString();
        }

        // Button and spacer start hidden. The button appears only when the local role is MODERATOR
        // and the hub supports preview, and then only for another user whose client supports
        // preview; otherwise the spacer shows.
        holder.preview_user_button.setVisibility(View.GONE);
        if (holder.previewUserButtonSpacer != null) holder.previewUserButtonSpacer.setVisibility(View.GONE);
        if ((userRole == ModerationRole.MODERATOR) && (hubSupportPreview)) {
            if (user.SupportsPreview && (!user.Id.toString().equals(currentUserUUID))){
                holder.preview_user_button.setVisibility(View.VISIBLE);
                if (!_context.getResources().getBoolean(R.bool.isTablet)) {
                    holder.previewUserLine.setVisibility(View.VISIBLE);
                }
                // Full opacity is restored because a recycled holder may have been dimmed.
                holder.preview_user_button.setAlpha(1.0f);
                // A presenting user gets a stop label: orange text on tablets, or a red outline
                // background on handsets.
                if (user.IsPresenting) {
                    holder.preview_user_button.setText(_context.getResources().getString(R.string.moderator_present_stop_v4));
                    holder.preview_user_button.setContentDescription(_context.getResources().getString(R.string.presenting_stop_presenting_v4_accessibility));
                    if (_context.getResources().getBoolean(R.bool.isTablet)) {
                        holder.preview_user_button.setTextColor(_context.getResources().getColor(R.color.IntelOrange, _context.getTheme()));
                    } else {
                        holder.preview_user_button.setBackground(_context.getResources().getDrawable(R.drawable.bg_v4_outline_red_10pct, _context.getTheme()));
                    }
                } else {
                    // The preview label and background are set only when the service, hub state
                    // and displays are all available.
                    if ((activity._clientService != null) && (activity._clientService.getHubState() != null) && (activity._clientService.getHubState().getDisplays()!= null)) {
                        // Dim the button when the display is already showing the maximum number of presentations
                        if (activity._clientService.getHubState().getDisplays().get(0).NumberOfPresentations == 4) {
                            holder.preview_user_button.setAlpha(0.5f);
                        }

                        holder.preview_user_button.setText(_context.getResources().getString(R.string.preview_client_feature_preview_v4));
                        holder.preview_user_button.setContentDescription(_context.getResources().getString(R.string.preview_client_feature_preview_v4_accessibility));
                        if (_context.getResources().getBoolean(R.bool.isTablet)) {
                            holder.preview_user_button.setBackground(_context.getResources().getDrawable(R.drawable.bg_v4_outline_white_10pct, _context.getTheme()));
                        } else {
                            holder.preview_user_button.setBackground(_context.getResources().getDrawable(R.drawable.bg_v4_outline_blue_10pct, _context.getTheme()));
                        }
                    }
                }
            } else {
                if (holder.previewUserButtonSpacer != null) holder.previewUserButtonSpacer.setVisibility(View.VISIBLE);
            }
        }else {
            // Only handsets have the preview divider line, and it is hidden when no preview
            // applies.
            if (!_context.getResources().getBoolean(R.bool.isTablet)) {
                holder.previewUserLine.setVisibility(View.GONE);
            }
        }
    }

    /**
     * When the service is bound, compares against its current client UUID. When unbound, falls
     * back to the cached currentUserUUID string, or returns false if nothing is cached yet. The
     * Context parameter shadows the field and must be a BaseV4Activity.
     */
    private boolean checkUUIDForCurrentUser(UUID userID, Context _context) {
        BaseV4Activity activity = (BaseV4Activity) _context;
        Log.d("TESTING", "Comparing: " + userID.toString());
        if (activity._clientServiceBound) {
            Log.d("TESTING", "To: " + activity._clientService.currentClientUUID());
            return userID.equals(activity._clientService.currentClientUUID());
        } else {
            if (currentUserUUID != null) {
                return userID.toString().equals(currentUserUUID);
            } else {
                return false;
            }
        }
    }

    /**
     * Returns the list of users
     * @return the list of users
     */
    public ArrayList<HubUser> getUsers() {
        return this._users;
    }

    /**
     * Does not redraw; visible cells show the new role only after the next bind.
     */
    public void setCurUserRole(ModerationRole role) {
        userRole = role;
    }

    /**
     * Does not redraw; the preview button changes only after the next bind.
     */
    public void setHubSupportPreview(boolean supportPreview) {
        hubSupportPreview = supportPreview;
    }

    /**
     * Rebinds every cell, because the selected user affects every row's visibility.
     */
    private void refreshView() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return _users.size();
    }

    /**
     * Ids are just positions, so they shift whenever the list changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Receives disconnect requests from the details view. The adapter also casts it to
     * ParticipantsFragment for preview and panel calls, so the implementation used must be that
     * fragment.
     */
    public interface ParticipantsGridAdapterListener {
        void dropUser(UUID userId);
    }

    /**
     * Looks up every subview once per inflated cell. A lookup gives null when the layout lacks
     * that id, which is why binding null-checks many of them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        protected LinearLayout moderatorControls;
        protected UserDetailsView userDetailsView;
        protected LinearLayout moderatorOnlyControls;
        TextView moderator_user_button;
        TextView presenter_user_button;
        TextView viewer_user_button;
        TextView disconnect_user_button;
        Button moderator_options_button;
        Button close_moderation_button;
        View user_is_presenting;
        Button handset_moderator_options_button;
        Button preview_user_button;
        protected LinearLayout moderatorUserSection;
        protected LinearLayout presenterUserSection;
        protected LinearLayout viewerUserSection;
        protected TextView userId;
        protected View disconnectUserButtonLine;
        protected View previewUserButtonSpacer;
        protected View previewUserLine;

        private ViewHolder(View itemView) {
            super(itemView);
            userDetailsView = itemView.findViewById(R.id.user_details);
            moderatorControls = itemView.findViewById(R.id.moderator_controls);
            moderatorOnlyControls = itemView.findViewById(R.id.moderator_only_controls);
            moderator_user_button = itemView.findViewById(R.id.moderator_user_button);
            presenter_user_button = itemView.findViewById(R.id.presenter_user_button);
            viewer_user_button = itemView.findViewById(R.id.viewer_user_button);
            disconnect_user_button = itemView.findViewById(R.id.disconnect_user_button);
            moderator_options_button = itemView.findViewById(R.id.moderator_options_button);
            close_moderation_button = itemView.findViewById(R.id.close_moderation_button);
            user_is_presenting = itemView.findViewById(R.id.user_is_presenting);
            handset_moderator_options_button = itemView.findViewById(R.id.handset_moderator_options_button);
            preview_user_button = itemView.findViewById(R.id.preview_user_button);
            moderatorUserSection = itemView.findViewById(R.id.moderator_user_section);
            presenterUserSection = itemView.findViewById(R.id.presenter_user_section);
            viewerUserSection = itemView.findViewById(R.id.viewer_user_section);
            userId = itemView.findViewById(R.id.user_id);
            disconnectUserButtonLine = itemView.findViewById(R.id.disconnect_user_button_line);
            previewUserButtonSpacer = itemView.findViewById(R.id.preview_user_button_spacer);
            previewUserLine = itemView.findViewById(R.id.preview_user_line);
        }
    }
}
