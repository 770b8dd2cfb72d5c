/*
 * Shows a hub presentation's frames in an embedded preview image or in a fullscreen image that the
 * user can pan and pinch-zoom, with an annotation overlay whose pen colour the user picks.
 * startViewing shows the layout, starts a thread that asks the bound client service for a frame
 * once a second while _streamRunning is set, and starts a looper thread that refreshes the
 * annotation layers every 200 ms. UpdatedImage receives each frame, upscales small ones and sizes
 * the overlay for whichever mode is active. Touch and scale callbacks write the shared fields
 * mPosX, mPosY, scaleFactor and focalX/focalY, and adjustImage turns them into one matrix for both
 * the fullscreen image and its overlay. enterFullscreenMode fits the image once per entry, for the
 * current and the rotated orientation, and onConfigurationChanged flips between those two fits.
 */
package com.intel.unite.unite4.Fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.intel.unite.R;
import com.intel.unite.unite4.ActiveSessionActivity;
import com.intel.unite.unite4.Adapters.AnnotationColorsAdapter;
import com.intel.unite.unite4.BaseV4Activity;
import com.intel.unite.unite4.Libs.Models.HubPresentation;
import com.intel.unite.unite4.Utils.Log;
import com.intel.unite.unite4.Views.AnnotationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewerFragment extends BaseFragment
{
    /**
     * Written on the UI thread and read by the stream thread on every loop pass, hence volatile;
     * clearing it ends that loop at its next check, up to one second later.
     */
    private volatile boolean _streamRunning = false;
    private Thread _streamThread;

    /**
     * Chooses which image view and overlay UpdatedImage fills and which overlay
     * updateAnnotationViewVisibility shows.
     */
    private boolean _fullscreenMode = false;
    private Point _screenSize = new Point();


    private ImageView imgView;
    private ImageView fullscreenImgView;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Current zoom of the fullscreen image; adjustImage scales by it and also multiplies the pan
     * offsets by it.
     */
    private float scaleFactor = 1.f;

    /**
     * -1 means no pointer is tracked; set on ACTION_DOWN and cleared on ACTION_UP or
     * ACTION_CANCEL.
     */
    private int mActivePointerId = -1;
    private float mLastTouchX = 0f;
    private float mLastTouchY = 0f;
    /**
     * Pan offset in unscaled units; adjustImage translates by mPosX*scaleFactor, which is why
     * drags divide their delta by scaleFactor.
     */
    private float mPosX = 0f;
    private float mPosY = 0f;

    /**
     * Pivot for the scale in adjustImage; refineFocal sets it to the pan offset, and pinch
     * callbacks move it to the gesture focus.
     */
    private float focalX, focalY;

    /**
     * Bound to the looper of the newest StartLoop thread; scheduleRedraw posts its repeating
     * refresh through it.
     */
    private Handler _Handler;

    /**
     * Fit for the current orientation; null until enterFullscreenMode finds a drawable, and
     * resetImage stops early while it is null.
     */
    private MatrixConfig initialConfig;
    /**
     * With scaleLastX/scaleLastY, carries the focus drift of one pinch into the next: onScaleBegin
     * adds the stored drift to the new focus, onScaleEnd subtracts the final focus from that sum.
     */
    private float[] initialFocalPoint = new float[]{0, 0};
    /**
     * Detector scale factor seen at onScaleBegin; onScale divides later factors by it.
     */
    private float initialScaleFactor = 0;
    /**
     * Lower bound for pinch zoom and the zoom resetImage falls back to; enterFullscreenMode sets
     * it to the fit scale capped at 1.
     */
    private float startingScaleFactor = 1.f;
    private float scaleLastX = 0, scaleLastY = 0;

    /**
     * Pairs of accessibility label and ARGB colour, red to black; the tablet path picks entries by
     * position, so this order must match the brush id list in updateTabletAnnotationColor.
     */
    private List<Pair> colors;

    private AnnotationColorsAdapter _gridAdapter;

    /**
     * True once enterFullscreenMode has computed both fits; leaveFullscreenMode and
     * resetCalculationComplete clear it so the next entry measures again.
     */
    private boolean calculationComplete;

    private boolean viewingLocal = false;

    private HubPresentation presentation = null;

    private Rect imageBounds = null;

    /**
     * Height of the fullscreen top bar, taken from its layout params; the rotated fit adds it to
     * one side and subtracts it from the other.
     */
    private float viewOffset = 0;

    private RelativeLayout fullscreenTopBar;

    private FrameLayout imageContainer;

    /**
     * Fit for the rotated orientation; set in the same block as initialConfig, so it is non-null
     * whenever that one is.
     */
    private MatrixConfig alternateConfig;

    /**
     * Flipped on every configuration change while fullscreen, so each rotation swaps which fit
     * resetImage loads; cleared on leaving fullscreen.
     */
    private boolean useAltConfig = false;

    private AnnotationView annotationView;

    private AnnotationView fullAnnotationView;

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG,"resize: willRotate " + useAltConfig);
        // Only toggles the flag; the new fit takes effect the next time resetImage runs.
        if (_fullscreenMode) {
            useAltConfig=!useAltConfig;
        }
    }

    /*
        Create fragment_v4_viewer_layout view here and initialize its views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setUp();

        try {
            // Any inflation failure is printed and then rethrown, so fragment creation still
            // fails.
            fragmentView = inflater.inflate(R.layout.fragment_v4_viewer_layout, container, false);
        } catch(Exception e){
            e.printStackTrace();
            throw e;
        }

        imgView = (ImageView) fragmentView.findViewById(R.id.preview_image_view);
        fullscreenImgView = (ImageView) fragmentView.findViewById(R.id.full_screen_image_view);
        fullscreenTopBar = (RelativeLayout) fragmentView.findViewById(R.id.full_screen_top_bar);
        imageContainer = (FrameLayout) fragmentView.findViewById(R.id.image_view_container);
        // Read from layout params because no view has been measured this early.
        viewOffset = fullscreenTopBar.getLayoutParams().height;

        // Stays hidden until startViewing or startViewPreviousFrame makes it visible.
        fragmentView.setVisibility(View.GONE);
        scaleGestureDetector = new ScaleGestureDetector(fullscreenImgView.getContext(), new ScaleListener());

        // Registers this fragment on the host; the cast throws ClassCastException if the host is
        // not an ActiveSessionActivity.
        ActiveSessionActivity mainActivity = (ActiveSessionActivity) getActivity();
        mainActivity.viewerFragment = this;
        // Only the fullscreen image takes pan and pinch input, and the listener consumes every
        // event it is given.
        fullscreenImgView.setOnTouchListener((view, event) -> {
            return onTouchEvent(event);
        });

        ((ImageButton)fragmentView.findViewById(R.id.turn_off_fullscreen)).setOnClickListener((View v) -> {
            // Local fullscreen state is reset before the activity leaves fullscreen and adjusts
            // the viewer height.
            leaveFullscreenMode();
            ((ActiveSessionActivity) getActivity()).leaveFullscreenMode();
            ((ActiveSessionActivity)getActivity()).adjustViewerHeight();
        });

        ((ImageButton)fragmentView.findViewById(R.id.present_close_button)).setOnClickListener((View v) -> {
            // Same exit sequence as the fullscreen toggle, followed by closing the viewing
            // session.
            leaveFullscreenMode();
            ((ActiveSessionActivity) getActivity()).leaveFullscreenMode();
            ((ActiveSessionActivity)getActivity()).adjustViewerHeight();
            ((ActiveSessionActivity)getActivity()).closeViewing();
        });

        // Toggles the colour list; the menu arrow turns 180 degrees when open and its
        // accessibility text swaps between collapse and expand.
        fragmentView.findViewById(R.id.open_annotation_menu).setOnClickListener((View v) -> {
            View annotationMenu = fragmentView.findViewById(R.id.open_annotation_menu);
            View colorList=fragmentView.findViewById(R.id.colorlist);
            View annotationContainer=fragmentView.findViewById(R.id.annotation_fragment);
            if (colorList.getVisibility() == View.GONE) {
                colorList.setVisibility(View.VISIBLE);
                annotationMenu.setRotation(180);
                annotationMenu.setContentDescription(getString(R.string.collapse_toolbar_v4_accessibility));
            } else {
                colorList.setVisibility(View.GONE);
                annotationMenu.setRotation(0);

                // Closing the list also resets the annotation container background to transparent.
                annotationContainer.setBackgroundColor(
                        fragmentView.getContext().getResources().getColor(R.color.transparent, fragmentView.getContext().getTheme()));
                annotationMenu.setContentDescription(getString(R.string.expand_toolbar_v4_accessibility));
            }
        });
        // On first creation _gridAdapter is still null, so the visibility update inside returns
        // before touching the overlays, which are only looked up further down.
        leaveFullscreenMode();

        colors = new ArrayList<>();
        colors.add(new Pair(getString(R.string.annotation_red_v4_accessibility), Color.parseColor("#FFFE0002")));
        colors.add(new Pair(getString(R.string.annotation_orange_v4_accessibility), Color.parseColor("#FFFF4500")));
        colors.add(new Pair(getString(R.string.annotation_yellow_v4_accessibility), Color.parseColor("#FFFFFF01")));
        colors.add(new Pair(getString(R.string.annotation_green_v4_accessibility), Color.parseColor("#FF008102")));
        colors.add(new Pair(getString(R.string.annotation_purple_v4_accessibility), Color.parseColor("#FF810081")));
        colors.add(new Pair(getString(R.string.annotation_blue_v4_accessibility), Color.parseColor("#FF0000FE")));
        colors.add(new Pair(getString(R.string.annotation_black_v4_accessibility), Color.parseColor("#FF252525")));

        annotationView = (AnnotationView)fragmentView.findViewById(R.id.annotation);
        fullAnnotationView = (AnnotationView)fragmentView.findViewById(R.id.full_annotation);
        // Phones pick colours from a grid adapter; tablets use seven separate brush buttons.
        if (!mainActivity.isTablet()) {
            GridView colorView = (GridView) fragmentView.findViewById(R.id.available_colors);
            _gridAdapter = new AnnotationColorsAdapter(fragmentView.getContext(),colors);
            colorView.setAdapter(_gridAdapter);

            colorView.setOnItemClickListener((AdapterView<?> parent, View colorView1, int position, long id) -> {

                // selectColor must run before updateAnnotationViewVisibility, which reads the
                // adapter's current selection to decide whether an overlay shows.
                _gridAdapter.selectColor((Integer)colors.get(position).second);
                _gridAdapter.notifyDataSetChanged();
                updateAnnotationViewVisibility();
                annotationView.setColor((Integer)colors.get(position).second);
                annotationView.setContentDescription((String)colors.get(position).first);
                fullAnnotationView.setColor((Integer)colors.get(position).second);
                fullAnnotationView.setContentDescription((String)colors.get(position).first);

            });
        }
        else{
             // Each lambda captures its own brush id, which updateTabletAnnotationColor matches
             // against the same list.
             for(int brush : Arrays.asList(R.id.red_brush, R.id.orange_brush, R.id.yellow_brush, R.id.green_brush, R.id.purple_brush, R.id.blue_brush, R.id.black_brush))
             {
                 fragmentView.findViewById(brush).setOnClickListener((View v) -> {
                     updateTabletAnnotationColor(brush);
                 });
             }
        }

        return fragmentView;
    }

    /**
     * Walks the seven brush ids in the same order as colors, showing the selected marker for the
     * clicked brush and hiding the others; the counter i gives its position. Example: blue_brush
     * is sixth in the list, so i is 5 when it matches and colors.get(5), the blue entry, goes to
     * both overlays.
     */
    private void updateTabletAnnotationColor(Integer brush)
    {
        int i = 0;
        View selectedBrush = fragmentView.findViewById(brush);
        for(int brush2 : Arrays.asList(R.id.red_brush, R.id.orange_brush, R.id.yellow_brush, R.id.green_brush, R.id.purple_brush, R.id.blue_brush, R.id.black_brush))
        {
            // Views are compared by identity, so the match relies on each id resolving to one
            // view.
            if (fragmentView.findViewById(brush2)==selectedBrush) {

                switch (brush2){
                    case R.id.red_brush:
                        fragmentView.findViewById(R.id.red_selected_brush).setVisibility(View.VISIBLE);
                        break;
                    case R.id.orange_brush:
                        fragmentView.findViewById(R.id.orange_selected_brush).setVisibility(View.VISIBLE);
                        break;
                    case R.id.yellow_brush:
                        fragmentView.findViewById(R.id.yellow_selected_brush).setVisibility(View.VISIBLE);
                        break;
                    case R.id.green_brush:
                        fragmentView.findViewById(R.id.green_selected_brush).setVisibility(View.VISIBLE);
                        break;
                    case R.id.purple_brush:
                        fragmentView.findViewById(R.id.purple_selected_brush).setVisibility(View.VISIBLE);
                        break;
                    case R.id.blue_brush:
                        fragmentView.findViewById(R.id.blue_selected_brush).setVisibility(View.VISIBLE);
                        break;
                    case R.id.black_brush:
                        fragmentView.findViewById(R.id.black_selected_brush).setVisibility(View.VISIBLE);
                        break;
                }


                // Passes the brush id as a non-null value, which makes the overlay visible without
                // a grid adapter; the value is only null-checked there.
                updateAnnotationViewVisibility(brush);
                annotationView.setColor((Integer) colors.get(i).second);
                annotationView.setContentDescription((String) colors.get(i).first);
                fullAnnotationView.setColor((Integer) colors.get(i).second);
                fullAnnotationView.setContentDescription((String) colors.get(i).first);

            } else {

                switch (brush2){
                    case R.id.red_brush:
                        fragmentView.findViewById(R.id.red_selected_brush).setVisibility(View.GONE);
                        break;
                    case R.id.orange_brush:
                        fragmentView.findViewById(R.id.orange_selected_brush).setVisibility(View.GONE);
                        break;
                    case R.id.yellow_brush:
                        fragmentView.findViewById(R.id.yellow_selected_brush).setVisibility(View.GONE);
                        break;
                    case R.id.green_brush:
                        fragmentView.findViewById(R.id.green_selected_brush).setVisibility(View.GONE);
                        break;
                    case R.id.purple_brush:
                        fragmentView.findViewById(R.id.purple_selected_brush).setVisibility(View.GONE);
                        break;
                    case R.id.blue_brush:
                        fragmentView.findViewById(R.id.blue_selected_brush).setVisibility(View.GONE);
                        break;
                    case R.id.black_brush:
                        fragmentView.findViewById(R.id.black_selected_brush).setVisibility(View.GONE);
                        break;
                }
            }
            i++;
        }
    }

    /**
     * Uses the grid adapter's selection; with no adapter, as on tablets, it returns without
     * changing anything.
     */
    private void updateAnnotationViewVisibility()
    {
        updateAnnotationViewVisibility(null);
    }

    /**
     * Hides both overlays when annotations are disallowed or no colour is picked; otherwise shows
     * just the one that matches the current mode.
     */
    private void updateAnnotationViewVisibility(Integer colorInt)
    {
        Integer selectedColor = null;

        if (colorInt == null) {
            if (_gridAdapter != null) {
                selectedColor = _gridAdapter.getCurrentlySelectedColor();
            }
            else
                return;
        }
        else
            selectedColor = colorInt;


        // A null presentation counts as allowing annotations.
        if ((presentation != null && !presentation.AllowAnnotations) ||
                (selectedColor == null)){
            annotationView.setVisibility(View.GONE);
            fullAnnotationView.setVisibility(View.GONE);
        }
        else {
            if (_fullscreenMode){
                annotationView.setVisibility(View.GONE);
                fullAnnotationView.setVisibility(View.VISIBLE);
            }
            else {
                annotationView.setVisibility(View.VISIBLE);
                fullAnnotationView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies only when the incoming presentation has the same Id as the current one; a different
     * presentation is ignored and must go through startViewing. A current presentation is required
     * for anything to happen.
     */
    public void updatePresentation(HubPresentation presentation)
    {
        if (this.presentation != null && this.presentation.Id.equals(presentation.Id)) {
            View layout = fragmentView.findViewById(R.id.annotation_fragment);
            if (presentation.AllowAnnotations){
                layout.setVisibility(View.VISIBLE);
            }
            else {
                layout.setVisibility(View.GONE);
            }
            this.presentation = presentation;

            updateAnnotationViewVisibility();
        }
    }


    /**
     * Each call starts a new stream thread and another redraw looper.
     */
    public void startViewing(HubPresentation presentation)
    {

        View layout = fragmentView.findViewById(R.id.annotation_fragment);
        if (presentation.AllowAnnotations){
            layout.setVisibility(View.VISIBLE);
        }
        else {
            layout.setVisibility(View.GONE);
        }
        fragmentView.setVisibility(View.VISIBLE);
        // Set before createStreamThread because the stream thread reads this field on every
        // request.
        this.presentation = presentation;
        createStreamThread();
        StartLoop();


    }

	/**
	 * Shows the last frame without starting a stream thread, swapping the exit-fullscreen button
	 * for the close button.
	 */
	public void startViewPreviousFrame(){

       fragmentView.setVisibility(View.VISIBLE);

        viewingLocal = true;
        StartLoop();

        fragmentView.findViewById(R.id.turn_off_fullscreen).setVisibility(View.GONE);
        fragmentView.findViewById(R.id.present_close_button).setVisibility(View.VISIBLE);

	}

   /**
    * Interrupting the previous thread wakes it from its sleep, and the InterruptedException ends
    * its loop.
    */
   private void createStreamThread()
   {
       if(_streamThread != null)
       {
           _streamThread.interrupt();
       }

       _streamThread = new Thread(new Runnable()
       {
           // Per-thread flag, so a thread that hit an error stays stopped even when _streamRunning
           // is set again.
           boolean keepRunning = true;

           @Override
           public void run()
           {
               while (_streamRunning && keepRunning)
               {
                   // After detach getActivity() returns null; the resulting exception is caught by
                   // the generic handler and ends the thread.
                   BaseV4Activity blah = (BaseV4Activity) getActivity();

                   try {
                       // Sends a request only while the service is bound; otherwise the loop just
                       // waits another second.
                       if (blah._clientServiceBound) {
                           blah._clientService.sendViewerRequest(presentation);
                       }
                       Thread.sleep(1000);
                   } catch (InterruptedException e) {
                       Log.d(TAG, "Stream thread got an interrupt, stepping out of while loop");
                       keepRunning = false;
                   }catch (Exception e) {
                       Log.d(TAG, "Stream thread stopped after an error: " + e);
                       keepRunning = false;
                   }
               }
           }
       });

       // Set before start so the first loop check already sees true.
       _streamRunning = true;
       _streamThread.start();
   }

   /**
    * First resets pan, zoom and pivot to defaults, then, once fits exist, loads the rotated or
    * normal one and moves the pivot to the new offset; callers apply it with adjustImage.
    */
   public void resetImage()
    {
        mLastTouchX = 0f;
        mLastTouchY = 0f;
        mPosX = 0f;
        mPosY = 0f;
        scaleFactor = startingScaleFactor;

        focalX = 0f;
        focalY = 0f;
        if(initialConfig == null){
        	return;
        }
        if (useAltConfig){
            mPosX = alternateConfig.getX();
            mPosY = alternateConfig.getY();
            scaleFactor = alternateConfig.getScale();

        }
        else{
            mPosX = initialConfig.getX();
            mPosY = initialConfig.getY();
            scaleFactor = initialConfig.getScale();
        }
        refineFocal();

    }

    private boolean onTouchEvent(MotionEvent ev)
    {
        // Let the ScaleGestureDetector inspect all events.
        if (scaleGestureDetector.onTouchEvent(ev))
        {
            // change the position of the image
            final int action = ev.getActionMasked();
            switch (action)
            {
                case MotionEvent.ACTION_DOWN:
                {
                    // For ACTION_DOWN the action index is that of the first pointer, which also
                    // becomes the active pointer.
                    final int pointerIndex = ev.getActionIndex();
                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    mLastTouchX = x;
                    mLastTouchY = y;
                    mActivePointerId = ev.getPointerId(0);
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                {
                    // Follows the tracked pointer by id, since pointer indices can shift as
                    // fingers go down or up.
                    final int pointerIndex = ev.findPointerIndex(mActivePointerId);

                    final float x = ev.getX(pointerIndex);
                    final float y = ev.getY(pointerIndex);

                    float deltaX = x - mLastTouchX;
                    float deltaY = y - mLastTouchY;

                    {
                        // Dividing by scaleFactor cancels the multiplication in adjustImage: at
                        // zoom 2 a 10 px drag adds 5 to mPosX, and the image moves 10 px.
                        mPosX += deltaX/scaleFactor;
                        mPosY += deltaY/scaleFactor;

                        mLastTouchX = x;
                        mLastTouchY = y;
                        adjustImage();
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                {
                    mActivePointerId = -1;
                    break;
                }

                case MotionEvent.ACTION_CANCEL:
                {
                    mActivePointerId = -1;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP:
                {
                    // When the tracked finger lifts, tracking hands over to another pointer so the
                    // next move does not jump.
                    final int pointerIndex = ev.getActionIndex();
                    final int pointerId = ev.getPointerId(pointerIndex);

                    if (pointerId == mActivePointerId)
                    {
// This was our active pointer going up. Choose a new
// active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = ev.getX(newPointerIndex);
                        mLastTouchY = ev.getY(newPointerIndex);
                        mActivePointerId = ev.getPointerId(newPointerIndex);
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Fits the bitmap into the view's measured size and stores the leftover width and height on
     * the overlay as margins; the returned params span the whole view. Example: view 1000x500,
     * bitmap 1920x1080: 0.5 < 0.5625, so height limits, s = 500/1080 ≈ 0.463, fitted width ≈ 889,
     * xMargin ≈ 111 and yMargin 0.
     */
    private ViewGroup.LayoutParams resizeAnnotation(ImageView imageView, AnnotationView annotationView, Bitmap bitmap)
    {
        float imgHeight = bitmap.getHeight();
        float imgWidth = bitmap.getWidth();
        // Before layout both sizes are 0, height/width is NaN, the comparison is false and the
        // width branch yields s = 0, so the margins and params are all 0.
        float height = imageView. getMeasuredHeight();
        float width = imageView.getMeasuredWidth();

        // Gives the bitmap size to the fullscreen overlay whichever overlay is being sized.
        fullAnnotationView.setImageSize(bitmap.getWidth(),bitmap.getHeight());

        ViewGroup.LayoutParams params = annotationView.getLayoutParams();
        float s;
        float imgAspect = imgHeight/imgWidth, aspect = height/width;
        if (height/width < imgHeight/imgWidth) { //constrained max height

            imgAspect = imgWidth/imgHeight;
            aspect = width/height;

            s = height/imgHeight;
            params.height = (int)(bitmap.getHeight()*s);
            params.width = (int)(bitmap.getWidth()*s);


        }
        else {


            s = width / imgWidth;
            params.height = (int) (bitmap.getHeight() * s);
            params.width = (int) (bitmap.getWidth() * s);
        }


        Log.d(TAG, "scale=" + s + ", width=" + width + ", imgWidth=" + imgWidth + "height=" + height + ", imgHeight="
                + imgHeight +
                 "\ntopMargin=" +((ViewGroup.MarginLayoutParams)params).topMargin +
                ", leftMargin=" + ((ViewGroup.MarginLayoutParams)params).leftMargin +
                "\nimgAspect=" + imgAspect +", aspect=" + aspect);
        annotationView.xMargin = width-(float)bitmap.getWidth()*s;
        annotationView.yMargin = height-(float)bitmap.getHeight()*s;
        // Overwrites the fitted size computed above, so the overlay covers the full view and the
        // fit shows only in the margins.
        params.height = (int)height;
        params.width = (int)width;
        return params;
    }



    /**
     * Upscales a frame whose shorter side is under 1080 px so that side becomes 1080, e.g.
     * 1280x720 times 1.5 gives 1920x1080. The original is recycled after scaling, so callers must
     * not use it again. A null frame clears only the embedded preview.
     */
    public void UpdatedImage(final Bitmap originalBitmap)
    {
         Double scale = null;
         if(originalBitmap != null)
         {
             Log.d(TAG, "UpdatedImage Width:" + originalBitmap.getWidth());
             int imageMinDimension = Math.min(originalBitmap.getWidth(), originalBitmap.getHeight());
             if(imageMinDimension < 1080){
                 scale = 1080.0/imageMinDimension;
             }
             Bitmap scaledBitmap = originalBitmap;
             if (scale != null) {
                 scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)(originalBitmap.getWidth() * scale),
                         (int)(originalBitmap.getHeight() * scale), true);
                 originalBitmap.recycle();
             }
             final Bitmap bitmap = scaledBitmap;

             // local annotations
             BaseV4Activity blah = (BaseV4Activity) getActivity();
             // With local annotations the fullscreen view gets the frame even in embedded mode.
             if (blah._clientService!=null && blah._clientService.isLocalAnnotation())
             {
                 fullscreenImgView.setImageBitmap(bitmap);
             }

             // Only the view and overlay of the active mode receive the frame and a new layout.
             if(_fullscreenMode){
                 fullscreenImgView.setImageBitmap(bitmap);
                 fullAnnotationView.setLayoutParams(resizeAnnotation(fullscreenImgView, fullAnnotationView, bitmap));
             }

             else{

                 imgView.setImageBitmap(bitmap);
                 annotationView.setLayoutParams(resizeAnnotation(imgView, annotationView, bitmap));
             }


         }
         else
         {
             imgView.setImageBitmap(null);
         }


    }

    /**
     * The view shows again after a 500 ms delay posted to the view, without blocking the calling thread.
     */
    public void resetLayout(){
        fragmentView.setVisibility(View.GONE);
        fragmentView.postDelayed(() -> fragmentView.setVisibility(View.VISIBLE), 500);
    }

    public void StopRemoteView()
    {
        Log.v(TAG,"StopRemoteView");
        _streamRunning = false;
        fragmentView.setVisibility(View.GONE);
    }

    /**
     * Marks fullscreen, applies the last fit and swaps the visible views; after that it computes
     * the fits once per entry from the preview's drawable bounds and the container's size.
     */
    public void enterFullscreenMode()
    {
        _fullscreenMode = true;

        resetImage();
        adjustImage();
        fullscreenTopBar.setVisibility(View.VISIBLE);
        fullscreenImgView.setVisibility(View.VISIBLE);
        imgView.setVisibility(View.GONE);
        updateAnnotationViewVisibility();
        // Fits are kept until leaveFullscreenMode or resetCalculationComplete clears the flag.
        if (calculationComplete) return;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Drawable drawable = imgView.getDrawable();
        if (drawable != null)
        {
            imageBounds = drawable.getBounds();

            Log.d(TAG,"Resize viewOffset " + viewOffset);
            int height = imageContainer.getHeight();
            int width = imageContainer.getWidth();
            // Example: container 1920x1000 and image 1920x1080 give dx = 1 and dy ≈ 0.926, so the
            // fit scale is about 0.926.
            float dx = (float)width/imageBounds.width();
            float dy = (float)height/imageBounds.height();
            Log.d(TAG, "Resize View: " + width + "," + height);
            Log.d(TAG, "Resize Image: " + imageBounds.width() + "," + imageBounds.height());
            Log.d(TAG, "Resize Dx/Dy: " + dx + "," + dy);


            // The nested assignment makes scaleFactor the fit scale and startingScaleFactor the
            // smaller of that and 1, so pinch zoom never goes below the fit or, for small images,
            // below 1.
            startingScaleFactor = Math.min(1.f, scaleFactor = Math.min(dx,dy));

            // Centres the scaled image: with the numbers above, mPosX = (1920 - 1778) / 2 ≈ 71 and
            // mPosY = 0.
            mPosX = Math.abs((float) width - imageBounds.width() * scaleFactor) / 2;
            mPosY = Math.abs((float) height - imageBounds.height() * scaleFactor) / 2;

            initialConfig = new MatrixConfig(mPosX,mPosY,scaleFactor);

            // Configuration for the rotated orientation: width and height swap around the top bar offset
            float dx2 = (float)(int)(((float)height+viewOffset))/imageBounds.width();
            float dy2 = (float)(int)(((float)width - viewOffset))/imageBounds.height();
            float scaleFactor2=Math.min(dx2,dy2);
            // The int casts drop the fractional part of the swapped sizes before centring.
            float mPosX2 = Math.abs((float)((int)(height+viewOffset)) - imageBounds.width()*scaleFactor2)/2;
            float mPosY2 = Math.abs((float)((int)(width-viewOffset)) - imageBounds.height()*scaleFactor2)/2;
            alternateConfig = new MatrixConfig(mPosX2,mPosY2,scaleFactor2);
        }

        // Moves the pivot to the new offset and applies the fit just computed.
        refineFocal();
        adjustImage();
        calculationComplete = true;

    }

    public void copyImageToFullscreen()
    {
        // Reuses the preview's Bitmap; the cast requires the preview drawable to be a
        // BitmapDrawable.
        fullscreenImgView.setImageBitmap(((BitmapDrawable) imgView.getDrawable()).getBitmap());
    }

    private void refineFocal()
    {
        // Putting the pivot on the pan offset is the neutral state that resetImage and
        // enterFullscreenMode start from.
        focalX = mPosX;
        focalY = mPosY;
    }

    private void leaveFullscreenMode()
    {
        _fullscreenMode = false;
        fullscreenTopBar.setVisibility(View.GONE);
        fullscreenImgView.setVisibility(View.GONE);
        imgView.setVisibility(View.VISIBLE);
        updateAnnotationViewVisibility();
        // Clearing both flags makes the next fullscreen entry measure again and start from the
        // normal orientation fit.
        calculationComplete = false;
        useAltConfig = false;

        // Drops the fullscreen view's bitmap reference while it is hidden.
        fullscreenImgView.setImageBitmap(null);
    }

    public void resetCalculationComplete()
    {
        calculationComplete = false;
    }


    /**
     * Scales about the pivot, then translates by the offset times the zoom: at zoom 2 with pivot
     * (0,0) and offset (10,5), the image origin lands at (20,10). Two equal matrices are built so
     * the image view and the overlay each get their own instance.
     */
    public void adjustImage()
    {
        Matrix mat = new Matrix();
        mat.postScale(scaleFactor, scaleFactor,focalX,focalY);
        mat.postTranslate(mPosX*scaleFactor, mPosY*scaleFactor);

        Matrix mat2 = new Matrix();
        mat2.postScale(scaleFactor, scaleFactor,focalX,focalY);
        mat2.postTranslate(mPosX*scaleFactor, mPosY*scaleFactor);

        fullscreenImgView.setImageMatrix(mat);
        fullAnnotationView.setLocalMatrix(mat2);
        // The overlay also receives the raw zoom and offsets along with the matrix.
        fullAnnotationView.setTranslationAndScaleFactor(scaleFactor,mPosX,mPosY);

        Log.d(TAG,"resize adjust " + scaleFactor + " , " + mPosX +"," +mPosY);
    }

    /**
     * Returns the offset that keeps the image origin at the same screen spot once the pivot moves
     * to the given focus. Example: zoom 2 and screen origin -80 with new focus 200 give (-80 +
     * 200) / 2 = 60, and 200·(1-2) + 2·60 is again -80.
     */
    private float[] calcScaledOrig(float focalX, float focalY)
    {
        float[] origins = getFullScreenOrig();
        return new float[]{(origins[0]+focalX*(scaleFactor-1f))/(scaleFactor),
                (origins[1]+focalY*(scaleFactor-1f))/(scaleFactor)};
    }

    /**
     * Screen position of the image origin under adjustImage's matrix, focal·(1-scale) +
     * scale·offset rewritten: zoom 2, pivot 100 and offset 10 give 10 - 90 = -80.
     */
    private float[] getFullScreenOrig()
    {

        float fullScreenOriginX=(mPosX-(focalX-mPosX)*(scaleFactor-1f));
        float fullScreenOriginY=mPosY-(focalY-mPosY)*(scaleFactor-1f);
        return new float[]{fullScreenOriginX,fullScreenOriginY};
    }

    /**
     * Inverts the offset in getFullScreenOrig under the current pivot and zoom, so feeding it that
     * result gives back mPosX and mPosY.
     */
    private float[] calcOrigFromFull(float x, float y)
    {
        return new float[]{x+(focalX-mPosX)*(scaleFactor-1f),
                y+(focalY-mPosY)*(scaleFactor-1f)};

    }

    /**
     * Runs on the looper thread and reposts itself every 200 ms; layers update off the UI thread
     * and only views that report a change are invalidated on the UI thread.
     */
    private void scheduleRedraw() {

        _Handler.postDelayed(() -> {

            Activity activity = getActivity();
            // Returning without reposting ends this refresh chain once the fragment is detached.
            if (activity == null){
                return;
            }
            if (annotationView.updateLayers())
                activity.runOnUiThread(() -> annotationView.invalidate());
            if (fullAnnotationView.updateLayers())
                activity.runOnUiThread(() -> fullAnnotationView.invalidate());
            // Reposts through whatever _Handler holds at this moment, not necessarily the handler
            // that ran this pass.
            scheduleRedraw();

        }, 200);

    }

    /**
     * Looper.prepare() must come before new Handler() on a plain thread. Looper.loop() then blocks
     * this thread until its looper quits. Each call starts another such thread, _Handler points at
     * the newest one, and the previous looper is quit.
     */
    private void StartLoop(){
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                Handler oldHandler = _Handler;
                _Handler = new Handler();
                if (oldHandler != null) {
                    oldHandler.getLooper().quit();
                }
                scheduleRedraw();
                Looper.loop();
            }
        }.start();
    }

    /**
     * Fixed pan offsets and zoom for one orientation, written once in enterFullscreenMode and read
     * by resetImage.
     */
    class MatrixConfig	{
        final float _mPosX,_mPosY,_scaleFactor;

        MatrixConfig (float x, float y, float scale)	{
            _mPosX  = x;
            _mPosY = y;
            _scaleFactor = scale;
        }
        float getX()	{
            return _mPosX;
        }
        float getY()	{
            return _mPosY;
        }
        float getScale()	{
            return _scaleFactor;
        }
    }

    /**
     * Turns pinch gestures into changes of zoom and pivot on the fragment's shared fields, then
     * redraws through adjustImage.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            initialScaleFactor = detector.getScaleFactor();
            float focalX = detector.getFocusX();
            float focalY = detector.getFocusY();

            float lastX = scaleLastX + focalX;
            float lastY = scaleLastY + focalY;

            // Must run before the pivot fields are overwritten: calcScaledOrig reads the old pivot
            // and takes the new focus as arguments, so the offset is recomputed and the image does
            // not jump.
            float[] newOrig = calcScaledOrig(focalX,focalY);
            mPosX = newOrig[0];
            mPosY = newOrig[1];
            ViewerFragment.this.focalX = focalX;
            ViewerFragment.this.focalY = focalY;
            adjustImage();
            initialFocalPoint = new float[]{lastX,lastY};
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            // Multiplies by the factor relative to the one at gesture start, then clamps between
            // startingScaleFactor and 4.
            scaleFactor *= (detector.getScaleFactor()/initialScaleFactor);
            scaleFactor = Math.max(startingScaleFactor, Math.min(scaleFactor, 4.0f));

            // Multiplied by the view's own scaleX; at scaleX 1 the clamped value is unchanged.
            scaleFactor = fullscreenImgView.getScaleX() * scaleFactor;

            float interimFocalX = detector.getFocusX();
            float interimFocalY = detector.getFocusY();

            // Moves the pivot to the live focus without recomputing the offset, unlike
            // onScaleBegin.
            focalX = interimFocalX;
            focalY = interimFocalY;

            adjustImage();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            float focalX = detector.getFocusX();
            float focalY = detector.getFocusY();
            // The drift between the focus sum stored at the start and the final focus is kept for
            // the next onScaleBegin.
            float dx = initialFocalPoint[0]-focalX;
            float dy = initialFocalPoint[1]-focalY;
            scaleLastX = dx;
            scaleLastY = dy;
        }
    }
}
