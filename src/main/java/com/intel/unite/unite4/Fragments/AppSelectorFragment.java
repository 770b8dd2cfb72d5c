package com.intel.unite.unite4.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;

import com.intel.unite.R;
import com.intel.unite.unite4.ActiveSessionActivity;
import com.intel.unite.unite4.Adapters.AppGridAdapter;
import com.intel.unite.unite4.Libs.Models.HubModule;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This class is used to show a list of apps that can be opened into the Unite window.
 */

public class AppSelectorFragment extends BaseFragment implements AppGridAdapter.AppGridAdapterListener {

    private GridView appGrid;
    private Context baseActivity;
    private AppGridAdapter _gridAdapter;
    private ImageButton closeButton;

    /**
     * Function used to initiate the View & the controller. It is called by the system when the Fragment is open.
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets TAG first so any log written during creation carries this class's name.
        setUp();

        //load design
        fragmentView = inflater.inflate(R.layout.fragment_v4_apps_selector, container, false);

        appGrid = (GridView) fragmentView.findViewById(R.id.apps_grid);

        closeButton = (ImageButton) fragmentView.findViewById(R.id.close_button);
        if (closeButton != null) {
            closeButton.setOnClickListener(v -> {
                ((ActiveSessionActivity) getActivity()).enableMainBehavior();
                closeFragment();
            });
        }

        //setup controller
        ActiveSessionActivity activity = (ActiveSessionActivity) getActivity();
        // Starts hidden; show() is called only on mobile devices, so elsewhere the view stays GONE
        // after creation.
        fragmentView.setVisibility(View.GONE);

        _gridAdapter = new AppGridAdapter(getActivity() /*TODO: possible null pointer exception */, new ArrayList<>());
        appGrid.setAdapter(_gridAdapter);
        appGrid.setOnItemClickListener((parent, view, position, id) -> openApp(_gridAdapter.getItem(position)));
        registerForContextMenu(appGrid);

        // Assigned after the adapter exists, because calls arriving through the activity
        // (updateAppImage, updateAppNumber) use _gridAdapter.
        activity.appSelectorFragment = AppSelectorFragment.this;

        if (activity.isMobileDevice()) {
            UpdateListView();
            show();
        }

        return fragmentView;
    }

    /**
     * Function used to show the list of apps on mobile devices
     */
    private void show() {
        // Reloads from hub state before becoming visible, so the grid reflects the current app
        // list when shown.
        UpdateListView();
        fragmentView.setVisibility(View.VISIBLE);
    }

    /**
     * Update the list content with apps coming from Hub
     */
    private void UpdateListView() {
        if (getClientService() == null) return;
        ArrayList<HubModule> apps = getClientService().getHubState().getApps();

        // When the hub has no list, the grid keeps whatever it showed before.
        if (apps != null) {
            _gridAdapter.updateApps(apps);
            _gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fired by the Grid adapter when an apps icon is changed
     */
    public void updateAppImage(UUID appId) {
        // appId is not used; the whole list is reloaded.
        UpdateListView();
    }

    /**
     * Fired by the Grid adapter when an app session count changes
     */
    public void updateAppNumber(UUID appId) {
        UpdateListView();
    }

    /**
     * Open selected app into the Unite Workspace
     */
    private void openApp(HubModule app) {
        // baseActivity is set in onAttach; before that a tap does nothing and the selector stays
        // open.
        if (baseActivity != null) {
            ((ActiveSessionActivity)baseActivity).openApp(app.Id);
            ((ActiveSessionActivity) getActivity()).enableMainBehavior();
            ((ActiveSessionActivity) getActivity()).hideMainAccessibility(false);
            closeFragment();
        }
    }

    /**
     * Function used to set the context of the fragment
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        baseActivity = context;
    }
}
