/*
 * Shows a live preview of one hub user inside a view that stays hidden until shown, opened from
 * and returning to a ParticipantsFragment. The caller must attach the ParticipantsFragment with
 * addParticipantsFragment and set the user before the view is created, because onCreateView calls
 * show(), which reads user.Name. Each updatePreviewStatus call either shows a status message or
 * the newest frame, and the share button acts only while the last status is Success. closeFragment
 * resets all view state, frees the held bitmap and hands control back to the participants list.
 */
package com.intel.unite.unite4.Fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.intel.unite.R;
import com.intel.unite.unite4.Libs.Definitions.PreviewResponseStatus;
import com.intel.unite.unite4.Libs.Models.HubUser;

/**
 * Class that handles displaying of one single preview. (And all its possible states)
 */
public class PreviewScreenFragment extends BaseFragment {

    /**
     * Participants list that receives the share and frame-cancel requests and is shown again on
     * close; set to null on close, so a second close skips those calls.
     */
    private ParticipantsFragment baseFragment = null;
    private HubUser user = null;
    private TextView titleView = null;
    /**
     * Last status passed to updatePreviewStatus; it is null before the first update and after a
     * close, so the share button does nothing then.
     */
    private PreviewResponseStatus previewsStatus = null;
    /**
     * Frame currently shown; this class recycles it when it is replaced or on close, so a bitmap
     * passed in must not be used elsewhere afterwards.
     */
    private Bitmap previewBitmap = null;
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent,
                             Bundle savedInstanceState)
    {
        setUp();
        fragmentView = inflater.inflate(R.layout.fragment_v4_preview_screen, parent, false);
        fragmentView.setVisibility(View.GONE); // Initially, the fragment is hidden

        // Register the necessary control handlers
        if(fragmentView.findViewById(R.id.cancel_button)!=null)
        {
            fragmentView.findViewById(R.id.cancel_button).setOnClickListener(v -> closeFragment());
        }

        if(fragmentView.findViewById(R.id.share_in_room)!=null)
        {
            fragmentView.findViewById(R.id.share_in_room).setOnClickListener(v -> {
                // This button should be disabled (no action on click) when the status is not correct
                if(previewsStatus == PreviewResponseStatus.Success)
                {
                    // Stops the running frame stream for this user before asking to share;
                    // closeFragment then sends a frame cancel for the same user again.
                    baseFragment.sendFrameCancel(user.Id);
                    baseFragment.sendShareRequest(user.Id);
                    closeFragment();
                }
            });

            // Fade the button at the start
            fragmentView.findViewById(R.id.share_in_room).setAlpha(0.5f);
        }

        if(fragmentView.findViewById(R.id.close_button)!=null)
        {
            fragmentView.findViewById(R.id.close_button).setOnClickListener(v -> {
                closeFragment();
            });
        }
        titleView = fragmentView.findViewById(R.id.preview_title);
        // Makes the view visible again right after it was hidden above; user must already be set
        // or user.Name throws NullPointerException.
        show();
        return fragmentView;
    }

    @Override
    public void closeFragment()
    {
        super.closeFragment();
        if(baseFragment!=null)
        {
            // Dereferences user.Id, so a user must have been set before closing while a parent is
            // attached.
            baseFragment.stopPreviewFrameRequests();
            baseFragment.show();
            baseFragment.sendFrameCancel(user.Id);
        }
        baseFragment=null;
        ((ImageView)fragmentView.findViewById(R.id.preview_image)).setImageBitmap(null);
        previewsStatus = null;
        // Reattaches the rotation because updatePreviewStatus clears the spinner's animation, so
        // the next opening starts with a spinning indicator.
        Animation rotation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.spinner_rotate);
        fragmentView.findViewById(R.id.preview_spinner).setAnimation(rotation);
        fragmentView.findViewById(R.id.preview_status).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.share_in_room).setAlpha(0.5f);

        if (previewBitmap!=null) previewBitmap.recycle();
        previewBitmap=null;

        fragmentView.findViewById(R.id.preview_image).setVisibility(View.GONE);
    }

    public void addParticipantsFragment(ParticipantsFragment inFragment)
    {
        baseFragment = inFragment;
    }

    public void show()
    {
        titleView.setText(fragmentView.getResources().getString(R.string.preview_client_feature_previewing_v4, user.Name));
        titleView.setContentDescription(fragmentView.getResources().getString(R.string.preview_client_feature_previewing_v4, user.Name));
        Animation rotation = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.spinner_rotate);
        fragmentView.findViewById(R.id.preview_spinner).setAnimation(rotation);
        fragmentView.setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.preview_status).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.preview_image).setVisibility(View.GONE);
    }


    public void setUser(HubUser user)
    {
        this.user = user;
        // Before the view exists, the name is only stored; show() fills in the title once the view
        // is created.
        if(user!=null && fragmentView!=null)
        {
            titleView.setText(fragmentView.getResources().getString(R.string.preview_client_feature_previewing_v4, user.Name));
            titleView.setContentDescription(fragmentView.getResources().getString(R.string.preview_client_feature_previewing_v4, user.Name));
        }
    }

    public HubUser getUser()
    {
        return user;
    }

    public PreviewResponseStatus getPreviewStatus()
    {
        return previewsStatus;
    }

    /**
     * Updates the last known previewstatus.
     * This method will take care of displaying the error messages to the user if needed.
     * @param newStatus Newest status being forwarded.
     * @param newPreviewImage The newest image for the preview that should be displayed. If null, the image view is hidden.
     */
    public void updatePreviewStatus(PreviewResponseStatus newStatus, Bitmap newPreviewImage)
    {
        // Ignore updates while the view is not available
        if(fragmentView==null || fragmentView.findViewById(R.id.preview_image)==null)
        {
            return;
        }
        previewsStatus = newStatus;
        // Faded on every update, so a failure that arrives after a Success disables sharing again.
        fragmentView.findViewById(R.id.share_in_room).setAlpha(0.5f);
        String statusText = null;
        String contentDescriptionText = null;
        // A null status throws NullPointerException on this switch.
        switch (newStatus)
        {
            case Success:
                statusText = null; // Nothing is displayed on success
                fragmentView.findViewById(R.id.share_in_room).setAlpha(1);
                break;
            case WaitingForUserConfirmation:
                statusText = getString(R.string.preview_client_feature_status_waiting_v4, user.Name);
                contentDescriptionText = getString(R.string.preview_client_feature_status_waiting_v4_accessibility, user.Name);
                break;
            case FailedUserDeniedPreview:
                statusText = getString(R.string.preview_client_feature_status_denied_v4, user.Name);
                contentDescriptionText = getString(R.string.preview_client_feature_status_denied_v4_accessibility, user.Name);
                break;
            default: // All other states result in a simple failure message
                statusText = getString(R.string.preview_client_feature_status_failed_v4, user.Name);
                contentDescriptionText = getString(R.string.preview_client_feature_status_failed_v4_accessibility, user.Name);
                break;
        }

        // The spinner stops rotating on every update; in the image branch it stays visible but
        // static, and in the status branch it is hidden.
        fragmentView.findViewById(R.id.preview_spinner).setVisibility(View.VISIBLE);
        fragmentView.findViewById(R.id.preview_spinner).clearAnimation();
        // Examples: Success with a bitmap shows the image; Success with a null bitmap shows the
        // status view with empty text; WaitingForUserConfirmation with a bitmap shows the waiting
        // text, and that bitmap is neither stored nor recycled.
        if(statusText!=null || newPreviewImage==null)
        {   // Show the status text instead of the image
            fragmentView.findViewById(R.id.preview_image).setVisibility(View.GONE);
            fragmentView.findViewById(R.id.preview_spinner).setVisibility(View.GONE);
            ((TextView)fragmentView.findViewById(R.id.preview_status)).setText(statusText);
            fragmentView.findViewById(R.id.preview_status).setContentDescription(contentDescriptionText);
            fragmentView.findViewById(R.id.preview_status).setVisibility(View.VISIBLE);
        }
        else // Show the preview image
        {
            // Frees the previous frame's pixels before this class takes over the new one, so at
            // most one preview bitmap is held at a time.
            if (previewBitmap!=null) previewBitmap.recycle();
            previewBitmap = newPreviewImage;
            ((ImageView)fragmentView.findViewById(R.id.preview_image)).setImageBitmap(previewBitmap);
            fragmentView.findViewById(R.id.preview_image).setVisibility(View.VISIBLE);
            fragmentView.findViewById(R.id.preview_status).setVisibility(View.GONE);
        }
    }
}
