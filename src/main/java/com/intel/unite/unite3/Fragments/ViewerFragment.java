/*
 * Shows another user's shared screen as a bitmap, either in a small preview or in a full-screen
 * view that can be panned and pinch-zoomed. startViewing makes the layout visible and starts a
 * background thread that sends a viewer request to the bound client service once a second, and the
 * host activity passes each received frame to UpdatedImage. Entering full screen computes a
 * fit-to-container scale and a centred offset, plus a second fit for the rotated orientation, and
 * onConfigurationChanged flips which one resetImage restores. Drag and pinch both edit the shared
 * mPosX, mPosY, scaleFactor and focal fields, which adjustImage turns into the image matrix.
 * onCreateView must run before any other public method, since they all use the views it looks up.
 */
package com.intel.unite.unite3.Fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.intel.unite.R;
import com.intel.unite.unite3.ActiveSessionActivity;
import com.intel.unite.unite3.BaseV3Activity;

public class ViewerFragment extends BaseFragment {
    private LinearLayout imageContainer;
    private ImageView imgView;
    private ImageView fullscreenImgView;
    private Thread _streamThread;
    /**
     * Volatile because the UI thread sets and clears this flag while the poll thread reads it, and
     * the poll thread also clears it on an exception.
     */
    private volatile boolean _streamRunning = false;
    private boolean _fullscreenMode = false;
    private final Point _screenSize = new Point();

    private ScaleGestureDetector scaleGestureDetector;
    private float scaleFactor = 1.f;
    private int mActivePointerId = -1;
    private float mLastTouchX = 0f;
    private float mLastTouchY = 0f;
    /**
     * Pan offset in unscaled image units; adjustImage multiplies it by scaleFactor to get the
     * on-screen translation.
     */
    private float mPosX = 0f;
    private float mPosY = 0f;

    private float focalX;
    private float focalY;

    /**
     * Focus of the current pinch at its start, shifted by the offset left over from the previous
     * pinch; onScaleEnd subtracts the end focus from it.
     */
    private float[] initialFocalPoint = {0, 0};
    private float initialScaleFactor = 0;
    /**
     * Lowest scale a pinch may reach, set to the smaller of 1 and the fit scale.
     */
    private float startingScaleFactor = 1.f;

    private float scaleLastX = 0f;
    private float scaleLastY = 0f;

    /**
     * True once the fit for this full-screen session has been computed; leaveFullscreenMode clears
     * it so the next entry computes it again.
     */
    private boolean calculationComplete;



    private String _UserId = null;

    private Rect imageBounds = null;

    /**
     * Height of the full-screen top bar, used to derive the container size in the rotated
     * orientation.
     */
    private float viewOffset = 0;

    private MatrixConfig initialConfig;
    private MatrixConfig alternateConfig;

    RelativeLayout fullscreenTopBar;

