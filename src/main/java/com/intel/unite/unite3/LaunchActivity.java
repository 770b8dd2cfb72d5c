/*
 * Entry screen that reads its launch intent, including a VIEW deep link, into fields and acts on
 * them once the client service binds. onCreate stores a meeting id, a six-character pin, a
 * disconnect request taken from the last path segment, the link itself unless its host is
 * localhost, and a target screen. onClientServiceBound then finishes early, disconnects, goes to
 * the session screen when already connected, or connects with the stored link. The connection
 * callbacks are empty apart from presentError, which returns to pin entry.
 */
package com.intel.unite.unite3;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.intel.unite.Libs.AppMonitorService;
import com.intel.unite.Libs.ConnectUIHelper;
import com.intel.unite.Libs.UniteError;
import com.intel.unite.R;

import java.util.List;

public class LaunchActivity extends BaseV3Activity implements ConnectUIHelper
{
	@SuppressWarnings({"FieldCanBeLocal", "unused"})

	private String targetScreen;
	private String pinEntry = "";
	private String meetingId = "";
	private Uri launchUri = null;
	private boolean shouldDisconnect = false;
	private boolean shouldFinishEarly = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

    Bundle extras = getIntent().getExtras();
		// A versionOnly extra other than "3" closes this screen before any layout is set.
		if (extras != null && extras.getString("versionOnly") != null) {
			if (!extras.getString("versionOnly").equals("3")) {
        finish();
        return;
      }
    }

		setContentView(R.layout.activity_launch_layout);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

		Intent startIntent = getIntent();
		Bundle intentExtras = startIntent.getExtras();
		if (intentExtras != null) {
			boolean launchedFromMenu = intentExtras.getBoolean("LaunchFromMenu", false);
			if (launchedFromMenu) {
				// The flag is checked first in onClientServiceBound, so a menu launch finishes
				// without connecting.
				shouldFinishEarly = true;
			}
		}


		if (Intent.ACTION_VIEW.equals(startIntent.getAction())) {

			// Parse URL
			Uri uri = startIntent.getData();
			Log.i(TAG, "URI: " + uri.toString());
			String serverAddress = uri.getHost();
			String s = uri.getQueryParameter("meetingId");
			if (s != null && s.length() > 0) {
				meetingId = s;
				Log.d(TAG, "MeetingId: " + meetingId);
			}
			s = uri.getQueryParameter("pin");
			// Only a value of exactly six characters is kept; for example "12345" leaves pinEntry
			// empty.
			if (s != null && s.length() == 6) {
				pinEntry = s;
				Log.d(TAG, "Pin: " + pinEntry);
			}

			List<String> segments = uri.getPathSegments();
			String lastSegment = "";
			if (segments.size() > 0) {
				lastSegment = segments.get(segments.size() - 1);
			}

			if  (lastSegment.length() > 0) {
				if (lastSegment.equalsIgnoreCase("disconnect")) {
					shouldDisconnect = true;
					Log.i(TAG, "Disconnect - disconnected!");
				}
			}

			// A localhost link leaves launchUri null, so connectWithURL is later called with null.
			if (!"localhost".equalsIgnoreCase(serverAddress)) {
				this.launchUri = uri;
			}

			// target comes from the intent extras and is read only for VIEW intents.
			if (extras != null && extras.getString("target") != null) {
				targetScreen = extras.getString("target");
			}
		}
	}

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  public void onStart()
  {
    super.onStart();
  }


  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onClientServiceBound()
  {
    if (shouldFinishEarly) {
      this.finish();
      return;
    }

    if (shouldDisconnect) {
      _clientService.Disconnect();
      this.finish();
      return;
    }

		// On a fresh start, the monitor service is started and any earlier connection is dropped
		// before connecting again; otherwise an existing client UUID means a session is already
		// live.
		if (!AppMonitorService.didServiceStart()) {
      Intent serviceIntent = new Intent(this.getBaseContext(), AppMonitorService.class);
      this.startService(serviceIntent);
      _clientService.Disconnect();
    } else {
      if (_clientService.currentClientUUID() != null) {
      	//Already connected.
        GoToAllUsers();
        return;
      }
    }

		_clientService.setConnectUIHelper(this);
    // This activity is registered for connection callbacks before the connection starts, so its
    // presentError can send the user back to pin entry.
    _clientService.connectWithURL(launchUri);

    if (targetScreen != null && targetScreen.equals("allUsers")) {
      GoToAllUsers();
    }
  }

  @Override
  public void connectingToServer(String serviceName) {

  }

  @Override
  public void connectedToServer() {

  }

  @Override
  public void errorConnectingToServer(UniteError err) {

  }

  @Override
  public void presentError(UniteError err) {
    super.presentError(err);
    GoToPinEntry(false);
  }

  @Override
  public void waitingForMeetingToStart() {

  }

  @Override
  public void UpdatedImage(Bitmap incomingImage) {

  }

  @Override
  public void StopPresenting() {

  }

  @Override
  public void StopRemoteView() {

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
}
