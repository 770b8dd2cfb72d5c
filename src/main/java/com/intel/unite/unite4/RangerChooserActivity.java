/*
 * Shows the rangers known to the client service as a list sorted by organization name, and lets
 * the user pick one to connect to, unpair one, or unpair all. Once the service is bound, the
 * ranger client's list goes through UpdateRangerList, which sorts it, hands it to the adapter and
 * refreshes the button states in UpdateDisplay. Connecting starts an asynchronous sync with this
 * activity as listener, and onSyncComplete then opens WelcomeActivity and closes this screen.
 * Network changes, an emptied list, or a single version-3 ranger left after unpairing all restart
 * the flow through reinitializeFlow. The selection is kept as an index into rangerList, so it must
 * be cleared whenever that list is rebuilt.
 */
package com.intel.unite.unite4;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.RangerSyncListener;
import com.intel.unite.R;
import com.intel.unite.unite4.Adapters.RangerListAdapter;
import com.intel.unite.unite4.Events.OnNetworkChange;
import com.intel.unite.unite4.Events.OnNetworkChangeEventArgs;
import com.intel.unite.unite4.Libs.Models.Ranger;
import com.intel.unite.unite4.Utils.Log;

import java.util.ArrayList;
import java.util.Collections;

public class RangerChooserActivity extends BaseV4Activity implements OnNetworkChange.ListenerOnNetworkChange, RangerSyncListener {
	private static final String TAG = "RangerChooserActivity";

	private ArrayList<Ranger> rangerList;
	private ListView rangerListView;
	private ImageButton configButton;
	private RangerListAdapter _listAdapter;
	private UserConfig _uc;

	private Button unPairAllButton;
	private Button connectButton;
	/**
	 * Index into rangerList of the chosen ranger, or null when nothing is chosen; the connect
	 * button is enabled only while it is non-null.
	 */
	private Integer selectedRanger = null;

	private Bitmap profilePhotoBitmap;
	private ImageView profilePhoto;  //ImageView for holding the profile photo of the user
	private TextView profileName;

	@Override
	public void onClientServiceBound() {
		Log.d(TAG, "Starting the ranger chooser activity");
		// The list fills only here, once the service exists; until then the adapter shows the
		// empty list created in onCreate.
		UpdateRangerList(_clientService.getRangerClient().getRangers());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_v4_ranger_chooser);

		_uc = new UserConfig(this);

		rangerListView = (ListView) findViewById(R.id.ranger_list);
		_listAdapter = new RangerListAdapter(this, new ArrayList<Ranger>());
		rangerListView.setAdapter(_listAdapter);

		unPairAllButton = (Button) findViewById(R.id.unpairAll);
		unPairAllButton.setOnClickListener(v -> unpairAll());

		connectButton = (Button) findViewById(R.id.connect);
		connectButton.setOnClickListener(v -> connectToSelectedRanger());

		configButton = (ImageButton) findViewById(R.id.config_button);
		configButton.setOnClickListener(v -> GoToSettings(false));

		_listAdapter.notifyDataSetChanged();

		profilePhoto = (ImageView) findViewById(R.id.user_profile_photo);
		profileName = (TextView) findViewById(R.id.user_profile_name);

