/*
 * A display picker for sharing this device's screen to hub displays. It works with the session
 * activity, the client service and its screen capture. show() reloads the displays from the hub
 * state and sets the Start and Take over buttons; updatedSelectedDisplays recomputes them from the
 * current list selection. When a module id is set, both buttons send a screenSharing message to
 * that module instead of sharing. Otherwise startShare stops this user's running share, picks the
 * target displays, starts the capture loop and asks for the overlay permission, whose result comes
 * back through onActivityResult.
 */
package com.intel.unite.unite4.Fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.intel.unite.Libs.ScreenSharingHead.ScreenSharePermissionChecker;
import com.intel.unite.R;
import com.intel.unite.unite4.ActiveSessionActivity;
import com.intel.unite.unite4.Adapters.DisplayListAdapter;
import com.intel.unite.unite4.Libs.ClientV4Service;
import com.intel.unite.unite4.Libs.Definitions.ModerationRole;
import com.intel.unite.unite4.Libs.Definitions.PreviewResponseStatus;
import com.intel.unite.unite4.Libs.Definitions.StopDesktopSharingResponseStatus;
import com.intel.unite.unite4.Libs.Models.HubDisplay;
import com.intel.unite.unite4.Libs.Models.HubPresentation;
import com.intel.unite.unite4.Libs.Models.HubState;
import com.intel.unite.unite4.Libs.Protocol.CFCStopDesktopSharingResponse;
import com.intel.unite.unite4.Libs.Protocol.ScreenSharingStartRequest;
import com.intel.unite.unite4.Libs.ScreenSharingHead.SharingHeadService;
import com.intel.unite.unite4.Utils.KPIs.KPIName;
import com.intel.unite.unite4.Utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareScreenFragment extends BaseFragment implements DisplayListAdapter.DisplayListAdapterListener {
    /**
     * Copy of the hub state's displays, refilled by UpdateListView; the tablet logic in
     * updateCanPresent reads its size and first entry.
     */
    private final ArrayList<HubDisplay> allDisplays = new ArrayList<>();
    private ListView displayList;
    private DisplayListAdapter _listAdapter;
    /**
     * Set once overlay capture starts and cleared when permission is denied; the head service is
     * started or stopped only while it is true.
     */
    private boolean broadcastOverlayActive = false;
    /**
     * User whose request this share answers; preview-denied and stop responses are addressed to
     * it, and it is cleared once a response goes out.
     */
    private UUID RequesterUserId;
    private ScreenSharePermissionChecker _permissionChecker;
    /**
     * Last activity result, stored by onActivityResult so that StartImageCapturing can pass it
     * through again; StopImageCapturing clears the data.
     */
    private Intent permissionData;
    private int permissionResultCode;
    private int permissionRequestCode;
    /**
     * Non-null while the picker was opened for a module; the buttons then message that module and
     * closeFragment returns to its container.
     */
    private UUID callerModuleId = null;
    private ModerationRole myRol = null;
    private Integer orientation;
    /**
     * Set from outside and cleared by StopImageCapturing; while non-null, displays this user
     * already shares to stay eligible for Start.
     */
    private UUID presentationId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both buttons start disabled; a mobile device shows the picker at once, but the disable
        // calls below still run after show().
        setUp();

        fragmentView = inflater.inflate(R.layout.fragment_v4_share_screen_layout, container, false);

        displayList = (ListView) fragmentView.findViewById(R.id.display_list);

        ImageButton closeButton = (ImageButton) fragmentView.findViewById(R.id.close_button);
        final ActiveSessionActivity activity = (ActiveSessionActivity) this.getActivity();
        if (closeButton != null) {
            closeButton.setOnClickListener(view -> {
                // Read before closeFragment, because closeFragment clears callerModuleId.
                boolean openedFromModule = callerModuleId != null;
                closeFragment();
                if (activity.isTablet() && !openedFromModule) {
                    activity.showTabletNav();
                }
            });
        }

        Button startButton = (Button) fragmentView.findViewById(R.id.start_sharing_button);
        Button takeOverButton = (Button) fragmentView.findViewById(R.id.take_over_button);
        presentationId = null;

        startButton.setOnClickListener(view -> {
            _kpIsManager.KpiSTART(KPIName.TraditionalPresentStart.toString());
            if (callerModuleId != null) {
                Point displaySize = new Point();

                // Module path: the module gets the selected display ids under TargetDisplayIds. No
                // local share starts, and the picker closes.
                JSONArray selectedDisplays = new JSONArray();
                for (HubDisplay display : _listAdapter.getSelectedDisplays()) {
                    selectedDisplays.put(display.Id);
                }
                JSONObject j = new JSONObject();
                try {
                    j.put("TargetDisplayIds", selectedDisplays);
                } catch (JSONException e) {
                    Log.e(TAG, "Error setting display ids: " + e.toString());
                }
                activity.sendAppMessage(callerModuleId, "screenSharing", j.toString());
                closeFragment();
                return;
            }
            if (activity.isTablet()) {
                activity.showTabletNav();
            }
            // The display argument is only logged by startShare; the targets come from the adapter
            // selection or its fallback.
            startShare(getClientService().getHubState().getDisplays().get(0));
        });

        takeOverButton.setOnClickListener(view -> {
            if (callerModuleId != null) { // if this is launched from the module container
                getClientService().fetchTakeoverToken();
                UUID token = getClientService().getTakeoverToken();
                Point displaySize = new Point();
                ((WindowManager) fragmentView.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
                // The module receives a start request with the current display width and height
                // plus the takeover token.
                ScreenSharingStartRequest request = getClientService().CreateScreenSharingStartRequest(displaySize.x, displaySize.y, token);
                ActiveSessionActivity fragmentActivity = (ActiveSessionActivity) getActivity();
                fragmentActivity.sendAppMessage(callerModuleId, "screenSharing", request.ToJson().toString());
                closeFragment();
            } else {
                if (activity.isTablet()) {
                    activity.showTabletNav();
                }
                // Take over outside a module is a non-preview share with isTakeOver set, so
                // capture waits for the takeover token.
                startShare(getClientService().getHubState().getDisplays().get(0), true, false);
            }
        });

        // Hidden until show() makes it visible.
        fragmentView.setVisibility(View.GONE);

        // With no bound service the list starts empty; UpdateListView fills it later.
        if (getClientService() != null) {
            _listAdapter = new DisplayListAdapter(
                    getActivity(), getClientService().getHubState().getDisplays(),
                    this);
        } else {
            _listAdapter = new DisplayListAdapter(getActivity(), new ArrayList<>(), this);
        }
        displayList.setAdapter(_listAdapter);

        // A tap toggles that row's selection in the adapter.
        displayList.setOnItemClickListener((adapterView, view, position, l) -> {
            Log.e(TAG, "ListTap: " + position);
            _listAdapter.updateSelection(position, view);
        });

        // Registers this instance on the activity so the activity can call back into it.
        activity.shareScreenFragment = this;
        if (activity.isMobileDevice()) {
            UpdateListView();
            this.show();
        }
        disableStartShareButton();
        disableTakeOverButton();
        return fragmentView;
    }

    public void setCallerModuleId(UUID moduleId) {
        callerModuleId = moduleId;
    }

    public void setPresentationId(UUID newId) { presentationId = newId; }

    public UUID getPresentationId() { return presentationId; }

    /**
     * A disabled button is dimmed to half alpha (128 of 255); the enable methods restore 255.
     */
    private void disableStartShareButton() {
        Button button = (Button) fragmentView.findViewById(R.id.start_sharing_button);
        button.setEnabled(false);
        button.getBackground().setAlpha(128);
    }

    private void enableStartShareButton() {
        Button button = (Button) fragmentView.findViewById(R.id.start_sharing_button);
        button.setEnabled(true);
        button.getBackground().setAlpha(255);
    }

    private void disableTakeOverButton() {
        Button button = (Button) fragmentView.findViewById(R.id.take_over_button);

        button.setEnabled(false);
        button.getBackground().setAlpha(128);
    }

    private void enableTakeOverButton() {
        Button button = (Button) fragmentView.findViewById(R.id.take_over_button);

        button.setEnabled(true);
        button.getBackground().setAlpha(255);
    }

    /**
     * Clears callerModuleId last, so the next opening without a module id acts as a normal share.
     */
    @Override
    public void closeFragment() {
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        fragmentView.setVisibility(View.GONE);
        if (callerModuleId == null) {
            activity.enableMainBehavior();
        } else {
            activity.openAppContainerFragment(callerModuleId);
        }

        callerModuleId = null;
    }

    /**
     * Starts with both buttons disabled. On a tablet with one display, open slots decide: 0 slots
     * keeps Start off, 4 keeps Take over off, and 2 enables both. With several displays the popup
     * is shown instead and no button is enabled here.
     */
    public void updateCanPresent() {
        disableStartShareButton();
        disableTakeOverButton();

        final ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        // The popup is hidden first so that it only reappears once it has been resized.
        if (activity.isTablet()) {
            fragmentView.findViewById(R.id.present_display_popup).setVisibility(View.GONE); // hide the Start present and Take over buttons.
            // With no displays, both buttons stay disabled and the popup stays hidden.
            if (allDisplays.size() > 1) {
                // Deferred so the selector buttons have been laid out before their width is read.
                new Handler(Looper.getMainLooper()).post(() -> {
                    View popupView = fragmentView.findViewById(R.id.present_display_popup);
                    View selectorButtons = fragmentView.findViewById(R.id.present_selector_buttons);
                    popupView.getLayoutParams().width = selectorButtons.getWidth();
                    popupView.setVisibility(View.VISIBLE); // show the Start present and Take over buttons.
                });
            } else if (allDisplays.size() == 1) {
                if (allDisplays.get(0).getOpenSlots() != 0) {
                    enableStartShareButton();
                }
                if (allDisplays.get(0).getOpenSlots() != 4) {
                    enableTakeOverButton();
                }
            }
        } else {
            // Off tablets the state comes from the list selection, provided the start button
            // exists in this layout.
            if (fragmentView.findViewById(R.id.start_sharing_button) != null) {
                updatedSelectedDisplays();
            }
        }
    }

    /**
     * Order matters: the list is reloaded before it is measured, and updatedSelectedDisplays runs
     * last, so its selection-based states replace those set by updateCanPresent.
     */
    public void show() {
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        activity.hideMainAccessibility(false);
        UpdateListView();
        fragmentView.setVisibility(View.VISIBLE);
        rearrangeListView();
        updateCanPresent();
        updatedSelectedDisplays();
    }

    /**
     * Clears allDisplays even when no service or hub state exists; in that case the adapter keeps
     * its old rows.
     */
    public void UpdateListView() {
        allDisplays.clear();

        if (getClientService() != null && getClientService().getHubState() != null) {
            ArrayList<HubDisplay> displays = getClientService().getHubState().getDisplays();

            allDisplays.addAll(displays);

            Log.d(TAG, "allDisplays count: " + allDisplays.size());
            _listAdapter.updateDisplays(allDisplays);
            displayList.invalidateViews();
            _listAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updatedSelectedDisplays() {
        boolean setStartShare = false;
        boolean setTakeOver = false;

        HubState hubState = getClientService().getHubState();
        // Displays the current user already shares to may be started on even when they have no open slot

        Set<UUID> currentUserScreenSharedDisplayIds = new HashSet<>();
        // Only collected while a presentation id is set, so without one a full display always
        // blocks Start.
        if (presentationId != null) {
            for (HubDisplay display : hubState.getScreenSharedDisplays(false)) {
                currentUserScreenSharedDisplayIds.add(display.Id);
            }
        }

        if (_listAdapter != null && _listAdapter.getSelectedDisplays().size() > 0) {
            setStartShare = true;
            for (HubDisplay display : _listAdapter.getSelectedDisplays()) {
                if (display.getOpenSlots() == 0 && !currentUserScreenSharedDisplayIds.contains(display.Id)) {
                    setStartShare = false;
                }
                // && binds tighter than ||. While presenting, one of the display's presentations
                // is this user's own, so more than one is needed; for example, 1 presentation
                // while presenting gives no takeover, but 1 while not presenting does.
                boolean isPresenting = isPresenting();

                // Refreshed on each selected display, so myRol holds the role from the last
                // evaluation.
                myRol = hubState.getCurrentUser().ModeratorRole;

                if (
                        (isPresenting && display.NumberOfPresentations > 1 || !isPresenting && display.NumberOfPresentations > 0) // someone else presents on this display, therefore a takeover could take place
                        && myRol != ModerationRole.GUEST
                        ) {
                    setTakeOver = true;
                }
            }
        }

        if (setStartShare) {
            enableStartShareButton();
        } else {
            disableStartShareButton();
        }

        if (setTakeOver) {
            enableTakeOverButton();
        } else {
            disableTakeOverButton();
        }

        // The summary label names the one selected display, or uses generic text for none or
        // several.
        Button button = fragmentView.findViewById(R.id.session_present_text_box);
        if (button != null) {
            switch (_listAdapter.getSelectedDisplays().size()) {
                case 0:
                    button.setText(getString(R.string.present_to_display_none_v4));
                    button.setContentDescription(getString(R.string.present_to_display_none_v4_accessibility));
                    break;
                case 1:
                    button.setText(getString(R.string.present_to_display_v4,
                                             _listAdapter.getSelectedDisplays().get(0).Name
                    ));
                    button.setContentDescription(getString(R.string.present_to_display_v4,
                                                           _listAdapter.getSelectedDisplays().get(0).Name
                    ));
                    break;
                default:
                    button.setText(getString(R.string.present_to_displays_v4
                    ));
                    button.setContentDescription(getString(R.string.present_to_displays_v4
                    ));
                    break;
            }
        }
    }

    public void startShare(HubDisplay display) {
        startShare(display, false, false);
    }

    /**
     * isTakeOver defers the capture loop until the takeover token arrives; isPreview leaves the
     * hub state's shared displays unchanged and starts the loop at once.
     */
    public void startShare(HubDisplay display, boolean isTakeOver, boolean isPreview) {
        Log.d(TAG, "Start share on " + display.toString());

        final ClientV4Service service = getClientService();
        final ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();

        // A running share is stopped before the new one starts, so this user never has two
        // captures at once.
        if (isPresenting()) {
            service.setCaptureStopBegan();
            StopImageCapturing();
            ArrayList<HubPresentation> activePresentations = new ArrayList<HubPresentation>();
            ArrayList<HubPresentation> presentations = service.getHubState().getPresentations();
            // The current user's presentations are collected while holding the list's lock and
            // removed only afterwards, so the list is never changed while it is being iterated.
            synchronized (presentations) {
                for (HubPresentation presentation : presentations) {
                    if (presentation.UserInfo.Id.equals(service.getHubState().getCurrentUser().Id)) {
                        activePresentations.add(presentation);
                    }
                }
            }
            for (HubPresentation p : activePresentations) {
                getClientService().getHubState().removePresentation(p.Id);
            }

            getClientService().removeSelfPresentation();
            // Blocks this thread and polls every 500 ms until the stop begun above reports
            // completion, for at most 5 s: a stop with nothing left to capture never reports it.
            // An interrupt is swallowed.
            int polls = 0;
            // Loop bound: polls reaches 10 after 10 sleeps of 500 ms, so the wait ends after about
            // 5 s even if no completion is reported.
            while (!service.isCaptureStopCompleted() && polls++ < 10) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignored) {
                }
            }

            // Button states are recomputed now that this user's presentations are gone.
            updatedSelectedDisplays();
        }

        if (service != null) {
            if (!isPreview) {
                if (_listAdapter.getSelectedDisplays().size() > 0) {
                    service.getHubState().setScreenSharedDisplays(_listAdapter.getSelectedDisplays());
                } else {
                    // Nothing selected: use the first display, or for a normal share
                    // the first display with fewer than 4 presentations
                    HubDisplay targetDisplay = null;
                    // Only the first matching display is taken; later matches are ignored once
                    // targetDisplay is set. For example, with presentation counts of 4 and 2, a
                    // normal share picks the second display and a takeover picks the first.
                    for (HubDisplay display1 : getClientService().getHubState().getDisplays()) {
                        if (targetDisplay == null) {
                            if (isTakeOver || display1.NumberOfPresentations < 4) {
                                targetDisplay = display1;
                            }
                        }
                    }
                    ArrayList<HubDisplay> selectedDisplays = new ArrayList<>();
                    selectedDisplays.add(targetDisplay);
                    service.getHubState().setScreenSharedDisplays(selectedDisplays);
                }
            }

            // Capture is set up before the loop starts; the getScreenCapture() calls below rely on
            // this.
            service.initScreenCapture(activity, isPreview);
            _kpIsManager.KpiEND(KPIName.TraditionalPresentStart.toString());
            if (!isPreview) {
                Log.d(TAG, "Client Service set up");
                if (isTakeOver) {
                    // For a takeover the loop isn't started here; startTakeoverPart starts it once
                    // the token is available.
                    service.setPresentedActivity(activity);
                    service.fetchTakeoverToken();
                    service.setTakeOver(true);
                } else {
                    service.setTakeOver(false);
                    service.getScreenCapture().StartLoop();
                }
            } else {
                service.getScreenCapture().StartLoop();
            }

        }

        if (_permissionChecker == null) {
            _permissionChecker = new ScreenSharePermissionChecker(getActivity());
        }

        // After the stop above, isPresenting() is read again, so a restart also goes through the
        // permission check; takeovers skip it.
        if (!isPresenting() && !isTakeOver) {
            if (!_permissionChecker.isRequiredPermissionGranted()) {
                Log.d(TAG, "Permissions requested");

                Intent permissionIntent = _permissionChecker.createRequiredPermissionIntent();

                // 2121 is the request code that onActivityResult looks for.
                startActivityForResult(permissionIntent, 2121);
            } else {
                Log.d(TAG, "Permissions granted");

                broadcastOverlayActive = true;
                StartImageCapturing();
            }
        }

        WindowManager wm = (WindowManager) fragmentView.getContext().getSystemService(Context.WINDOW_SERVICE);

        // Stored for getPreviousRotation.
        int rotation = wm.getDefaultDisplay().getRotation();
        orientation = rotation;
    }

    /**
     * Null until startShare or updateRotation has run.
     */
    public Integer getPreviousRotation() {
        return orientation;
    }

    /**
     * Stores the current rotation and returns the default display's size in pixels.
     */
    public Point updateRotation() {
        WindowManager wm = (WindowManager) fragmentView.getContext().getSystemService(Context.WINDOW_SERVICE);

        int rotation = wm.getDefaultDisplay().getRotation();
        orientation = rotation;
        Point displaySize = new Point();
        wm.getDefaultDisplay().getSize(displaySize);
        return displaySize;
    }

    /**
     * Second half of a takeover started by startShare; it does nothing when a presentation is
     * already running.
     */
    public void startTakeoverPart(UUID takeoverToken) {

        if (!isPresenting()) {
            ClientV4Service service = getClientService();
            service.getScreenCapture().StartLoop();

            broadcastOverlayActive = true;
            StartImageCapturing();
            service.logStartPresent();
        }

    }

    public void setRequesterUserId(UUID requesterUserId) {
        this.RequesterUserId = requesterUserId;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ClientV4Service service = getClientService();
        Log.d(TAG, "onActivityResult" + requestCode);
        // 2121: overlay permission request, 100: desktop capture request before capture exists
        if (requestCode == 2121 || (requestCode == 100 && service.getScreenCapture() == null)) {
            if (_permissionChecker == null) {
                _permissionChecker = new ScreenSharePermissionChecker(getActivity());
            }
            if (!_permissionChecker.isRequiredPermissionGranted()) {

                // Denial is recorded in the hub state and, when a requester is known, sent to that
                // user as FailedUserDeniedPreview.
                getClientService().getHubState().setLastPreviewResponseState(PreviewResponseStatus.FailedUserDeniedPreview);
                broadcastOverlayActive = false;
                if (RequesterUserId != null)
                    getClientService().sendPreviewResponse(RequesterUserId, getClientService().getHubState().getCurrentUser().Id, PreviewResponseStatus.FailedUserDeniedPreview);
            } else {
                broadcastOverlayActive = true;
                StartImageCapturing();
            }
        }
        // The requester is cleared on every result, whatever the request code.
        RequesterUserId = null;
        // Stored so that StartImageCapturing can pass the same result back through this method.
        permissionRequestCode = requestCode;
        permissionResultCode = resultCode;
        permissionData = data;

        // Every result, the permission request included, is forwarded to the screen capture when
        // one exists.
        if (service != null && service.getScreenCapture() != null) {
            service.getScreenCapture().OnActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "Binding did not happen at the right time");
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

    /**
     * False until startShare or onActivityResult has created the checker.
     */
    public boolean hasPermission() {
        return ((_permissionChecker != null) && (_permissionChecker.isRequiredPermissionGranted()));
    }

    /**
     * Not presenting: with no stored result the activity is told the presentation started;
     * otherwise the stored result is passed back through onActivityResult. Presenting: the capture
     * only updates its target displays. Both paths close the picker.
     */
    private void StartImageCapturing() {
        ClientV4Service service = getClientService();
        if (service == null) {
            Log.d(TAG, "Binding did not happen in time to start image capture");
        }
        if (!isPresenting()) {
            if (this.permissionData == null) {
                ActiveSessionActivity activity = ((ActiveSessionActivity) getActivity());
                activity.presentStarted();
            } else {
                onActivityResult(permissionRequestCode, permissionResultCode, permissionData);
            }
        } else {
            service.getScreenCapture().updateProjectionDisplays();
        }

        closeFragment();
    }

    /**
     * Clearing permissionData means the next StartImageCapturing calls presentStarted instead of
     * passing an old result through again. A known requester gets Success when a capture existed
     * and was stopped, and FailedToStopPresentation otherwise.
     */
    public void StopImageCapturing() {
        Log.d(TAG, "StopImageCapturing");
        presentationId = null;
        this.permissionData = null;
        ClientV4Service service = getClientService();
        service.logEndPresent();
        if (service.getScreenCapture() != null) {
            service.getScreenCapture().StopCapturing();
            service.resetScreenCapture();

            if (RequesterUserId != null) {
                getClientService().AsyncSendCommand(new CFCStopDesktopSharingResponse(StopDesktopSharingResponseStatus.Success, RequesterUserId, getClientService().getHubState().getCurrentUser().Id));
                RequesterUserId = null;
            }
        } else {
            Log.d(TAG, "Binding did not happen in time to stop image capture");
            if (RequesterUserId != null) {
                getClientService().AsyncSendCommand(new CFCStopDesktopSharingResponse(StopDesktopSharingResponseStatus.FailedToStopPresentation, RequesterUserId, getClientService().getHubState().getCurrentUser().Id));
                setRequesterUserId(null);
            }
        }
        ActiveSessionActivity activity = ((ActiveSessionActivity) getActivity());
        activity.enableMainBehavior();
    }

    /**
     * Starting is attempted only while the overlay flag is set; any exception is logged and
     * dropped.
     */
    private void startHeadService() {
        try {
            if (broadcastOverlayActive) {
                getActivity().startService(new Intent(getActivity(), SharingHeadService.class));
            }

        } catch (Exception ex) {
            Log.i("Problem in headservice", ex.toString());
        }
    }

    private void stopHeadService() {
        if (broadcastOverlayActive) {
            getActivity().stopService(new Intent(getActivity(), SharingHeadService.class));
        }
    }

    public boolean isPresenting() {
        // False when no service is bound.
        return getClientService() != null && getClientService().isPresenting();
    }

    public void setScreenPreview(Bitmap b) {
        ImageView iv = (ImageView) fragmentView.findViewById(R.id.preview_image);
        iv.setImageBitmap(b);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The list height depends on rotation, so it is recomputed on every configuration change.
        rearrangeListView();

    }

    /**
     * When the picker fits in the content area (its height is at most the content height plus its
     * own vertical padding), a landscape rotation (1 or 3) sizes the list to all its rows, and any
     * other case sets the height to 0.
     */
    private void rearrangeListView() {
        // Without this container in the activity's layout, the list is left as it is.
        LinearLayout contentViewGroup = (LinearLayout) getActivity().findViewById(R.id.scroll_child);

        if (contentViewGroup == null) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = displayList.getLayoutParams();
        if (fragmentView.getHeight() <= contentViewGroup.getHeight() + fragmentView.getPaddingBottom() + fragmentView.getPaddingTop()) {
            if (getActivity().getWindowManager().getDefaultDisplay().getRotation() == 0 || getActivity().getWindowManager().getDefaultDisplay().getRotation() == 2) {
                layoutParams.height = 0;
                displayList.setLayoutParams(layoutParams);
            } else {
                layoutParams.height = getListViewHeightBasedOnItems(displayList);
                displayList.setLayoutParams(layoutParams);
            }

        } else {
            layoutParams.height = 0;
            displayList.setLayoutParams(layoutParams);
        }
        displayList.requestLayout();

        // After 500 ms the view scrolls back by its own offset; for example, scrollY 120 scrolls
        // by -120, which returns it to the top.
        new Handler(getActivity().getMainLooper()).postDelayed(() -> {
            int scrollY = fragmentView.getScrollY();
            fragmentView.scrollBy(0, -scrollY);
        }, 500);
    }

    /**
     * Builds each row afresh and measures it with MeasureSpec 0, which is UNSPECIFIED, so each row
     * takes its natural height. Example: 3 rows of 60 px with 2 px dividers give 180 + 2 × 2 =
     * 184. With no adapter, 0 is returned.
     */
    private static int getListViewHeightBasedOnItems(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int numberOfItems = listAdapter.getCount();
            int totalItemsHeight = 0;

            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

            return totalItemsHeight + totalDividersHeight;
        }

        return 0;
    }
}
