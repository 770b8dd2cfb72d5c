/*
 * Shows the hub's participants in a grid that can be filtered by a search box, and drives the
 * moderation, lock, end-session and remote-preview actions for them. onCreateView wires the
 * buttons, the search watcher and the lock switch. UpdateListView then rebuilds the adapter from
 * the client service's hub state and sets each control's visibility by moderation mode and the
 * current user's role. A moderation request picks a path by moderation mode, pairing mode and
 * stored token, checks status off the UI thread and promotes on it. Opening a preview sends one
 * forced frame request, then repeats requests every five seconds until the preview status stops
 * allowing them.
 */
package com.intel.unite.unite4.Fragments;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.intel.unite.R;
import com.intel.unite.unite4.ActiveSessionActivity;
import com.intel.unite.unite4.Adapters.ParticipantsGridRecycleAdapter;
import com.intel.unite.unite4.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Definitions.PreviewRequestType;
import com.intel.unite.unite4.Libs.Definitions.PreviewResponseStatus;
import com.intel.unite.unite4.Libs.Definitions.RangerPairingMode;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Libs.Protocol.CFCDesktopFrameRequest;
import com.intel.unite.unite4.Libs.Protocol.CFCStartDesktopSharingRequest;
import com.intel.unite.unite4.Utils.AutoFitGridLayoutManager;
import com.intel.unite.unite4.Utils.Log;
import com.intel.unite.unite4.Utils.OnSwipeListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The grid adapter is built with this fragment as its listener, so row actions such as dropping a
 * user come back through the overrides here.
 */
public class ParticipantsFragment extends BaseFragment implements ParticipantsGridRecycleAdapter.ParticipantsGridAdapterListener {

