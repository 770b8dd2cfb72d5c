/*
 * Runs the in-session screen of a client connected to a hub. The screen shows a tray of other
 * users' presentations and a viewer for one of them, and it offers screen sharing, hub app
 * fragments, a participants list and a hub lock control. Hub events arrive through EventManager,
 * and the handlers move view work onto the UI thread with runOnUiThread. changeEventSubscriptions
 * ties subscriptions to the lifecycle, and onClientServiceBound wires the service helpers and
 * fills the screen once hub state exists. Phone layouts use a drawer menu, while tablet layouts
 * use an expandable side navigation with app grids.
 */
package com.intel.unite.unite4;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.R;
import com.intel.unite.unite4.Adapters.AppGridAdapter;
import com.intel.unite.unite4.Adapters.AppGridAdapterTabletCollapsed;
import com.intel.unite.unite4.Adapters.DisplayRecyclerAdapter;
import com.intel.unite.unite4.Adapters.ParticipantsGridRecycleAdapter;
import com.intel.unite.unite4.Events.OnAnnotationFinished;
import com.intel.unite.unite4.Events.OnAnnotationFinishedEventArgs;
import com.intel.unite.unite4.Events.OnConfigResponse;
import com.intel.unite.unite4.Events.OnConfigResponseEventArgs;
import com.intel.unite.unite4.Events.OnConnectedUser;
import com.intel.unite.unite4.Events.OnConnectedUserEventArgs;
import com.intel.unite.unite4.Events.OnConnectionChange;
import com.intel.unite.unite4.Events.OnConnectionChangeEventArgs;
import com.intel.unite.unite4.Events.OnConnectionStatusChange;
import com.intel.unite.unite4.Events.OnConnectionStatusChangeEventArgs;
import com.intel.unite.unite4.Events.OnDesktopFrameRequest;
import com.intel.unite.unite4.Events.OnDesktopFrameRequestEventArgs;
import com.intel.unite.unite4.Events.OnDesktopFrameResponse;
import com.intel.unite.unite4.Events.OnDesktopFrameResponseEventArgs;
import com.intel.unite.unite4.Events.OnLockStatusChange;
import com.intel.unite.unite4.Events.OnLockStatusChangeEventArgs;
import com.intel.unite.unite4.Events.OnModeratorTokenReceived;
import com.intel.unite.unite4.Events.OnModuleConfigurationByModuleIDResponse;
import com.intel.unite.unite4.Events.OnModuleConfigurationByModuleIDResponseArgs;
import com.intel.unite.unite4.Events.OnModuleMessageReceived;
import com.intel.unite.unite4.Events.OnModuleMessageReceivedEventArgs;
import com.intel.unite.unite4.Events.OnModulesReceived;
import com.intel.unite.unite4.Events.OnModulesReceivedEventArgs;
import com.intel.unite.unite4.Events.OnModulesUnload;
import com.intel.unite.unite4.Events.OnModulesUnloadArgs;
import com.intel.unite.unite4.Events.OnNetworkChange;
import com.intel.unite.unite4.Events.OnNetworkChangeEventArgs;
import com.intel.unite.unite4.Events.OnPresentationChange;
import com.intel.unite.unite4.Events.OnPresentationChangeEventArgs;
import com.intel.unite.unite4.Events.OnReinitializeApp;
import com.intel.unite.unite4.Events.OnReinitializeAppArgs;
import com.intel.unite.unite4.Events.OnStartDesktopSharingRequest;
import com.intel.unite.unite4.Events.OnStartDesktopSharingRequestEventArgs;
import com.intel.unite.unite4.Events.OnStopDesktopSharingRequest;
import com.intel.unite.unite4.Events.OnStopDesktopSharingRequestEventArgs;
import com.intel.unite.unite4.Events.OnTakeoverTokenResponse;
import com.intel.unite.unite4.Events.OnTakeoverTokenResponseEventArgs;
import com.intel.unite.unite4.Fragments.AppContainerFragment;
import com.intel.unite.unite4.Fragments.AppSelectorFragment;
import com.intel.unite.unite4.Fragments.ParticipantsFragment;
import com.intel.unite.unite4.Fragments.ShareScreenFragment;
import com.intel.unite.unite4.Fragments.ViewerFragment;
import com.intel.unite.unite4.Libs.ClientV4Service;
import com.intel.unite.unite4.Libs.Definitions.ConnectionStatus;
import com.intel.unite.unite4.Libs.Definitions.ModeratedMode;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Definitions.PreviewRequestType;
import com.intel.unite.unite4.Libs.Definitions.PreviewResponseStatus;
import com.intel.unite.unite4.Libs.Definitions.RangerPairingMode;
import com.intel.unite.unite4.Libs.Definitions.RoleRequestResult;
import com.intel.unite.unite4.Libs.Models.DTOs.ModeratorRequestByAdDto;
import com.intel.unite.unite4.Libs.Models.HubDisplay;
import com.intel.unite.unite4.Libs.Models.HubModule;
import com.intel.unite.unite4.Libs.Models.HubPresentation;
import com.intel.unite.unite4.Libs.Models.HubState;
import com.intel.unite.unite4.Libs.Models.HubUser;
import com.intel.unite.unite4.Libs.Protocol.CFCPromoteMeToModeratorResponse;
import com.intel.unite.unite4.Libs.Protocol.CFCPromoteUserToRoleResponse;
import com.intel.unite.unite4.Libs.Protocol.RemoteViewSendAnnotation;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingNewAnnotationStroke;
import com.intel.unite.unite4.Utils.KPIs.KPIName;
import com.intel.unite.unite4.Utils.Log;
import com.intel.unite.unite4.Views.UserDetailsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Receives the hub event types listed below and also acts as the connection and moderation UI
 * helper for ClientV4Service. Several helper callbacks have no work to do here and are left empty.
 */
