/*
 * Shows one tile per presenting user with the user's name, and outlines the tile of the user
 * currently being viewed; updateUsers sets both the list and the viewed id that getView compares
 * against.
 */
package com.intel.unite.unite3.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.intel.unite.R;
import com.intel.unite.unite3.Libs.Protocol.UserDetails;

import java.util.ArrayList;

public class PresentedDisplaysGridAdapter extends ArrayAdapter<UserDetails>
{
    private final Context context;
    private ArrayList<UserDetails> _users;
    /**
     * Null until updateUsers runs. equalsIgnoreCase(null) is false, so no tile is outlined until
     * then.
     */
    private String mCurrentlyViewingUserId;

    public PresentedDisplaysGridAdapter(Context context, ArrayList<UserDetails> users)
    {
        super(context, R.layout.grid_v3_presented_display, users);
        this.context = context;
        this._users = users;
    }

    public void updateUsers(ArrayList<UserDetails> participants, String currentlyViewingUserId)
    {
        this._users = participants;
        mCurrentlyViewingUserId = currentlyViewingUserId;
    }

    @Override
    public int getCount()
    {
        return this._users.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final UserDetails user = this._users.get(position);
        View rowView;

        // Recycled tiles are reused. Both the name and the background are set on every bind, so no
        // old state survives.
        if (convertView == null)
        {
            rowView = layoutInflater.inflate(R.layout.grid_v3_presented_display, parent, false);
        }
        else
        {
            rowView = convertView;
        }

        TextView userName = rowView.findViewById(R.id.user_name);
        userName.setText(user.username);

        // A case-insensitive match of the user's UUID text against the viewed id chooses the
        // outline over the plain background.
        if (user.uniqueId.toString().equalsIgnoreCase(mCurrentlyViewingUserId))
        {
            rowView.setBackground(context.getResources().getDrawable(R.drawable.decor_presented_display_selected_outline, context.getTheme()));
        } else {
            rowView.setBackground(context.getResources().getDrawable(R.drawable.bg_presented_display, context.getTheme()));
        }

        return rowView;
    }
}
