/*
 * Lets the user pick hub displays and start sharing the device screen to them. UpdateListView
 * builds one entry per display from the server configuration, each with a one-bit mask and its
 * number of free slots. The adapter reports the selection as a byte mask, and a non-zero mask
 * enables the start button. startShare stores the masks on the client service and starts its
 * capture loop, then either starts presenting or first asks for the screen share permission and
 * finishes in onActivityResult. presentActive tracks whether presenting is under way.
 */
package com.intel.unite.unite3.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.intel.unite.Libs.ScreenSharingHead.ScreenSharePermissionChecker;
import com.intel.unite.R;
import com.intel.unite.unite3.ActiveSessionActivity;
import com.intel.unite.unite3.Adapters.DisplayListAdapter;
import com.intel.unite.unite3.Libs.ClientV3Service;
import com.intel.unite.unite3.Libs.Models.DisplayListItem;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;
import com.intel.unite.unite3.Libs.ScreenSharingHead.SharingHeadService;

import java.util.ArrayList;

public class ShareScreenFragment extends BaseFragment implements DisplayListAdapter.DisplayListAdapterListener {
    private ListView displayList;
    private final ArrayList<DisplayListItem> allDisplays = new ArrayList<>();
    private DisplayListAdapter _listAdapter;

    private ScreenSharePermissionChecker _permissionChecker;

    private boolean broadcastOverlayActive = false;
    private boolean presentActive = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setUp();
        fragmentView = inflater.inflate(R.layout.fragment_share_screen_layout, container, false);
        displayList = fragmentView.findViewById(R.id.display_list);

