/*
 * Lists hub displays with their name and an open-slot icon, and keeps a multi-selection of them
 * matched by display Id. Selected displays are held in _selectedDisplays, and the views
 * highlighted by clicks are held in _selectedViews so updateDisplays can reset them before loading
 * a new list. getView and updateSelection both style rows through adjustViewBackground, and
 * updateSelection reports each change to the listener. updateDisplays also seeds the selection:
 * the only display when there is exactly one, otherwise the displays already screen-shared while
 * presenting.
 */
package com.intel.unite.unite4.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.intel.unite.R;
import com.intel.unite.unite4.BaseV4Activity;
import com.intel.unite.unite4.Libs.Models.HubDisplay;
import com.intel.unite.unite4.Utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class DisplayListAdapter extends ArrayAdapter<HubDisplay> {

    private ArrayList<HubDisplay> _allDisplays;
    /**
     * Membership is tested by comparing Ids in loops rather than with contains, so a display with
     * the same Id still counts as selected even when it is a different instance.
     */
    private final HashSet<HubDisplay> _selectedDisplays = new HashSet<>();
    /**
     * Holds the views highlighted through updateSelection so that updateDisplays can clear their
     * styling.
     */
    private final ArrayList<View> _selectedViews = new ArrayList<>();
    private BaseV4Activity activity = null;
    private final DisplayListAdapterListener _listener;

    static class ViewHolderItem {
        ImageView openSlots;
        TextView displayName;
    }

    /**
     * The context must be a BaseV4Activity or the cast throws. activity is assigned before
     * updateDisplays because that call reads its client service. No list is passed to the
     * superclass because getCount is overridden.
     */
    public DisplayListAdapter(Context context, ArrayList<HubDisplay> displays, DisplayListAdapterListener listener) {
        super(context, R.layout.grid_v3_participant_item);
        activity = (BaseV4Activity) context;
        updateDisplays(displays);
        this._listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HubDisplay info = _allDisplays.get(position);

        Context context = getContext();

        ViewHolderItem viewHolderItem;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.display_list_item_v4, parent, false);
            convertView.setId(position);

            viewHolderItem = new ViewHolderItem();

            viewHolderItem.displayName = (TextView) convertView.findViewById(R.id.display_name);
            viewHolderItem.openSlots = (ImageView) convertView.findViewById(R.id.open_slots);
            convertView.setTag(viewHolderItem);
        } else {
            viewHolderItem = (ViewHolderItem) convertView.getTag();
        }

        Log.d("DisplayListAdapter", "info: " + info.toString());

        viewHolderItem.displayName.setText(info.Name);
        viewHolderItem.displayName.setContentDescription(info.Name);

        int openSlotsIcon = R.drawable.slots_0_v4;

        // Counts 1 to 4 each get their own icon, while 0, negative values and anything above 4
        // show the empty-slots icon.
        switch (info.getOpenSlots()) {
            case 4:
                openSlotsIcon = R.drawable.slots_4_v4;
                break;
            case 3:
                openSlotsIcon = R.drawable.slots_3_v4;
                break;
            case 2:
                openSlotsIcon = R.drawable.slots_2_v4;
                break;
            case 1:
                openSlotsIcon = R.drawable.slots_1_v4;
                break;
            default:
                openSlotsIcon = R.drawable.slots_0_v4;
                break;
        }

        viewHolderItem.openSlots.setBackground(getContext().getDrawable(openSlotsIcon));

        // The row is restyled in both directions because it may be recycled from a selected
        // display.
        boolean isSelected = false;
        for (HubDisplay hubDisplay : _selectedDisplays) {
            if (info.Id.equals(hubDisplay.Id)) {
                isSelected = true;
            }
        }
        adjustViewBackground(isSelected, convertView);

        return convertView;
    }

    public void updateSelection(int position, View view) {
        HubDisplay clickedDisplay = _allDisplays.get(position);

        boolean selectView = true;

        for (HubDisplay hubDisplay : _selectedDisplays) {
            if (hubDisplay.Id.equals(clickedDisplay.Id)) {
                selectView = false;
                // Takes the instance stored in the set, so remove receives the very object that
                // was added.
                clickedDisplay = hubDisplay;
            }
        }

        if (selectView) {
            _selectedDisplays.add(clickedDisplay);
            _selectedViews.add(view);
            adjustViewBackground(true, view);
        } else {
            _selectedDisplays.remove(clickedDisplay);
            _selectedViews.remove(view);
            adjustViewBackground(false, view);
        }

        if (_listener != null) {
            _listener.updatedSelectedDisplays();
        }
    }

    /**
     * Rows come in two forms. With radio buttons (radio_checked present), selection toggles the
     * radio pair and a selected row gets a null background. Without them, the row switches between
     * the selected outline and the plain blue background.
     */
    private void adjustViewBackground(boolean isSelected, View view) {
        Context context = getContext();
        Drawable backgroundDraw;

        if (isSelected) {
            backgroundDraw = context.getResources().getDrawable(R.drawable.decor_share_display_selected_outline, context.getTheme());
            if (view.findViewById(R.id.radio_checked) != null) {
                backgroundDraw = null;
                view.findViewById(R.id.radio_unchecked).setVisibility(View.GONE);
                view.findViewById(R.id.radio_checked).setVisibility(View.VISIBLE);
            }

            view.setBackground(backgroundDraw);
        } else {
            if (view.findViewById(R.id.radio_checked) == null) {
                view.setBackgroundColor(ContextCompat.getColor(context, R.color.IntelBackgroundBlue));
            }

            if (view.findViewById(R.id.radio_checked) != null) {
                view.findViewById(R.id.radio_unchecked).setVisibility(View.VISIBLE);
                view.findViewById(R.id.radio_checked).setVisibility(View.GONE);
            }
        }
    }

    public void updateDisplays(ArrayList<HubDisplay> displays) {
        // Revert selection states on views
        for (View view : _selectedViews) {
            adjustViewBackground(false, view);
        }

        _selectedDisplays.clear();
        _selectedViews.clear();

        _allDisplays = displays;
        // A single display is preselected. With several displays, the currently screen-shared ones
        // are preselected while the client is presenting, and none otherwise.
        if (_allDisplays.size() == 1) {
            _selectedDisplays.add(_allDisplays.get(0));
        } else {
            if (activity._clientService != null && activity._clientService.isPresenting()) {
                _selectedDisplays.addAll(activity._clientService.getHubState().getScreenSharedDisplays(true));
            }
        }
    }

    @Override
    public int getCount() {
        return _allDisplays.size();
    }

    /**
     * Returns a copy, so callers can change it without touching the selection; getSelectedViews
     * returns the live list.
     */
    public List<HubDisplay> getSelectedDisplays() {
        return new ArrayList<HubDisplay>(_selectedDisplays);
    }

    public List<View> getSelectedViews() {
        return _selectedViews;
    }

    public interface DisplayListAdapterListener {
        void updatedSelectedDisplays();
    }
}
