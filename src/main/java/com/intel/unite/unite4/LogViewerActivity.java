/*
 * Displays the most recent log entries at error severity or above from the client service's
 * database, one formatted line each, in a text view. Loading starts once the client service is
 * bound and repeats whenever the spinner picks a different row count. Each load runs the database
 * query off the UI thread in an AsyncTask and writes the text back on the UI thread. The close
 * button opens the settings screen and finishes this activity.
 */
package com.intel.unite.unite4;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Definitions.LoggingSeverity;
import com.intel.unite.unite4.Libs.Rooms.DbLogging;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class LogViewerActivity extends BaseV4Activity {
    private TextView log_view;
    /**
     * Fixed minimum severity; its ordinal, not the enum itself, is what the log query receives.
     */
    private final LoggingSeverity logSeverity = LoggingSeverity.ERROR;
    /**
     * Row limit for the query. It starts at 200, which is not one of the spinner's values, so the
     * first spinner selection always differs from it and triggers a reload.
     */
    private int numResults = 200;
    private List<String> numResultsList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_log_viewer_layout);

        log_view = findViewById(R.id.log_view);
        final View closeButton = findViewById(R.id.log_close_button);
        closeButton.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(intent);
            finish();
        });

        final Spinner numResultsSpinner = findViewById(R.id.num_results_spinner);
        final int startIndex = 20;
        final int endIndex = 100;
        final int increment = 20;
        numResultsList = new ArrayList<>();
        // Produces the choices 20, 40, 60, 80 and 100; on selection these strings are parsed back
        // to ints.
        for(int i=startIndex; i<=endIndex; i+=increment) {
            numResultsList.add(String.valueOf(i));
        }
        final ArrayAdapter<String> numResultsAdapter = new ArrayAdapter<>(
            getApplicationContext(),
            R.layout.log_viewer_spinner_item, numResultsList);
        numResultsAdapter.setDropDownViewResource(R.layout.log_viewer_spinner_item_open);
        numResultsSpinner.setAdapter(numResultsAdapter);
        numResultsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reloads only when the chosen count actually changes, so reselecting the current
                // value starts no new query.
                if(numResults != Integer.parseInt(numResultsList.get(i))) {
                    numResults = Integer.parseInt(numResultsList.get(i));
                    updateLogText();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    @Override
    public void onClientServiceBound()
    {
        updateLogText();
    }

    private void updateLogText() {
        // Without a bound service there is no database to read. onClientServiceBound calls this
        // method again once binding completes, and the latest numResults is used then.
        if (_clientService != null) {
            final AsyncUpdateLogText logUpdate = new AsyncUpdateLogText();
            logUpdate.setParams(logSeverity, numResults);
            logUpdate.execute();
        }
    }

    /**
     * An AsyncTask can execute only once, so updateLogText creates a new instance for each load.
     * setParams must run before execute because doInBackground reads these fields.
     */
    private class AsyncUpdateLogText extends AsyncTask<Void, Void, List<DbLogging>> {
        private LoggingSeverity Severity;
        private int Number;

        void setParams(LoggingSeverity severity, int number) {
            Severity = severity;
            Number = number;
        }

        @Override
        protected List<DbLogging> doInBackground(Void... arg0) {
            // Runs on a worker thread and passes the severity ordinal and the row limit to the
            // logging DAO.
            return _clientService.getDb().dbLoggingDao().loadNumberWithSeverityOrGreater(Severity.ordinal(), Number);
        }

        @Override
        protected void onPostExecute(List results) {
            StringBuilder logBuilder = new StringBuilder();
            // Timestamps are treated as epoch milliseconds and rendered in GMT whatever the device
            // time zone, with " GMT" appended to each one. "SS" prints at least two digits of
            // milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SS");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            for(int i = 0; i < results.size(); i++) {
                DbLogging part = (DbLogging) results.get(i);
                // Each line reads timestamp, severity name, source and message, joined by " - "
                // and ended by a newline.
                logBuilder.append(sdf.format(new Date(part.getTimestamp()))+" GMT");
                logBuilder.append(" - ");
                logBuilder.append(LoggingSeverity.fromInt(part.getSeverity()).toString());
                logBuilder.append(" - ");
                logBuilder.append(part.getSource());
                logBuilder.append(" - ");
                logBuilder.append(part.getMessage());
                logBuilder.append("\n");
            }
            // An empty result list sets an empty string, which clears any earlier log text.
            StringBuilder builder = results.size() == 0 ? new StringBuilder() : logBuilder;
            log_view.setText(builder.toString());
        }
    }
}
