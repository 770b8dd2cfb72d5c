/*
 * Renders Ranger entries as rows whose layout depends on a mode string, highlighting the selected
 * position and sending taps to the hosting activity. A tap on the name calls
 * RangerChooserActivity.selectRanger. The unpair button calls unpairRanger on whichever of
 * RangerChooserActivity or SettingsActivity hosts the list, passing the row position.
 * updateRangers, updateSelectedRanger and setMode only change state that getView reads, so the
 * list must be redrawn afterwards.
 */
package com.intel.unite.unite4.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Models.Ranger;
import com.intel.unite.unite4.RangerChooserActivity;
import com.intel.unite.unite4.SettingsActivity;

import java.util.ArrayList;
import java.util.Objects;

public class RangerListAdapter extends ArrayAdapter<Ranger> {

    private final Context context;
    private ArrayList<Ranger> rangers = new ArrayList<>();
    /**
     * Position of the highlighted row, or null for none. Objects.equals is used, so null matches
     * no row.
     */
    private Integer selectedEntry = null;
    /**
     * "Settings" selects the settings row layout; any other value uses the chooser layout.
     */
    private String templateMode = "RangerChooser";


    public RangerListAdapter(Context _context, ArrayList<Ranger> _rangers) {
        super(_context, R.layout.list_v4_ranger_option, _rangers);
        this.context = _context;
        this.rangers = _rangers;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView;
        // A row is inflated fresh on every call and convertView is ignored, so nothing carries
        // over between rows.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Inflate the ranger row depending on the template mode
        if (templateMode.equals("Settings"))  {
            rowView = inflater.inflate(R.layout.list_v4_settings_ranger_option, parent, false);
        } else {
            rowView = inflater.inflate(R.layout.list_v4_ranger_option, parent, false);
        }

        //build the row
        final Integer rowPOS = position;
        final Ranger row = rangers.get(rowPOS);
        int color_row_selected = ContextCompat.getColor(context, R.color.IntelSelectedBlue);
        int color_row_not_selected = ContextCompat.getColor(context, R.color.IntelLightBlue);
        Button rowTextView = rowView.findViewById(R.id.ranger_chooser_button);
        // Which buttons exist depends on the layout inflated, so each one is null-checked.
        if(rowTextView != null) {
            rowTextView.setText(row.getOrgName());
            rowTextView.setContentDescription(row.getOrgName());

            // For example, with selectedEntry 2, only row 2 gets the selected blue and every other
            // row gets light blue.
            if (Objects.equals(selectedEntry, rowPOS))
                rowTextView.setBackgroundColor(color_row_selected);
            else
                rowTextView.setBackgroundColor(color_row_not_selected);

            rowTextView.setOnClickListener(view -> {
                if(context instanceof RangerChooserActivity) {
                    ((RangerChooserActivity)context).selectRanger(rowPOS);
                }
            });
        }

        Button viewtextview = rowView.findViewById(R.id.ranger_chooser_view);
        if(viewtextview != null) {
            viewtextview.setText(row.getOrgName());
            viewtextview.setContentDescription(row.getOrgName());
        }

        // Both layouts must contain unpair_auth, since it is used here without a null check.
        ImageButton unpair = rowView.findViewById(R.id.unpair_auth);
        unpair.setOnClickListener(view -> {
            if(context instanceof RangerChooserActivity) {
                ((RangerChooserActivity)context).unpairRanger(rowPOS);
            }
            if(context instanceof SettingsActivity) {
                ((SettingsActivity)context).unpairRanger(rowPOS);
            }
        });
        // Rangers without an auth token hide unpair but keep its space, because INVISIBLE is used
        // rather than GONE.
        if(row.getAuthtoken()==null) {
            unpair.setVisibility(View.INVISIBLE);
        }

        return rowView;
    }

    @Override
    public int getCount() {
        return rangers.size();
    }

    @Override
    public Ranger getItem(int position) {
        return rangers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Swaps only the reference; the base ArrayAdapter keeps the constructor's list.
     */
    public void updateRangers(ArrayList<Ranger> _rangers) {
        rangers = _rangers;
    }
    public void updateSelectedRanger(Integer _selRanger) {
        selectedEntry = _selRanger;
    }
    public void setMode(String _mode) {
        templateMode = _mode;
    }

    public interface RangerListAdapterListener {
    }
}
