/*
 * Asks whether usage data may be collected, records the answer on the service's used ranger, syncs
 * it, then opens WelcomeActivity and finishes. Both buttons mark the question as asked.
 */
package com.intel.unite.unite4;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.intel.unite.Libs.Config.UserConfig;
import com.intel.unite.R;
import com.intel.unite.unite4.Utils.Log;

public class PrivacyPolicyActivity extends BaseV4Activity {
    protected static final String TAG = "PrivacyPolicyActivity";

    private UserConfig _uc;
    private Button yesButton, noButton;

    @Override
    public void onClientServiceBound() {
        {
            Log.d(TAG, "Starting the privacy policy activity");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v4_privacy_policy);

        _uc = new UserConfig(this);

        yesButton = (Button) findViewById(R.id.yes_button);
        noButton = (Button) findViewById(R.id.no_button);

        // Yes stores 0 as the last metric sent, while No stores null, so this value is what tells
        // the two answers apart.
        yesButton.setOnClickListener(v -> {
            _clientService.getUsedRanger().setLastMetricSent(0l);
            _clientService.getUsedRanger().setCollectUsageAsked(true);
            _clientService.syncUsedRanger();
            Intent intent = new Intent(PrivacyPolicyActivity.this, WelcomeActivity.class);
            startActivity(intent);
            // finish() removes this screen, so Back from the welcome screen does not return to the
            // question.
            finish();
        });

        noButton.setOnClickListener(v -> {
            _clientService.getUsedRanger().setLastMetricSent(null);
            _clientService.getUsedRanger().setCollectUsageAsked(true);
            _clientService.syncUsedRanger();
            Intent intent = new Intent(PrivacyPolicyActivity.this, WelcomeActivity.class);
            startActivity(intent);
            finish();
        });


    }
}
