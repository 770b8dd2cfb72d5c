/*
 * Shows a draggable floating icon in a system overlay window that starts or stops screen capture
 * when tapped. The constructor inflates the share_head layout into a FrameLayout and adds it to
 * the WindowManager right away, so the icon appears as soon as the object exists; the
 * SharingHeadLayer view itself is never attached. A touch listener on the icon moves the window
 * during drags. On a release that was not a drag, it flips _toogleSharing, asks the client
 * service's screen capture to start or stop, and swaps the bitmap. destroy takes the window down.
 */
package com.intel.unite.unite3.Libs.ScreenSharingHead;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.intel.unite.R;
import com.intel.unite.unite3.BaseV3Activity;
import com.intel.unite.unite3.Libs.ClientV3Service;

public class SharingHeadLayer extends View {
    private final Context mContext;
    private WindowManager mWindowManager;
    private final ClientV3Service _clientService;
    /**
     * Holds the same LayoutParams object that the touch listener changes, so it tracks the
     * overlay's current position.
     */
    private WindowManager.LayoutParams _Params;
    private final FrameLayout mFrameLayout;
    private ImageView _headImage;
    /**
     * Local record of whether capture is running. It is seeded from the service at creation and
     * afterwards changed only by taps here; it is not read from the service again.
     */
    private boolean _toogleSharing = false;
    /**
     * Set during a drag once the finger has travelled MIN_SWIPE_DISTANCE pixels, then read and
     * reset on release.
     */
    private boolean _move = false;
    /**
     * Pixel threshold on either axis. A release after moving 299 px counts as a tap, and one after
     * 300 px counts as a drag.
     */
    private static final int MIN_SWIPE_DISTANCE = 300;

    public BaseV3Activity _lobbyActivity;

    public SharingHeadLayer(Context context, ClientV3Service clientService) {
        super(context);
        mContext = context;
        _clientService = clientService;
        mFrameLayout = new FrameLayout(context);
        addToWindowManager();
    }

    private void addToWindowManager()
    {
        // TYPE_SYSTEM_ALERT puts the icon above other apps. FLAG_NOT_TOUCH_MODAL lets touches
        // outside the small wrap-content window reach whatever is behind it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.LEFT;

        _Params = params;

        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(mFrameLayout, params);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.share_head, mFrameLayout);

        ImageView touchView = (ImageView) mFrameLayout.findViewById(R.id.headView);
        _headImage = (ImageView) mFrameLayout.findViewById(R.id.headView);
        // The client service may not be bound yet when the layer is created
        _toogleSharing  = _clientService != null && _clientService._isSharing;
        ToggleHeadBitmap(_toogleSharing);

        touchView.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private int initialTouchX;
            private int initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen coordinates are used because the view moves with the window while
                // dragging, so view-relative coordinates would shift under the finger.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Down records both the window position and the finger position. Each move
                        // then adds the finger's total displacement to that record. For example, a
                        // window at (10, 40) with the finger going from (100, 200) to (160, 230)
                        // ends up at (70, 70).
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = x;
                        initialTouchY = y;
                        return true;
                    case MotionEvent.ACTION_UP:
                        ToggleHeadBitmap(_toogleSharing);
                        // A release without a drag is a tap. When not sharing, it asks the screen
                        // capture to start through SetOnActivityResultCall; otherwise it stops
                        // capturing. The flag and icon flip whether or not the service is present.
                        if (_move == false) {
                            if (_toogleSharing == false) {
                                if (_clientService != null) {
                                    _clientService._screenCapture.SetOnActivityResultCall();
                                } else {
                                    Log.d("ContentValues", "Binding did not happen in time to start image capture");
                                }
                                _toogleSharing = true;
                            } else {
                                if (_clientService != null) {
                                    _clientService._screenCapture.StopCapturing();
                                } else {
                                    Log.d("ContentValues", "Binding did not happen in time to start image capture");
                                }
                                _toogleSharing = false;
                            }
                            ToggleHeadBitmap(_toogleSharing);
                        }
                        // Reset so the next gesture starts out as a tap.
                        _move = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        params.x = initialX + (x - initialTouchX);
                        params.y = initialY + (y - initialTouchY);
                        if ((Math.abs(x - initialTouchX) >= MIN_SWIPE_DISTANCE) || (Math.abs(y - initialTouchY) >= MIN_SWIPE_DISTANCE)) {
                            _move = true;
                        }
                        // The changed x and y only take effect on screen after updateViewLayout.
                        mWindowManager.updateViewLayout(mFrameLayout, params);
                        return true;
                default:
                        return false;
                    }
            }
        });
    }

    /**
     * Removes the overlay window. The service drops its reference afterwards and builds a new
     * layer instead of reusing this one.
     */
    public void destroy()
    {
        mWindowManager.removeView(mFrameLayout);
    }

    /**
     * true shows the stop-sharing icon and false the share icon. A decoding failure is only
     * logged, which leaves the previous image in place.
     */
    private void ToggleHeadBitmap(boolean shareStatus) {
        try {
            if (shareStatus) {
                _headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.stopsharescreenicon));
            } else {
                _headImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.sharescreenicon));
            }
        } catch (Exception ex) {
            Log.i("Problem toogle image", ex.toString());
        }
    }

}