public class ActiveSessionActivity extends BaseV4Activity
        implements
        OnConfigResponse.ListenerOnConfigResponse, OnConnectionStatusChange.ListenerOnConnectionStatusChange,
        OnConnectedUser.ListenerOnConnectedUser,
        OnPresentationChange.ListenerOnPresentationChange, OnLockStatusChange.ListenerOnLockStatusChange,
        OnConnectionChange.ListenerOnConnectionChange,
        OnModulesReceived.ListenerOnModulesReceived,
        OnModulesUnload.ListenerOnModulesUnload,
        OnModuleConfigurationByModuleIDResponse.ListenerOnModuleConfigurationByModuleIDResponse,
        OnModuleMessageReceived.ListenerOnModuleMessageReceived,
        OnReinitializeApp.ListenerOnReinitializeApp,
        OnNetworkChange.ListenerOnNetworkChange,
        ParticipantsGridRecycleAdapter.ParticipantsGridAdapterListener,
        ConnectUIHelper,
        ClientV4Service.ModerationUIHelper,
        OnAnnotationFinished.ListenerOnAnnotationFinished,
        OnModeratorTokenReceived.ListenerOnModeratorTokenReceived,
        AppGridAdapter.AppGridAdapterListener,
        OnTakeoverTokenResponse.ListenerOnTakeoverTokenResponse,
        OnDesktopFrameRequest.ListenerOnDesktopFrameRequest,
        OnDesktopFrameResponse.ListenerOnDesktopFrameResponse,
        OnStopDesktopSharingRequest.ListenerOnStopDesktopSharingRequest,
        OnStartDesktopSharingRequest.ListenerOnStartDesktopSharingRequest
{

    /**
     * Detects the phone layout through the drawer. mDrawerLayout is only looked up when the
     * isTablet resource flag is false, so a null drawer means the tablet layout.
     */
    public boolean isMobileDevice()
    {
        return mDrawerLayout != null;
    }

    /**
     * Drives screen sharing. Its isPresenting state decides the present menu labels and whether
     * presentation events stop the capture. Many paths null-check it before use.
     */
    public ShareScreenFragment shareScreenFragment = null;
    /**
     * Non-null only while the app selector overlay is attached. removeAppSelectorFragment sets it
     * back to null, so a later menu tap adds a fresh instance.
     */
    public AppSelectorFragment appSelectorFragment;
    /**
     * Non-null only while the participants overlay is attached. removeParticipantsFragment sets it
     * back to null. Event handlers forward user, lock, config and preview updates to it only when
     * it exists.
     */
    public ParticipantsFragment participantsFragment;
    /**
     * Renders the viewed presentation or the previous local frame, and computes its own fullscreen
     * sizing when asked to reset and re-enter.
     */
    public ViewerFragment viewerFragment;

    private final String TAG = ActiveSessionActivity.class.getSimpleName();

    private View viewerFragmentContainer;

    private TextView displayName, displayTitle, serverName;

    /**
     * Counts every hub presentation, including the user's own. populateDisplayButtons resets it to
     * zero on each rebuild.
     */
    private int mPresentCount = 0;
    /**
     * Backing list for the tray adapter, holding only other users' presentations. It is cleared
     * and refilled in place, so the adapter keeps the same reference. Tray taps and the
     * Shift+digit shortcuts index into it.
     */
    private final ArrayList<HubPresentation> displayedPresentations = new ArrayList<HubPresentation>();

    private String mActivityTitle;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    private View menuApps;
    private View menuClose;
    private View menuDisconnect;
    private View menuHubLock;
    private View menuModifyLine;
    private View menuModifyPresentation;
    private TextView menuModifyPresentationText;
    private View menuParticipants;
    private View menuParticipants2;
    private View menuPresent;
    private TextView menuPresentText;
    private View menuSettings;
    private View menuSettings2;
    private ImageButton enterFullscreenButton;

    /**
     * Holds one container fragment per hub app module id. Containers stay attached and are hidden
     * or shown; only an unload event removes one from the map.
     */
    private final ArrayMap<UUID, AppContainerFragment> appContainerFragmentMap = new ArrayMap<>();
    private final ConstraintSet landscapeConstraintSetConn = new ConstraintSet();
    ConstraintSet portraitConstraintSetConn = new ConstraintSet();
    private ConstraintLayout constraintLayout;
    private LinearLayout connectionInformationWrapper;
    private LinearLayout presentBtnSection;
    /**
     * Created lazily by enterFullscreenMode and OnStartDesktopSharingRequest.
     * onSlideViewButtonClick and onConfigurationChanged post through it only while fullScreenMode
     * is set, which happens after enterFullscreenMode has run.
     */
    private Handler _Handler;
    private  DisplayRecyclerAdapter _recyclerAdapter;

    private ImageButton connectionStrength;
    private LinearLayout previewButtonsLayout;
    /**
     * Lists the chrome that fullscreen mode may hide: the top bar if the layout has one, the
     * display tray and the preview warning banner.
     */
    private final ArrayList<View> chromeViews = new ArrayList<>();
    /**
     * Holds the subset of chromeViews that was visible when fullscreen was entered, so leaving
     * fullscreen restores exactly those views and leaves hidden ones hidden.
     */
    private final ArrayList<View> viewsToHide = new ArrayList<>();

    private LinearLayout navList;
    private LinearLayout collapsedNavList;
    RelativeLayout previewStageArea;
    private LinearLayoutManager layoutManager;
    private RecyclerView displaysRecyclerView;

    private int currentlySelectedDisplay = 0;
    /**
     * Clears the service's locking flag 20 seconds after a lock menu tap. Each tap cancels the
     * previous timer first, so only the latest tap's timer is pending.
     */
    private Timer lockTimer;
    /**
     * Set by the first closeSession call, so later calls from the menu, Ctrl+E or a dropped
     * connection do nothing.
     */
    private boolean reinitializingFlow = false;
    private boolean fullScreenMode = false;
    /**
     * conditionalShowPresent resets this to true and then narrows it by moderation rules.
     * startPresentation also clears it while the user's own presentation is being stopped. Present
     * buttons and shortcuts check it first.
     */
    private boolean canPresent = true;
    /**
     * Tablet-only refinement of canPresent. It also turns false when no display has an open slot
     * and the user is not already presenting, which dims the main present button.
     */
    private boolean canRegularPresent = true;

    public boolean isTablet(){
        return isTablet;
    }

    private boolean isTablet = false;
    private Button sessionPresentBtn;
    private ImageButton advSessionPresentBtn;

    //------------------------------Tablet--------------------------------
    private ImageView collapseMenuBtnTablet;
    /**
     * Records which tablet navigation is showing: true for the full navList, false for the
     * collapsed list.
     */
    private boolean isOpen;
    private Button viewSinglePresentation;
    private Button btnDisconnect;
    private FrameLayout connectionFragmentContainer;
    private FrameLayout shareScreenFragmentContainer;
    private TextView previewWarningBanner;
    private GridView appGridTablet;
    private AppGridAdapter _gridAdapterTablet;
    private AppGridAdapterTabletCollapsed _gridAdapterTabletCollapsed;
    private GridView appGridTabletCollapsed;
    /**
     * Set in onCreate from the gap_180 dimension, converted to whole pixels.
     */
    private int DISPLAY_TRAY_DEFAULT_HEIGHT;
    private View welcomeLayout;
    private LinearLayout displayTray;

    @Override
    public void onBackPressed() {
        if (isMobileDevice()){
            removeAllFragments();
        }else{
            if (participantsFragment != null) participantsFragment.closeFragment();
            if (appSelectorFragment != null) appSelectorFragment.closeFragment();
        }
        // On tablets, if an app container is open, back hides all app containers and brings the
        // side navigation back.
        if ((getOpenFragment()) != null && isTablet){
            closeAppContainerFragments();
            showTabletNav();
        }
        // The share fragment is closed in both layouts.
        if (shareScreenFragment != null) shareScreenFragment.closeFragment();
    }

    @Override
    public void onStop() {
        // Tells the service that the session screen is no longer visible before the base class
        // stops.
        if (_clientService != null) {
            _clientService.activeSessionStopped();
        }

        super.onStop();
    }

    /**
     * Released in onDestroy when it is non-null.
     */
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        isTablet = getResources().getBoolean(R.bool.isTablet);
        DISPLAY_TRAY_DEFAULT_HEIGHT = (int) getResources().getDimension(R.dimen.gap_180);
        // Sets the flags before super.onCreate and the content view, so the session shows over the
        // lock screen, turns the screen on and keeps it on. The mask equals the flags, so exactly
        // these three bits are set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        super.onCreate(savedInstanceState);
        // A failure to inflate is only logged. The connect-to-hub KPI is closed only after the
        // layout is set. The findViewById calls below assume this layout.
        try{
            setContentView(R.layout.activity_v4_active_session_layout);
            _kpIsManager.KpiEND(KPIName.ConnectToHUB.toString());
        }catch (Exception e){
            Log.i("Problem Setting Content", e.toString());
        }

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        displaysRecyclerView = (RecyclerView) findViewById(R.id.display_screens);
        // The adapter receives displayedPresentations itself. populateDisplayButtons mutates that
        // list, and UpdateDisplay then notifies the adapter.
        _recyclerAdapter = new DisplayRecyclerAdapter(this, displayedPresentations);
        displaysRecyclerView.setAdapter(_recyclerAdapter);
        displaysRecyclerView.setLayoutManager(layoutManager);
        displayTray = (LinearLayout) findViewById(R.id.display_view_container);

        previewStageArea = findViewById(R.id.preview_stage_area);
        previewWarningBanner = findViewById(R.id.preview_warning_banner);
        viewSinglePresentation = (Button) findViewById(R.id.view_single_presentation);
        // Views the first entry of the hub's presenting list, then refreshes the tray so its
        // highlight follows the viewed presentation.
        viewSinglePresentation.setOnClickListener((View v) -> {
            viewPresentationId(_clientService.getHubState().getPeoplePresenting().get(0));
            UpdateDisplay();
        });
        // position indexes displayedPresentations. viewPresentation stops viewing when the tapped
        // entry is already being viewed, and starts viewing it otherwise.
        _recyclerAdapter.setOnEntryClickListener((View view, int position) -> {
                Log.d(TAG, "GridTap: " + position);
                viewPresentation(position);
        });
        previewImageView = (ImageView) findViewById(R.id.preview_image_view);

        final ImageButton navButton = (ImageButton) findViewById(R.id.left_nav_button);
        if (navButton != null){
            // On phones the button opens the drawer. Otherwise it calls openParticipantsFragment,
            // which acts only if a participants fragment already exists.
            navButton.setOnClickListener((v)->{
                if (mDrawerLayout != null){
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }else{
                    openParticipantsFragment();
                }
            });
        }

        // Subscribes to every event this screen handles. onResume subscribes again, and onPause
        // drops all but a few.
        changeEventSubscriptions("onStart");

        View participantContainer = findViewById(R.id.participants_fragment_container);
        if (participantContainer != null) participantContainer.setVisibility(View.VISIBLE);

        final ImageButton close = (ImageButton) findViewById(R.id.close_button);
        close.setOnClickListener((View v) -> closeViewing());

        viewerFragmentContainer = findViewById(R.id.preview_stage_area_container);
        enterFullscreenButton = (ImageButton) findViewById((R.id.turn_on_fullscreen));
        // fullScreenMode is set before adjustViewerHeight so the height cut is zero and the viewer
        // takes the whole root height. Then the chrome is hidden, and the current image is copied
        // into the fullscreen view.
        enterFullscreenButton.setOnClickListener((View v) -> {
            fullScreenMode = true;
            adjustViewerHeight();
            enterFullscreenMode();
            viewerFragment.copyImageToFullscreen();
        });

        connectionStrength = (ImageButton) findViewById(R.id.connection_strength);
        previewButtonsLayout = (LinearLayout) findViewById(R.id.preview_buttons_layout);
        if (previewButtonsLayout != null) previewButtonsLayout.setVisibility(View.GONE);

        connectionFragmentContainer = (FrameLayout) findViewById(R.id.connection_fragment_container);
        shareScreenFragmentContainer = (FrameLayout) findViewById(R.id.share_screen_fragment_container);
        welcomeLayout = findViewById(R.id.welcome_message);
        // The top bar is optional in the layouts, so it joins chromeViews only when it exists.
        if (findViewById(R.id.top_bar) != null){
            chromeViews.add(findViewById(R.id.top_bar));
        }
        chromeViews.add(displayTray);
        if (previewWarningBanner != null) chromeViews.add(previewWarningBanner);

        if (!isTablet){
            // The drawer, its slide behaviour and swipe navigation exist only in the phone layout.
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            //------------Phone Nav Setup----------------
            final ConstraintLayout mainContent = ((ConstraintLayout) findViewById(R.id.main));
            final ImageButton hamburgerIcon = (ImageButton) findViewById(R.id.left_nav_button);
            // A transparent scrim keeps the content undimmed while the drawer pushes the content
            // sideways.
            mDrawerLayout.setScrimColor(Color.TRANSPARENT);
            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    (DrawerLayout) mDrawerLayout,
                    R.string.active_session_menu_button_v4_accessibility,
                    R.string.collapse_menu_btn_tablet_v4_accessibility){

                /** Called when a drawer has settled in a completely open state. */
                @Override public void onDrawerOpened(View drawerView) {} // unused

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    super.onDrawerSlide(drawerView, slideOffset);
                    // Example: with a 600 px wide drawer at slideOffset 0.5, the main content
                    // shifts right by 300 px. The hamburger is hidden for any nonzero offset, so
                    // it shows only when the drawer is fully closed.
                    float moveFactor = (drawerView.getWidth() * slideOffset);
                    mainContent.setTranslationX(moveFactor);
                    if (slideOffset != 0) hamburgerIcon.setVisibility(View.INVISIBLE);
                    else hamburgerIcon.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    hamburgerIcon.setVisibility(View.VISIBLE);
                }
            };
            mDrawerLayout.addDrawerListener(actionBarDrawerToggle);
            // Horizontal swipes switch between viewed presentations
            mDrawerLayout.setOnTouchListener((View v, MotionEvent event) -> {
                v.performClick();
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A down event with raw x exactly 0 is not recorded and not consumed, so
                        // the matching up is ignored.
                        if (event.getRawX() != 0){
                            previousSwipeXPosition = x;
                            previousSwipeYPosition = y;
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_UP:
                        // An up event is ignored when no down was recorded or while the drawer is
                        // visible, so closing the drawer with a drag does not switch
                        // presentations.
                        if (previousSwipeXPosition != null && !mDrawerLayout.isDrawerVisible(Gravity.LEFT)) {
                            float xDelta = Math.abs(previousSwipeXPosition - x);
                            float yDelta = Math.abs(previousSwipeYPosition - y);

                            Display display = getWindowManager().getDefaultDisplay();
                            Point size = new Point();
                            display.getSize(size);
                            int width = size.x;
                            int height = size.y;
                            // A swipe must be more horizontal than vertical and longer than a
                            // tenth of the screen width. Example: on a 1080 px wide screen the
                            // threshold is 108 px. A move from x=700,y=500 to x=450,y=520 has
                            // xDelta 250 and yDelta 20, and since the start is right of the end,
                            // it calls handleSwipeLeft.
                            if (xDelta > yDelta && (xDelta > (width * 0.1))) {
                                if (previousSwipeXPosition < x) {
                                    handleSwipeRight();
                                } else {
                                    handleSwipeLeft();
                                }
                            }
                            // Clears the start point so a stray up event without a fresh down is
                            // ignored.
                            previousSwipeXPosition = null;
                            previousSwipeYPosition = null;
                            return true;
                        }
                        return false;
                }
                return false;
            });
        }

        if (!isTablet){
            // The present and close drawer items exist only in the phone layout. Tablets use the
            // session present buttons instead.
            menuPresent = findViewById(R.id.menu_present);
            menuPresentText = (TextView) findViewById(R.id.menu_present_text);
            menuClose = findViewById(R.id.menu_close);
        }

        if (menuPresent != null) {
            // The drawer's present item toggles: it stops the user's own presentation, or
            // otherwise opens the share flow. It does nothing while canPresent is false.
            menuPresent.setOnClickListener((View v) -> {
                if (canPresent) {
                    removeAllFragments();
                    if (shareScreenFragment != null) {
                        if (shareScreenFragment.isPresenting()) {
                            // Removes the presentation on the hub, stops local capture and
                            // restores the label before refreshing the tray.
                            _clientService.removeSelfPresentation();
                            shareScreenFragment.StopImageCapturing();
                            menuPresentText.setText(getString(R.string.menu_present_v4));
                            menuPresentText.setContentDescription(getString(R.string.menu_present_v4_accessibility));
                            UpdateListView();
                        } else {
                            // The first flag only matters on tablets. On a phone with
                            // openFirstDisplay false, startPresentation shows the share fragment
                            // over a snapshot of the screen.
                            startPresentation(true, false);
                        }
                    }

                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            });
        }
        if (menuClose != null){
            menuClose.setOnClickListener((View v) -> {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            });
        }
        if (isTablet){
            // Tablets have two present buttons: the main one shares straight to the first display,
            // and the options button opens the display selector and hides the navigation.
            sessionPresentBtn = (Button) findViewById(R.id.session_present_btn);
            sessionPresentBtn.setOnClickListener((View v) -> {
                if (canRegularPresent) {
                    // A preview-only capture, started to answer a desktop frame request, is
                    // stopped and reset first, so the real share starts from a fresh capture.
                    if (_clientService.getScreenCapture() != null && _clientService.getScreenCapture().getPreviewOnly()){
                        _clientService.getScreenCapture().stopMediaProjection();
                        _clientService.resetScreenCapture();
                    }
                    startPresentation(false, false);
                }
            });
            advSessionPresentBtn = (ImageButton)findViewById(R.id.session_present_optionsButton);
            advSessionPresentBtn.setOnClickListener((View v) -> {
                if (_clientService.getScreenCapture() != null && _clientService.getScreenCapture().getPreviewOnly()){
                    _clientService.getScreenCapture().stopMediaProjection();
                    _clientService.resetScreenCapture();
                }
                startPresentation(true, false);
                hideTabletNav();
            });

        }

        // Adds containers for apps the hub already reported. This runs only when the service is
        // already available.
        if (_clientService != null && _clientService.getHubState().getModules().size() > 0) {
            addModules(_clientService.getHubState().getApps());
        }

        menuDisconnect = findViewById(R.id.menu_disconnect);
        if (menuDisconnect != null) {
            menuDisconnect.setOnClickListener((View v) -> {
                // Starts the disconnect KPI timing before closeSession tears the session down.
                _kpIsManager.KpiSTART(KPIName.DisconnectFromHUB.toString());
                closeSession();
            });
        }

        if (isTablet) {
            btnDisconnect = (Button) findViewById(R.id.btn_disconnect);
            btnDisconnect.setOnClickListener((View v) -> {
                _kpIsManager.KpiSTART(KPIName.DisconnectFromHUB.toString());
                closeSession();
            });
        }

        menuApps = findViewById(R.id.menu_apps);
        if (menuApps != null) {
            // The drawer is locked closed while the selector overlay is open. enableMainBehavior
            // unlocks it when overlays are removed.
            menuApps.setOnClickListener((View v) -> {
                removeAllFragments();
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    //disable menu, re-enable on viewer close
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                if (isTablet)
                {
                    hideTabletNav();
                }

                addAppSelectorFragment();
            });
        }
        menuParticipants = findViewById(R.id.menu_participants);
        if (menuParticipants != null) {
            // Same flow as the apps item, but it opens the participants overlay instead.
            menuParticipants.setOnClickListener((View v) -> {
                    removeAllFragments();
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    //disable menu, re-enable on viewer close
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                if (isTablet) {
                    hideTabletNav();
                }
                addParticipantsFragment();
            });
        }

        // Second participants entry in the layout, with the same behaviour as menuParticipants.
        menuParticipants2 = findViewById(R.id.menu_participants2);
        if (menuParticipants2 != null) {
            menuParticipants2.setOnClickListener((View v) -> {
                removeAllFragments();
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                    //disable menu, re-enable on viewer close
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                if (isTablet)
                {
                    hideTabletNav();
                }
                addParticipantsFragment();
            });
        }

        // Both settings entries clear overlays and go to settings with the same argument.
        menuSettings = findViewById(R.id.menu_settings);
        if (menuSettings != null) {
            menuSettings.setOnClickListener((View v) -> {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                removeAllFragments();
                GoToSettings(true);
            });
        }
        menuSettings2 = findViewById(R.id.menu_settings2);
        if (menuSettings2 != null) {
            menuSettings2.setOnClickListener((View v) -> {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                removeAllFragments();
                GoToSettings(true);
            });
        }
        menuHubLock = findViewById(R.id.menu_hub_lock);
        if (menuHubLock != null) {
            menuHubLock.setOnClickListener((View v) -> {
                // The tap is ignored unless the service reports that this user may lock the hub.
                if (!_clientService.canLock())
                    return;

                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                removeAllFragments();
                // Marks a lock change as in progress. The timer clears the mark after 20000 ms
                // even if no lock event arrives.
                _clientService.setIsLocking(true);
                if (lockTimer != null){
                    lockTimer.cancel();
                }
                lockTimer = new Timer();
                lockTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        _clientService.setIsLocking(false);
                    }
                }, 20000 );

                if (_clientService != null) {
                    // Toggles the hub lock. Any status other than exactly "Locked" or "Unlocked"
                    // leaves the hub unchanged.
                    String lockStatus = _clientService.GetLockStatus();
                    if ("Locked".equals(lockStatus)) {
                        _clientService.UnlockHub();
                    }
                    if ("Unlocked".equals(lockStatus)) {
                        _clientService.LockHub();
                    }
                }
            });
        }
        menuModifyPresentation = findViewById(R.id.menu_modify_presentation);
        menuModifyPresentationText = (TextView) findViewById(R.id.menu_modify_presentation_text);
        menuModifyLine = findViewById(R.id.menu_modify_line);
        if (menuModifyPresentation != null){
            menuModifyPresentation.setOnClickListener((View v) -> {
                // Acts only while presenting. With one display the share restarts on it directly
                // with the second argument true; with several, the display selector opens over a
                // snapshot.
                if (shareScreenFragment != null && shareScreenFragment.isPresenting()) {
                    if (_clientService.getHubState().getDisplays().size() == 1) {
                        shareScreenFragment.startShare(_clientService.getHubState().getDisplays().get(0), true, false);
                    } else {
                        // The drawing cache is enabled just long enough to copy the decor view
                        // into a new Bitmap, which the share fragment uses as its background.
                        View root = getWindow().getDecorView().getRootView();
                        root.setDrawingCacheEnabled(true);
                        Bitmap backgroundBitmap = Bitmap.createBitmap(root.getDrawingCache());
                        root.setDrawingCacheEnabled(false);

                        shareScreenFragment.setScreenPreview(backgroundBitmap);
                        shareScreenFragment.show();
                    }

                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            });
        }

        displayName = (TextView) findViewById(R.id.display_name);
        displayTitle = (TextView) findViewById(R.id.display_title);
        serverName = (TextView) findViewById(R.id.server_name);

        // Immersive sticky mode hides the navigation and status bars; an edge swipe shows them
        // only for a while.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tablets start with the full navigation open. ReconfigureLayout places the header for the
        // current orientation.
        if (isTablet){
            navList = (LinearLayout)findViewById(R.id.navList);
            collapseMenuBtnTablet = (ImageView) findViewById(R.id.collapse_menu_btn_tablet);
            collapsedNavList = (LinearLayout)findViewById(R.id.collapsed_navList);
            isOpen = true;
            navList.setVisibility(View.VISIBLE);
            ReconfigureLayout();
        }
    }

    /**
     * Shows the preview warning banner when the hub supports preview. This method only ever shows
     * it.
     */
    private void conditionallyShowPreviewBanner(){
        if (_clientService != null &&
                _clientService.getHubState() != null &&
                _clientService.getHubState().supportsPreview()){
            findViewById(R.id.preview_warning_banner).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as the three-argument form with openFirstDisplay false.
     */
    private void startPresentation(boolean showTabletSelector, boolean showDisplayPreview) {
        startPresentation(showTabletSelector, showDisplayPreview, false);
    }

    /**
     * Starts or stops the user's share, depending on whether they already present.
     * showTabletSelector picks the display selector on tablets, showDisplayPreview keeps overlays
     * and passes the preview flag to startShare, and openFirstDisplay makes phones share straight
     * to the first display.
     */
    private void startPresentation(boolean showTabletSelector, boolean showDisplayPreview, boolean openFirstDisplay){
        if (!canPresent){
            return;
        }
        // Without a service, or when the hub reports no codecs, nothing happens.
        if (_clientService == null || !_clientService.getHubState().hasAnyCodecs()){
            return;
        }
        if (!showDisplayPreview) {
            removeAllFragments();
        }
        if (shareScreenFragment != null) {
            // A running preview-only capture is cancelled forcibly, ignoring the 20 second age
            // check.
            if (_clientService.getScreenCapture() != null && _clientService.getScreenCapture().getPreviewOnly()) {
                cancelPreviewCapture(true);
            }
            // alreadySharing comes from the service, while userAlreadySharing comes from the hub's
            // presentation list matching this client's id. The two can differ while a presentation
            // is starting or stopping.
            boolean alreadySharing = _clientService.isPresenting();
            ArrayList<HubPresentation> hubPresentations = _clientService.getHubState().getPresentations();
            boolean userAlreadySharing = false;
            synchronized (hubPresentations) {
                for (HubPresentation hp : hubPresentations) {
                    if (hp.UserInfo.Id.equals(_clientService.currentClientUUID())) {
                        userAlreadySharing = true;
                    }
                }
            }
            // When already sharing, a tablet asking for the selector gets the selector; otherwise
            // the capture stops.
            if (alreadySharing) {
                if (isTablet && showTabletSelector) {
                    View root = getWindow().getDecorView().getRootView();
                    root.setDrawingCacheEnabled(true);
                    Bitmap backgroundBitmap = Bitmap.createBitmap(root.getDrawingCache());
                    root.setDrawingCacheEnabled(false);

                    shareScreenFragment.setScreenPreview(backgroundBitmap);
                    shareScreenFragment.show();
                } else {
                    shareScreenFragment.StopImageCapturing();

                    //disable option in the ui until the scheduled stop has been cleared
                    if (userAlreadySharing) {
                        if (sessionPresentBtn != null) {
                            sessionPresentBtn.setAlpha(0.25f);
                            advSessionPresentBtn.setAlpha(0.25f);
                        }
                        if (menuPresent != null) {
                            menuPresent.setAlpha(0.25f);
                        }
                        canPresent = false;
                    }
                }
            }

            // Starts a new share only when the hub lists no presentation of this user. The list is
            // checked, not the service flag, so a stop that is still pending blocks a restart.
            if (!userAlreadySharing) {
                if (isTablet) {
                    if (showTabletSelector) {
                        View root = getWindow().getDecorView().getRootView();
                        root.setDrawingCacheEnabled(true);
                        Bitmap backgroundBitmap = Bitmap.createBitmap(root.getDrawingCache());
                        root.setDrawingCacheEnabled(false);

                        shareScreenFragment.setScreenPreview(backgroundBitmap);
                        shareScreenFragment.show();
                    } else {
                        // Tablets without the selector share to the first display in the hub's
                        // list; the list must not be empty.
                        shareScreenFragment.startShare(_clientService.getHubState().getDisplays().get(0), false, showDisplayPreview);
                    }
                } else if (openFirstDisplay) {
                    shareScreenFragment.startShare(_clientService.getHubState().getDisplays().get(0), false, showDisplayPreview);
                } else {
                    View root = getWindow().getDecorView().getRootView();
                    root.setDrawingCacheEnabled(true);
                    Bitmap backgroundBitmap = Bitmap.createBitmap(root.getDrawingCache());
                    root.setDrawingCacheEnabled(false);

                    shareScreenFragment.setScreenPreview(backgroundBitmap);
                    shareScreenFragment.show();
                }
            }
        }
    }

    /**
     * Toggles the display popup. When it opens, its width is set to the current width of the
     * button row so the two line up.
     */
    public void togglePresentDisplay(View view){
        final View displayPopup = findViewById(R.id.present_display_popup);
        final ImageButton btnOptions = (ImageButton)findViewById(R.id.session_present_optionsButton);
        View buttonLayout = findViewById(R.id.present_selector_buttons);
        if (displayPopup.getVisibility() == View.VISIBLE) {
            displayPopup.setVisibility(View.GONE);
        }
        else {
            displayPopup.getLayoutParams().width = buttonLayout.getWidth();
            displayPopup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the view at once and plays a 100 ms slide from its place to one view width to the
     * right.
     */
    private void slideClosed(View v) {
        TranslateAnimation slideOffScreen = new TranslateAnimation(0, v.getWidth(), 0, 0);
        slideOffScreen.setDuration(100);
        v.startAnimation(slideOffScreen);
        v.setVisibility(View.GONE);
    }

    private void slideClosedCollapsed(View v) {
        // All four deltas are zero, so the animation moves nothing and the view simply disappears.
        TranslateAnimation slideOffScreen = new TranslateAnimation(0, 0, 0, 0);
        slideOffScreen.setDuration(100);
        v.startAnimation(slideOffScreen);
        v.setVisibility(View.GONE);
    }

    private void slideOpen(View v) {
        TranslateAnimation slideOffScreen = new TranslateAnimation(v.getWidth(), 0, 0, 0);
        slideOffScreen.setDuration(100);
        v.startAnimation(slideOffScreen);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Same motion as slideOpen: it slides in from one view width to the right over 100 ms.
     */
    private void slideOpenCollapsed(View v) {
        TranslateAnimation slideOffScreen = new TranslateAnimation(v.getWidth(), 0, 0, 0);
        slideOffScreen.setDuration(100);
        v.startAnimation(slideOffScreen);
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the full and collapsed tablet navigation and flips isOpen.
     */
    public void onSlideViewButtonClick(View view) {
        if (isOpen) {
            slideClosed(navList);
            slideOpenCollapsed(collapsedNavList);

        } else {
            slideOpen(navList);
            slideClosedCollapsed(collapsedNavList);
        }
        isOpen = !isOpen;

        // In fullscreen the viewer recomputes its size 10 ms later, after the navigation width has
        // changed.
        if (fullScreenMode) {
            _Handler.postDelayed(() -> runOnUiThread(() -> {
                viewerFragment.resetCalculationComplete();
                viewerFragment.enterFullscreenMode();
            }), 10);
        }
    }

    public void closeViewing() {
        // Stops the remote view first; StopRemoteView also clears the service's viewed
        // presentation.
        StopRemoteView();
        final int limit = 2000;
        // Resets the background of each tray child the layout manager currently holds. The loop
        // stops at the child count, and 2000 only caps the count.
        for (int i = 0; i < limit; i++) {
            if (i == layoutManager.getChildCount()) break;
            View child = layoutManager.getChildAt(i);
            Drawable displayBackground = getResources().getDrawable(R.drawable.bg_v4_presented_display,
                    getTheme());
            child.setBackground(displayBackground);

        }
        // A local annotation session is also ended when viewing closes.
        if (_clientService.isLocalAnnotation()) {
            _clientService.stopLocalAnnotation();
        }
        for (int i = 0; i < limit; i++) {
            if (i == layoutManager.getChildCount()) break;
            View child = layoutManager.getChildAt(i);
             child.setBackground(getResources().getDrawable(R.drawable.bg_v4_presented_display,
                   getTheme()));
        }
        // The viewer is hidden before UpdateDisplay, so the tray redraws with no highlighted
        // entry.
        viewerFragmentContainer.setVisibility(View.GONE);
        UpdateDisplay();
    }


    /**
     * Hides the main view behind an overlay. With menuOnly, the nav button, logo and connection
     * button are also marked not important for accessibility, so screen readers skip them.
     */
    public void hideMainAccessibility(boolean menuOnly) {
        findViewById(R.id.main).setVisibility(View.GONE);
        if (menuOnly) {
            ImageButton btn = (ImageButton) findViewById(R.id.left_nav_button);
            ImageView icon = (ImageView) findViewById(R.id.intel_logo);
            ImageButton healthbtn = (ImageButton) findViewById(R.id.connection_strength);
            if (btn != null)
                btn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            healthbtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            if (icon != null)
                icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    /**
     * Reverses hideMainAccessibility and also restores the welcome message and header. showWelcome
     * does nothing while the viewer is visible.
     */
    private void showMainAccessibility() {
        findViewById(R.id.main).setVisibility(View.VISIBLE);
        ImageButton btn = (ImageButton) findViewById(R.id.left_nav_button);
        ImageView icon = (ImageView) findViewById(R.id.intel_logo);
        ImageButton healthbtn = (ImageButton) findViewById(R.id.connection_strength);
        showWelcome();
        showHeader();
        if (btn != null)
            btn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        healthbtn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (icon != null)
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    /**
     * Does nothing if a participants fragment is already attached. The list refresh runs right
     * after commit, while the service exists.
     */
    private void addParticipantsFragment() {
        if (participantsFragment == null) {
            participantsFragment = new ParticipantsFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, participantsFragment);
            hideMainAccessibility(true);
            fragmentTransaction.commit();
            if (_clientService != null) {
                participantsFragment.UpdateListView();
            }
        }
    }

    /**
     * Does nothing if a selector is already attached, so repeated menu taps add only one.
     */
    private void addAppSelectorFragment() {
        if (appSelectorFragment == null) {
            appSelectorFragment = new AppSelectorFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, appSelectorFragment);
            fragmentTransaction.commit();
            hideMainAccessibility(true);

        }
    }

    /**
     * Setting the field to null lets addAppSelectorFragment attach a new instance later.
     */
    private void removeAppSelectorFragment() {
        if (appSelectorFragment != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(appSelectorFragment);
            fragmentTransaction.commit();
            appSelectorFragment = null;
            showMainAccessibility();
        }
    }

    /**
     * Ids without a container are ignored. The app is prepared before it is shown, and then the
     * menu highlights are reset.
     */
    public void openApp(UUID id) {
        if (appContainerFragmentMap.get(id) != null) {
            appContainerFragmentMap.get(id).prepApp();
            appContainerFragmentMap.get(id).showApp();
            updateMenu();
        }
    }

    /**
     * Hides every container in one transaction. The fragments stay in the map and attached, so
     * openApp can show them again.
     */
    private void closeAppContainerFragments() {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        for (AppContainerFragment appContainerFragment : appContainerFragmentMap.values()) {
            fragmentTransaction.hide(appContainerFragment);
            appContainerFragment.closeFragment();
        }
        fragmentTransaction.commit();
        enableMainBehavior();
        showMainAccessibility();
    }

    /**
     * Expects a container for inId; unlike openApp, there is no check for a missing id.
     */
    public void openAppContainerFragment(UUID inId) {
        appContainerFragmentMap.get(inId).showApp();
    }

    /**
     * Returns the id and container of an open app, or null if none is open. If several report
     * open, the last one in map iteration order wins.
     */
    private Pair<UUID, AppContainerFragment> getOpenFragment(){
        UUID openUUID = null;
        for (UUID identifier : appContainerFragmentMap.keySet()){
            if (appContainerFragmentMap.get(identifier).appOpen()) openUUID = identifier;
        }
        Pair<UUID, AppContainerFragment> returnPair;
        if (openUUID == null){
            returnPair = null;
        } else {
            returnPair = new Pair<UUID, AppContainerFragment>(openUUID, appContainerFragmentMap.get(openUUID));
        }
        return returnPair;
    }

    /**
     * Keeps one container per module id, so repeated module events do not add duplicates. The
     * fragment is tagged "appFrag:" plus the id, and it gets the service and module right after
     * commit.
     */
    private void addAppContainerFragment(HubModule subject) {
        if (!appContainerFragmentMap.containsKey(subject.Id)) {
            AppContainerFragment appContainerFragment = new AppContainerFragment();
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, appContainerFragment, "appFrag:" + subject.Id.toString());
            fragmentTransaction.commit();


            appContainerFragment.setClientService(
                    _clientService);

            appContainerFragment.loadApp(subject);
            appContainerFragmentMap.put(subject.Id, appContainerFragment);
        }
    }

    /**
     * Removes both the attached fragment and the map entry; ids that are not in the map are
     * ignored.
     */
    private void removeAppContainerFragment(UUID subject) {
        if (appContainerFragmentMap.containsKey(subject)) {
            AppContainerFragment appContainerFragment = appContainerFragmentMap.get(subject);
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(appContainerFragment);
            fragmentTransaction.commit();
            appContainerFragmentMap.remove(subject);
        }

    }

    /**
     * Restores accessibility and unlocks the drawer that the app and participants menu items
     * locked closed.
     */
    public void enableMainBehavior() {
        showMainAccessibility();
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Clears the idle message, the "people presenting" text and the single-view button while a
     * presentation is viewed.
     */
    private void hideWelcome() {
        welcomeLayout.setVisibility(View.GONE);
        View messageView = findViewById(R.id.people_are_presenting);
        messageView.setVisibility(View.GONE);
        viewSinglePresentation.setVisibility(View.GONE);
    }

    /**
     * Shows the welcome only when the viewer is hidden, then refreshes the presenting message.
     */
    private void showWelcome() {
        if (viewerFragmentContainer.getVisibility() != View.VISIBLE) {
            welcomeLayout.setVisibility(View.VISIBLE);
            UpdateListView();
        }
    }

    /**
     * The tablet header views may be missing from the phone layout, so each id is checked before
     * it is hidden.
     */
    private void hideHeader() {
        for (Integer id : Arrays.asList(R.id.connection_information_wrapper, R.id.btn_disconnect, R.id.present_btn_section)) {
            if (findViewById(id) != null) {
                findViewById(id).setVisibility(View.GONE);
            }
        }
    }

    private void showHeader() {
        for (Integer id : Arrays.asList(R.id.connection_information_wrapper, R.id.btn_disconnect, R.id.present_btn_section)) {
            if (findViewById(id) != null) {
                findViewById(id).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Closes every overlay: participants, selector, app containers and the share fragment. It then
     * re-enables the drawer and accessibility.
     */
    private void removeAllFragments() {
        removeParticipantsFragment();
        removeAppSelectorFragment();
        closeAppContainerFragments();
        enableMainBehavior();
        if (shareScreenFragment != null) shareScreenFragment.closeFragment();
    }

    private void removeParticipantsFragment() {
        if (participantsFragment != null) {
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(participantsFragment);
            fragmentTransaction.commit();
            participantsFragment = null;
        }
    }

    private void updateMenu() {
        // The phone drawer labels follow the share state: "stop presenting" and a modify or
        // takeover item while presenting, and "present" with the modify item hidden otherwise.
        if (!isTablet){
            if (shareScreenFragment.isPresenting()) {
                menuPresentText.setText(getString(R.string.presenting_stop_presenting_v4));
                menuPresentText.setContentDescription(getString(R.string.presenting_stop_presenting_v4_accessibility));
                // With one display and more than one person presenting, the item is labelled as a
                // takeover. Example: one display and two presenters shows the takeover text.
                if (_clientService.getHubState().getDisplays().size() == 1 && _clientService.getHubState().getPeoplePresenting().size() > 1) {
                    menuModifyPresentationText.setText(getString(R.string.takeover_button_v4));
                    menuModifyPresentationText.setContentDescription(getString(R.string.takeover_button_v4_accessibility));
                } else {
                    menuModifyPresentationText.setText(getString(R.string.modify_presentation_v4));
                    menuModifyPresentationText.setContentDescription(getString(R.string.modify_presentation_v4_accessibility));
                }
                menuModifyPresentation.setVisibility(View.VISIBLE);
                menuModifyLine.setVisibility(View.VISIBLE);
            } else {
                menuModifyPresentation.setVisibility(View.INVISIBLE);
                menuModifyLine.setVisibility(View.INVISIBLE);
                menuPresentText.setText(getString(R.string.menu_present_v4));
                menuPresentText.setContentDescription(getString(R.string.menu_present_v4_accessibility));
            }
            menuPresent.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        }
        if (!isTablet){
                menuPresent.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        }
        // Clears the highlight of the app and participants items that the menu taps may leave.
        menuApps.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
        menuParticipants.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
    }

    private void viewPresentation(int position){
        // position indexes displayedPresentations. Tapping the presentation already viewed stops
        // viewing, and any other tap switches to it.
        HubPresentation presentation = displayedPresentations.get(position);
        if (presentation != null && _clientService.getCurrentViewing() != null &&
                presentation.Id.equals(_clientService.getCurrentViewing().Id)) {
            StopRemoteView();
        } else {
            viewPresentationId(presentation);
        }

        UpdateDisplay();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Got onActivityResult in ActiveSessionActivity: " + requestCode + ", " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (shareScreenFragment != null) {
            Log.d(TAG, "Passing along result ...");
            shareScreenFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // In fullscreen, the hidden chrome comes back first, and fullscreen is reapplied 100 ms
        // later for the new size.
        if (fullScreenMode) {
            for (View view : viewsToHide) {
                view.setVisibility(View.VISIBLE);
            }
            _Handler.postDelayed(() -> runOnUiThread(() -> {
                viewerFragment.resetCalculationComplete();
                viewerFragment.enterFullscreenMode();
            }), 100);
        }
        if (isTablet) {
            ReconfigureLayout();
        }
        final View rootView = findViewById(R.id.main);
        final int oldHeight = rootView.getHeight();
        // Resizes the viewer on each layout pass until the root height differs from its height
        // before the change; then the listener removes itself.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View rootView = findViewById(R.id.main);
                if (rootView.getHeight() != oldHeight) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                adjustViewerHeight();
                // Leaving and re-entering fullscreen rebuilds viewsToHide from the current
                // visibility.
                if (fullScreenMode) {
                    leaveFullscreenMode();
                    enterFullscreenMode();
                }
                viewerFragment.resetImage();
                viewerFragment.adjustImage();
            }
        });

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Subscribes or unsubscribes this activity for each listed event, depending on startSet:
     * "onStart" and "onResume" subscribe all of them, "onPause" keeps five, and "onDestroy" drops
     * all. Any other value does nothing.
     */
    private void changeEventSubscriptions(String startSet) {
        List<EventsDefinitions> startEvents = Arrays.asList(EventsDefinitions.OnDesktopFrameRequest,
                EventsDefinitions.OnStopDesktopSharingRequest, EventsDefinitions.OnStartDesktopSharingRequest);
        List<EventsDefinitions> eventsToRemoveV4 = Arrays.asList(
                EventsDefinitions.OnConfigResponse,
                EventsDefinitions.OnConnectedUserV4,
                EventsDefinitions.OnPresentationChange,
                EventsDefinitions.OnPresentationChange,
                EventsDefinitions.OnConnectionStatusChange,
                EventsDefinitions.OnLockStatusChange,
                EventsDefinitions.OnConnectionChange,
                EventsDefinitions.OnAnnotationFinished,
                EventsDefinitions.OnModeratorTokenReceived,
                EventsDefinitions.OnModulesReceived,
                EventsDefinitions.OnReinitializeApp,
                EventsDefinitions.OnModulesUnload,
                EventsDefinitions.OnModuleConfigurationByModuleIDResponse,
                EventsDefinitions.OnModuleMessageReceived,
                EventsDefinitions.OnNetworkChange,
                EventsDefinitions.OnTakeoverTokenResponse,
                EventsDefinitions.OnHubCapabilitiesResponse,
                EventsDefinitions.OnDesktopFrameRequest,
                EventsDefinitions.OnDesktopFrameResponse,
                EventsDefinitions.OnStopDesktopSharingRequest,
                EventsDefinitions.OnStartDesktopSharingRequest);
        for (EventsDefinitions event : eventsToRemoveV4) {
            switch (startSet) {
                case "onStart":
                case "onResume":
                    EventManager.SubscribeToEvent(event, this);
                    break;
                case "onPause":
                    List<EventsDefinitions> pauseEvents = Arrays.asList(
                            EventsDefinitions.OnConnectedUserV4,
                            EventsDefinitions.OnPresentationChange);
                    // While paused, the three desktop sharing and frame request events plus user
                    // and presentation changes stay subscribed, so this client can still answer
                    // requests and track presenters in the background.
                    if (!startEvents.contains(event) &&
                            !pauseEvents.contains(event)) {
                        EventManager.UnsubscribeToEvent(event, this);
                    }
                    break;
                case "onDestroy":
                    EventManager.UnsubscribeToEvent(event, this);
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Runs after super.onPause, so the pause subscriptions change once the activity has
        // paused.
        changeEventSubscriptions("onPause");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy Disconnect");
        // Releases the wake lock and drops every subscription before the base teardown.
        if (wakeLock != null) {
            wakeLock.release();
        }

        changeEventSubscriptions("onDestroy");

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        changeEventSubscriptions("onResume");

        // Refresh the presentation list and menu shortly after resuming
        Timer countdownTimer = new Timer();
        // A one-shot timer fires after 10 ms, and its work is posted to the UI thread, since Timer
        // runs tasks on its own thread.
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    if (_clientService != null) {
                        UpdateListView();
                        updateMenu();
                    }
                });
            }
        }, 10 );
    }

    /**
     * Shows the viewer for a presentation: it hides the header and welcome, sizes the viewer,
     * starts viewing and records the presentation in the service. Any exception is only logged.
     */
    private void viewPresentationId(final HubPresentation presentation) {
        try {
            hideHeader();
            hideWelcome();
            viewerFragmentContainer.setVisibility(View.VISIBLE);
            if (!fullScreenMode){
                // The preview buttons stay hidden in fullscreen; leaveFullscreenMode shows them
                // again.
                previewButtonsLayout.setVisibility(View.VISIBLE);
            }
            adjustViewerHeight();

            viewerFragment.startViewing(presentation);
            _clientService.setCurrentViewing(presentation);
            Log.d(TAG, "Viewing " + _clientService.getCurrentViewing().toString());
        } catch (final Exception ex) {
            Log.i("Starting", ex.toString());
        }
    }

    private ImageView previewImageView;

    /**
     * Opens the viewer on the previous local frame, shows img and switches to fullscreen 400 ms
     * later, after the viewer has laid out. Exceptions are logged.
     */
    public void startLocalAnnotation(Bitmap img) {

        try {
            hideHeader();
            hideWelcome();
            viewerFragmentContainer.setVisibility(View.VISIBLE);
            if (!fullScreenMode) {
                previewButtonsLayout.setVisibility(View.VISIBLE);
            }

            adjustViewerHeight();
              viewerFragment.startViewPreviousFrame();
            SetImage(img);
              new Handler().postDelayed(this::enterFullscreenMode, 400);

        } catch (final Exception ex) {
            Log.e("Starting", ex.toString());
        }
    }

    /**
     * Hides whichever tablet navigation is showing, according to isOpen.
     */
    private void hideTabletNav(){
        if (collapsedNavList != null || navList != null){
            if (isOpen) navList.setVisibility(View.GONE);
            else collapsedNavList.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the navigation that isOpen says is current back into view.
     */
    public void showTabletNav(){
        if (collapsedNavList != null || navList != null) {
            if (!isOpen) slideOpenCollapsed(collapsedNavList);
            else slideOpen(navList);
        }
    }

    @Override
    public void onClientServiceBound() {
        // Without hub state the session cannot be shown, so the client disconnects and returns to
        // the splash screen.
        if (_clientService.getHubState() == null){
            _clientService.Disconnect();
            Intent i = new Intent(getBaseContext(), SplashScreenActivity.class);
            startActivity(i);
            return;
        }
        // Both tablet grids are built here with the service's application context and filled with
        // the same app list. A tap hides the navigation and opens that app's container.
        if (isTablet) {
            appGridTablet = (GridView) findViewById(R.id.apps_grid);
            _gridAdapterTablet = new AppGridAdapter(_clientService.getApplicationContext(), new ArrayList<HubModule>());
            appGridTablet.setAdapter(_gridAdapterTablet);
            appGridTablet.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                HubModule app = _gridAdapterTablet.getItem(position);
                hideTabletNav();
                openApp(app.Id);
            });
            registerForContextMenu(appGridTablet);

            appGridTabletCollapsed = (GridView) findViewById(R.id.apps_grid2);
            _gridAdapterTabletCollapsed = new AppGridAdapterTabletCollapsed(_clientService.getApplicationContext(), new ArrayList<HubModule>());
            appGridTabletCollapsed.setAdapter(_gridAdapterTabletCollapsed);
            appGridTabletCollapsed.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                HubModule app = _gridAdapterTabletCollapsed.getItem(position);
                hideTabletNav();
                openApp(app.Id);
            });
            registerForContextMenu(appGridTabletCollapsed);

            ArrayList<HubModule> hubHubModules = _clientService.getHubState().getApps();
            _gridAdapterTablet.updateApps(hubHubModules);
            _gridAdapterTablet.notifyDataSetChanged();
            _gridAdapterTabletCollapsed.updateApps(hubHubModules);
            _gridAdapterTabletCollapsed.notifyDataSetChanged();
        }

        if (menuHubLock != null){
            // Lock status is shown first, and the lock item stays visible only for users allowed
            // to lock.
            updateLockStatus();

            if (_clientService.canLock()){
                menuHubLock.setVisibility(View.VISIBLE);
            } else{
                menuHubLock.setVisibility(View.GONE);
            }
        }

        // Registers this activity for connection and moderation callbacks from the service.
        _clientService.setConnectUIHelper(this);
        _clientService.setModerationUIHelper(this);

        UpdateListView();

        // Resumes viewing a presentation the service was still showing, for example after the
        // activity was recreated.
        if (_clientService.getCurrentViewing() != null) {
            viewPresentationId(_clientService.getCurrentViewing());
        }

        updateUserCount();
        updateLockStatus();

        // A connection lost before binding sends the user to PIN entry and replays the last error.
        if (!_clientService.isConnected()) {
            goToPinEntry();
            replayError();
        }

        // Polls every 500 ms, while the service is connected, until hub state and the current user
        // exist. Nothing below runs until then, and nothing at all if the connection is gone
        // without them.
        while (_clientService.isConnected() && (_clientService.getHubState() == null || _clientService.getHubState().getCurrentUser() == null)) {
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
                Log.d(TAG, "Error sleeping in client service bound: " + ex.toString());
            }
        }
        // Stops here when the connection ended before the hub state or the current user became
        // available.
        if (_clientService.getHubState() == null || _clientService.getHubState().getCurrentUser() == null) return;
        if (serverName != null){
            serverName.setText(_clientService.getHubState().getHubName());
        }
        // Requests capabilities, then sets the present buttons, banner and tray from the current
        // hub state.
        _clientService.requestCurrentCapabilities();

        conditionalShowPresent();
        conditionallyShowPreviewBanner();
        UpdateDisplay();

    }
    void hideStageArea(){
        if (previewStageArea != null) previewStageArea.setVisibility(View.GONE);
    }
    void showStageArea(){
        if (previewStageArea != null) previewStageArea.setVisibility(View.VISIBLE);
    }
    /**
     * Rebuilds displayedPresentations from the hub's presentation list, keeping only entries whose
     * owner is not this client. The list is locked, as other readers in this class do, while it is
     * copied. UpdateDisplay runs only when hub state exists.
     */
    private  void populateDisplayButtons() {
        mPresentCount = 0;
        displayedPresentations.clear();
        HubState hubState = _clientService.getHubState();
        if (hubState != null) {
            ArrayList<HubPresentation> currentHubPresentations = hubState.getPresentations();
            synchronized (currentHubPresentations) {
                for (HubPresentation hp : currentHubPresentations) {
                    mPresentCount++;

                    Log.d(TAG,"Comparing " +_clientService.getCurrentScreenShareSession() + " and " + hp.Id.toString());

                    // Only list presentations from other users
                    if(!(hp.UserInfo.Id.equals(_clientService.currentClientUUID()))){
                        displayedPresentations.add(hp);
                    }
                }
            }
        UpdateDisplay();
        }
    }

    private void UpdateListView() {
        // Runs on the UI thread because it is also called from event threads and timers.
        runOnUiThread(() -> {
            populateDisplayButtons();
            HubState hubState = _clientService.getHubState();
            TextView messageView = (TextView) findViewById(R.id.people_are_presenting);

            // The message and tray change only while the viewer is hidden; without the remote view
            // module, the message is emptied instead.
            if (_clientService.getHubState() != null && viewerFragmentContainer.getVisibility() != View.VISIBLE) {
                if (!_clientService.getHubState().hasModule("HubRemoteViewModule")) {
                    messageView.setText("");
                    viewSinglePresentation.setVisibility(View.INVISIBLE);
                } else {
                    LinearLayout btnContainers = (LinearLayout) findViewById(R.id.display_view_container);
                    btnContainers.setVisibility(View.VISIBLE);

                    messageView.setVisibility(View.VISIBLE);


                    // Presenters are counted as distinct users. Example: user A presenting on two
                    // displays and user B on one gives 2, which selects the "n people presenting"
                    // text.
                    HashSet<UUID> currentPresentUsers = new HashSet<UUID>();
                    for (HubPresentation hubPresentation : hubState.getPeoplePresenting()) {
                        currentPresentUsers.add(hubPresentation.UserInfo.Id);
                    }
                    int presentCount = currentPresentUsers.size();
                    switch (presentCount) {
                        case 1:
                            // With one presenter, the text names the first entry of the presenting
                            // list.
                            messageView.setText(hubState.getPeoplePresenting().get(0).UserInfo.Name + " " + getString(R.string.pin_entry_is_presenting_v4));
                            messageView.setContentDescription(hubState.getPeoplePresenting().get(0).UserInfo.Name + " " + getString(R.string.pin_entry_is_presenting_v4_accessibility));
                            viewSinglePresentation.setVisibility(View.INVISIBLE);
                            break;
                        case 0:
                            messageView.setText(getString(R.string.active_session_zero_people_presenting_v4));
                            messageView.setContentDescription(getString(R.string.active_session_zero_people_presenting_v4));
                            viewSinglePresentation.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            messageView.setText(getString(R.string.active_session_n_people_presenting_v4, presentCount));
                            messageView.setContentDescription(getString(R.string.active_session_n_people_presenting_v4, presentCount));
                            viewSinglePresentation.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }
        });
    }

    /**
     * Redraws the tray with the current viewed presentation, so its entry is highlighted. It also
     * shows or hides the phone present item and the tray according to the hub's modules.
     */
    private void UpdateDisplay() {
        runOnUiThread(() -> {
            _recyclerAdapter.updatePresentations(displayedPresentations, _clientService.getCurrentViewing());
            _recyclerAdapter.notifyDataSetChanged();
            if (menuPresent != null){
                menuPresent.setVisibility(View.VISIBLE);

                if (_clientService != null){
                    View presentLine = findViewById(R.id.menu_present_line);
                    if (_clientService.getHubState() != null) {
                        // Without the screen sharing module, phones hide the present item and its
                        // divider.
                        boolean hasScreenCaptureModule = _clientService.getHubState().hasModule("ScreenSharingHubModule");
                        if (hasScreenCaptureModule){
                            if (!isTablet){
                                menuPresent.setVisibility(View.VISIBLE);
                                presentLine.setVisibility(View.VISIBLE);
                            }
                        }else if(!isTablet){
                            menuPresent.setVisibility(View.GONE);
                            presentLine.setVisibility(View.GONE);
                        }
                        if (_clientService.getHubState() != null) {
                            boolean hasHubRemoteViewModule = _clientService.getHubState().hasModule("HubRemoteViewModule");
                            // Without the remote view module, the tray, the single-view button and
                            // the message are all hidden.
                            if (!hasHubRemoteViewModule) {
                                LinearLayout btnContainers = (LinearLayout) findViewById(R.id.display_view_container);
                                TextView messageView = (TextView) findViewById(R.id.people_are_presenting);

                                btnContainers.setVisibility(View.GONE);
                                viewSinglePresentation.setVisibility(View.GONE);
                                messageView.setVisibility(View.GONE);
                            }
                        }
                    }
                }

            }
        });
    }

    //The following methods implement ListenerOnConnectedUser, ListenerOnPresentationChange and ListenerOnConnectionStatusChange
    @Override
    public void OnConnectedUser(final OnConnectedUserEventArgs cmd) {
        // Refreshes everything that depends on the user list: the participants overlay, the lock
        // item, the share list, the user count, the present rights and each app container.
        runOnUiThread(() -> {
            if (_clientServiceBound) {
                if (participantsFragment != null){
                    participantsFragment.UpdateListView();
                    participantsFragment.updateLockVisibility();
                }
                if (menuHubLock != null){
                    if (_clientService.canLock()){
                        menuHubLock.setVisibility(View.VISIBLE);
                    } else{
                        menuHubLock.setVisibility(View.GONE);
                    }
                }
                if (shareScreenFragment != null) shareScreenFragment.UpdateListView();
                updateUserCount();
                conditionalShowPresent();

                for (UUID identifier : appContainerFragmentMap.keySet()){
                    appContainerFragmentMap.get(identifier).onUserEvent(cmd.Event, cmd.Data);
                }

                // Once the rights are recomputed, a user change that removes the right to present
                // stops the running share.
                if ("userChanged".equals(cmd.Event) && shareScreenFragment.isPresenting() && !canPresent){
                    StopPresenting();
                }

                HubState hubState = _clientService.getHubState();
                // In first-to-promote mode, when a moderator leaves, the remaining users are
                // scanned; if no moderator is left, the user is told the meeting is no longer
                // moderated.
                if (
                        hubState != null &&
                        hubState.getModeratedMode() == ModeratedMode.FIRST_TO_PROMOTE &&
                        "userRemoved".equals(cmd.Event) &&
                        cmd.AffectedUser != null &&
                        cmd.AffectedUser.ModeratorRole == ModerationRole.MODERATOR &&
                        _clientService.getHubState() != null
                   ){
                    boolean stillHasAMod = false;
                    for (HubUser user : _clientService.getHubState().getUsers()){
                        if (user.ModeratorRole == ModerationRole.MODERATOR){
                            stillHasAMod = true;
                            break;
                        }
                    }
                    if (!stillHasAMod){
                        showMessage(getString(R.string.the_meeting_is_no_longer_moderated_v4));
                    }
                }

            }
            // Runs even before binding. It removes a departed user from the overlay, and parses
            // cmd.Data to mark a user as presenting.
            if (participantsFragment != null && cmd.Event != null) {
                if (cmd.Event.equals("userRemoved") && cmd.AffectedUser != null) {
                        participantsFragment.removeUser(cmd.AffectedUser);
                }
                try {
                    // Expects a JSON object with a UserInfo object holding IsPresenting. Missing
                    // keys or bad JSON are logged and skipped.
                    JSONObject obj = new JSONObject(cmd.Data);
                    JSONObject jsonUserInfo = obj.getJSONObject("UserInfo");
                    if (cmd.Event.equals("userChanged") && jsonUserInfo.getBoolean("IsPresenting")) {
                        participantsFragment.userStartPresenting(cmd.AffectedUser);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing user changed data");
                }
            }
        });
    }
    /**
     * Recomputes canPresent and canRegularPresent from the moderation mode and the current user's
     * role, and dims the present controls to 0.25 alpha when a right is missing. It returns early,
     * leaving the flags as they were, when there is no hub state or current user.
     */
    private void conditionalShowPresent(){
        Log.d(TAG, "Changing display of present button if needed");
        HubState hubState = _clientService.getHubState();
        if (hubState == null) return;
        HubUser currentUser = hubState.getCurrentUser();
        if (currentUser == null) return;
        canPresent = true;
        if (menuPresent != null){
            menuPresent.setAlpha(1.0f);
            // First-to-promote: presenting is blocked only when another user is a moderator and
            // this user is neither moderator nor presenter. Strict: a moderator or presenter role
            // is required.
            if (hubState.getModeratedMode() == ModeratedMode.FIRST_TO_PROMOTE){
                ArrayList<HubUser> users = hubState.getUsers();
                boolean foundModerator = false;
                // Scans from the end and stops at the first other moderator found.
                for (int i = users.size() - 1; i >= 0; i--){
                    if (users.get(i).ModeratorRole == ModerationRole.MODERATOR && users.get(i).Id != currentUser.Id){
                        foundModerator = true;
                        break;
                    }
                }
                // Example: in first-to-promote mode with another moderator present, a user with
                // neither role gets canPresent false and a dimmed present item.
                if (foundModerator && currentUser.ModeratorRole != ModerationRole.MODERATOR && currentUser.ModeratorRole != ModerationRole.PRESENTER){
                    canPresent = false;
                }
            }else if (hubState.getModeratedMode() == ModeratedMode.STRICT){
                if (currentUser.ModeratorRole != ModerationRole.MODERATOR && currentUser.ModeratorRole != ModerationRole.PRESENTER){
                    canPresent = false;
                }
            }
            if (!canPresent){
                menuPresent.setAlpha(.25f);
            }
        }
        // Tablets repeat the same rules for their two buttons, then derive canRegularPresent.
        if (sessionPresentBtn != null){
            sessionPresentBtn.setAlpha(1.0f);
            advSessionPresentBtn.setAlpha(1.0f);
            if (hubState.getModeratedMode() == ModeratedMode.FIRST_TO_PROMOTE){
                ArrayList<HubUser> users = hubState.getUsers();
                boolean foundModerator = false;
                for (int i = users.size() - 1; i >= 0; i--){
                    if (users.get(i).ModeratorRole == ModerationRole.MODERATOR && users.get(i).Id != currentUser.Id){
                        foundModerator = true;
                        break;
                    }
                }
                if (foundModerator && currentUser.ModeratorRole != ModerationRole.MODERATOR && currentUser.ModeratorRole != ModerationRole.PRESENTER){
                    canPresent = false;
                }
            }else if (hubState.getModeratedMode() == ModeratedMode.STRICT){
                if (currentUser.ModeratorRole != ModerationRole.MODERATOR && currentUser.ModeratorRole != ModerationRole.PRESENTER){
                    canPresent = false;
                }
            }
            canRegularPresent = canPresent;
            boolean openDisplayFound = false;
            for (HubDisplay hubDisplay : _clientService.getHubState().getDisplays()){
                if (hubDisplay.getOpenSlots() > 0){
                    openDisplayFound = true;
                }
            }
            // With no display showing an open slot, the main tablet button dims unless this user
            // is already presenting. The options button still follows canPresent.
            if (!openDisplayFound && !shareScreenFragment.isPresenting()){
                canRegularPresent = false;
            }
            if (!canPresent){
                advSessionPresentBtn.setAlpha(.25f);
            }
            if (!canRegularPresent) {
                sessionPresentBtn.setAlpha(.25f);
            }
        }
        // A visible share fragment is told to refresh its own present state.
        if (!shareScreenFragment.isHidden()){
            shareScreenFragment.updateCanPresent();
        }
    }

    /**
     * Refreshes the lock text when the service is bound, then the connection icon from the hub's
     * current status.
     */
    public void OnConnectionStatusChange() {
        runOnUiThread(() -> {
            if (_clientServiceBound) {
                updateLockStatus();
            }
            updateConnectionStatus();
        });
    }

    private void updateUserCount(){
        // Counts distinct human users and writes the count into both participant count views that
        // exist in the layout.
        if (_clientServiceBound && _clientService.getHubState()!= null){
            HashSet<UUID> currentUsers = new HashSet<>();
            for (HubUser user : _clientService.getHubState().getUsers()){
                if (user.IsHuman){
                    currentUsers.add(user.Id);
                }
            }
            int userCount = currentUsers.size();
            TextView userCountText = (TextView) findViewById(R.id.participant_count);
            if(userCountText != null){
                userCountText.setText(userCount + "");
            }
            if (findViewById(R.id.participant_count2) != null) {
                userCountText = (TextView) findViewById(R.id.participant_count2);
                if (userCountText != null)
                    userCountText.setText(userCount + "");
            }
            UpdateDisplay();
        }
    }

    private void updateLockStatus(){
        // Tablets show the lock state in the participants overlay; phones show it as the drawer
        // item's text and description.
        if (_clientServiceBound && _clientService != null){
            if (isTablet){
                if (participantsFragment != null) {
                    participantsFragment.updateLockStatus(_clientService.GetLockStatus());
                }
            } else {
                TextView lockStatusTextView = (TextView) findViewById(R.id.menu_hub_lock_text);
                String status = getString(R.string.session_lock_unlocked_v4);
                String statusAccessibility = getString(R.string.session_lock_unlocked_v4_accessibility);
                if (_clientService.GetLockStatus().equals("Locked")) {
                    status = getString(R.string.session_lock_locked_v4);
                    statusAccessibility = getString(R.string.session_lock_locked_v4_accessibility);
                }
                lockStatusTextView.setText(status);
                lockStatusTextView.setContentDescription(statusAccessibility);
            }
        }
    }

    //The following methods implement ParticipantsGridAdapterListener
    @Override
    public void dropUser(UUID id) {
        Log.i(TAG, "Dropping " + id.toString());
        _clientService.DropUser(id);
    }

    @Override
    public void UpdatedImage(Bitmap bitmap) {
        SetImage(bitmap);
    }

    @Override
    public void closeSession() {
        if (!reinitializingFlow) {
            reinitializingFlow = true;
            if (_clientService.getCurrentViewing() != null) {
                StopRemoteView();
            }

            StopPresenting();
            cancelPreviewCancelTimer();

            super.closeSession();
            if (!_clientService.getShuttingDown()) {
                reinitializeFlow();
            }
            finish();
        }
    }

    @Override
    public void StopRemoteView() {
        Log.e(TAG, "StopRemoteView");
        runOnUiThread(() ->
        {
            viewerFragment.StopRemoteView();
            previewButtonsLayout.setVisibility(View.GONE);
            if (viewerFragmentContainer != null) {
                viewerFragmentContainer.setVisibility(View.GONE);
            }
            SetImage(null);
            showHeader();
            showWelcome();
        });
        _clientService.setCurrentViewing(null);
    }

    /**
     * If this user is presenting, stop their presentation.
     */
    @Override
    public void StopPresenting() {
        runOnUiThread(() ->
        {
            // Checked on the UI thread, so the check sees the share state as it is when the
            // runnable runs.
            if (shareScreenFragment.isPresenting()) {
                shareScreenFragment.StopImageCapturing();
                _clientService.ViewerStop();
            }
        });
    }

    //The following are for enlarging the image
    private void SetImage(final Bitmap bmp) {
        // Posts the frame to the viewer on the UI thread; null clears it.
        runOnUiThread(() -> {
            Log.d(TAG, "SetImage");
            viewerFragment.UpdatedImage(bmp);
        });
    }

    /**
     * Hides each visible chrome view and records it in viewsToHide, then asks the viewer to size
     * itself for fullscreen 10 ms later, after the hidden views are laid out.
     */
    private void enterFullscreenMode() {

        fullScreenMode = true;
        viewsToHide.clear();

        for (View og : chromeViews) {
            if (og.getVisibility() == View.VISIBLE) {
                viewsToHide.add(og);
                og.setVisibility(View.GONE);
            }
        }
        previewButtonsLayout.setVisibility(View.GONE);
        if (_Handler == null) {
            _Handler = new Handler();
        }
        _Handler.postDelayed(() -> runOnUiThread(() ->
        {
            viewerFragment.resetCalculationComplete();
            viewerFragment.enterFullscreenMode();
        }), 10);
    }

    /**
     * Sets the viewer height to the root height minus the tray's layout height and the banner
     * height; phones also subtract 70 times a density factor. In fullscreen nothing is subtracted.
     */
    public void adjustViewerHeight() {
        View rootView = findViewById(R.id.main);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) viewerFragmentContainer.getLayoutParams();
        Log.d(TAG, "Cutting " + rootView.getMeasuredHeight() + " by " + displayTray.getLayoutParams().height);
        int heightCut = 0;
        // Example: scaledDensity 3.0 gives ceil(2.0) = 2, so phones cut 140 px more. With a 2000
        // px root, a 480 px tray and a 60 px banner, the viewer gets 2000 - 480 - 60 - 140 = 1320
        // px.
        int UI_HEIGHT = (int) Math.ceil(getResources().getDisplayMetrics().scaledDensity - 1);
        if (isTablet) {
            if (!fullScreenMode)
                heightCut = displayTray.getLayoutParams().height + previewWarningBanner.getHeight();
        } else {
            if (!fullScreenMode)
                heightCut = displayTray.getLayoutParams().height + previewWarningBanner.getHeight() + (70 * UI_HEIGHT);
        }

        p.height = rootView.getHeight() - heightCut;
        viewerFragmentContainer.setLayoutParams(p);
    }

    /**
     * Shows exactly the chrome recorded on entry plus the preview buttons.
     */
    public void leaveFullscreenMode() {
        fullScreenMode = false;
        for (View og : viewsToHide) {
            og.setVisibility(View.VISIBLE);
        }
        previewButtonsLayout.setVisibility(View.VISIBLE);
    }

    public void presentStarted() {

        // A preview-only capture marks the hub state as waiting for user confirmation, so frame
        // requests arriving meanwhile are queued instead of answered.
        if (_clientService.getScreenCapture().getPreviewOnly()) {
            _clientService.getHubState().setLastPreviewResponseState(PreviewResponseStatus.WaitingForUserConfirmation);
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // Asks the system for screen capture permission; the result comes back through
        // onActivityResult with request code 100.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), 100);
    }

    @Override
    public void promoteMeResponse(CFCPromoteMeToModeratorResponse response) {
        // A failed promotion in strict mode is handled by pairing mode: legacy pairing alerts the
        // user about the email request when the status is SUCCESS, and other modes clear the
        // stored moderator token.
        if (!response.Success && _clientService.getHubState().getModeratedMode() == ModeratedMode.STRICT && _clientServiceBound) {
            if (_clientService.getRangerClient().getUsedRanger().getPairingMode() == RangerPairingMode.LEGACY) {
                if (response.Status == RoleRequestResult.SUCCESS) {
                    showMessage(R.string.email_request_alert_v4);
                }
            } else {
                _clientService.clearModeratorToken();
            }
        }
        if (participantsFragment != null &&_clientService != null) {
                participantsFragment.UpdateListView();
        }
    }

    @Override
    public void promoteUserResponse(CFCPromoteUserToRoleResponse response) {

    }

    @Override
    public void requestTokenResponse(boolean sentToVideoSvc, String resStatus) {
        // Picks the message for a token request: a request sent to the video service, or any
        // status without its own text, shows the email alert. Email service down and an unexpected
        // server response have their own texts.
        int errorMessage;
        if (sentToVideoSvc) {
            errorMessage = R.string.email_request_alert_v4;
        } else {
            switch (resStatus) {
                case "EmailServiceDown":
                    errorMessage = R.string.email_request_error_email_service_down_v4;
                    break;
                case "UnexpectedServerResponse":
                    errorMessage = R.string.ranger_token_service_down_v4;
                    break;
                default:
                    errorMessage = R.string.email_request_alert_v4;
                    break;
            }
        }
        showMessage(errorMessage);
    }

    @Override
    public void askUserForToken() {
    }

    @Override
    public void connectedToServer() {
    }

    @Override
    public void connectingToServer(String serverName) {
    }

    @Override
    public void errorConnectingToServer(UniteError error) {
    }

    /**
     * Holds the address last entered in askUserForEmail until resetModerationEmail clears it.
     */
    public String getModerationEmail() {
        return moderationEmail;
    }

    public void resetModerationEmail() {
        moderationEmail = null;
    }

    /**
     * Both prompts go to the participants overlay and are skipped when it is not open.
     */
    public void askForAdCredentials() {
        if (participantsFragment != null) {
            participantsFragment.askForAdCredentials();
        }
    }

    public void askForModeratorEmail() {
        if (participantsFragment != null) {
            participantsFragment.askForModeratorEmail();
        }
    }

    @Override
    public void waitingForMeetingToStart() {
    }

    @Override
    public void askUserForEmail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.email_request_title_v4);
        builder.setMessage(R.string.email_request_message_v4);

        final EditText input = new EditText(this);

        input.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok_v4, (dialog, which) -> {
            moderationEmail = input.getText().toString();
            _clientService.promoteMeToLegacyModerator(moderationEmail);
            Toast toast = Toast.makeText(getApplicationContext(), R.string.request_moderator_response_success_v4, Toast.LENGTH_SHORT);
            toast.show();
        });

        builder.setNegativeButton(R.string.cancel_v4, (dialog, which) -> dialog.cancel());

        final AlertDialog alertDialog = builder.create();
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okBtn.setEnabled(input.getText().toString().matches("^[\\w-_.]+@[\\w-_.]+\\.[\\w-_.]+"));
                }
            });
        alertDialog.show();

        // AlertDialog creates its buttons only in show, so OK is disabled after show, not before.
        Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setEnabled(false);
    }

    /**
     * Asks for directory user name and password and requests moderator promotion with them. OK
     * stays disabled until the user name is not empty.
     */
    public void askAdCredentials() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.Ad_Login_Title_v4);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16,16,16,16);
        final TextView userLabel = new TextView(this);
        userLabel.setTypeface(null, Typeface.BOLD);
        userLabel.setText(R.string.User_Name_v4);
        layout.addView(userLabel);
        final EditText userInput = new EditText(this);
        userInput.setInputType(InputType.TYPE_CLASS_TEXT);
        layout.addView(userInput);

        final TextView passwordLabel = new TextView(this);
        passwordLabel.setTypeface(null, Typeface.BOLD);
        passwordLabel.setText(R.string.Password_v4);
        layout.addView(passwordLabel);
        final EditText passwordInput = new EditText(this);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(passwordInput);
        builder.setView(layout);

        // Set up the buttons
        builder.setPositiveButton(R.string.ok_v4, (dialog, which) -> {
            ModeratorRequestByAdDto adDto = new ModeratorRequestByAdDto();
            adDto.setUserName(userInput.getText().toString());
            adDto.setPassword(passwordInput.getText().toString());

            _clientService.promoteMeToLegacyModeratorWithAdCredentials(adDto);
            // After sending, the password field is cleared and the soft keyboard is hidden.
            passwordInput.getText().clear();
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(userInput.getWindowToken(),0);
        });

        builder.setNegativeButton(R.string.cancel_v4, (dialog, which) ->dialog.cancel());
        final AlertDialog alertDialog = builder.create();
        userInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okBtn.setEnabled(userInput.getText().toString().length() != 0);
            }
        });
        alertDialog.show();

        Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        okBtn.setEnabled(false);
    }

    /**
     * Tracks this user's presentation id for the menu label. A stop resets the label only when its
     * id matches the one remembered at start, so stops of other presentations leave it alone.
     */
    private void setPresenting(UUID id, boolean isPresenting) {
            if (isPresenting) {
                shareScreenFragment.setPresentationId(id);
                menuPresentText.setText(getString(R.string.presenting_stop_presenting_v4));
                menuPresentText.setContentDescription(getString(R.string.presenting_stop_presenting_v4_accessibility));
                previousMeetingId = id;
                _clientService.addLocalAnnotationNotificationButton();
            } else {
                if (id.equals(previousMeetingId)) {
                    previousMeetingId = null;
                    menuPresentText.setText(getString(R.string.menu_present_v4));
                    menuPresentText.setContentDescription(getString(R.string.menu_present_v4_accessibility));
                    _clientService.removeLocalAnnotationNotificationButton();
            }
        }
    }

    @Override
    public void OnPresentationChange(final OnPresentationChangeEventArgs cmd) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(getClass().toString(), "Running onPresentationChange; clientServiceBound=" + _clientServiceBound);
                if (_clientServiceBound) {
                    // On tablets the label target becomes the session present button, which is a
                    // TextView subclass, so the same setText calls reach it.
                    menuPresentText = (TextView) findViewById(R.id.menu_present_text);
                    if (findViewById(R.id.session_present_btn) != null) {
                        menuPresentText = (Button) findViewById(R.id.session_present_btn);
                    }
                    if (cmd.Command != null && cmd.Command.equals("started")) {
                        // Only the user's own start changes the label and adds the local
                        // annotation notification button.
                        if (cmd.UserId.equals(_clientService.currentClientUUID())) {
                            menuPresentText.setText(getString(R.string.presenting_stop_presenting_v4));
                            menuPresentText.setContentDescription(getString(R.string.presenting_stop_presenting_v4_accessibility));
                            _clientService.addLocalAnnotationNotificationButton();
                        }
                    }
                    if (cmd.Command != null && cmd.Command.equals("stopped")) {

                        // When the presentation being viewed stops, viewing ends, the label resets
                        // and fullscreen is left before the viewer closes.
                        if (_clientService.getCurrentViewing() != null) {
                            if (_clientService.getCurrentViewing().Id.equals(cmd.PresentationId)) {
                                _clientService.setCurrentViewing(null);
                                menuPresentText.setText(getString(R.string.menu_present_v4));
                                menuPresentText.setContentDescription(getString(R.string.menu_present_v4_accessibility));
                                _clientService.removeLocalAnnotationNotificationButton();
                                if (fullScreenMode) {
                                    leaveFullscreenMode();
                                }
                                StopRemoteView();
                            }
                        }
                    }
                    if (shareScreenFragment != null) {
                        shareScreenFragment.UpdateListView();
                        if (cmd.Command != null && cmd.Command.equals("started"))
                        {
                            // The presentation id is recorded only while this client is capturing
                            // and the start belongs to the current user.
                            if (shareScreenFragment.isPresenting() && _clientService.getHubState().getCurrentUser().Id.equals(cmd.UserId))
                                setPresenting(cmd.PresentationId, true);
                        }
                        if (cmd.Command != null && cmd.Command.equals("stopped")) {
                            if (cmd.PresentationId != null) {
                                setPresenting(cmd.PresentationId, false);
                                // Stops the capture when the stopped presentation is the one this
                                // share fragment reported.
                                if (cmd.PresentationId.equals(shareScreenFragment.getPresentationId())) {
                                    shareScreenFragment.StopImageCapturing();
                                }
                            }
                        }
                    }
                    // "updated" commands pass the hub's new copy of that presentation to the
                    // viewer.
                    if (viewerFragment != null && "updated".equals(cmd.Command)) {
                        ArrayList<HubPresentation> presentations = _clientService.getHubState().getPresentations();

                        synchronized (presentations) {
                            for (HubPresentation presentation : presentations) {
                                if (Objects.equals(presentation.Id, cmd.PresentationId)) {
                                    viewerFragment.updatePresentation(presentation);
                                }
                            }
                        }
                    }
                    UpdateListView();
                    updateMenu();
                    conditionalShowPresent();
                    if (participantsFragment != null) {
                        if (_clientService != null) {
                            participantsFragment.UpdateListView();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.participants_grid && _clientService.currentlyAModerator()) {
            super.onCreateContextMenu(menu, v, menuInfo);
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            UserDetailsView userView = new UserDetailsView(this);
            userView.update(participantsFragment.getUsers().get(info.position), false);
            menu.setHeaderView(userView);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.participant_actions_v4, menu);
        }
    }

    @Override
    public void OnConnectionStatusChange(final OnConnectionStatusChangeEventArgs cmd) {
        Log.d(TAG, "Responding to a connection status change");
        OnConnectionStatusChange(cmd.connectionStatus);
    }

    /**
     * Holds the latest status; the posted runnable reads it when it runs, so rapid changes show
     * the newest one.
     */
    private ConnectionStatus connectionStatus;

    private void updateConnectionStatus() {
        OnConnectionStatusChange(_clientService.getHubState().getCurrentStatus());
    }

    /**
     * Maps the status to an icon and a description: good, moderate and poor each have their own.
     * Any other non-NONE value shows the poor icon.
     */
    private void OnConnectionStatusChange(ConnectionStatus status) {
        connectionStatus = status;

        runOnUiThread(() -> {
                int imageID = 0;
                String contentDetail = "";

                if (connectionStatus == ConnectionStatus.GOOD) {
                    Log.d(TAG, "icon update - strong quality");
                    imageID = R.drawable.network_status_high;
                    contentDetail = getString(R.string.connection_health_good_v4);
                } else if (connectionStatus == ConnectionStatus.MODERATE) {
                    Log.d(TAG, "icon update - moderate quality");
                    imageID = R.drawable.network_status_med;
                    contentDetail = getString(R.string.connection_health_ok_v4);
                } else if (connectionStatus == ConnectionStatus.POOR) {
                    Log.d(TAG, "icon update - poor");
                        imageID = R.drawable.network_status_low;
                        contentDetail = getString(R.string.connection_health_poor_v4);
                } else if (connectionStatus == ConnectionStatus.NONE) {
                    // NONE leaves imageID at 0, so the current icon and description stay
                    // unchanged.
                    imageID = 0;
                    contentDetail = "";
                } else {
                    Log.d(TAG, "icon update - none");
                    imageID = R.drawable.network_status_low;
                    contentDetail = getString(R.string.connection_health_poor_v4);
                }
                if (imageID != 0) {
                    connectionStrength.setImageResource(imageID);
                    connectionStrength.setContentDescription(contentDetail);
                }
        });
    }

    @Override
    public void OnLockStatusChange(final OnLockStatusChangeEventArgs cmd) {
        // Refreshes the lock display, then passes the new lock state to every app container.
        runOnUiThread(() -> {
            updateLockStatus();
            // When the hub becomes unlocked while this user presents, the label resets and capture
            // stops.
            if (shareScreenFragment.isPresenting() && _clientService.GetLockStatus().equals("Unlocked")) {
                menuPresentText.setText(getString(R.string.menu_present_v4));
                menuPresentText.setContentDescription(getString(R.string.menu_present_v4_accessibility));
                shareScreenFragment.StopImageCapturing();
            }
            for (UUID identifier : appContainerFragmentMap.keySet()) {
                appContainerFragmentMap.get(identifier).onLockEvent(cmd.HubLocked);
            }
        });
    }

    /**
     * Adds containers for app modules that are not blocked; other modules are skipped.
     */
    private void addModules(final ArrayList<HubModule> modules) {
        if (modules.size() == 0) return;
        runOnUiThread(() -> {
            for (HubModule module : modules) {
                if (!module.isApp() || module.IsBlocked) continue;
                addAppContainerFragment(module);
            }
        });
    }

    @Override
    public void OnModulesReceived(final OnModulesReceivedEventArgs cmd) {
        addModules(cmd.moduleList);
        if (_clientService != null) {
            runOnUiThread(() -> {
                if (_clientService.getHubState() == null) return;
                ArrayList<HubModule> hubHubModules = _clientService.getHubState().getApps();

                // The collapsed grid adapter exists only on tablets after binding, so phones skip
                // the grid refresh.
                if (_gridAdapterTabletCollapsed != null){
                    _gridAdapterTablet.updateApps(hubHubModules);
                    _gridAdapterTablet.notifyDataSetChanged();
                    _gridAdapterTabletCollapsed.updateApps(hubHubModules);
                    _gridAdapterTabletCollapsed.notifyDataSetChanged();
                    UpdateDisplay();
                }
            });
        }
    }

    @Override
    public void OnModulesUnload(final OnModulesUnloadArgs cmd) {
        // Removes the unloaded app's container, then shows the plugin message. Messages longer
        // than 50 characters use the long toast duration.
        runOnUiThread(() -> {
            if (appContainerFragmentMap.get(cmd.toUnload) != null) {
                removeAppContainerFragment(cmd.toUnload);
            }
            String message = getString(R.string.disable_plugin_for_non_moderators_v4);
            int duration = message.length() > 50 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
            Toast.makeText(getApplicationContext(), message, duration).show();
        });
    }

    @Override
    public void OnReinitializeApp(final OnReinitializeAppArgs cmd) {
        if (cmd != null && !appContainerFragmentMap.containsKey(cmd.toInitialize)) {
            addAppContainerFragment(cmd.toInitialize);
        }

        runOnUiThread(() -> {
            if (_clientService.getHubState() != null && isTablet()) {
                ArrayList<HubModule> hubHubModules = _clientService.getHubState().getApps();

                _gridAdapterTablet.updateApps(hubHubModules);
                _gridAdapterTablet.notifyDataSetChanged();
                _gridAdapterTabletCollapsed.updateApps(hubHubModules);
                _gridAdapterTabletCollapsed.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void OnModuleConfigurationByModuleIDResponse(final OnModuleConfigurationByModuleIDResponseArgs cmd) {
        // Records the configured module in the hub state and adds its container if none exists
        // yet.
        if (cmd != null) {
            _clientService.getHubState().addModule(cmd.module);
            if (!appContainerFragmentMap.containsKey(cmd.module.Id)) {
                addAppContainerFragment(cmd.module);
            }
        }
    }

    @Override
    public void OnModuleMessageReceived(final OnModuleMessageReceivedEventArgs cmd) {
        // Passes the command and data to the addressed app's container; messages for unknown
        // modules are dropped.
        if (appContainerFragmentMap.containsKey(cmd.ModuleId)) {
            appContainerFragmentMap.get(cmd.ModuleId).passMessage(cmd.CommandId, cmd.Data);
        }
    }

    @Override
    public void OnDesktopFrameRequest(final OnDesktopFrameRequestEventArgs cmd) {
        // A stop-confirmation request removes the requester from the waiting set and ends the
        // handling.
        if (cmd.Request == PreviewRequestType.StopUserConfirmation) {
            if (_clientService.getHubState().getWaitingPreviewClients().contains(cmd.RequesterUserId)) {
                _clientService.getHubState().removeWaitingPreviewClient(cmd.RequesterUserId);
            }
            return;
        }
        if (_clientService == null) {
            Log.e(TAG, "Unable to get a desktop frame; client service is not available");
            return;
        }

        runOnUiThread(() -> {

            Log.d(TAG, "Got request for sharing desktop from " + cmd.RequesterUserId + " to " + cmd.TargetUserId + "; waitingPreviewClients count = " + _clientService.getHubState().getWaitingPreviewClients().size());

            // Takes the first branch when a capture is presenting with a known preview state, when
            // the state waits for user confirmation, or when this requester is already waiting.
            // Otherwise the request starts a new preview capture.
            if (((_clientService.getScreenCapture() != null && _clientService.getScreenCapture().isPresenting()) && _clientService.getHubState().getLastPreviewResponseState() != null) ||
                    _clientService.getHubState().getLastPreviewResponseState() == PreviewResponseStatus.WaitingForUserConfirmation ||
                    _clientService.getHubState().getWaitingPreviewClients().contains(cmd.RequesterUserId)) {

                // A user already presenting answers with FailAlreadyPresenting instead of a
                // preview.
                if (_clientService.isPresenting()) {
                    _clientService.sendPreviewResponse(cmd.RequesterUserId, cmd.TargetUserId, PreviewResponseStatus.FailAlreadyPresenting);
                } else {

                    lastPreviewSentTime = System.currentTimeMillis();
                    // While the user has not yet confirmed capture, each requester gets a waiting
                    // response once and joins the waiting set. One 2 second polling timer then
                    // retries processWaitingClients.
                    if (_clientService.getHubState().getLastPreviewResponseState() == PreviewResponseStatus.WaitingForUserConfirmation) {

                        if (!_clientService.getHubState().getWaitingPreviewClients().contains(cmd.RequesterUserId)) {
                            _clientService.sendPreviewResponse(cmd.RequesterUserId, cmd.TargetUserId, PreviewResponseStatus.WaitingForUserConfirmation);
                            _clientService.getHubState().addWaitingPreviewClient(cmd.RequesterUserId);
                        }

                        if (previewWaitTimer == null) {
                            previewWaitTimer = new Timer();
                            previewWaitTimer.scheduleAtFixedRate(new TimerTask() {
                                @Override
                                public void run() {
                                    processWaitingClients();
                                }
                            }, 0, 2000);
                        }

                    } else
                    {
                        Log.d(TAG, "Got to preview client wait");
                        // With no one waiting, the last preview state is sent straight back to the
                        // requester.
                        if (_clientService.getHubState().getWaitingPreviewClients().size() == 0) {
                            _clientService.sendPreviewResponse(cmd.RequesterUserId, cmd.TargetUserId, _clientService.getHubState().getLastPreviewResponseState());
                        } else
                        {
                            // With requesters waiting and capture confirmed, they are answered now
                            // if a frame exists; otherwise a 2 second polling timer is started.
                            if (_clientService.getHubState().getLastPreviewResponseState() == PreviewResponseStatus.Success) {
                                if (previewWaitTimer == null) {
                                   if (_clientService.getScreenCapture() != null && _clientService.getScreenCapture().getPreviousFrame() != null) // only process once a frame is available
                                    {
                                       processWaitingClients();
                                    } else if (previewWaitTimer == null) {
                                        previewWaitTimer = new Timer();
                                        previewWaitTimer.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                processWaitingClients();
                                            }
                                        }, 0, 2000);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // First request: the requester waits while a preview-only share of the first
                // display starts, and both the fragment and the capture remember who asked.
                Log.d(TAG, "Adding waiting preview client " + cmd.RequesterUserId);
                _clientService.getHubState().addWaitingPreviewClient(cmd.RequesterUserId);
                shareScreenFragment.startShare(_clientService.getHubState().getDisplays().get(0), false, true);
                shareScreenFragment.setRequesterUserId(cmd.RequesterUserId);
                _clientService.getScreenCapture().setRequesterUserId(cmd.RequesterUserId);

                // With no earlier preview state, the requester is told to wait for confirmation.
                // With an earlier success, the event is fired again as a preview request, which
                // now takes the first branch because the requester is waiting.
                if (_clientService.getHubState().getLastPreviewResponseState() == null) {
                    _clientService.sendPreviewResponse(cmd.RequesterUserId, cmd.TargetUserId, PreviewResponseStatus.WaitingForUserConfirmation);
                }
                else if (_clientService.getHubState().getLastPreviewResponseState() == PreviewResponseStatus.Success) {
                    EventManager.FireEvent(EventsDefinitions.OnDesktopFrameRequest,new OnDesktopFrameRequestEventArgs(cmd.RequesterUserId, cmd.TargetUserId, PreviewRequestType.PreviewRequest));
                }
            }

            // A timer cancelled in cancelPreviewCancelTimer is set to null there, so a fresh Timer
            // is made here; scheduling on a cancelled Timer would throw.
            if (previewCancelTimer == null) {
                previewCancelTimer = new Timer();
            }
            // After 20 seconds plus 100 ms, cancelPreviewCapture(false) stops the preview capture
            // if no preview was sent in the last 20 seconds.
            previewCancelTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelPreviewCapture(false);
                }
            }, 20 * 1000 + 100); //100 for slight delays


        });
    }

    /**
     * Answers every waiting requester with the current preview state once there is something final
     * to send, then clears the set and stops the polling timer.
     */
    private void processWaitingClients() {
        Log.d(TAG, "Process waiting clients");
        if (_clientService.getScreenCapture() == null) {
            Log.d(TAG, "Processing clients, no screen capture set");
            return;
        }
        // Runs only while the capture is preview-only; a real share instead cancels the preview
        // cancel timer.
        if (_clientService.getHubState() != null &&
                (_clientService.getScreenCapture() == null || _clientService.getScreenCapture().getPreviewOnly())) {

            lastPreviewSentTime = System.currentTimeMillis();
            // Keeps waiting while no preview state is known.
            if (_clientService.getHubState().getLastPreviewResponseState() == null) return;
            Log.d(TAG, "About to check preview response state");
            // A success is sent only when the capture has a previous frame. Any state other than
            // success or waiting is final and is sent at once.
            if ((_clientService.getHubState().getLastPreviewResponseState() == PreviewResponseStatus.Success && _clientService.getScreenCapture().getPreviousFrame() != null) //make sure there's something to send
                    || (_clientService.getHubState().getLastPreviewResponseState() != PreviewResponseStatus.Success
                    && _clientService.getHubState().getLastPreviewResponseState() != PreviewResponseStatus.WaitingForUserConfirmation)
                    )
            {
                if (previewWaitTimer != null) previewWaitTimer.cancel();

                for (UUID key : _clientService.getHubState().getWaitingPreviewClients()) {
                    Log.d(TAG, "Got " + key);
                    _clientService.sendPreviewResponse(key, _clientService.getHubState().getCurrentUser().Id, _clientService.getHubState().getLastPreviewResponseState());
                }
                // The set is cleared after the loop, so each waiting requester is answered once.
                _clientService.getHubState().clearWaitingPreviewClients();

                previewWaitTimer = null;
                // Non-success states are reset to null after sending, so the next request starts a
                // new preview. A success is kept for later requests.
                if (_clientService.getHubState().getLastPreviewResponseState() != PreviewResponseStatus.Success) {
                    _clientService.getHubState().setLastPreviewResponseState(null);
                }
            }
        }else{
            Log.d(TAG, "Processing clients: canceling preview cancel timer");
            cancelPreviewCancelTimer();
        }
    }

    @Override
    public void OnStopDesktopSharingRequest(final OnStopDesktopSharingRequestEventArgs cmd) {
        if (shareScreenFragment.isPresenting()) {
            shareScreenFragment.setRequesterUserId(cmd.RequesterId);
            StopPresenting();
        }
    }

    /**
     * Runs when override is set, or when at least 20 seconds have passed since the last preview
     * was sent. It stops a preview-only capture, clears the preview state and cancels the cancel
     * timer.
     */
    private void cancelPreviewCapture(boolean override) {
        if (override || (lastPreviewSentTime != null && System.currentTimeMillis() >= lastPreviewSentTime + (20 * 1000))) {
            if (_clientService != null && _clientService.getScreenCapture() != null && _clientService.getScreenCapture().getPreviewOnly()) {
                _clientService.getScreenCapture().stopMediaProjection();
                _clientService.resetScreenCapture();
            }

            _clientService.getHubState().setLastPreviewResponseState(null);
            cancelPreviewCancelTimer();
        }
    }

    private void cancelPreviewCancelTimer(){
        // The field is set to null before cancelPreviewCapture(true) calls back into this method,
        // so the second call finds no timer and stops the recursion.
        if (previewCancelTimer != null) {
            previewCancelTimer.cancel();
            previewCancelTimer = null;
            cancelPreviewCapture(true);
            // Waiting requesters are dropped together with the cancelled preview.
            _clientService.getHubState().clearWaitingPreviewClients();
        }
    }

    /**
     * Both app update calls go to the selector fragment and expect it to be open.
     */
    public void updateAppImage(UUID id) {
        Log.d(TAG, "In update app image");
        appSelectorFragment.updateAppImage(id);
    }

    public void updateAppNumber(UUID id) {
        Log.d(TAG, "In update app number");
        appSelectorFragment.updateAppNumber(id);
    }

    /**
     * Opens the share fragment over a snapshot of the screen. When an app asked for it, the app's
     * id is passed so the share fragment can report back to that app.
     */
    public void openAppShareScreen(final UUID id) {
        View root = getWindow().getDecorView().getRootView();
        root.setDrawingCacheEnabled(true);
        Bitmap backgroundBitmap = Bitmap.createBitmap(root.getDrawingCache());
        root.setDrawingCacheEnabled(false);

        shareScreenFragment.setScreenPreview(backgroundBitmap);
        if (id != null) shareScreenFragment.setCallerModuleId(id);
        runOnUiThread(() -> shareScreenFragment.show());
    }

    /**
     * Only "screenSharing" commands are passed on, to the addressed app container; other commands
     * are ignored.
     */
    public void sendAppMessage(UUID id, String command, String data) {
        AppContainerFragment targetFragment = appContainerFragmentMap.get(id);
        if (command.equals("screenSharing")) {
            targetFragment.passScreenSharingInfo(data);
        }
    }

    private void openParticipantsFragment() {
        // Shows the existing participants fragment on non-phone layouts only, after refreshing its
        // list.
        if (participantsFragment != null && !isMobileDevice() && _clientService != null) {
            participantsFragment.UpdateListView();
            participantsFragment.show();
        }
    }

    @Override
    public void OnConnectionChange(final OnConnectionChangeEventArgs cmd) {
        Log.d(TAG, "In connection status change");

        // A "dropped" connection status closes the session; other statuses only log.
        if (cmd.Status.equals("dropped")) {
            closeSession();
        }
    }

    /**
     * A local annotation is sent as a screen-sharing stroke. Otherwise it goes to the viewed
     * presentation by id.
     */
    @Override
    public void OnAnnotationFinished(OnAnnotationFinishedEventArgs eargs) {
        Log.d(TAG, "Got annotation with " + eargs.Annotation.getPoints().size() + " points");
        // A local annotation session takes priority over a viewed presentation; each stroke
        // carries its color, thickness and points.
        if (_clientService.getLocalAnnotation()) {
            Log.d(TAG, "Sending local annotation via AsyncSendCommand");
            ScreenSharingNewAnnotationStroke command = new ScreenSharingNewAnnotationStroke();
            command.ArgbColor = eargs.Annotation.getDrawPaint().getColor();
            command.Thickness = eargs.Annotation.getThickness();
            command.Points = eargs.Annotation.getPoints();
            _clientService.AsyncSendCommand(command);
        } else if (_clientService.getCurrentViewing() != null) {
            Log.d(TAG, "Sending remote annotation via AsyncSendCommand");
            RemoteViewSendAnnotation command = new RemoteViewSendAnnotation();
            command.Id = _clientService.getCurrentViewing().Id;
            command.ArgbColor = eargs.Annotation.getDrawPaint().getColor();
            command.Thickness = eargs.Annotation.getThickness();
            command.Points = eargs.Annotation.getPoints();
            _clientService.AsyncSendCommand(command);
        } else {
            Log.e(TAG, "Not sending annotation to anyone, because I think I'm currently viewing nobody!");
        }
    }

    @Override
    public void OnNetworkChange(final OnNetworkChangeEventArgs cmd) {
        Log.d(TAG, "Network changing");
    }

    @Override
    public void OnTakeoverTokenResponse(final OnTakeoverTokenResponseEventArgs cmd) {
        runOnUiThread(() -> shareScreenFragment.startTakeoverPart(cmd.TakeoverToken.token));
    }

    @Override
    public void OnDesktopFrameResponse(final OnDesktopFrameResponseEventArgs cmd) {
        runOnUiThread(() -> {
            if (participantsFragment != null) participantsFragment.updatePreviewStatus(cmd.Status, cmd.Frame);
        });
    }

    /**
     * Keyboard shortcuts on key release: Ctrl+A display selector, Ctrl+E end session, Ctrl+L
     * toggle lock, Ctrl+P participants, Ctrl+Y share to the first display. Shift+1 to Shift+8 view
     * the tray entry at that position, if there is one. Keys not listed here go to the base class.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // null means no shortcut matched, so the key goes to the base class. true marks the key as
        // handled even when the action was skipped.
        Boolean consumed = null;
        if (event.isCtrlPressed()){
            switch(keyCode){
                case KeyEvent.KEYCODE_A://open the display selector
                    if (canPresent){
                        if (shareScreenFragment != null && !shareScreenFragment.isPresenting()){
                            removeAllFragments();
                            View root = getWindow().getDecorView().getRootView();
                            root.setDrawingCacheEnabled(true);
                            Bitmap backgroundBitmap = Bitmap.createBitmap(root.getDrawingCache());
                            root.setDrawingCacheEnabled(false);

                            shareScreenFragment.setScreenPreview(backgroundBitmap);
                            shareScreenFragment.show();
                            if (mDrawerLayout != null) {
                                mDrawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }
                    }
                    consumed = true;
                    break;
                case KeyEvent.KEYCODE_E://end session
                    closeSession();
                    consumed = true;
                    break;
                case KeyEvent.KEYCODE_L://toggle hub lock
                    String targetStatus = _clientService.GetLockStatus();
                    if (targetStatus.equals("Locked")){
                        _clientService.UnlockHub();
                    }
                    if (targetStatus.equals("Unlocked")){
                        _clientService.LockHub();
                    }
                    consumed = true;
                    break;
                case KeyEvent.KEYCODE_P://participants
                    if (mDrawerLayout != null){
                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                    }
                    removeAllFragments();
                    addParticipantsFragment();
                    consumed = true;
                    break;
                case KeyEvent.KEYCODE_Y://present on the first display
                    if (canPresent){
                        if (shareScreenFragment != null && !shareScreenFragment.isPresenting()){
                            removeAllFragments();
                            int currentPresentUsers = _clientService.getHubState().getPeoplePresenting().size();
                            // Ctrl+Y shares to the first display only while fewer than four people
                            // present, and only when the user may present and is not presenting
                            // already.
                            if (currentPresentUsers < 4) {
                                shareScreenFragment.startShare(_clientService.getHubState().getDisplays().get(0));
                            }
                            if (mDrawerLayout != null) {
                                mDrawerLayout.closeDrawer(Gravity.LEFT);
                            }
                        }
                    }
                    consumed = true;
                    break;
            }
        }else if(event.isShiftPressed()){
            switch (keyCode){
                // Shift+N is consumed with no action.
                case KeyEvent.KEYCODE_N:
                    consumed = true;
                    break;
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                    // Key codes 1 to 8 are consecutive, so the offset from KEYCODE_1 is the tray
                    // index. Example: Shift+3 gives 2, the third entry, when the tray holds at
                    // least three.
                    if (keyCode - KeyEvent.KEYCODE_1 < displayedPresentations.size()) {
                        viewPresentation(keyCode - KeyEvent.KEYCODE_1);
                    }
                    consumed = true;
                    break;
            }
        }
        if (consumed != null) return consumed;
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Returns the index of the viewed presentation in the hub's full presentation list, or null
     * when nothing is viewed or the id is missing. This index counts the user's own presentations
     * too, unlike the tray.
     */
    private Integer getCurrentlyViewingLocation(){
        HubPresentation toLoad = _clientService.getCurrentViewing();
        Integer targetLocation = null;
        if (toLoad != null){
            ArrayList<HubPresentation> presentations = _clientService.getHubState().getPresentations();
            synchronized (presentations){
                int size = presentations.size();
                for (int i = 0; i < size && targetLocation == null; i++){
                    if (Objects.equals(presentations.get(i).Id, toLoad.Id)) targetLocation = i;
                }
            }
        }
        return targetLocation;
    }
    /**
     * Start point of the current swipe, or null when no down event is pending.
     */
    private Integer previousSwipeXPosition = null;

    private Integer previousSwipeYPosition = null;
    /**
     * Moves to the previous presentation and wraps around. Example: index 0 of 3 gives (0 + 3 - 1)
     * % 3 = 2. With one presentation it does nothing.
     */
    private void handleSwipeRight(){
        Integer targetLocation = getCurrentlyViewingLocation();
        if (targetLocation != null) {
            int size = _clientService.getHubState().getPresentations().size();
            if (size == 1) return;
            targetLocation = (targetLocation + size - 1) % size;
            HubPresentation targetPresentation = _clientService.getHubState().getPresentations().get(targetLocation);
            viewPresentationId(targetPresentation);
            UpdateDisplay();
        }
    }

    private void handleSwipeLeft(){
        Integer targetLocation = getCurrentlyViewingLocation();
        if (targetLocation != null) {
            int size = _clientService.getHubState().getPresentations().size();
            if (size == 1) return;
            // Moves to the next presentation and wraps around. Example: index 2 of 3 gives (2 + 1)
            // % 3 = 0.
            targetLocation = (targetLocation + 1) % size;
            HubPresentation targetPresentation = _clientService.getHubState().getPresentations().get(targetLocation);
            viewPresentationId(targetPresentation);
            UpdateDisplay();
        }
    }

    /**
     * Id of this user's presentation as recorded by setPresenting, used to match the later stop.
     */
    private UUID previousMeetingId = null;
    private String moderationEmail = null;

    @Override
    public void OnModeratorTokenReceived() {
        _clientService.promoteMeToModerator();
    }

    @Override
    public void OnConfigResponse(final OnConfigResponseEventArgs cmd) {
        // A config change refreshes the share list and present rights when the share fragment
        // exists, and the participants overlay when it is open.
        runOnUiThread(() -> {
            if(shareScreenFragment != null){
                shareScreenFragment.UpdateListView();
                conditionalShowPresent();
            }
            if (participantsFragment != null) participantsFragment.onConfigResponse();
        });
    }
    /**
     * Time in milliseconds of the last preview activity; cancelPreviewCapture measures its 20
     * second limit from it.
     */
    private Long lastPreviewSentTime = null;
    private final int previewFrameTimeout = 20000; //20 seconds
    /**
     * Polling timer that retries processWaitingClients every 2 seconds; only one exists at a time.
     */
    private Timer previewWaitTimer = null;
    /**
     * Timer for the delayed cancelPreviewCapture; it is set to null whenever it is cancelled.
     */
    private Timer previewCancelTimer = null;

    @Override
    public void OnStartDesktopSharingRequest(final OnStartDesktopSharingRequestEventArgs cmd) {
        // A hub request to start sharing: a preview-only capture or a pending SDP offer is
        // replaced by a real share. An ongoing share with neither does nothing. With no capture at
        // all, a normal share starts.
        runOnUiThread(() ->
        {
            if ((_clientService.getScreenCapture() != null && _clientService.getScreenCapture().getPreviewOnly())
                    || shareScreenFragment.isPresenting() || _clientService.getPendingSdpOffer()) {
                // The preview is cancelled first. After 100 ms, the share opens straight on the
                // first display, giving the stopped capture time to release.
                if (_clientService.getPendingSdpOffer() || _clientService.getScreenCapture().getPreviewOnly()) {
                    Log.d(TAG, "starting sharing request, preview only");
                    if (_clientService.getScreenCapture() != null && _clientService.getScreenCapture().getPreviewOnly()) {
                        cancelPreviewCapture(true);
                    }
                    if (_Handler == null) _Handler = new Handler();
                    _Handler.postDelayed(()-> startPresentation(false, false, true), 100);
                }
            }
            else{
                Log.d(TAG, "starting sharing request, not preview only");
                startPresentation(false,false);
            }
     });
    }

    /**
     * Rebuilds the tablet header constraints from a clone of the current layout, so other
     * constraints are kept. Landscape puts the connection info and the disconnect button side by
     * side; portrait stacks the info under the button.
     */
    private void ReconfigureLayout() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            constraintLayout = (ConstraintLayout) findViewById(R.id.stage_main);
            connectionInformationWrapper = (LinearLayout) findViewById(R.id.connection_information_wrapper);
            presentBtnSection = (LinearLayout) findViewById(R.id.present_btn_section);
            landscapeConstraintSetConn.clone(constraintLayout);

            // Landscape pins the connection info to the parent's left and top edges and puts the
            // disconnect button to its right with a 120 / 4 margin.
            landscapeConstraintSetConn.connect(connectionInformationWrapper.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
            landscapeConstraintSetConn.connect(btnDisconnect.getId(), ConstraintSet.LEFT, connectionInformationWrapper.getId(), ConstraintSet.RIGHT, 120 / 4);
            landscapeConstraintSetConn.connect(connectionInformationWrapper.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 15);
            landscapeConstraintSetConn.applyTo(constraintLayout);

        } else {
            constraintLayout = (ConstraintLayout) findViewById(R.id.stage_main);
            connectionInformationWrapper = (LinearLayout) findViewById(R.id.connection_information_wrapper);
            presentBtnSection = (LinearLayout) findViewById(R.id.present_btn_section);
            landscapeConstraintSetConn.clone(constraintLayout);

            // Portrait pins both views to the left edge and places the connection info below the
            // disconnect button.
            landscapeConstraintSetConn.connect(connectionInformationWrapper.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
            landscapeConstraintSetConn.connect(btnDisconnect.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0);
            landscapeConstraintSetConn.connect(connectionInformationWrapper.getId(), ConstraintSet.TOP, btnDisconnect.getId(), ConstraintSet.BOTTOM, 0);
            landscapeConstraintSetConn.applyTo(constraintLayout);
        }
    }
}
