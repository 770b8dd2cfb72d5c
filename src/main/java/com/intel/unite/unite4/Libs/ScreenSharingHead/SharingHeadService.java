/*
 * Runs as a started Android service that shows a draggable overlay icon and binds to
 * ClientV4Service to read the presenting state. onStartCommand binds the client service and adds
 * the overlay once. onServiceConnected then sets the icon. A tap that did not turn into a drag
 * fires a start or stop sharing request event and flips the icon at once. onDestroy removes the
 * overlay and unbinds. Touch handling, the bind flag and the client reference are all shared
 * through fields of this one service instance.
 */
package com.intel.unite.unite4.Libs.ScreenSharingHead;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.R;
import com.intel.unite.unite4.Events.OnStartDesktopSharingRequestEventArgs;
import com.intel.unite.unite4.Events.OnStopDesktopSharingRequestEventArgs;
import com.intel.unite.unite4.Libs.ClientV4Service;
import com.intel.unite.unite4.Utils.Log;

/**
 * Floating "sharing head" shown over other apps while a session runs. A tap asks the session to
 * start or stop presenting, through the same desktop-sharing request events the hub uses; the
 * head can be dragged around. Needs the overlay permission (ScreenSharePermissionChecker).
 */
public class SharingHeadService extends Service {
    private static final String TAG = "SharingHeadService";
    /**
     * Raw pixels. The head follows every move, but only a drag of at least this much on either
     * axis suppresses the tap; for example, a 120 px drag moves the head and still toggles sharing
     * on release.
     */
    private static final int MIN_SWIPE_DISTANCE = 300;

    private WindowManager mWindowManager;
    private FrameLayout mHeadLayout;
    private ImageView _headImage;
    /**
     * Set during ACTION_MOVE and read and cleared on ACTION_UP, so each gesture starts as a
     * possible tap.
     */
    private boolean _move = false;
    private ClientV4Service _clientService;
    /**
     * Holds the bindService result so that each start binds at most once and onDestroy unbinds
     * only what was bound.
     */
    private boolean _clientServiceBound = false;

    /**
     * The cast assumes the binder is ClientV4Service's local binder, so the client service must
     * run in this process.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ClientV4Service.LocalBinder binder = (ClientV4Service.LocalBinder) service;
            _clientService = binder.getService();
            _clientServiceBound = true;
            // Refreshes the icon now that the presenting state can be read; before this,
            // isPresenting reports false.
            toggleHeadBitmap();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "Client Service Disconnected");
            // The bound flag stays true: Android keeps the binding and reconnects later, and
            // onDestroy must still unbind.
            _clientService = null;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can run many times; these guards stop a second bind or a second overlay.
        if (!_clientServiceBound) {
            _clientServiceBound = bindService(new Intent(this, ClientV4Service.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        if (mHeadLayout == null) {
            try {
                // mHeadLayout is assigned before addView, so a failure such as a missing overlay
                // permission would leave it set; resetting it lets a later start retry.
                initHeadLayer();
            } catch (Exception ex) {
                Log.i(TAG, "sharing head: " + ex.toString());
                mHeadLayout = null;
            }
        }
        // If the system kills the service, it restarts it with a null intent; the intent is not
        // read, so that is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound to; returning null refuses bind requests.
        return null;
    }

    @Override
    public void onDestroy() {
        if (mHeadLayout != null) {
            mWindowManager.removeView(mHeadLayout);
            mHeadLayout = null;
        }
        if (_clientServiceBound) {
            unbindService(mConnection);
            _clientServiceBound = false;
        }
        super.onDestroy();
    }

    private boolean isPresenting() {
        return _clientService != null && _clientService.isPresenting();
    }

    private void initHeadLayer() {
        // Android O and later require TYPE_APPLICATION_OVERLAY for windows over other apps. Not
        // focusable, so key input stays with the app below; not touch modal, so touches outside
        // the head pass through.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With left gravity, params.x is the offset from the left edge, which the drag code
        // updates.
        params.gravity = Gravity.LEFT;

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mHeadLayout = new FrameLayout(this);
        LayoutInflater.from(this).inflate(R.layout.share_head, mHeadLayout);
        _headImage = (ImageView) mHeadLayout.findViewById(R.id.headView);
        // The view must be attached before updateViewLayout is called during drags.
        mWindowManager.addView(mHeadLayout, params);
        toggleHeadBitmap();

        _headImage.setOnTouchListener(new View.OnTouchListener() {
            private int initialX;
            private int initialY;
            private int initialTouchX;
            private int initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Screen coordinates are used, so the finger delta is unaffected by the head
                // moving under the finger.
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = x;
                        initialTouchY = y;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // New position = start + finger delta: head at x 0, touch at 50, finger
                        // now at 170 gives x 120.
                        params.x = initialX + (x - initialTouchX);
                        params.y = initialY + (y - initialTouchY);
                        if (Math.abs(x - initialTouchX) >= MIN_SWIPE_DISTANCE || Math.abs(y - initialTouchY) >= MIN_SWIPE_DISTANCE) {
                            _move = true;
                        }
                        mWindowManager.updateViewLayout(mHeadLayout, params);
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (!_move) {
                            toggleSharing();
                        }
                        _move = false;
                        return true;
                    default:
                        // Other actions, such as cancel, are not consumed.
                        return false;
                }
            }
        });
    }

    private void toggleSharing() {
        // A tap before the binding completes is ignored rather than guessing the state.
        if (_clientService == null) {
            Log.d(TAG, "Binding did not happen in time to toggle sharing");
            return;
        }
        boolean presenting = isPresenting();
        if (presenting) {
            EventManager.FireEvent(EventsDefinitions.OnStopDesktopSharingRequest, new OnStopDesktopSharingRequestEventArgs());
        } else {
            EventManager.FireEvent(EventsDefinitions.OnStartDesktopSharingRequest, new OnStartDesktopSharingRequestEventArgs());
        }
        // The presentation state changes asynchronously; the icon shows the state being asked for.
        _headImage.setImageResource(presenting ? R.drawable.sharescreenicon : R.drawable.stopsharescreenicon);
    }

    private void toggleHeadBitmap() {
        if (_headImage != null) {
            // Shows the stop icon while presenting and the share icon otherwise, including while
            // unbound.
            _headImage.setImageResource(isPresenting() ? R.drawable.stopsharescreenicon : R.drawable.sharescreenicon);
        }
    }
}
