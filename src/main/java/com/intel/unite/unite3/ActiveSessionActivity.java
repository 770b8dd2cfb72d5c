/*
 * Runs the in-meeting screen. It shows which connected users are presenting on each hub display,
 * lets the local user view one of those streams or present its own screen, and opens the
 * participants and connection panels. A bound client service supplies the connected users, the
 * server configuration and the moderator and token operations. User-list and config events from
 * EventManager drive UpdateListView, which rebuilds the display tray grid and sets the present
 * button's state. Tapping a tray tile hands a user id to the viewer fragment, while the present
 * button works through the share screen fragment. A phone is told apart from a tablet by whether
 * the layout has a drawer, and that decides whether panels are removed as fragments or asked to
 * close.
 */
package com.intel.unite.unite3;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.R;
import com.intel.unite.unite3.Adapters.ParticipantsGridAdapter;
import com.intel.unite.unite3.Adapters.PresentedDisplaysGridAdapter;
import com.intel.unite.unite3.Events.OnConfigReceived;
import com.intel.unite.unite3.Events.OnConfigReceivedEventArgs;
import com.intel.unite.unite3.Events.OnConnectedUser;
import com.intel.unite.unite3.Events.OnConnectedUserEventArgs;
import com.intel.unite.unite3.Fragments.ConnectionFragment;
import com.intel.unite.unite3.Fragments.ParticipantsFragment;
import com.intel.unite.unite3.Fragments.ShareScreenFragment;
import com.intel.unite.unite3.Fragments.ViewerFragment;
import com.intel.unite.unite3.Libs.ClientV3Service;
import com.intel.unite.unite3.Libs.Definitions.Features;
import com.intel.unite.unite3.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite3.Libs.Protocol.CFCConnectedUsers;
import com.intel.unite.unite3.Libs.Protocol.CFCPromoteMeToModeratorResponse;
import com.intel.unite.unite3.Libs.Protocol.CFCPromoteUserToRoleResponse;
import com.intel.unite.unite3.Libs.Protocol.CFCRXConfiguration;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;

import java.util.ArrayList;

public class ActiveSessionActivity extends BaseV3Activity implements OnConnectedUser.ListenerOnConnectedUser, OnConfigReceived.ListenerOnConfigReceived, ParticipantsGridAdapter.ParticipantsGridAdapterListener, ConnectUIHelper, ClientV3Service.ModerationUIHelper {

    private RelativeLayout previewStageArea;

    private RelativeLayout bottomBar;

    private LinearLayout displayTray;
    private TextView displayName;
    private TextView displayTitle;

    /**
     * Released in onDestroy only when it has been set.
     */
    private PowerManager.WakeLock wakeLock;

    private ImageView previewImageView;

    /**
     * Number of display and presenter matches found by populateDisplayButtons, the local client
     * included. The present button uses it to choose between starting, taking over or asking.
     */
    private int mPresentCount = 0;

    private FrameLayout connectionFragmentContainer, viewerFragmentContainer, shareScreenFragmentContainer;
    private LinearLayout viewerDetails;
    public ParticipantsFragment participantsFragment;
    public ViewerFragment viewerFragment;
    public ConnectionFragment connectionFragment;
    public ShareScreenFragment shareScreenFragment;

    /**
     * Tracks whether the display tray is open; openDisplayTray and closeDisplayTray are the only
     * methods that write it.
     */
    private boolean isDisplayTrayShowing;

    private GridView displaysGridView;
    private PresentedDisplaysGridAdapter _gridAdapter;

    private static final String TAG = "ActiveSessionActivity";
    /**
     * Snapshot of every connected user, refilled on each UpdateListView.
     */
    private final ArrayList<UserDetails> participants = new ArrayList<>();
    /**
     * Remote presenters shown as tiles in the display grid, rebuilt by populateDisplayButtons;
     * grid positions index directly into this list.
     */
    private final ArrayList<UserDetails> displayTrayParticipants = new ArrayList<>();

    /**
     * Bottom bar, top bar and display tray: the views that fullscreen mode may hide.
     */
    private final ArrayList<View> chromeViews = new ArrayList<>();

