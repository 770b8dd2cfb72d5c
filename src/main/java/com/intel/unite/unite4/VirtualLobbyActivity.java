/*
 * Lobby screen that shows the user's profile and, on a background task, polls the client service
 * every 2 seconds for a hub matching the stored meeting id. When a hub with at least one URL turns
 * up, polling stops and the service connects to it, and the connectedToServer callback then opens
 * the all-users screen. Add Room leads to PIN entry, and Disconnect erases the meeting id and
 * restarts the flow. The volatile testMeetings flag is shared between the UI thread and the
 * poller, and clearing it ends the loop at its next check.
 */
package com.intel.unite.unite4;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.R;
import com.intel.unite.unite4.Events.OnNetworkChange;
import com.intel.unite.unite4.Events.OnNetworkChangeEventArgs;
import com.intel.unite.unite4.Libs.Models.Hub;
import com.intel.unite.unite4.Utils.Log;

public class VirtualLobbyActivity extends BaseV4Activity implements OnNetworkChange.ListenerOnNetworkChange, ConnectUIHelper {

	/**
	 * Volatile, so a false written on the UI thread is seen by the polling loop on its background
	 * thread.
	 */
	private volatile Boolean testMeetings = false;

	private Button addRoomButton = null;

	private Bitmap profilePhotoBitmap;
	private ImageView profilePhoto;  //ImageView for holding the profile photo of the user
    private TextView profileName;

	private static final String TAG = "VirtualLobbyActivity";
	UserConfig _uc;

	private AsyncTask<Void, Void, Void> meetingTest = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_virtual_lobby_layout);
		_uc = new UserConfig(this);

		profilePhoto = (ImageView) findViewById(R.id.user_profile_photo);
		profilePhotoBitmap = _uc.getProfilePic();
		if (profilePhoto != null && profilePhotoBitmap != null)
		{
			profilePhoto.setImageBitmap(profilePhotoBitmap);
		}

		profilePhoto = (ImageView) findViewById(R.id.user_profile_photo);
		profileName = (TextView) findViewById(R.id.user_profile_name);

		updateProfileInformation();

		addRoomButton=(Button) findViewById(R.id.add_room_button);
		// Polling is stopped before this screen finishes, so no connection starts after the user
		// has chosen PIN entry.
		addRoomButton.setOnClickListener(v -> {
				goToPinEntry();
				testMeetings = false;
				finish();
		});

		Button disconnect = (Button) findViewById(R.id.disconnect_button);
		disconnect.setOnClickListener(v -> {
			_clientService.eraseMeetingId();
			reinitializeFlow();
			finish();
		});

		ImageButton configButton = (ImageButton) findViewById(R.id.config_button);
		configButton.setOnClickListener(v -> GoToSettings(false));

		// The poller starts here, and the button stays disabled until a poll finds no matching
		// hub.
		meetingTest = new AsyncTestMeeting().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		disableAddRoomButton();
		super.onCreate(savedInstanceState);
	}

	/**
	 * Loads the required information, such as the profile photo and user name, from storage
	 * into the required variables. Prepares for display.
	 */
	private void updateProfileInformation()
	{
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
			// Same rule as the chooser screen: names over 16 characters show their first 15 plus
			// an ellipsis, and the content description keeps the full name.
			if (profileNameStr.length() > 16) {
				profileNameStr = profileNameStr.substring(0, 15) + "\u2026";
			}
			profileName.setText(profileNameStr);
		}
	}

	@Override
	public void onClientServiceBound() {
		// Registers this activity to receive the connection callbacks below from the client
		// service.
		_clientService.setConnectUIHelper(this);
    }

	@Override
	public void waitingForMeetingToStart() {

	}

	@Override
	public void errorConnectingToServer(UniteError e) {
		super.presentError(e);
	}

	@Override
	public void connectedToServer() {
		GoToAllUsers();
	}

	@Override
	public void connectingToServer(String hubName) {
	}

	@Override
	public void UpdatedImage(Bitmap viewBitmap) {

	}

	@Override
	public void StopPresenting() {

	}

	@Override
	public void StopRemoteView() {

	}

	private class AsyncTestMeeting extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... unused) {
			// The flag is set when the background run starts, so an earlier false from the UI
			// thread does not stop the first poll.
			testMeetings = true;
			try {
				while(testMeetings) {
					if(_clientService!=null) {
						Hub h = _clientService.foundMeetingRanger();
						// testMeetings is checked again so that a stop requested during the lookup
						// prevents connecting; a hub without URLs counts as not found.
						if(h!=null && testMeetings && h.getUrls().size() > 0) {
							runOnUiThread(() -> disableAddRoomButton());
							Log.d(TAG, "Found hub for meeting id: "
									+_clientService.getRangerClient().getMeetingId());
							// Cleared before connecting so the loop exits after this round's sleep
							// and connectToHub is requested once.
							testMeetings = false;
							_clientService.connectToHub(h);
						} else {
							// Each round with no usable hub re-enables Add Room; rounds with the
							// service still unbound leave the button unchanged.
							runOnUiThread(() -> enableAddRoomButton());
						}
					}
					// The 2-second pause also runs after a connection is requested; the loop
					// condition is checked only after it.
					Thread.sleep(2000);
				}
			} catch(InterruptedException e) {
				Log.e(TAG, "Exception waiting for scheduled meeting: " + e.toString());
			}
			return null;
		}
	}

	private void enableAddRoomButton() {
		addRoomButton.setEnabled(true);
		addRoomButton.getBackground().setAlpha(255);
	}

	private void disableAddRoomButton() {
		addRoomButton.setEnabled(false);
		addRoomButton.getBackground().setAlpha(64);
	}

	@Override
	public void onPause() {
		EventManager.UnsubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
		super.onPause();
	}


	@Override
	public void onDestroy() {
		// Clearing the flag and cancelling with interruption wakes the sleeping poller through
		// InterruptedException, which ends the loop.
		testMeetings = false;
		if (meetingTest != null) {
			meetingTest.cancel(true);
		}
		EventManager.UnsubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
		super.onDestroy();
	}


	@Override
	public void onResume() {
		updateProfileInformation();
		EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
		super.onResume();
	}


	@Override
	public void onStart() {
		EventManager.SubscribeToEvent(EventsDefinitions.OnNetworkChange, this);
		super.onStart();
	}


	@Override
	public void OnNetworkChange(final OnNetworkChangeEventArgs cmd) {
		Log.d(TAG, "In network change");
		reinitializeFlow();
	}
}
