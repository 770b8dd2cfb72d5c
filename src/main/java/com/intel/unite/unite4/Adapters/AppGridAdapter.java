/*
 * Binds a list of HubModule entries to grid cells showing a name, an icon and an optional count
 * badge. getView reuses inflated cells through a ViewHolderItem stored in the view tag. getCount,
 * getItem and getView all read _apps, which updateApps replaces as a whole.
 */
package com.intel.unite.unite4.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Models.HubModule;

import java.util.ArrayList;
import java.util.List;

public class AppGridAdapter extends ArrayAdapter<HubModule> {

    protected static final String TAG = "AppGridAdapter";
    private final Context context;
    private ArrayList<HubModule> _apps;
    private AppGridAdapterListener _listener;

    /**
     * Caches a cell's child views so that recycled cells skip findViewById; it is attached as the
     * view's tag when the cell is first inflated.
     */
    static class ViewHolderItem {
        TextView hubText;
        TextView appCount;
        ImageView imageView;
    }

    public interface AppGridAdapterListener {

    }

    public AppGridAdapter(Context context, ArrayList<HubModule> users) {
        super(context, R.layout.grid_v4_apps_selector_item, users);
        this.context = context;
        this._apps = users;
    }

    /**
     * Replaces the list read by getCount, getItem and getView without calling
     * notifyDataSetChanged, so the grid shows the new list only once it is notified or redrawn.
     */
    public void updateApps(ArrayList<HubModule> apps) {
        _apps = apps;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderItem viewHolderItem;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.grid_v4_apps_selector_item, parent, false);
            viewHolderItem = new ViewHolderItem();

            viewHolderItem.hubText = (TextView) convertView.findViewById(R.id.app_text);
            viewHolderItem.imageView = (ImageView) convertView.findViewById(R.id.app_image);
            viewHolderItem.appCount = (TextView) convertView.findViewById(R.id.app_count);
            convertView.setTag(viewHolderItem);
        } else {
            viewHolderItem = (ViewHolderItem)convertView.getTag();
        }

        HubModule app = _apps.get(position);
        viewHolderItem.hubText.setText(app.Name);

        // Modules without image data fall back to the launcher icon. The else branch is needed
        // because a recycled cell may still hold another module's image.
        if (app.ImageData != null) {
            viewHolderItem.imageView.setImageBitmap(app.ImageData);
        } else {
            viewHolderItem.imageView.setImageResource(R.mipmap.ic_launcher);
        }

        if (app.Number != null) {
            viewHolderItem.appCount.setText(String.valueOf(app.Number));
            viewHolderItem.appCount.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the badge's space, so cells with and without a
            // count keep the same layout.
            viewHolderItem.appCount.setVisibility(View.INVISIBLE);
        }

        // A blocked module hides the whole cell, and a recycled cell has to be made visible again,
        // hence the else branch.
        if (app.IsBlocked) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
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
     * Ids are just positions, so they change when the list is replaced.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
