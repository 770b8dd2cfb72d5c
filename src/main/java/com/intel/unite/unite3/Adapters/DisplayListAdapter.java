/*
 * Shows a list of displays as rows with a name, an open-slot count and a take-over switch, and
 * tracks which one display the user has picked. getView binds each DisplayListItem to a recycled
 * row. updateSelection toggles the pick, highlights its row and tells the listener.
 * getSelectedDisplays and isExclusive read the pick back. Picked items and their row views are
 * kept in two parallel lists, which updateSelection and updateDisplays always clear together.
 */
package com.intel.unite.unite3.Adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.intel.unite.R;
import com.intel.unite.unite3.Libs.Models.DisplayListItem;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;

import java.util.ArrayList;

public class DisplayListAdapter extends ArrayAdapter<UserDetails>
{
    // CACHING VIEWS FOR PERFORMANCE
    static class ViewHolderItem {
        TextView displayName;
        TextView openSlots;
        LinearLayout takeOverContainer;
        Switch takeOverSwitch;
    }

    /**
     * _selectedDisplays and _selectedViews stay index-aligned and hold at most one entry, since
     * every add in updateSelection follows a clear of both lists.
     */
    private final ArrayList<DisplayListItem> _selectedDisplays = new ArrayList<DisplayListItem>();
    private final ArrayList<View> _selectedViews = new ArrayList<View>();
    /**
     * Backing list for getCount and getView. The ArrayAdapter's own list stays empty because the
     * constructor passes none to super.
     */
    private ArrayList<DisplayListItem> _allDisplays;
    private final DisplayListAdapterListener _listener;
    private final Context context;

    public interface DisplayListAdapterListener
    {
        void updatedSelectedDisplays();
    }

    public DisplayListAdapter(Context context, ArrayList<DisplayListItem> displays, DisplayListAdapterListener listener)
    {
        super(context, R.layout.grid_v3_participant_item);
        this.context = context;
        this._allDisplays = displays;
        this._listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolderItem viewHolder;
        View rowView;

        final DisplayListItem displayObj = this._allDisplays.get(position);

        if ( convertView == null )
        {
            viewHolder = new ViewHolderItem();

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.display_list_item, parent, false);
            rowView.setId(position);

            viewHolder.displayName = (TextView) rowView.findViewById(R.id.display_name);
            viewHolder.openSlots = (TextView) rowView.findViewById(R.id.open_slots);
            viewHolder.takeOverSwitch = (Switch) rowView.findViewById(R.id.take_over_switch);
            viewHolder.takeOverContainer = (LinearLayout) rowView.findViewById(R.id.take_over_container);

            // The holder rides on the row's tag, so a recycled convertView skips the findViewById
            // lookups.
            rowView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolderItem) convertView.getTag();
            rowView = convertView;
        }

        Log.d("DisplayListAdapter", "info: " + displayObj.toString());
        viewHolder.displayName.setText(displayObj.getDisplayName());
        viewHolder.openSlots.setText(String.format(context.getResources().getQuantityString(R.plurals.open_slots, displayObj.getOpenSlots()), displayObj.getOpenSlots()));
        // Clearing the listener first stops setChecked on a recycled row from firing the previous
        // item's lambda, which would write its take-over flag onto the wrong DisplayListItem.
        viewHolder.takeOverSwitch.setOnCheckedChangeListener(null);
        viewHolder.takeOverSwitch.setChecked(displayObj.getTakeOver());
        viewHolder.takeOverSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> displayObj.setTakeOver(isChecked));
        viewHolder.takeOverContainer.setVisibility(View.VISIBLE);
        viewHolder.takeOverSwitch.setEnabled(true);
        // An open-slot count of 4 hides the take-over control but keeps its space (INVISIBLE, not
        // GONE). A count of 0 leaves the control shown but disabled. The two resets above undo
        // both cases on recycled rows.
        if( displayObj.getOpenSlots() == 4 )
        	viewHolder.takeOverContainer.setVisibility(View.INVISIBLE);
        else if( displayObj.getOpenSlots() == 0 )
            viewHolder.takeOverSwitch.setEnabled(false);

        // Every bound row starts with the unselected background, because a recycled view may carry
        // a highlight. Only updateSelection paints the highlight.
        adjustViewBackground(false, rowView);

        return rowView;
    }

    /**
     * Toggles the pick. Tapping the picked display again leaves nothing picked, and tapping
     * another moves the pick to it. wasSelected must be read before the lists are cleared. The
     * listener is told in either case.
     */
    public void updateSelection(int position, View view)
    {
        final DisplayListItem displayObj = this._allDisplays.get(position);

        //see if this is already selected - if selected, toggle selection, don't add
        boolean wasSelected = this._selectedDisplays.contains(displayObj);

        //remove all previous selections
        for (View v : this._selectedViews)
            adjustViewBackground(false, v);
        this._selectedDisplays.clear();
        this._selectedViews.clear();

        //add new selection
        if (!wasSelected)
        {
            this._selectedDisplays.add(displayObj);
            this._selectedViews.add(view);
            // set color of new selection
            adjustViewBackground(true, view);
        }

        if (this._listener != null)
            this._listener.updatedSelectedDisplays();
    }

    private void adjustViewBackground(boolean flag, View rowView)
    {
        if (flag)
            rowView.setBackground(context.getResources().getDrawable(R.drawable.decor_share_display_selected_outline, context.getTheme()));
        else
            rowView.setBackgroundColor(ContextCompat.getColor(context, R.color.IntelBackgroundBlue));
    }

    /**
     * Swaps in a new display list and drops the pick, since positions in the old list no longer
     * apply. It does not call notifyDataSetChanged itself.
     */
    public void updateDisplays(ArrayList<DisplayListItem> allDisplays)
    {
        // unselect all displays
        for (View v : this._selectedViews)
            adjustViewBackground(false, v);
        this._selectedDisplays.clear();
        this._selectedViews.clear();

        // Update with new displays
        this._allDisplays = allDisplays;
    }

    @Override
    public int getCount()
    {
        return this._allDisplays.size();
    }

    /**
     * ORs together the monitor masks of the picked displays. With one pick this is that display's
     * mask, and with none it is 0. For example, masks 0x01 and 0x04 would give 0x05.
     */
    public byte getSelectedDisplays() {
        byte monitors = 0;
        for (DisplayListItem di : this._selectedDisplays) {
            monitors |= di.getMonitorMask();
        }
        return monitors;
    }

    /**
     * Returns the take-over flag of the first picked display, or false when nothing is picked.
     */
    public boolean isExclusive() {
        //if selected display is "Take Over Display", this only returns true for the first selected display
        if (this._selectedDisplays.size() > 0)
            return this._selectedDisplays.get(0).getTakeOver();
        return false;
    }
}