    /**
     * The chromeViews that were visible when fullscreen started, so leaving fullscreen restores
     * only those.
     */
    private final ArrayList<View> viewsToHide = new ArrayList<>();

    private int currentlySelectedDisplay = 0;

    private ImageButton enterFullscreenButton;
    private Button presentButton;
    private Button viewButton;

    /**
     * True between enterFullscreenMode and leaveFullscreenMode; onConfigurationChanged and
     * viewUserId also read it.
     */
    private boolean fullScreenMode = false;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout menuCurrentSession, menuConnection, menuParticipants;

    private String mActivityTitle;

    /**
     * Unique id of the presenter being viewed, or null; it is compared case-insensitively with
     * user ids.
     */
    private String _currentViewUserId;

    /**
     * Bottom margin in pixels given to the bottom bar when the tray opens, read from a dimension
     * resource in onCreate.
     */
    private int DISPLAY_TRAY_DEFAULT_HEIGHT;

    /**
     * The drawer exists only in the phone layout, so its presence marks a phone; before onCreate
     * looks it up this returns false.
     */
    public boolean isMobileDevice () {
        return (mDrawerLayout != null);
    }

    @Override
    public void onBackPressed() {
        // On phones the panels are real fragments and get removed; otherwise each panel is asked
        // to close itself.
        if (isMobileDevice()) {
            removeAllFragments();
        } else {
            participantsFragment.closeFragment();
            connectionFragment.closeFragment();
        }

        // The share screen panel is closed on both kinds of device.
        if (shareScreenFragment != null) {
            shareScreenFragment.closeFragment();
        }
    }

    @Override
    public void onStop() {
        // Tells the service the session screen has stopped; skipped while no service is bound.
        if (_clientService != null) {
            _clientService.activeSessionStopped();
        }

        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        DISPLAY_TRAY_DEFAULT_HEIGHT = (int)getResources().getDimension(R.dimen.gap_180);

        // Keeps the screen on, shows over the lock screen and turns the screen on; the mask equals
        // the flags, so exactly these bits are set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        super.onCreate(savedInstanceState);

        // A failure to inflate the layout is logged and not rethrown.
        try {
            this.setContentView(R.layout.activity_v3_active_session_layout);
        } catch (Exception e) {
            Log.i("Problem Setting Content", e.toString());
        }

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        displaysGridView = (GridView)findViewById(R.id.display_screens);

        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);
        displayTray = (LinearLayout) findViewById(R.id.display_tray);
        previewStageArea = (RelativeLayout) findViewById(R.id.preview_stage_area);
        presentButton = (Button)findViewById(R.id.present_button);
        viewButton = (Button)findViewById(R.id.view_button);

        // The stage area starts hidden; showStageArea reveals it.
        hideStageArea();

        // The view button toggles the display tray according to isDisplayTrayShowing.
        if (viewButton != null) {
            viewButton.setOnClickListener(view -> {
                if (isDisplayTrayShowing) {
                    closeDisplayTray();
                } else {
                    openDisplayTray();
                }
            });
        }

        // The adapter is built on the same list object that populateDisplayButtons refills, so a
        // refresh only needs updateUsers and notifyDataSetChanged.
        _gridAdapter = new PresentedDisplaysGridAdapter(this, displayTrayParticipants);
        displaysGridView.setAdapter(_gridAdapter);

