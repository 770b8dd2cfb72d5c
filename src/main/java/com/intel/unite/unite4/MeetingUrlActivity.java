/*
 * Lets the user type a meeting link and connect with it. The connect button is enabled only while
 * the field holds text. Pressing it trims and parses the link through parseUriData, and a map
 * containing meetingId goes to the client service before the virtual lobby opens. Any failure
 * disables the button and shows the invalid-link message until the text is edited again. The
 * header shows the stored profile photo and name, and the screen offers settings and a cancel path
 * back to PIN entry.
 */
package com.intel.unite.unite4;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.R;
import com.intel.unite.unite4.Utils.Log;

/**
 * Takes a meeting link, parses it, hands the parsed data to the client service and opens the
 * lobby.
 */
public class MeetingUrlActivity extends BaseV4Activity {
    private final String TAG = "MeetingUrlActivity";

    private UserConfig _uc;

    private ImageView profilePhoto;
    private Bitmap profilePhotoBitmap;
    private TextView profileName;
    private ImageButton configButton;
    private EditText meetingLink;
    private TextView invalidUrl;
    private Button connectButton;
    private Button cancelButton;

    @Override
    public void onClientServiceBound() {
        // Nothing waits on binding here. The connect handler reads _clientService directly, so the
        // service must be bound by the time the button is pressed.
        Log.d("testing", "testing");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_v4_meeting_url);

        // Source of the profile photo and name shown in the header.
        _uc = new UserConfig(this);

        profilePhoto = findViewById(R.id.user_profile_photo);
        // Setup the profile picture
        profilePhotoBitmap = _uc.getProfilePic();
        // If available, apply the profile image
        if (profilePhoto != null && profilePhotoBitmap != null) {
            profilePhoto.setImageBitmap(profilePhotoBitmap);
        }

        profileName = findViewById(R.id.user_profile_name);
        if (profileName != null) {
            // If there is an existing user name, apply it
            if (_uc.getProfileName() != null) {
                profileName.setText(_uc.getProfileName());
            }
        }

        // Start the settings upon the settings button being clicked
        configButton = findViewById(R.id.config_button);
        final int imageColor = ContextCompat.getColor(this, R.color.IntelWhite);
        configButton.setColorFilter(imageColor);
        configButton.setOnClickListener(view -> GoToSettings(false));

        invalidUrl = findViewById(R.id.invalid_url);

        connectButton = findViewById(R.id.connect_button);
        // Starts disabled; only the text watcher below enables it, once the field holds text.
        connectButton.setEnabled(false);
        // set 25% opacity for disabled connect button
        connectButton.getBackground().setAlpha(64);

        meetingLink = findViewById(R.id.meeting_link);
        meetingLink.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides a previous invalid-link message, and the button state follows the
                // field: non-empty text enables it and empty text disables it. This is the only
                // path that re-enables the button after a failed attempt.
                invalidUrl.setVisibility(View.GONE);
                if(s.toString().length() > 0) {
                    enableConnectButton();
                } else {
                    disableConnectButton();
                }
            }
        });

        connectButton.setOnClickListener(view -> {
            invalidUrl.setVisibility(View.GONE);
            ArrayMap returnedData = null;
            // This emptiness test uses the untrimmed text, so whitespace-only input still reaches
            // parsing, where the trimmed string is parsed.
            if(!meetingLink.getText().toString().equals("")) {
                try {
                    Log.d(TAG, "Attempting uri validation");
                    Uri myUri = Uri.parse(meetingLink.getText().toString().trim());
                    returnedData = parseUriData(myUri);
                } catch (Exception e) {
                    // A parsing exception is logged and leaves returnedData null, which leads to
                    // the invalid-link branch below.
                    Log.e(TAG, "Exception parsing uri data: " + e.toString());
                }
            }
            // Only parsed data containing a "meetingId" key is passed to the service, and the
            // lobby then waits for the meeting. Otherwise
            // the button is disabled until the next edit and the invalid message is shown.
            if (returnedData != null && returnedData.keySet().contains("meetingId")) {
                Log.d(TAG, "Found meetingId: "+(String) returnedData.get("meetingId"));
                _clientService.updateUrlData(returnedData);
                goToVirtualLobby();
            } else {
                disableConnectButton();
                invalidUrl.setVisibility(View.VISIBLE);
            }
        });

        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view -> goToPinEntry());
    }

    /**
     * Alpha 255 restores the fully opaque background that disableConnectButton lowers to 64.
     */
    private void enableConnectButton() {
        connectButton.setEnabled(true);
        connectButton.getBackground().setAlpha(255);
    }

    private void disableConnectButton() {
        connectButton.setEnabled(false);
        connectButton.getBackground().setAlpha(64);
    }

}