    /**
     * Width value handed to AutoFitGridLayoutManager when the grid's layout manager is created.
     */
    private static final int ColumnWidth = 700;
    private RecyclerView participantsGrid;
    private ParticipantsGridRecycleAdapter _gridRecycleAdapter;
    private Button cancelButton;
    private ImageButton searchButton;
    private LinearLayout moderator_request_layout;
    private EditText participant_search;
    private LinearLayout participant_search_layout;
    private ImageButton closeButton;
    private Button endSessionButton;
    /**
     * Current search text. When it is empty, UpdateListView lists every human user; otherwise it
     * lists only names that contain it, ignoring case.
     */
    private String filter = "";
    /**
     * Created lazily by addPreviewFragment and then reused for later previews. It is null until
     * the first preview is opened and is assigned nowhere else.
     */
    private PreviewScreenFragment previewScreenFragment;
    /**
     * Repeating timer from the latest openPreviewFragment call; stopPreviewFrameRequests cancels
     * it.
     */
    private Timer previewTimer;
    private Switch lock_session_switch;



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getClientService()!=null){
            UpdateListView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setUp();

        // Several ids exist only in some variants of this layout, so many lookups below are
        // null-checked before use.
        fragmentView = inflater.inflate(R.layout.fragment_v4_participants_layout,
                container, false);
        closeButton = fragmentView.findViewById(R.id.close_button);
        participantsGrid = (RecyclerView) fragmentView.findViewById(R.id.participants_grid);
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();

        // Whichever request-to-moderate button the inflated variant has (portrait, landscape or
        // single) gets the same click handler.
        if(fragmentView.findViewById(R.id.request_to_moderate_button_portrait)!=null) {
            fragmentView.findViewById(R.id.request_to_moderate_button_portrait).
                    setOnClickListener(v -> clickModeratorRequestButton());
        }

        if(fragmentView.findViewById(R.id.request_to_moderate_button_landscape)!=null) {
            fragmentView.findViewById(R.id.request_to_moderate_button_landscape).
                    setOnClickListener(v -> clickModeratorRequestButton());
        };

        if(fragmentView.findViewById(R.id.request_to_moderate_button)!=null) {
            fragmentView.findViewById(R.id.request_to_moderate_button).
                    setOnClickListener(v -> {
                        clickModeratorRequestButton();
                    });
        };

        closeButton = fragmentView.findViewById(R.id.close_button);
        if(closeButton!=null) {
            closeButton.setOnClickListener(v -> {
                // Makes these activity views important for accessibility again before the panel
                // closes, so screen readers can reach the main screen. Ids missing from the
                // current activity layout are skipped.
                for (Integer i : Arrays.asList(R.id.main,
                        R.id.left_nav_button,
                        R.id.intel_logo,
                        R.id.connection_strength,
                        R.id.welcome_message,
                        R.id.people_are_presenting,
                        R.id.view_single_presentation,
                        R.id.preview_warning_banner,
                        R.id.display_view_container)) {
                    if (getActivity().findViewById(i) != null) {
                        getActivity().findViewById(i).setImportantForAccessibility
                                (View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                    }
                }
                ((ActiveSessionActivity) getActivity()).enableMainBehavior();
                closeFragment();
                // Uses the activity captured when the view was created; on tablets the tablet
                // navigation is shown again after closing.
                if (activity.isTablet()) {
                    activity.showTabletNav();
                }
            });
        }
        cancelButton = (Button) fragmentView.findViewById(R.id.cancel_button);
        // Cancel hides itself and collapses the moderator controls in every row currently on
        // screen.
        cancelButton.setOnClickListener(v -> {
            cancelButton.setVisibility(View.GONE);
            hideAllModerations();
        });
        searchButton = (ImageButton) fragmentView.findViewById(R.id.search_button);
        if (searchButton != null) {
            searchButton.setOnClickListener(v -> showSearchBox());
        }


        endSessionButton = (Button) fragmentView.findViewById(R.id.end_session_button);
        if(endSessionButton!=null){
            // The button's visibility is set later in UpdateListView according to the moderation
            // mode.
            endSessionButton.setOnClickListener(v -> {
                getClientService().EndSession();
            });
        }

        // The root stays hidden while it is being wired; show() at the end of this method makes it
        // visible.
        fragmentView.setVisibility(View.GONE);
        // The adapter starts with an empty list; UpdateListView fills it once hub state is
        // available.
        _gridRecycleAdapter = new ParticipantsGridRecycleAdapter(
                getActivity(), new ArrayList<HubUser>(), this);
        participantsGrid.setAdapter(_gridRecycleAdapter);
        AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(getActivity(), ColumnWidth);
        participantsGrid.setLayoutManager(layoutManager);

        participant_search = fragmentView.findViewById(R.id.participant_search);
        if (participant_search != null) {
            participant_search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Each keystroke replaces the filter and rebuilds the list. The clear button's
                    // empty setText also lands here, so clearing restores the full list.
                    filter = charSequence.toString();
                    UpdateListView();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        lock_session_switch = fragmentView.findViewById(R.id.lockSessionSwitch);
        if(lock_session_switch!=null){
            // This listener also fires when updateLockStatus changes the checked state from code;
            // a state that already matches the hub's lock status sends nothing.
            lock_session_switch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked == "Locked".equals(((ActiveSessionActivity)getActivity())._clientService.GetLockStatus())) return;
                if(isChecked){
                    ((ActiveSessionActivity)getActivity())._clientService.LockHub();
                }else{
                    ((ActiveSessionActivity)getActivity())._clientService.UnlockHub();
                }
            });
        }

        participant_search_layout = (LinearLayout) fragmentView.findViewById(R.id.participant_search_layout);

        Button searchClearButton = fragmentView.findViewById(R.id.participant_search_clear_button);
        if (searchClearButton != null) {
            searchClearButton.setOnClickListener(v -> participant_search.setText(""));
        }

        registerForContextMenu(participantsGrid);
        activity.participantsFragment = this;


        // Lock switch visibility is decided here from canLock. The method is public, so it can be
        // called again when that permission changes.
        updateLockVisibility();
        show();

        return fragmentView;
    }
    public void show() {
        fragmentView.setVisibility(View.VISIBLE);
    }

    /**
     * When the client service is not yet available, this reschedules itself every 750 ms until it
     * is. The list is rebuilt only once hub state exists, has at least one display and has a
     * current user; otherwise the call does nothing.
     */
    public void UpdateListView() {

        if (getClientService() == null) {
            // A Handler made with no arguments uses the calling thread's Looper, so a call from
            // the UI thread retries on the UI thread.
            Handler handler = new Handler();
            handler.postDelayed(this::UpdateListView, 750);
        } else {
            // At least one display is required because the hub-full check below reads display 0.
            if (getClientService().getHubState() != null &&
                    getClientService().getHubState().getDisplays().size() != 0) {
                if (getClientService() != null) {
                    if (getClientService().getHubState() != null) {
                        if (getClientService().getHubState().getCurrentUser() != null) {
                            ModeratedMode moderatedMode = getClientService()
                                    .getHubState().getModeratedMode();
                            TextView title = (TextView) fragmentView.
                                    findViewById(R.id.participant_title);
                            ArrayList<HubUser> users = getClientService()
                                    .getHubState().getUsers();
                            // Counts the users actually added, for the title. Example: five users,
                            // one of them not human, with filter "an" matching "Dana" and "Anne"
                            // gives 2.
                            int i = 0;
                            _gridRecycleAdapter.updateData();
                            if (filter.isEmpty()) {
                                for (HubUser user : users) {
                                    if (user.IsHuman) {
                                        // In unmoderated mode each listed user's ModeratorRole is
                                        // overwritten with NONE before being added, so no roles
                                        // are shown.
                                        if (moderatedMode == ModeratedMode.NONE) {
                                            user.ModeratorRole = ModerationRole.NONE;
                                        }
                                        _gridRecycleAdapter.addItem(user);
                                        i++;
                                    }
                                }
                            } else {
                                for (HubUser user : users) {
                                    // The match is a case-insensitive substring test on Name, so
                                    // filter "AN" matches "Dana". Non-human users are excluded in
                                    // both branches.
                                    if (user.Name.toLowerCase().contains(filter.toLowerCase()) && user.IsHuman) {
                                        if (moderatedMode == ModeratedMode.NONE) {
                                            user.ModeratorRole = ModerationRole.NONE;
                                        }
                                        _gridRecycleAdapter.addItem(user);
                                        i++;
                                    }
                                }
                            }
                            // The title's text and its accessibility description both carry the
                            // same count.
                            title.setContentDescription(getString(R.string.participant_fragment_title_v4_accessibility, i));
                            title.setText(getString(R.string.participants_v4, i));


                            // The adapter gets the current user's role and the hub's preview
                            // support before notifyDataSetChanged redraws every row.
                            _gridRecycleAdapter.setCurUserRole(getClientService()
                                    .getHubState().getCurrentUser().ModeratorRole);

                            _gridRecycleAdapter.setHubSupportPreview(getClientService()
                                    .getHubState().supportsPreview());
                            _gridRecycleAdapter.notifyDataSetChanged();
                            ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();


                            if (getClientService().canRequestModeration()) {
                                showModeratorRequestButton();
                            } else {
                                hideModeratorRequestButton();
                            }
                            // End-session visibility by mode. STRICT shows it only to moderators.
                            // FIRST_TO_PROMOTE hides it only when someone else already moderates.
                            // NONE always shows it. Any other mode leaves the current visibility
                            // as it is.
                            if(getClientService()
                                    .getHubState().getModeratedMode() == ModeratedMode.STRICT){
                                if(!getClientService().currentlyAModerator()) {
                                    endSessionButton.setVisibility(View.GONE);
                                }else{
                                    endSessionButton.setVisibility(View.VISIBLE);
                                }
                            } else if (getClientService().getHubState().getModeratedMode() ==
                                    ModeratedMode.FIRST_TO_PROMOTE) {
                                if (getClientService().moderatorSet() && !getClientService().currentlyAModerator()){
                                    endSessionButton.setVisibility(View.GONE);
                                }else{
                                    endSessionButton.setVisibility(View.VISIBLE);
                                }
                            } else if(getClientService()
                                    .getHubState().getModeratedMode() == ModeratedMode.NONE) {
                                endSessionButton.setVisibility(View.VISIBLE);
                            }

                            // Strict and first-to-promote modes label the button as becoming
                            // moderator; any other mode labels it as requesting permissions.
                            if (moderatedMode == ModeratedMode.FIRST_TO_PROMOTE || moderatedMode == ModeratedMode.STRICT) {
                                updateModeratorRequestText(R.string.become_moderator_button_v4);
                            } else {
                                updateModeratorRequestText(R.string.request_moderator_permissions_button_v4);
                            }

                            // Show the "hub full" notice to moderators once 4 participants are presenting.
                            if (getClientService().getHubState().supportsPreview() &&
                                    getClientService().getHubState().getDisplays().get(0).NumberOfPresentations == 4 &&
                                    getClientService().getHubState().getCurrentUser().ModeratorRole == ModerationRole.MODERATOR) {
                                // Example: with preview support and a moderator viewing, 3
                                // presentations leaves the notice hidden and 4 shows it.
                                fragmentView.findViewById(R.id.hub_full).setVisibility(View.VISIBLE);
                            } else {
                                fragmentView.findViewById(R.id.hub_full).setVisibility(View.GONE);
                            }

                            // Syncs the switch with the hub. Because the states then match, the
                            // switch listener sends no lock command.
                            updateLockStatus(((ActiveSessionActivity) getActivity())._clientService.
                                    GetLockStatus());

                            // If the current user is no longer a moderator, any open preview is
                            // closed.
                            if (previewScreenFragment != null && getClientService().getHubState().
                                    getCurrentUser().ModeratorRole != ModerationRole.MODERATOR) {
                                previewScreenFragment.closeFragment();
                            }


                        }
                    }
                }
            }
        }
    }

    /**
     * Only child views attached to the RecyclerView are visited. A row without moderator_controls
     * throws inside the loop; that row is logged and skipped.
     */
    public void hideAllModerations() {
        Log.d(TAG, "in hide all moderations");
        for (int i = participantsGrid.getChildCount()-1; i >= 0; i--) {
            try {
                ((LinearLayout) participantsGrid.getChildAt(i).findViewById(R.id.moderator_controls)).setVisibility(View.GONE);
            }catch(Exception e){
                Log.e(TAG, "in exception for hide all moderations: " + e.toString());
            }
        }
    }

    /**
     * Nothing changes when the switch is absent or the client service is not yet bound.
     */
    public void updateLockVisibility(){
        if(lock_session_switch!=null) {
            if(((ActiveSessionActivity)getActivity())._clientService!=null){
                if(((ActiveSessionActivity)getActivity())._clientService.canLock()){
                    lock_session_switch.setVisibility(View.VISIBLE);
                }else{
                    lock_session_switch.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The comparison with "Locked" is exact and case-sensitive; any other status unchecks the
     * switch.
     */
    public void updateLockStatus(String status){
        if(lock_session_switch!=null){
            if(status.equals("Locked")){
                lock_session_switch.setChecked(true);
            }else{
                lock_session_switch.setChecked(false);
            }
        }
    }

    @Override
    public void dropUser(UUID userId){
        ((ActiveSessionActivity)getActivity()).dropUser(userId);
    }


    /**
     * Closes the preview only when it targets the removed user; otherwise nothing happens.
     */
    public void removeUser(HubUser user){
        if(previewScreenFragment != null) {
            if (previewScreenFragment.getUser().Id.equals(user.Id)) {
                previewScreenFragment.closeFragment();
            }
        }
    }


    /**
     * Uses the same check as removeUser: a preview of the user who starts presenting is closed.
     */
    public void userStartPresenting(HubUser user){
        if(previewScreenFragment != null) {
            if (previewScreenFragment.getUser().Id.equals(user.Id)) {
                previewScreenFragment.closeFragment();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the list each time the fragment becomes visible; if the service is not ready,
        // the 750 ms retry takes over.
        UpdateListView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Refreshes only when both the service and hub state already exist, so no retry loop is
        // started here.
        if (getClientService() != null) {
            if(getClientService().getHubState() != null) {
                UpdateListView();
            }
        }


    }

    public List<HubUser> getUsers(){
        return _gridRecycleAdapter.getUsers();
    }

    /**
     * Toggles the search box: GONE becomes VISIBLE and VISIBLE becomes GONE, while INVISIBLE is
     * left alone. Unlike hideSearchBox, this keeps the typed text.
     */
    private void showSearchBox() {
        Log.d(TAG, "Showing the participant search box");

        if (participant_search_layout != null) {
            if (participant_search_layout.getVisibility() == View.GONE) {
                participant_search_layout.setVisibility(View.VISIBLE);
            } else if (participant_search_layout.getVisibility() == View.VISIBLE) {
                participant_search_layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clearing the text fires the search watcher, which empties the filter and rebuilds the full
     * list.
     */
    private void hideSearchBox() {
        Log.d(TAG, "Hiding the participant search box");
        if (participant_search_layout != null && participant_search_layout.getVisibility() == View.VISIBLE) {
            participant_search_layout.setVisibility(View.GONE);
            participant_search.setText("");
        }
    }

    /**
     * Only opens the box, and only when the grid has no item decorations.
     */
    private void showGridSearchBox() {
        Log.d(TAG, "Showing the participant search box");
        if(participantsGrid.getItemDecorationCount() == 0){
            if (participant_search_layout != null && participant_search_layout.getVisibility() == View.GONE) {
                participant_search_layout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Requests moderation, ignored until the client service is bound. The branches are tested in
     * order: strict with legacy pairing, then any stored moderator token, then strict with
     * enhanced pairing, then a direct promotion. A stored token under strict legacy pairing
     * therefore takes the first branch.
     */
    private void clickModeratorRequestButton() {

        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        if (activity._clientServiceBound ) {
            Log.d(TAG, "Requesting moderation");
            if (getClientService().getHubState().getModeratedMode() == ModeratedMode.STRICT
                    && activity._clientService.getUsedRanger().getPairingMode() == RangerPairingMode.
                    LEGACY) {
                // AD moderation asks for AD credentials only when AD is configured; otherwise the
                // user sees an error toast and nothing is sent.
                if (activity._clientService.getUsedRanger().isUseAdModeration()) {
                    if (activity._clientService.getUsedRanger().isADConfigured()) {
                        activity.askForAdCredentials();

                    }else{
                        Toast.makeText(getContext(), R.string.Ad_Login_Error_Message_v4,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // With neither a stored token nor a saved email, the user is asked for an
                    // email. Otherwise the status check below runs with the saved email, which may
                    // be null when only a token exists.
                    if (getClientService().getUsedRanger().getModeratorToken() == null && activity.getModerationEmail() == null) {
                        activity.askUserForEmail();
                    } else {
                        // The status check runs on a background thread. Promotion and the list
                        // refresh are posted back to the UI thread. On failure the token is
                        // cleared and askForModeratorEmail posts the email prompt to the UI
                        // thread.
                        AsyncTask.execute(() -> {
                            String email = activity.getModerationEmail();
                            if(getClientService().getModerationStatus(email)) {
                                activity.runOnUiThread(() -> {
                                    activity._clientService.promoteMeToModerator();
                                    UpdateListView();
                                });
                            }else{
                                getClientService().getUsedRanger().setModeratorToken(null);
                                askForModeratorEmail();
                            }
                        });
                    }
                }
            // second case: a moderator token is already stored.
            } else if (getClientService().getUsedRanger().getModeratorToken() != null){
                    // The token is checked with a null email and cleared if the check fails. The
                    // promotion request and refresh are posted to the UI thread in both outcomes.
                    AsyncTask.execute(()-> {
                        if (getClientService().getModerationStatus(null)) {
                        } else{
                            getClientService().getUsedRanger().setModeratorToken(null);
                        }
                        activity.runOnUiThread(() -> {
                            activity._clientService.promoteMeToModerator();
                            UpdateListView();
                        });

                    });
            // third case: strict moderation with enhanced pairing.
            }else if(getClientService()
                    .getHubState().getModeratedMode() == ModeratedMode.STRICT
                    && activity._clientService.getUsedRanger().getPairingMode() == RangerPairingMode.ENHANCED) {
                {
                    // A successful check also marks the hub state as having once been a moderator.
                    // A failed check clears the token, and promotion is still posted either way.
                    AsyncTask.execute(() -> {
                        if (getClientService().getModerationStatus(null)) {
                            getClientService().getHubState().setWasOnceModerator(true);
                        } else {
                            getClientService().getUsedRanger().setModeratorToken(null);
                        }
                        activity.runOnUiThread(() -> {
                            activity._clientService.promoteMeToModerator();
                            UpdateListView();
                        });
                    });
                }
            // fail-safe case.
            }else {
                // Every other combination promotes at once, with no status check and no list
                // refresh here.
                activity._clientService.promoteMeToModerator();
            }
        }

    }

    public void askForAdCredentials(){
        // Posts to the UI thread so it can be called from a background thread.
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        activity.runOnUiThread(activity::askAdCredentials);
    }

    public void askForModeratorEmail() {
        // Posts to the UI thread so it can be called from the background status check.
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        activity.runOnUiThread(activity::askUserForEmail);
    }

    /**
     * A layout with a single request area shows that area. Otherwise both orientation variants are
     * hidden first, then the one matching the orientation is shown. Any orientation other than
     * landscape, including undefined, selects portrait. The chosen layout is kept in the field.
     */
    private void showModeratorRequestButton() {
        if(fragmentView.findViewById(R.id.moderator_request_layout)!=null) {
            moderator_request_layout = (LinearLayout) fragmentView.findViewById(R.id.moderator_request_layout);
        }else{
            hideModeratorRequestButton();
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                moderator_request_layout = (LinearLayout) fragmentView.findViewById(R.id.moderator_request_layout_portrait);
            } else {
                moderator_request_layout = (LinearLayout) fragmentView.findViewById(R.id.moderator_request_layout_landscape);
            }
        }
        moderator_request_layout.setVisibility(View.VISIBLE);
    }

    private void hideModeratorRequestButton() {
        // Mirrors showModeratorRequestButton's lookup: the single layout if present, otherwise
        // both orientation variants.
        if(fragmentView.findViewById(R.id.moderator_request_layout)!=null) {
            fragmentView.findViewById(R.id.moderator_request_layout).setVisibility(View.GONE);
        }else{
            fragmentView.findViewById(R.id.moderator_request_layout_landscape).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.moderator_request_layout_portrait).setVisibility(View.GONE);
        }
    }

    private void updateModeratorRequestText(int stringID){
        // Sets the label on each button variant the inflated layout contains.
        if(fragmentView.findViewById(R.id.request_to_moderate_button_portrait)!=null){
            ((Button)fragmentView.findViewById(R.id.request_to_moderate_button_portrait)).setText(stringID);
        }
        if(fragmentView.findViewById(R.id.request_to_moderate_button_landscape)!=null){
            ((Button)fragmentView.findViewById(R.id.request_to_moderate_button_landscape)).setText(stringID);
        }
        if(fragmentView.findViewById(R.id.request_to_moderate_button)!=null){
            ((Button)fragmentView.findViewById(R.id.request_to_moderate_button)).setText(stringID);
        }
    }

    public void showCancelbutton(){

    }


    /**
     * Does nothing if a preview fragment already exists. The transaction adds the new one to the
     * activity's fragment_container, and commit schedules it rather than running it at once.
     */
    private void addPreviewFragment(){
        if(previewScreenFragment == null) {
            previewScreenFragment = new PreviewScreenFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, previewScreenFragment);
            transaction.commit();
        }
    }

    private void showPreviewFragment(){
        previewScreenFragment.show();
    }

    private void closePreviewFragment(){
        if(previewScreenFragment!=null) {
            previewScreenFragment.closeFragment();
        }
    }

    public void onConfigResponse(){

        // Close the preview once the hub shows 4 presentations.
        if (getClientService().getHubState().getDisplays().get(0).NumberOfPresentations == 4) {
            closePreviewFragment();
        }
    }

    /**
     * Reuses an existing preview fragment by showing it, or adds a new one. It gives the preview
     * this fragment and the target user, and starts frame requests. The participants panel is then
     * closed.
     */
    public void openPreviewFragment(HubUser user){
        if(previewScreenFragment == null){
            addPreviewFragment();
        }else{
            showPreviewFragment();
        }
        previewScreenFragment.addParticipantsFragment(this);
        previewScreenFragment.setUser(user);
        // The first request is forced, because the preview status is still unset and an unforced
        // request would be dropped.
        sendFrameRequest(user.Id, true);
        previewTimer = new Timer();
        // First fires after 5000 ms and then every 5000 ms, on the Timer's own background thread
        // rather than the UI thread.
        previewTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ParticipantsFragment.this.sendFrameRequest(user.Id, false);
            }
        }, 5000, 5000);
        closeFragment();
    }

    public void stopPreviewFrameRequests(){
        if(previewTimer != null) {
            previewTimer.cancel();
        }
    }

    /**
     * Decision table. An unforced request with no preview status sends nothing. A Success status
     * or a forced request sends a PreviewRequest. WaitingForUserConfirmation keeps the timer
     * running without sending. Any other status cancels the timer.
     */
    private void sendFrameRequest(UUID userId, boolean overide){
        if(previewScreenFragment.getPreviewStatus() == null && overide == false){
            return;
        }
        // Without the client service or hub state, nothing is sent and the timer keeps running.
        if(getClientService()!=null && getClientService().getHubState()!=null) {
            if (previewScreenFragment.getPreviewStatus() == PreviewResponseStatus.Success || overide == true) {
                CFCDesktopFrameRequest message = new CFCDesktopFrameRequest();
                message.RequesterUserId = getClientService().getHubState().getCurrentUser().Id;
                message.TargetUserId = userId;
                message.previewRequestType = PreviewRequestType.PreviewRequest;
                getClientService().AsyncSendCommand(message);
            } else if (!(previewScreenFragment.getPreviewStatus() == PreviewResponseStatus.WaitingForUserConfirmation)){
                stopPreviewFrameRequests();
            }
        }
    }

    /**
     * Sends a StopUserConfirmation request for the target user. It does not cancel the preview
     * timer itself.
     */
    public void sendFrameCancel(UUID userId){
        if(getClientService()!=null && getClientService().getHubState()!=null) {
            CFCDesktopFrameRequest message = new CFCDesktopFrameRequest();
            message.RequesterUserId = getClientService().getHubState().getCurrentUser().Id;
            message.TargetUserId = userId;
            message.previewRequestType = PreviewRequestType.StopUserConfirmation;
            getClientService().AsyncSendCommand(message);
        }
    }

    /**
     * The status and image are dropped when no preview fragment exists yet.
     */
    public void updatePreviewStatus(PreviewResponseStatus status, Bitmap theImage){
        if(previewScreenFragment != null ) {
            previewScreenFragment.updatePreviewStatus(status, theImage);
        }
    }

   /**
    * The start-sharing request carries the target user's id and the current user's id.
    */
   public void sendShareRequest(UUID id){
       getClientService().AsyncSendCommand(new CFCStartDesktopSharingRequest(id,getClientService().getHubState().getCurrentUser().Id));
    }

    /**
     * Swiping up hides the search box only when it holds no text; swiping down toggles it through
     * showSearchBox.
     */
    private View.OnTouchListener handleTouch = new OnSwipeListener(getActivity()){
        @Override
        public void onSwipeUp(){
            if(participant_search.getText().toString().equals("")) {
                hideSearchBox();
            }
        }

        @Override
        public void onSwipeDown(){showSearchBox();}
    };
    /**
     * Same as handleTouch, but swiping down can only open the box, through showGridSearchBox's
     * item-decoration check.
     */
    private View.OnTouchListener gridHandleTouch = new OnSwipeListener(getActivity()){
        @Override
        public void onSwipeUp(){
            if(participant_search.getText().toString().equals("")) {
                hideSearchBox();
            }
        }

        @Override
        public void onSwipeDown(){ showGridSearchBox();}
    };
}