        // Tapping the tile already being viewed stops viewing and clears its highlight; tapping
        // another tile switches to that user and outlines it. Either way UpdateDisplay passes the
        // new selection to the adapter so the outline follows it.
        displaysGridView.setOnItemClickListener((adapterView, view, i, l) -> {
            Log.e(TAG, "GridTap: " + i);

            // Position i indexes displayTrayParticipants, the list behind the adapter.
            String selectedId = displayTrayParticipants.get(i).uniqueId.toString();
            if (selectedId.equalsIgnoreCase(_currentViewUserId)) {
                _currentViewUserId = null;
                StopRemoteView();

                view.setBackgroundColor(ContextCompat.getColor(ActiveSessionActivity.this, R.color.IntelWhite));
            } else {
                _currentViewUserId = selectedId;

                viewUserId(selectedId);

                view.setBackground(getResources().getDrawable(R.drawable.decor_presented_display_selected_outline, getTheme()));
            }

            UpdateDisplay();
        });
        previewImageView = (ImageView) findViewById(R.id.preview_image_view);
        ImageButton leftNavButton = (ImageButton) findViewById(R.id.left_nav_button);
        // With a drawer (phone) the menu highlight is refreshed before the drawer opens; without
        // one, the participants panel is refreshed and shown if it exists.
        leftNavButton.setOnClickListener(view -> {
            if (mDrawerLayout != null) {
                updateMenu();
                mDrawerLayout.openDrawer(Gravity.LEFT);
            } else {
                if (participantsFragment != null && !isMobileDevice()) {
                    participantsFragment.UpdateListView();
                    participantsFragment.show();
                }
            }
        });

        ImageButton rightNavButton = (ImageButton) findViewById(R.id.right_nav_button);
        if (rightNavButton != null) {
            rightNavButton.setOnClickListener(view -> {
                if (connectionFragment != null) {
                    connectionFragment.show();
                }
            });
        }

        // Subscriptions are made again in onResume and removed in onPause and onDestroy.
        EventManager.SubscribeToEvent(EventsDefinitions.OnConnectedUserV3, this);
        EventManager.SubscribeToEvent(EventsDefinitions.OnConfigReceivedV3, this);

        View partFragm = findViewById(R.id.participants_fragment_container);
        if (partFragm != null) {
            partFragm.setVisibility(View.VISIBLE);
        }

        viewerFragmentContainer = (FrameLayout)findViewById(R.id.preview_stage_area_container);

        enterFullscreenButton = (ImageButton)findViewById(R.id.turn_on_fullscreen);
        enterFullscreenButton.setOnClickListener(view -> enterFullscreenMode());
        enterFullscreenButton.setVisibility(View.GONE);

        connectionFragmentContainer = (FrameLayout)findViewById(R.id.connection_fragment_container);
        shareScreenFragmentContainer = (FrameLayout)findViewById(R.id.share_screen_fragment_container);

        // enterFullscreenMode scans all three views, so their order here does not matter.
        chromeViews.add(bottomBar);
        chromeViews.add(findViewById(R.id.top_bar));
        chromeViews.add(displayTray);

