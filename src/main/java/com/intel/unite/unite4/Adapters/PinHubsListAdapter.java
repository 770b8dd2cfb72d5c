/*
 * Shows each Hub as a list row with its name, reusing recycled rows through a holder stored in the
 * row's tag. Count, items and ids come from the adapter's own foundHubs reference rather than from
 * ArrayAdapter's stored list. As a result, updateHubs changes what is shown without notifying the
 * list view.
 */
package com.intel.unite.unite4.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Models.Hub;

import java.util.ArrayList;

public class PinHubsListAdapter extends ArrayAdapter<Hub> {
    protected static final String TAG = "PinHubsListAdapter";

    private final Context context;
    private ArrayList<Hub> foundHubs;

    private interface PinHubsListAdapterListener {
    }
    private PinHubsListAdapterListener _listener;

    public PinHubsListAdapter(Context _context, ArrayList<Hub> _foundHubs) {
        super(_context, R.layout.list_v4_pin_hub_option, _foundHubs);
        this.context = _context;
        this.foundHubs = _foundHubs;
    }

    public PinHubsListAdapter(Context _context, ArrayList<Hub> _foundHubs, PinHubsListAdapterListener _listener) {
        super(_context, R.layout.list_v4_pin_hub_option, _foundHubs);
        this.context = _context;
        this.foundHubs = _foundHubs;
        this._listener = _listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolder;
        // A row is inflated only when none can be recycled. Its TextView is cached in the tag so
        // reused rows skip findViewById.
        if ((convertView == null)) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_v4_pin_hub_option, parent, false);
            viewHolder = new ViewHolderItem();
            viewHolder.hubText = (TextView) convertView.findViewById(R.id.hub_chooser_button);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolderItem) convertView.getTag();
        }

        Hub curHub = foundHubs.get(position);

        viewHolder.hubText.setText(curHub.name);

        return convertView;
    }

    @Override
    public int getCount() {
        return foundHubs.size();
    }

    @Override
    public Hub getItem(int position) {
        return foundHubs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Replaces only the reference, without notifying. notifyDataSetChanged is needed to redraw,
     * and the base ArrayAdapter keeps the constructor's list.
     */
    public void updateHubs(ArrayList<Hub> hubList) {
        this.foundHubs = hubList;
    }

    static class ViewHolderItem {
        TextView hubText;
    }
}
