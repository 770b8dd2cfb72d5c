/*
 * Warning screen for an untrusted ranger: its header names the URL of the ranger currently in use,
 * and a settings button leads to the configuration screen. The views are filled only after the
 * client service is bound, because the URL comes from the service's used ranger.
 */
package com.intel.unite.unite4;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.R;
import com.intel.unite.unite4.Utils.Log;

public class UntrustedRangerActivity extends BaseV4Activity {
    protected static final String TAG = "UntrustedRangerActivity";
    private ImageButton configButton;

    private UserConfig _uc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_untrusted_ranger);
        _uc = new UserConfig(this);
    }

    @Override
    public void onClientServiceBound()
    {
        Log.d(TAG, "Starting the no ranger found activity");
        // The settings icon is tinted with the white color resource so it shows on this layout.
        int iconColor = ContextCompat.getColor(this, R.color.IntelWhite);

        configButton = (ImageButton) findViewById(R.id.config_button);
        configButton.setColorFilter(iconColor);
        configButton.setOnClickListener(v -> GoToSettings(false));

        TextView warningText = (TextView) findViewById(R.id.untrusted_ranger_header);
        // The URL fills the placeholder of the format string, and the same text is set as the
        // content description so screen readers announce it.
        warningText.setText(getString(R.string.web_services_untrusted_v4, _clientService.getUsedRanger().getUrl()));
        findViewById(R.id.untrusted_ranger_header).setContentDescription(getString(R.string.web_services_untrusted_v4, _clientService.getUsedRanger().getUrl()));
    }

}
