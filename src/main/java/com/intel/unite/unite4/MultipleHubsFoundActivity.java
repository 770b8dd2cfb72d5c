/*
 * Lists the hubs pinned in the client service and connects to the one the user taps. Once the
 * service is bound, the adapter is refilled from getPinnedHubs. A tap routes by hub version:
 * version 3 builds a connect URI and hands it to the version 3 launch activity, while version 4
 * asks the client service to connect. The profile photo and name are refreshed on creation and on
 * each resume.
 */
package com.intel.unite.unite4;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.ArrayMap;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.R;
import com.intel.unite.UniteApplication;
import com.intel.unite.unite4.Adapters.PinHubsListAdapter;
import com.intel.unite.unite4.Libs.Models.Hub;
import com.intel.unite.unite4.Utils.Log;

import java.util.ArrayList;

public class MultipleHubsFoundActivity extends BaseV4Activity {

    private static final String TAG = "MultipleHubsActivity";

    private UserConfig _uc;

    private ImageView profilePhoto;
    private Bitmap profilePhotoBitmap;
    private TextView profileName;
    private PinHubsListAdapter _listAdapter;

    private ListView hubListView;

    public MultipleHubsFoundActivity() {
    }

    @Override
    public void onClientServiceBound() {
        Log.d(TAG, "Starting the multiple hubs found activity");

        UpdateDisplay(_clientService.getPinnedHubs());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_v4_multiple_hubs_found);
        _uc = new UserConfig(this);

        hubListView = findViewById(R.id.hub_list);
        // Begins empty; hubs arrive only in onClientServiceBound, so the list stays blank until
        // the service binds.
        _listAdapter = new PinHubsListAdapter(this, new ArrayList<>());
        hubListView.setAdapter(_listAdapter);

        hubListView.setOnItemClickListener((adapterView, view, i, l) -> connectToHub(_listAdapter.getItem(i)));

        profilePhoto = findViewById(R.id.user_profile_photo);
        profileName = findViewById(R.id.user_profile_name);
        updateProfileInformation();


        findViewById(R.id.config_button).setOnClickListener(view -> GoToSettings(false));
    }

    private void connectToHub(Hub connectHub) {
        // Only versions 3 and 4 have a branch; any other version does nothing here but still
        // reaches finish below.
        switch (connectHub.version) {
            case 3:
                Intent i = null;
                Uri.Builder builder = new Uri.Builder();

                // Parameters from a previously parsed link are appended first, so in the built
                // query they come before pin and hubcert.
                ArrayMap<String, String> url_params = _clientService.getUrlData();
                if (url_params != null) {
                    for (String key : url_params.keySet()) {
                        builder.appendQueryParameter(key, url_params.get(key));
                    }
                }

                // The authority uses only the first of the hub's URLs plus its port, so a first
                // URL "host" with port p gives "host:p", followed by the path "/connect".
                builder.encodedAuthority(connectHub.getUrls().get(0)+":"+connectHub.getPort())
                        .appendPath("connect")
                        .appendQueryParameter("pin", _clientService.getPin())
                        .appendQueryParameter("hubcert", connectHub.certHash);

                // Binds the version 3 service before launching its activity. That activity
                // receives the URI as VIEW data, along with target and versionOnly extras.
                UniteApplication app = UniteApplication.getInstance(getBaseContext());
                app.Bind3Service();

                i = new Intent(this, com.intel.unite.unite3.LaunchActivity.class);
                i.setData(builder.build()).setAction("android.intent.action.VIEW").putExtra("target", "allUsers").putExtra("versionOnly","3");
                startActivity(i);
                break;
            case 4:
                _clientService.connectToHub(connectHub);
                break;
        }
        // Runs after either branch and for unknown versions, so this screen closes after every
        // tap.
        finish();
    }

    private void updateProfileInformation() {
        // Posted to the UI thread so the view updates happen there whichever thread calls this
        // method.
        runOnUiThread(() -> {
            profilePhotoBitmap = _uc.getProfilePic();
            if (profilePhoto != null && profilePhotoBitmap != null) {
                profilePhoto.setImageBitmap(profilePhotoBitmap);
            }

            if (profileName != null) {
                // If there is an existing user name, apply it
                if (_uc.getProfileName() != null) {
                    String name = _uc.getProfileName();
                    // The accessibility description keeps the full name; only the visible text is
                    // shortened.
                    profileName.setContentDescription(getString(R.string.username_v4) + " " + name);

                    // A name longer than 16 characters becomes its first 15 characters plus an
                    // ellipsis, so 16 are shown. A 20-character name keeps 15 and gains "…", while
                    // a 16-character name is shown unchanged.
                    if (name.length() > 16)
                    {
                        name = name.substring(0, 15) + "\u2026";
                    }

                    profileName.setText(name);
                }
            }
        });
    }

    private void UpdateDisplay(ArrayList<Hub> hubList) {
        // Replaces the adapter's hubs, then tells the list view to redraw.
        _listAdapter.updateHubs(hubList);
        _listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the profile on every resume, so edits made in settings appear on return.
        updateProfileInformation();
    }

}
