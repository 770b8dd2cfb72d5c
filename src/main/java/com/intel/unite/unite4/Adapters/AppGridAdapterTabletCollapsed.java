/*
 * Supplies cells for the collapsed tablet app selector, one per HubModule in _apps. Each cell is
 * an inflated copy of the same layout with no per-module data bound to it. getCount and getItem
 * read _apps, which updateApps replaces.
 */
package com.intel.unite.unite4.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Models.HubModule;

import java.util.ArrayList;
import java.util.List;

public class AppGridAdapterTabletCollapsed extends ArrayAdapter<HubModule> {
    protected static final String TAG = "AppGridAdapterTabletCollapsed";

    private final Context context;
    private ArrayList<HubModule> _apps;
    private AppGridAdapterTabletCollapsedListener _listener;
    private View appView = null;

    public interface AppGridAdapterTabletCollapsedListener {
    }

    public AppGridAdapterTabletCollapsed(Context context, ArrayList<HubModule> users) {
        super(context, R.layout.grid_v4_apps_selector_item_tablet_collapsed, users);
        this.context = context;
        this._apps = users;
    }

    /**
     * Swaps the backing list without notifying the adapter; getCount follows the new list on the
     * next layout pass.
     */
    public void updateApps(ArrayList<HubModule> apps) {
        _apps = apps;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled view is given. Because nothing item-specific is set,
            // a recycled cell is returned unchanged.
            if(null == convertView)  {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.grid_v4_apps_selector_item_tablet_collapsed, parent, false);
            }

        return convertView;
    }

    @Override
    public int getCount() {
        return _apps.size();
    }

    @Override
    public HubModule getItem(int position) {
        return _apps.get(position);
    }

    public List<HubModule> getApps() {
        return _apps;
    }

    /**
     * The position doubles as the id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

}