        // Null unless the phone layout was inflated; isMobileDevice depends on this assignment.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        menuCurrentSession = (RelativeLayout)findViewById(R.id.menu_current_session);
        if (menuCurrentSession != null) {
            // Returns to the session view by removing every panel.
            menuCurrentSession.setOnClickListener(view -> {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }

                removeAllFragments();
            });
        }

        menuConnection = (RelativeLayout)findViewById(R.id.menu_connection_v3);
        if (menuConnection != null) {
            // Panels are exclusive on phones: one is removed before the other is added.
            menuConnection.setOnClickListener(view -> {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }

                removeParticipantsFragment();
                addConnectionFragment();
            });
        }

        menuParticipants = (RelativeLayout)findViewById(R.id.menu_participants);
        if (menuParticipants != null) {
            menuParticipants.setOnClickListener(view -> {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }

                removeConnectionFragment();
                addParticipantsFragment();
            });
        }

        displayName = (TextView)findViewById(R.id.display_name);
        displayTitle = (TextView)findViewById(R.id.display_title);

        viewerDetails = (LinearLayout)findViewById(R.id.viewer_details);
        if (viewerDetails != null) {
            viewerDetails.setVisibility(View.GONE);
        }

        // While presenting, the button stops capture and resets its label. Otherwise, with a
        // single hub display, a presenter count of 0 starts sharing with (1, 0), a count of
        // exactly 4 starts with (1, 1), and any other count asks the user to take over or share.
        // With several displays the share screen panel is shown instead.
        presentButton.setOnClickListener(view -> {

            if (shareScreenFragment != null){
                if (shareScreenFragment.isPresenting()) {
                    shareScreenFragment.StopImageCapturing();
                    presentButton.setText(getString(R.string.active_session_present_v3));
                } else {
                    if (_clientService.getHubDisplayCount() == 1) {
                        if (mPresentCount == 0) {
                            shareScreenFragment.startShare((byte) 1, (byte) 0);
                        } else if (mPresentCount == 4) {
                            shareScreenFragment.startShare((byte) 1, (byte) 1);
                        } else {
                            askUserToTakeOverOrShare();
                        }
                    } else {
                        shareScreenFragment.show();
                    }
                }

            }

        });

        // Immersive sticky mode hides the status and navigation bars; they come back briefly on a
        // swipe.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Opening a panel closes the tray first. The fragment is created only once, because a non-null
     * field means it is already added to fragment_container.
     */
    private void addParticipantsFragment () {
        if (isDisplayTrayShowing) {
            closeDisplayTray();
        }

        if (participantsFragment == null) {
            participantsFragment = new ParticipantsFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, participantsFragment);
            transaction.commit();
        }
    }

    private void addConnectionFragment () {
        if (isDisplayTrayShowing) {
            closeDisplayTray();
        }

        if (connectionFragment == null) {
            connectionFragment = new ConnectionFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, connectionFragment);
            transaction.commit();
        }
    }

    /**
     * Used for the back button on phones and for the current session menu item.
     */
    private void removeAllFragments () {
        removeParticipantsFragment();
        removeConnectionFragment();

        if (shareScreenFragment != null) {
            shareScreenFragment.closeFragment();
        }
    }

    /**
     * Nulling the field after the commit lets addConnectionFragment create a fresh instance and
     * lets updateMenu tell which panel is open.
     */
    private void removeConnectionFragment () {
        if (connectionFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(connectionFragment);
            transaction.commit();

            connectionFragment = null;
        }
    }

    private void removeParticipantsFragment () {
        if (participantsFragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.remove(participantsFragment);
            transaction.commit();

            participantsFragment = null;
        }
    }

    /**
     * Priority is participants, then connection, then current session when no panel is open. All
     * three items are reset to transparent before one is coloured, so exactly one is highlighted.
     * The three menu views must exist, which holds in the drawer layout where this is called.
     */
    private void updateMenu() {
        RelativeLayout selectedItem = menuCurrentSession;

        if (participantsFragment != null) {
            selectedItem = menuParticipants;
        } else if (connectionFragment != null) {
            selectedItem = menuConnection;
        }

        menuCurrentSession.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        menuConnection.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        menuParticipants.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));

        // Highlight the active menu item
        selectedItem.setBackgroundColor(ContextCompat.getColor(this, R.color.IntelLogoBlue));
    }

    /**
     * Forwards the screen capture permission result that presentStarted requested with code 100 to
     * the share fragment.
     */
    @Override
    public void onActivityResult ( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);

        if (shareScreenFragment != null) {
            Log.d(TAG,"Passing along result ...");
            shareScreenFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After a configuration change the hidden chrome is shown again and fullscreen is re-entered,
     * so viewsToHide is rebuilt from the views' current visibility.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (fullScreenMode) {
            for (View view : viewsToHide) {
                view.setVisibility(View.VISIBLE);
            }

            enterFullscreenMode();
        }
    }

    /**
     * Event subscriptions last only while the activity is in the foreground; onResume adds them
     * back.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnConnectedUserV3, this);
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnConfigReceivedV3, this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy Disconnect");

        if (wakeLock != null) {
            wakeLock.release();
        }

        Log.d(TAG, "onDestroy");
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnConnectedUserV3, this);
        EventManager.UnsubscribeToEvent(EventsDefinitions.OnConfigReceivedV3, this);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");
        EventManager.SubscribeToEvent(EventsDefinitions.OnConnectedUserV3, this);
        EventManager.SubscribeToEvent(EventsDefinitions.OnConfigReceivedV3, this);

        // The tray always starts closed on resume; populateDisplayButtons opens it again once a
        // remote presenter is found.
        closeDisplayTray();
    }

    /**
     * Looks up the user in the service's list to fill the title and name; the loop does not stop
     * at a match, so with duplicate ids the last one wins. It then shows the viewer container,
     * offers the fullscreen button outside fullscreen, starts the stream and records the id on the
     * service, where onClientServiceBound picks it up later. Any exception is logged and
     * swallowed.
     */
    private void viewUserId(String uuid) {
        UserDetails selectedUser = null;

        try {
            for (UserDetails user: _clientService.connectedUsers.Users) {
                if (uuid.equalsIgnoreCase(user.uniqueId.toString())) {
                    selectedUser = user;
                }
            }

            if (selectedUser != null && displayName != null) {
                // The title string is formatted with the user's MonitorMask value.
                displayTitle.setText(getString(R.string.active_session_viewing_display_v3, selectedUser.MonitorMask));
                displayName.setText(selectedUser.username);
            }

            viewerFragmentContainer.setVisibility(View.VISIBLE);
            if (!fullScreenMode) {
                enterFullscreenButton.setVisibility(View.VISIBLE);
            }

            viewerFragment.startViewing(uuid);
            _clientService.currentViewing = uuid;
            Log.d(TAG, _clientService.currentViewing);
        } catch (Exception ex) {
            Log.i("Starting", ex.toString());
        }
    }

    /**
     * Registers this activity for connect and moderation callbacks, refreshes the lists, resumes a
     * stream the service was already showing and updates the count. When the service is neither
     * connected nor holding a meeting id, the user is sent back to PIN entry and the last error is
     * replayed.
     */
    @Override
    public void onClientServiceBound () {
        _clientService.setConnectUIHelper(this);
        _clientService.setModerationUIHelper(this);

        UpdateListView();

        // This means I'm already viewing something
        if (_clientService.currentViewing != null) {
            viewUserId(_clientService.currentViewing);
        }

        updateUserCount();

        if (!(_clientService.isConnected()) && !(_clientService.hasMeetingId())) {
            GoToPinEntry(false);
            replayError();
        }
    }

    private void hideStageArea () {
        if (previewStageArea != null) {
            previewStageArea.setVisibility(View.GONE);
        }
    }

    void showStageArea () {
        if (previewStageArea != null) {
            previewStageArea.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Raises the bottom bar by the tray height so the tray below is not covered; the cast requires
     * the bottom bar's parent to be a FrameLayout.
     */
    private void openDisplayTray () {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bottomBar.getLayoutParams();
        layoutParams.bottomMargin = DISPLAY_TRAY_DEFAULT_HEIGHT;
        bottomBar.setLayoutParams(layoutParams);
        displayTray.setVisibility(View.VISIBLE);
        isDisplayTrayShowing = true;
    }

    /**
     * Undoes openDisplayTray: zero margin and the tray gone.
     */
    private void closeDisplayTray () {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)bottomBar.getLayoutParams();
        layoutParams.bottomMargin = 0;
        bottomBar.setLayoutParams(layoutParams);
        displayTray.setVisibility(View.GONE);
        isDisplayTrayShowing = false;
    }

    /**
     * Display i (counting from 1) matches bit i-1 of a user's MonitorMask. For example, with
     * DisplayCount 2 and a remote user whose mask is 3 (bits 0 and 1), the user matches both
     * displays, so mPresentCount becomes 2 and the user is added to the tray twice. The local
     * client counts toward mPresentCount but is never added as a tile.
     */
    private void populateDisplayButtons() {

        mPresentCount = 0;

        displayTrayParticipants.clear();

        // Build a list of the users with the right monitor mask ...
        CFCRXConfiguration serverConfig = _clientService.serverConfig;
        CFCConnectedUsers connectedUsers = _clientService.connectedUsers;

        // Only displays up to DisplayCount are checked, so mask bits above it are ignored.
        for (int i = 1; i <= serverConfig.DisplayCount; i++) {
            boolean addedUser = false;
            for (int j = 0; j < connectedUsers.Users.size(); j++) {
                UserDetails currentuser = connectedUsers.Users.get(j);

                if ((currentuser.MonitorMask & (1 << (i-1))) > 0) {
                    // Someone is presenting on this display
                    mPresentCount++;

                    Log.d(TAG, "Comparing " + _clientService.currentClientUUID() + " and " + currentuser.uniqueId.toString());

                    // Ids are compared case-insensitively as strings.
                    if (!_clientService.currentClientUUID().equalsIgnoreCase(currentuser.uniqueId.toString()))
                    {
                        displayTrayParticipants.add(currentuser);

                        addedUser = true;
                    }
                }
            }

            // The tray opens once a display has a remote presenter; closing it is left to
            // UpdateListView.
            if (addedUser && !isDisplayTrayShowing) openDisplayTray();
        }

        // Refresh the display grid
        UpdateDisplay();
    }

    /**
     * Rebuilds the tray, closes it when nobody presents and refreshes the participant snapshot. It
     * then shows or hides the present button by the Present feature; losing that feature while
     * presenting stops capture and resets the label.
     */
    private void UpdateListView() {

        populateDisplayButtons();

        getString(R.string.active_session_no_shares_v3);

        if (mPresentCount > 0) {
            getString(R.string.active_session_instructions_v3);
        }

        // With no presenters at all, the local client included, there is nothing in the tray to
        // view.
        if(isDisplayTrayShowing && mPresentCount == 0){
            closeDisplayTray();
        }

       // Update participants
        participants.clear();
        participants.addAll(_clientService.connectedUsers.Users);

        // Check if I am allowed to share
        if (hasFeature(Features.Present)) {
            presentButton.setVisibility(View.VISIBLE);
        } else {
            presentButton.setVisibility(View.GONE);

            // Stop sharing if presenting is no longer allowed
            if (shareScreenFragment.isPresenting()) {
                shareScreenFragment.StopImageCapturing();
                presentButton.setText(getString(R.string.active_session_present_v3));
            }
        }
    }

    /**
     * Passing the current view id lets the adapter mark the selected tile.
     */
    private void UpdateDisplay() {
        _gridAdapter.updateUsers(displayTrayParticipants, _currentViewUserId);
        _gridAdapter.notifyDataSetChanged();
    }

    @Override
    public void OnConnectedUser(final OnConnectedUserEventArgs onConnectedUserEventArgs) {
        // The event handling is posted with runOnUiThread and skipped entirely while the service
        // is not bound.
        runOnUiThread(() -> {
            // When I receive this event, the service might not be bound
            if (_clientServiceBound) {

                // Check whether the user being viewed is still presenting
                boolean amSharing = false;

                // The viewed user counts as still presenting only if listed in the event with a
                // non-zero MonitorMask, so a user who left altogether also ends the view.
                for (UserDetails user: onConnectedUserEventArgs.Users) {
                    if (user.uniqueId.toString().equalsIgnoreCase(_currentViewUserId)) {
                        if (user.MonitorMask > 0) {
                            amSharing = true;
                        }
                    }
                }

                if (!amSharing && _currentViewUserId != null) {
                    // We have to stop viewing this user
                    _currentViewUserId = null;

                    // The user is told the presenter stopped and fullscreen is left so the chrome
                    // returns; then the stream is stopped.
                    presentError(new UniteError(UniteError.UE_UNKNOWN_ERROR, getString(R.string.presenter_stopped_v3)));
                    if (fullScreenMode) leaveFullscreenMode();
                    StopRemoteView();
                }

                // UpdateListView reads the service's user list, not the event arguments.
                UpdateListView();

                if (participantsFragment != null) {
                    participantsFragment.UpdateListView();
                }

                if (shareScreenFragment != null) {
                    shareScreenFragment.UpdateListView();
                }

                updateUserCount();
            }
        });
    }

    @Override
    public void OnConfigReceived(final OnConfigReceivedEventArgs eventArgs) {
        // A new configuration only needs the list rebuilt, posted to the UI thread.
        runOnUiThread(this::UpdateListView);
    }

    /**
     * Shows the size of the service's connected list; does nothing while unbound or when the
     * layout has no counter view.
     */
    private void updateUserCount () {
        if (_clientServiceBound) {
            //Get usercount information
            int count = _clientService.connectedUsers.Users.size();

            TextView userCountTextView = (TextView) findViewById(R.id.participant_count);
            if(userCountTextView!=null)
                userCountTextView.setText(count + "");
        }
    }


    /**
     * Reached from the participants grid adapter; the service carries out the drop.
     */
    @Override
    public void dropUser(String uuid) {
        Log.i(TAG, "Dropping " + uuid);

        _clientService.DropUser(uuid);
    }

    /**
     * Incoming frames are handed to SetImage.
     */
    @Override
    public void UpdatedImage(Bitmap bmp) {
        SetImage(bmp);
    }

    /**
     * Stops viewing only when a stream is selected, always stops presenting, lets the base class
     * close the session and then finishes the activity.
     */
    @Override
    public void closeSession() {
        if (_currentViewUserId != null) {
            StopRemoteView();
        }

        StopPresenting();

        super.closeSession();
        finish();
    }

    /**
     * Clears the viewer and hides the fullscreen button and viewer details; it does not clear
     * _currentViewUserId, which the grid and event paths clear themselves.
     */
    @Override
    public void StopRemoteView () {
        Log.e(TAG, "StopRemoteView");
        viewerFragment.StopRemoteView();
        enterFullscreenButton.setVisibility(View.GONE);
        if (viewerDetails != null) {
            viewerDetails.setVisibility(View.GONE);
        }
    }

    @Override
    public void StopPresenting () {
        if (shareScreenFragment.isPresenting()) {
            shareScreenFragment.StopImageCapturing();
            presentButton.setText(getString(R.string.active_session_present_v3));
        }
    }

    /**
     * The viewer update is posted to the UI thread, whatever thread delivered the frame.
     */
    private void SetImage(final Bitmap bmp) {
        runOnUiThread(() -> {
            Log.e(TAG, "SetImage");

            viewerFragment.UpdatedImage(bmp);
        });
    }

    /**
     * Clears viewsToHide and records only the chrome views visible now, so a tray that was already
     * closed stays closed afterwards. It also hides the fullscreen button and viewer details and
     * tells the viewer fragment to go fullscreen.
     */
    private void enterFullscreenMode () {
        fullScreenMode = true;
        viewsToHide.clear();

        for (View view : chromeViews) {
            if (view.getVisibility() == View.VISIBLE) {
                viewsToHide.add(view);
                view.setVisibility(View.GONE);
            }
        }

        enterFullscreenButton.setVisibility(View.GONE);

        viewerFragment.enterFullscreenMode();

        if (viewerDetails != null) {
            viewerDetails.setVisibility(View.GONE);
        }
    }

    /**
     * Restores only the views that fullscreen hid and brings back the fullscreen button; viewer
     * details stay hidden.
     */
    public void leaveFullscreenMode () {
        fullScreenMode = false;

        for (View view : viewsToHide) {
            view.setVisibility(View.VISIBLE);
        }

        enterFullscreenButton.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the system for screen capture permission; the result arrives in onActivityResult with
     * request code 100.
     */
    public void presentStarted() {
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager)
                getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), 100);
    }

    /**
     * Changes only the label; the click handler chooses stop or start from isPresenting, not from
     * the label.
     */
    public void updatePresentButtonToStop() {
        presentButton.setText(getString(R.string.active_session_stop_v3));
    }

    /**
     * Connection progress callbacks need no UI on this screen.
     */
    @Override
    public void connectingToServer(String serverIpAddress) {}

    @Override
    public void connectedToServer() {}

    @Override
    public void errorConnectingToServer(UniteError error) {}

    @Override
    public void waitingForMeetingToStart() {}

    /**
     * Success, or a failure message that is not recognised, shows the email alert string. The two
     * known codes map to their own strings; for example "UnexpectedServerResponse" shows the token
     * service string.
     */
    @Override
    public void requestTokenResponse(boolean success, String message) {
        int messageResource = R.string.email_request_alert_v3;
        if (success) {
            showMessage(R.string.email_request_alert_v3);
        } else {
            if (message.length() > 0) {
                switch (message) {
                    case "EmailServiceDown":
                        messageResource = R.string.email_request_error_email_service_down_v3; // EmailServiceDown
                        break;
                    case "UnexpectedServerResponse":
                        messageResource = R.string.ranger_token_service_down_v3; // UnexpectedServerResponse
                        break;
                }
            }
            showMessage(messageResource);
        }

    }

    /**
     * A refused promotion in Strict moderated mode drops the stored token, so the next attempt
     * must ask for it again; the participants list is refreshed in every case.
     */
    @Override
    public void promoteMeResponse(CFCPromoteMeToModeratorResponse message) {
        if (message.Promoted) {
            showMessage(R.string.new_moderator_alert_v3);
        } else {
            if (getModeratedMode() == ModeratedMode.Strict) {
                // We remove the token from memory to force the user to redo this if they want moderation ...
                if (_clientServiceBound) _clientService.clearModeratorToken();
            }
        }

        if (participantsFragment != null) {
            participantsFragment.UpdateListView();
        }
    }

    @Override
    public void promoteUserResponse(CFCPromoteUserToRoleResponse message) {

    }

    /**
     * Reached only with one hub display and a presenter count other than 0 or 4. Take over starts
     * sharing with (1, 1) and share starts with (1, 0).
     */
    private void askUserToTakeOverOrShare(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ActiveSessionActivity.this);
        builder.setTitle(R.string.active_session_single_display_present_question_title_v3);
        builder.setMessage(R.string.active_session_single_display_present_question_message_v3);



        builder.setPositiveButton(R.string.active_session_single_display_present_question_take_over_v3, (dialog, which) -> shareScreenFragment.startShare((byte) 1, (byte) 1));

        builder.setNegativeButton(R.string.active_session_single_display_present_question_share_v3, (dialog, which) -> {
            shareScreenFragment.startShare((byte) 1, (byte) 0);
            dialog.cancel();
        });


        builder.show();

    }

    /**
     * Empty input sends nothing; otherwise the address goes to requestToken and the answer returns
     * through requestTokenResponse.
     */
    @Override
    public void askUserForEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ActiveSessionActivity.this);
        builder.setTitle(R.string.email_request_title_v3);
        builder.setMessage(R.string.email_request_message_v3);

        // Set up the input
        final EditText input = new EditText(ActiveSessionActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        builder.setView(input);

        builder.setPositiveButton(R.string.ok_v3, (dialog, which) -> {
            String m_Text = input.getText().toString();

            if (m_Text.length() > 0) {
                _clientService.requestToken (m_Text);
            }
        });
        builder.setNegativeButton(R.string.cancel_v3, (dialog, which) -> dialog.cancel());

        builder.show();
    }

    /**
     * becomeModerator is called only when setModeratorToken returns true for the entered text;
     * empty input or a rejected token shows the format error instead.
     */
    @Override
    public void askUserForToken() {
        // Request the moderator token from the user
        AlertDialog.Builder builder = new AlertDialog.Builder(ActiveSessionActivity.this);
        builder.setTitle(R.string.token_request_title_v3);
        builder.setMessage(R.string.token_request_message_v3);

        // Set up the input
        final EditText input = new EditText(ActiveSessionActivity.this);
        // Plain text input
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        builder.setPositiveButton(R.string.ok_v3, (dialog, which) -> {

            String m_Text = input.getText().toString();

            if (m_Text != null && m_Text.length() != 0) {
                // Keep this token and send it now
                boolean success = _clientService.setModeratorToken(m_Text);

                if (success) {
                    becomeModerator();
                } else {
                    showMessage(R.string.token_format_error_v3);
                }
            } else {
                showMessage(R.string.token_format_error_v3);
            }
        });
        builder.setNegativeButton(R.string.cancel_v3, (dialog, which) -> dialog.cancel());

        builder.show();
    }
}