    private boolean useAltConfig = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG,"resize: willRotate " + useAltConfig );
        // Flips only in full screen, so each rotation alternates between the two saved fits; the
        // choice takes effect the next time resetImage runs.
        if (_fullscreenMode) {
            useAltConfig = !useAltConfig;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setUp();

        fragmentView = inflater.inflate(R.layout.fragment_viewer_layout, container, false);

        imgView = (ImageView) fragmentView.findViewById(R.id.preview_image_view);
        fullscreenImgView = (ImageView) fragmentView.findViewById(R.id.full_screen_image_view);
        fullscreenTopBar  = (RelativeLayout) fragmentView.findViewById(R.id.top_bar);

        imageContainer = (LinearLayout) fragmentView.findViewById(R.id.image_view_container);

        viewOffset =  fullscreenTopBar.getLayoutParams().height;

        // Stays hidden until startViewing makes it visible.
        fragmentView.setVisibility(View.GONE);

        scaleGestureDetector = new ScaleGestureDetector(fullscreenImgView.getContext(), new ScaleListener());
        ((ActiveSessionActivity) getActivity()).viewerFragment = this;

        getActivity().getWindowManager().getDefaultDisplay().getSize(_screenSize);

        fullscreenImgView.setOnTouchListener((view,event) -> {
            return onTouchEvent(event);
        });

        ImageButton closeButton = (ImageButton) fragmentView.findViewById(R.id.turn_off_fullscreen);
        // Both the fragment and the activity leave full screen, so the layout and the activity
        // agree on the mode.
        closeButton.setOnClickListener(view1 -> {
            leaveFullscreenMode();
            ((ActiveSessionActivity) getActivity()).leaveFullscreenMode();
        });

        leaveFullscreenMode(); //don't go into full screen on create..

        return fragmentView;
    }

    public void startViewing(String userId) {
        fragmentView.setVisibility(View.VISIBLE);

        _UserId = userId;

        // Assigning a new thread makes any older poll thread fail its loop check and exit.
        createStreamThread();
    }

    /**
     * Polls a viewer request once a second while _streamRunning holds and this is the newest poll
     * thread, so a restart leaves one poller. Any exception ends the loop, including a detached
     * fragment whose activity is null.
     */
    private void createStreamThread() {
        _streamThread = new Thread(() -> {
            while (_streamRunning && _streamThread == Thread.currentThread()) {
                Log.d(TAG, "CreateStreamUserId: " + _UserId);
                BaseV3Activity a = (BaseV3Activity)getActivity();
                try {
                    // When the service is not bound, the request is skipped but the loop still
                    // sleeps and tries again a second later.
                    if (a._clientServiceBound)
                        a._clientService.ViewerRequest(_UserId);
                    Thread.sleep(1000);
                } catch(Exception ex){
                    _streamRunning=false;
                }

            }
        });
        // Set before start so the new thread's first check cannot read a false flag and exit at
        // once.
        _streamRunning = true;
        _streamThread.start();
    }

    /**
     * Restores the saved fit for the current orientation; before any fit exists, the origin stays
     * at zero and the scale at startingScaleFactor.
     */
    private void resetImage() {
        mLastTouchX = 0f;
        mLastTouchY = 0f;
        mPosX = 0;
        mPosY = 0;
        scaleFactor = startingScaleFactor;

        focalX = 0;
        focalY = 0;

        if (initialConfig == null)
            return;

        if (useAltConfig) {
            mPosX = alternateConfig.getX();
            mPosY = alternateConfig.getY();
            scaleFactor = alternateConfig.getScale();
        } else {
            mPosX = initialConfig.getX();
            mPosY = initialConfig.getY();
            scaleFactor = initialConfig.getScale();
        }

        refineFocal();
    }

    private boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        if (!scaleGestureDetector.onTouchEvent(ev)) {
            return true;
        }
        final int action = ev.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = ev.getActionIndex();
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer (for dragging)
                mActivePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Find the index of the active pointer and fetch its position
                final int pointerIndex = ev.findPointerIndex(mActivePointerId);
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);

                final float dx = x - mLastTouchX;
                final float dy = y - mLastTouchY;

                // pixel based translation
                mPosX += dx / scaleFactor;
                mPosY += dy / scaleFactor;

                mLastTouchX = x;
                mLastTouchY = y;

                adjustImage();

                break;
            }
            case MotionEvent.ACTION_UP: {
                mActivePointerId = -1;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = -1;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = ev.getActionIndex();
                final int pointerId = ev.getPointerId(pointerIndex);

                if (pointerId == mActivePointerId) {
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
        return true;
    }

    /**
     * Puts the frame into whichever image view the current mode shows.
     */
    public void UpdatedImage(Bitmap _Current) {
       Log.e(TAG, "UpdatedImage Width:" + _Current.getWidth());

        if (_fullscreenMode) {
            fullscreenImgView.setImageBitmap(_Current);
        } else {
            imgView.setImageBitmap(_Current);
        }
    }
    /**
     * Clearing the flag ends the poll loop once its current sleep is over; the service's current
     * viewing target is cleared only while the service is bound.
     */
    public void StopRemoteView() {
        Log.e(TAG, "StopRemoteView");
        _streamRunning = false;
        BaseV3Activity a = (BaseV3Activity)getActivity();
        if (a._clientServiceBound)
            a._clientService.currentViewing = null;
        fragmentView.setVisibility(View.GONE);
    }

    /**
     * Applies the stored fit at once, then computes the fit only on the first entry since the last
     * leaveFullscreenMode.
     */
    public void enterFullscreenMode() {
        _fullscreenMode = true;
        resetImage();
        adjustImage();
        fullscreenTopBar.setVisibility(View.VISIBLE);
        fullscreenImgView.setVisibility(View.VISIBLE);
        imgView.setVisibility(View.GONE);

        if (calculationComplete) {
            return;
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        //get image bounds
        imageBounds = imgView.getDrawable().getBounds();

        Log.d(TAG, "Resize viewOffset " + viewOffset);
        int h = imageContainer.getHeight();
        int w = imageContainer.getWidth();

        // Ratios of container to image size; with a 1080x1500 container and a 1920x1080 image they
        // are 0.5625 and about 1.39, so the fit scale is 0.5625.
        float dx = w * 1.f / imageBounds.width();

        float dy = h * 1.f / imageBounds.height();

        Log.d(TAG, "Resize View: " +  w + "," + h) ;
        Log.d(TAG, "Resize Image: " +  imageBounds.width() + "," + imageBounds.height()) ;
        Log.d(TAG, "Resize Dx/Dy: " +  dx + "," + dy) ;

        //scale to fit the image into the container.
        scaleFactor = Math.min(dx, dy);
        // A small image whose fit scale is above 1 can still be pinched down to 1, but no lower.
        startingScaleFactor = Math.min(1.f, scaleFactor);  //can't zoom out past starting point.

        //align to center.  computed after above.
        mPosX = Math.abs(w - imageBounds.width() * scaleFactor)  / 2.f;
        // For the example above, mPosX is 0 and mPosY is (1500 - 607.5) / 2 = 446.25.
        mPosY = Math.abs(h - imageBounds.height() * scaleFactor) / 2.f;

        initialConfig = new MatrixConfig(mPosX, mPosY, scaleFactor);

        //same fit for the rotated orientation, with width and height swapped.
        int altH = (int)(viewOffset + h);
        int altW = (int)(w - viewOffset);


        dx = altH * 1.f / imageBounds.width();
        dy = altW * 1.f / imageBounds.height();

        // For that example the scale is min(1600/1920, 980/1080), about 0.833, giving altPosX 0
        // and altPosY about 40.
        float altScale = Math.min(dx, dy);
        float altPosX = Math.abs(altH - imageBounds.width() * altScale)  / 2.f;
        float altPosY = Math.abs(altW - imageBounds.height() * altScale) / 2.f;


        alternateConfig = new MatrixConfig(altPosX, altPosY, altScale);

        refineFocal();
        adjustImage();

        calculationComplete = true;
    }

    /**
     * Uses the current offset as the pivot, so scaling starts around the image origin.
     */
    private void refineFocal() {
        focalX = mPosX;
        focalY = mPosY;

    }

    private void leaveFullscreenMode() {
        _fullscreenMode = false;

        fullscreenTopBar.setVisibility(View.GONE);
        fullscreenImgView.setVisibility(View.GONE);
        imgView.setVisibility(View.VISIBLE);


        calculationComplete = false;
        useAltConfig = false;
    }

    /**
     * Scales around the focal point and then translates by the offset times the scale; with scale
     * 2, focal and offset (100,50), that point stays put while scaling and then moves by
     * (200,100).
     */
    private void adjustImage() {
        Matrix matrix = new Matrix();
        matrix.postScale(scaleFactor, scaleFactor, focalX, focalY);
        matrix.postTranslate(mPosX * scaleFactor, mPosY * scaleFactor);
        fullscreenImgView.setImageMatrix(matrix);

        Log.d(TAG, "resize adjust " + scaleFactor + " , " + mPosX + "," + mPosY);
    }

    /**
     * Fixed snapshot of an offset and scale that resetImage can restore.
     */
    class MatrixConfig {

        final float _mPosX;
        final float _mPosY;
        final float _scaleFactor;

        MatrixConfig(float mPosX, float mPosY, float scale) {
            _mPosX = mPosX;
            _mPosY = mPosY;
            _scaleFactor = scale;
        }

        float getX() {
            return _mPosX;
        }

        float getY() {
            return _mPosY;
        }

        float getScale() {
            return _scaleFactor;
        }

    }

    /**
     * Converts the full-screen origin from getFullScreenOrig into an offset for a new pivot: with
     * scale 2, origin 10 and focus 100, the result is (10 + 100) / 2 = 55.
     */
    private float [] calcScaledOrig (float currentFocalX, float currentFocalY) {
        float [] preTransform = getFullScreenOrig();

        //x scalaed = x prescaled + focalx (scaleFactor - 1)
        //preScaled = (x postScaled + focalx - focalx*scalefactor)/scalefactor

        float [] postTransform = new float[2];

        postTransform [0] = (preTransform[0] + currentFocalX * (scaleFactor-1)) / scaleFactor;
        postTransform [1] = (preTransform[1] + currentFocalY * (scaleFactor-1)) / scaleFactor;

        return postTransform;
    }

    private float [] getFullScreenOrig() {

        float [] preTransform = new float[2];
        //fullscreenorig = scaledorig - scaledfocalx*(scalefactor - 1)

        preTransform [0] = mPosX - (focalX - mPosX) * (scaleFactor - 1);
        preTransform [1] = mPosY - (focalY - mPosY)  * (scaleFactor - 1);

        return preTransform;
    }

    //scaledOrigin = full + (scaled - full)*scale
    private float[] calcOrigFromFull(float x, float y) {
        float [] postScale = new float[2];

        postScale[0] = x + (focalX - mPosX) * (scaleFactor - 1);
        postScale[1] = y + (focalY - mPosY) * (scaleFactor - 1); //we define preMoved = postMoved + (scaleFactor-1)* offset

        return postScale;
    }


    //scaledorigin = fullscreenorig + (scaledfocal - fullscreen focal) * scalefactor
    //fullscreenorigin = scaledorigin - scaledfocal*(1-scale)

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stored so that onScale can measure each step against the factor at the start of the
            // pinch.
            initialScaleFactor = detector.getScaleFactor();

            float x = detector.getFocusX();
            float y = detector.getFocusY();

            // Adds the offset left by the previous pinch to this pinch's starting focus.
            float sx = scaleLastX + x;
            float sy = scaleLastY + y;

            // Re-expresses the offset for the new pivot before the focal point moves to the
            // gesture focus.
            float[] preScaledOrig = calcScaledOrig(x, y);
            mPosX = preScaledOrig[0];
            mPosY = preScaledOrig[1];

            focalX = x;
            focalY = y;

            adjustImage();


            initialFocalPoint[0] = sx;
            initialFocalPoint[1] = sy;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous scale event, and dividing by the
            // starting value makes that relative to the start of the pinch.
            scaleFactor *= detector.getScaleFactor() / initialScaleFactor;

            // Don't let the object get too small or too large.
            scaleFactor = Math.max(startingScaleFactor, Math.min(scaleFactor, 4.0f));


            //correct for the horrid difference between view scale and image scale.
            scaleFactor = scaleFactor * fullscreenImgView.getScaleX();


            float x = detector.getFocusX();
            float y = detector.getFocusY();

            focalX = x;
            focalY = y;

            adjustImage();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

            float x = detector.getFocusX();
            float y = detector.getFocusY();
            //delta x
            float dx = initialFocalPoint[0] - x;
            float dy = initialFocalPoint[1] - y;

            scaleLastX = dx;
            scaleLastY = dy;

        }
    }

}