        ImageButton closeButton = fragmentView.findViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> closeFragment());
        }

        Button startSharingButton = fragmentView.findViewById(R.id.start_sharing_button);
        if (startSharingButton != null) {
            startSharingButton.setOnClickListener(v -> {
                // Each selected display sets its bit; selecting displays 1 and 3 gives 0x05.
                byte displayMask = _listAdapter.getSelectedDisplays();

                byte exclusiveMask = 0x00;
                // In exclusive mode the exclusive mask equals the selection, so the example gives
                // 0x05 for both; otherwise it stays 0.
                if (_listAdapter.isExclusive()) {
                    exclusiveMask = displayMask;
                }
                Log.d(TAG, "masks: " + exclusiveMask + " " + displayMask);
                startShare(displayMask, exclusiveMask);
            });
        }

        fragmentView.setVisibility(View.GONE);

        // initialize list adapter
        _listAdapter = new DisplayListAdapter(getActivity(), this.allDisplays, this);
        displayList.setAdapter(_listAdapter);
        // A tap passes the position and the row view to the adapter to update the selection.
        displayList.setOnItemClickListener((parent, clickedView, position, id) -> {
            Log.e(TAG, "ListTap: " + position);
            _listAdapter.updateSelection(position, clickedView);
        });

        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        activity.shareScreenFragment = this;

        if (activity.isMobileDevice()) {
            UpdateListView();
            show();
        }

        return fragmentView;
    }

    private void disableStartShareButton(){
        Button startShareButton = fragmentView.findViewById(R.id.start_sharing_button);
        startShareButton.setEnabled(false);
        // Half alpha (128 of 255) marks the button as disabled; enableStartShareButton restores
        // full alpha.
        startShareButton.getBackground().setAlpha(128);
    }

    private void enableStartShareButton(){
        Button startShareButton = fragmentView.findViewById(R.id.start_sharing_button);
        startShareButton.setEnabled(true);
        startShareButton.getBackground().setAlpha(255);
    }

    @Override
    public void closeFragment() {
        fragmentView.setVisibility(View.GONE);
    }

    public void show() {
        UpdateListView();
        fragmentView.setVisibility(View.VISIBLE);
        // The start button stays disabled until updatedSelectedDisplays sees a non-zero selection.
        disableStartShareButton();
    }

    public void UpdateListView() {
        allDisplays.clear();

        // Display i+1 gets bit i: the first display 0x01, the second 0x02, the third 0x04.
        byte monitorMask = (byte)0x01;
        for(int i = 0 ; i < getClientService().serverConfig.DisplayCount; i++) {
            // Each name is the display string resource followed by the 1-based number,
            // upper-cased.
            String newDisplayName = getActivity().getString(R.string.active_session_display_v3) +" "+ (i+1);
            newDisplayName = newDisplayName.toUpperCase();
            allDisplays.add(new DisplayListItem(newDisplayName, screensAvailable(monitorMask), monitorMask));
            monitorMask <<= 1;
        }
        Log.d(TAG, "allDisplays count: " + allDisplays.size());

        _listAdapter.updateDisplays(allDisplays);
        // Views are invalidated as well as notified so existing rows redraw with the new counts.
        displayList.invalidateViews();
        _listAdapter.notifyDataSetChanged();
    }

    // Up to 4 users per display, minus those already sharing on a mask that includes this display
    private int screensAvailable(byte monitormask) {
        int max_user_count = 4;
        // Requires connectedUsers to be set; for example one user on 0x01 and one on 0x03 leave
        // display 0x01 with 2 slots and display 0x02 with 3.
        for (UserDetails connectedUser: getClientService().connectedUsers.Users) {
            // Any overlapping bit counts: a user on 0x03 reduces both display 0x01 and 0x02. Five
            // or more matches push the result below zero.
            if((connectedUser.MonitorMask & monitormask) != 0) {
                max_user_count--;
            }
        }
        return max_user_count;
    }

    @Override
    public void updatedSelectedDisplays() {
        // Called by the adapter when its selection changes; an empty selection (mask 0) disables
        // starting.
        if(_listAdapter.getSelectedDisplays() != 0) {
            enableStartShareButton();
        } else {
            disableStartShareButton();
        }
    }

    public void startShare(byte monitorsToUse, byte exclusiveMask) {
        Log.d(TAG, "Start share on " + monitorsToUse);
        ClientV3Service clientService = getClientService();
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        if (clientService != null) {
            // The masks are stored and the capture loop started before the permission check, so
            // capture is set up whether or not permission is already granted.
            clientService._monitormask = monitorsToUse;
            clientService.ExclusiveMask = exclusiveMask;
            clientService.initScreenCapture(activity);
            clientService._screenCapture.StartLoop();
            Log.d(TAG, "Client Service set up");
        }

        // The checker is kept in a field because onActivityResult reuses it to recheck the
        // permission.
        _permissionChecker = new ScreenSharePermissionChecker(getActivity());
        if (!_permissionChecker.isRequiredPermissionGranted()) {
            Log.d(TAG, "Permissions requested");
            // 2121: request code for the screen share permission
            startActivityForResult(_permissionChecker.createRequiredPermissionIntent(), 2121);
        } else {
            Log.d(TAG, "Permissions granted");
            broadcastOverlayActive = true;
            StartImageCapturing();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult" + requestCode);
        // Request code 2121 is the permission request from startShare; presenting starts only if
        // the permission is now granted.
        if (requestCode == 2121) {
            if (!_permissionChecker.isRequiredPermissionGranted()) {
                broadcastOverlayActive = false;
            } else {
                broadcastOverlayActive = true;
                StartImageCapturing();
            }
        }
        // Every activity result, whatever its request code, is also forwarded to the service's
        // screen capture.
        ClientV3Service clientService = getClientService();
        if (clientService != null) {
            clientService._screenCapture.OnActivityResult(requestCode, resultCode, data);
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

    private void StartImageCapturing() {
        if (getClientService() == null) {
            Log.d(TAG, "Binding did not happen in time to start image capture");
        }
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        // Marks presenting as active, tells the activity it started, and hides the picker.
        presentActive = true;
        activity.presentStarted();
        closeFragment();
    }

    public void StopImageCapturing() {
        Log.d(TAG, "StopImageCapturing");
        // Clears the presenting flag before stopping capture, so isPresenting returns false even
        // when the service is not bound.
        presentActive = false;
        ClientV3Service clientService = getClientService();
        if (clientService != null) {
            clientService._screenCapture.StopCapturing();
        } else {
            Log.d(TAG, "Binding did not happen in time to stop image capture");
        }
    }

    private void startHeadService() {
        // Any exception from starting the service is logged and swallowed; nothing starts unless
        // the overlay flag was set by a granted permission.
        try{
            if(broadcastOverlayActive) {
                getActivity().startService(new Intent(getActivity(), SharingHeadService.class));
            }
        }catch(Exception e){
            Log.i("Problem in headservice" , e.toString());
        }
    }

    private void stopHeadService(){
        // Only stops the service when the overlay flag is set, mirroring startHeadService.
        if(broadcastOverlayActive) {
            getActivity().stopService(new Intent(getActivity(), SharingHeadService.class));
        }
    }

    public boolean isPresenting() {
        return presentActive;
    }
}
