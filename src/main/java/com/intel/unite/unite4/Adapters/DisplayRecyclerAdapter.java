/*
 * Shows one circular entry per HubPresentation in a RecyclerView and highlights the one whose Id
 * matches currentlyViewingPresentation. Human presenters show their avatar bitmap, or their
 * initials on a plain background. Other presenters show a hub icon numbered by list position. A
 * click on any entry is forwarded, with the holder's layout position, to the listener set through
 * setOnEntryClickListener.
 */
package com.intel.unite.unite4.Adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Models.HubPresentation;
import com.intel.unite.unite4.Libs.Models.HubUser;

import java.util.ArrayList;

public class DisplayRecyclerAdapter extends RecyclerView.Adapter<DisplayRecyclerAdapter.DisplayViewHolder> {
    private final Context context;
    private ArrayList<HubPresentation> presentations = new ArrayList<>();
    private HubPresentation currentlyViewingPresentation;
    private OnEntryClickListener onEntryClickListener;
    /**
     * Only stored and returned by the accessors; onBindViewHolder uses its own position parameter.
     */
    private int position;

    public interface OnEntryClickListener {
        void onEntryClick(View view, int position);
    }

    public void setOnEntryClickListener(OnEntryClickListener entryClicklistener) {
        this.onEntryClickListener = entryClicklistener;
    }

    public DisplayRecyclerAdapter(Context context, ArrayList<HubPresentation> pres) {
        this.context = context;
        this.presentations = pres;
    }


    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    /**
     * Replaces both the list and the highlighted presentation without notifying, so entries rebind
     * only once the RecyclerView is notified.
     */
    public void updatePresentations(ArrayList<HubPresentation> pres, HubPresentation currentlyViewingPresentation) {
        this.presentations = pres;
        this.currentlyViewingPresentation = currentlyViewingPresentation;
    }

    @Override
    public DisplayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.grid_v4_presented_display, parent, false);
        return new DisplayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DisplayViewHolder holder, int position) {
        HubPresentation presentation = presentations.get(position);
        // UserInfo must be non-null; its IsHuman flag chooses between the avatar and the numbered
        // hub icon.
        HubUser hubUser = presentation.UserInfo;
        int textPadding = context.getResources().getDimensionPixelSize(R.dimen.gap_15);
        // Padding is reset first because holders are recycled and the non-human branch adds bottom
        // padding.
        holder.titleView.setPadding(0, 0, 0, 0);

        if (hubUser.IsHuman == true) {
            // Image
            if (hubUser.Avatar != null) {
                holder.avatarView.setImageBitmap(hubUser.Avatar);
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.avatarView.setContentDescription(hubUser.Name);
                // With a bitmap the initials text is hidden, so only the picture shows.
                holder.titleView.setVisibility(View.GONE);
            } else {
                // Background
                holder.avatarView.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.bg_v4_presented_display, context.getTheme()));
                // Text
                holder.titleView.setText(hubUser.initials());
                holder.titleView.setTextColor(context.getResources().getColor(R.color.IntelBlack, context.getTheme()));
                holder.avatarView.setContentDescription(" ");
                holder.avatarView.setVisibility(View.VISIBLE);
                holder.titleView.setVisibility(View.VISIBLE);
                // bringToFront draws the initials over the avatar image.
                holder.titleView.bringToFront();
            }
        } else {
            // The hub icon and the number's color switch to their selected variants for the
            // presentation being viewed.
            if ((currentlyViewingPresentation != null) && presentations.get(position).Id.equals(currentlyViewingPresentation.Id)) {
                holder.avatarView.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.hub_icon_sel_v4, context.getTheme()));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.IntelLightBlue, context.getTheme()));
            } else {
                holder.avatarView.setImageDrawable(context.getResources()
                        .getDrawable(R.drawable.hub_icon_v4, context.getTheme()));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.IntelBlack, context.getTheme()));
            }
            if (holder.avatarView != null) {
                holder.avatarView.setVisibility(View.VISIBLE);
            }
            // Numbers are 1-based: position 0 shows "1" and position 2 shows "3".
            holder.titleView.setText(Integer.toString(position + 1));
            // Adds gap_15 of bottom padding under the number, which only non-human entries get.
            holder.titleView.setPadding(0, 0, 0, textPadding);
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.bringToFront();
        }

        Drawable backgroundDraw;
        // Every entry gets a background: the selected outline for the viewed presentation, and the
        // plain presented-display background for all others.
        if ((currentlyViewingPresentation != null) && presentations.get(position).Id.equals(currentlyViewingPresentation.Id)) {
            backgroundDraw = context.getResources()
                    .getDrawable(R.drawable.decor_v4_presented_display_selected_outline, context.getTheme());
        } else {
            backgroundDraw = context.getResources()
                    .getDrawable(R.drawable.bg_v4_presented_display, context.getTheme());
        }
        holder.avatarView.setBackground(backgroundDraw);
    }

    @Override
    public int getItemCount() {
        return presentations.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Each holder registers itself as its root view's click listener when it is created.
     */
    public class DisplayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView avatarView;
        final TextView titleView;

        DisplayViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            avatarView = (ImageView) view.findViewById(R.id.avatar);
            titleView = (TextView) view.findViewById(R.id.initials_text);
        }

        @Override
        public void onClick(View view) {
            if ( onEntryClickListener != null) {
                // Reports the holder's position from the latest layout pass, and does nothing when
                // no listener is set.
                onEntryClickListener.onEntryClick(view, getLayoutPosition());
            }
        }
    }
}