		updateProfileInformation();
	}


	@Override
	public void OnNetworkChange(final OnNetworkChangeEventArgs cmd) {
		Log.d(TAG, "In network change");
		reinitializeFlow();
	}


	private void UpdateRangerList(ArrayList<Ranger> inRangerList) {
		// Collections.sort reorders this same list object in place, so any other holder of that
		// list reference sees the new order.
		rangerList = inRangerList;
		//sort by organization name
		if( rangerList.size() > 1 ) {
			// String.compareTo is case-sensitive, so "Beta" sorts before "alpha" because uppercase
			// letters have lower char values.
			Collections.sort(rangerList, (l, r) -> l.getOrgName().compareTo(r.getOrgName()));
		}
		_listAdapter.updateRangers(rangerList);
		// Button states are recomputed from the new list before the adapter redraws.
		UpdateDisplay();
		_listAdapter.notifyDataSetChanged();
	}

	private void UpdateDisplay() {
		//request the rangers if the list hasn't been loaded yet
		if(_clientService!=null && rangerList==null) {
			_clientService.getRangerClient().getRangers();
		}

		// Unpair All is enabled when at least one ranger holds a non-null auth token, meaning it
		// is currently paired.
		boolean enableUnpairAll = false;

		if (rangerList != null) {
			for (Ranger r : rangerList) {
				if(r.getAuthtoken()!=null) {
					enableUnpairAll = true;
				}
			}
		}

		if(enableUnpairAll) {
			unPairAllButton.setEnabled(true);
			// Alpha 255 draws the background fully opaque; 64 dims it to about a quarter so the
			// disabled state is visible.
			unPairAllButton.getBackground().setAlpha(255);
		} else{
			unPairAllButton.setEnabled(false);
			unPairAllButton.getBackground().setAlpha(64);
		}

		if(selectedRanger!=null) {
			connectButton.setEnabled(true);
			connectButton.getBackground().setAlpha(255);
		}else{
			connectButton.setEnabled(false);
			connectButton.getBackground().setAlpha(64);
		}
	}

	private void UpdateSelected(Integer location) {
		_listAdapter.updateSelectedRanger(location);
		_listAdapter.notifyDataSetChanged();
	}

	public void selectRanger(Integer location) {
		selectedRanger = location;
		UpdateSelected(location);
		UpdateDisplay();
	}

	private void connectToSelectedRanger() {
		if( selectedRanger!=null ) {
			// selectedRanger must still be a valid index into rangerList here; unpairRanger clears
			// it after rebuilding the list for that reason.
			Log.d(TAG, "Connecting to ranger: "+rangerList.get(selectedRanger).getOrgName());
			// The sync runs asynchronously, and on completion the service calls back
			// onSyncComplete on this activity.
			_clientService.asyncSyncRanger(rangerList.get(selectedRanger), RangerChooserActivity.this);
		}
	}

	public void unpairRanger(Integer location) {
		Ranger r = rangerList.get(location);
		_clientService.clearAuthToken(r);
		// Auto-discovered rangers only lose their token and stay listed, while manually added ones
		// are also removed from the ranger client.
		if( !r.isAutoDiscovered() ) {
			_clientService.getRangerClient().removeRanger(r);
		}

		rangerList = _clientService.getRangerClient().getRangers();
		// With zero rangers left, or only one that is version 3, there is nothing to choose, so
		// the whole flow restarts; otherwise the list is refreshed and the selection cleared
		// because indices may have shifted.
		if( rangerList.size()==0 || (rangerList.size()==1 && rangerList.get(0).getVersion()==3) ) {
			reinitializeFlow();
		} else {
			UpdateRangerList(rangerList);
			selectRanger(null);
		}
	}


	private void unpairAll() {
		_clientService.clearUsedRanger();
		// Only rangers holding an auth token are touched; unpaired entries are left alone in the
		// ranger client.
		for(int i=rangerList.size()-1;i>=0; i--) {
			Ranger r = rangerList.get(i);
			if( r.getAuthtoken() != null ) {
				_clientService.clearAuthToken(r);
				if (!r.isAutoDiscovered()) {
					_clientService.getRangerClient().removeRanger(r);
				}
			}
		}
		rangerList.clear();
		reinitializeFlow();
	}

	/**
	 * Loads the required information, such as the profile photo and user name, from storage
	 * into the required variables. Prepares for display.
	 */
	private void updateProfileInformation()
	{
		// The views are updated inside runOnUiThread, because Android views may only be modified
		// from the UI thread.
		runOnUiThread( () -> {
			//Update profile photo bitmap
			profilePhotoBitmap = _uc.getProfilePic(); //Load profile photo


			if (profilePhoto != null && profilePhotoBitmap != null)
			{
				profilePhoto.setImageBitmap(profilePhotoBitmap); //Load profile photo into appropriate ImageView for display
			}

			//Update name
			if(profileName!=null && _uc.getProfileName()!=null) {
				String profileNameStr = _uc.getProfileName();
				profileName.setContentDescription(getString(R.string.username_v4)+" "+profileNameStr);
				// Names longer than 16 characters are cut to their first 15 plus an ellipsis, so a
				// 20-character name shows as 16 characters; the content description set above
				// keeps the full name.
				if (profileNameStr.length() > 16)
				{
					profileNameStr = profileNameStr.substring(0, 15) + "\u2026";
				}
				profileName.setText(profileNameStr);
			}

		});
	}

	@Override
	public void onPause() {
		// The network listener is added in onStart and onResume and removed in onPause and
		// onDestroy, so network changes are not handled while the screen is paused.
		EventManager.UnsubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
		super.onPause();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		EventManager.UnsubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
	}


	@Override
	public void onResume() {
		super.onResume();
		EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
		updateProfileInformation();
	}


	@Override
	public void onStart() {
		EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
		super.onStart();
	}


	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onSyncComplete() {
		// A completed sync moves on to the welcome screen, and finish() removes this chooser from
		// the back stack.
		Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
		startActivity(welcomeIntent);
		finish();
	}
}
