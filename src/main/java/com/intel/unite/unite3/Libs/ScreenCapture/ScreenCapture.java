/*
 * Mirrors the device screen into the client service through Android's MediaProjection. The caller
 * gets the projection manager with InitScreenCapture, opens the system consent screen with
 * SetOnActivityResultCall, and forwards the activity result to OnActivityResult. OnActivityResult
 * builds an ImageReader-backed virtual display sized to the default display, hands its frames to
 * NewImageListener and calls ViewerStart. StartLoop should run first so that _Handler, a looper
 * thread, exists: display, reader, projection-stop and teardown work go through it. A display
 * rotation rebuilds the virtual display at the new size, and a stopped projection, whether stopped
 * by StopCapturing or by the system, ends in forceStop, which releases everything and calls
 * ViewerStop.
 */
package com.intel.unite.unite3.Libs.ScreenCapture;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.OrientationEventListener;

import com.intel.unite.unite3.ActiveSessionActivity;
import com.intel.unite.unite3.BaseV3Activity;

public class ScreenCapture  {

    private final String TAG = ScreenCapture.class.getCanonicalName();

    private static final String SCREENCAP_NAME = "screencap";
    private static final int VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY |
            DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC;
    /**
     * Ties the consent request in SetOnActivityResultCall to the check in OnActivityResult.
     */
    private static final int REQUEST_CODE = 100;

    private MediaProjectionManager _projectionManager;

    private MediaProjection _mediaProjection;

    private ImageReader _imageReader;
    /**
     * Set asynchronously by the thread StartLoop starts; used for display, reader, projection-stop
     * and teardown callbacks.
     */
    private Handler _Handler;
    private Display _Display;
    private VirtualDisplay _virtualDisplay;
    private int _Density;
    private int _Width;
    private int _Height;
    /**
     * Last seen display rotation; it starts at 0, and OrientationChangeCallback compares against
     * it so it rebuilds only on a real change.
     */
    private int _Rotation;
    private OrientationChangeCallback _OrientationChangeCallback;
    private DisplayMetrics _displayMetrics;
    private BaseV3Activity _Activity;
    private NewImageListener _imageListener;

    public ScreenCapture(BaseV3Activity Activity)
    {
        _Activity = Activity;
    }

    public void setActivity(BaseV3Activity activity)
    {
        this._Activity = activity;
    }

    public void InitScreenCapture()
    {
        // Must run before OnActivityResult, which uses _projectionManager to get the projection.
        _projectionManager = (MediaProjectionManager) _Activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);;
    }

    public void SetOnActivityResultCall()
    {
        MediaProjectionManager mManager =
                (MediaProjectionManager) _Activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Opens the system screen-capture consent dialog; the activity has to pass its result on
        // to OnActivityResult.
        Intent intent = mManager.createScreenCaptureIntent();
        _Activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_CODE)
        {
            Log.d(TAG, "Passed along resultCode " + resultCode);
            Log.d(TAG, "Passed along intent " + data);

            // Yields null when the user did not grant capture; the else branch handles that case.
            _mediaProjection = _projectionManager.getMediaProjection(resultCode, data);

            if (_mediaProjection != null)
            {
                _displayMetrics = _Activity.getResources().getDisplayMetrics();
                _Density = _displayMetrics.densityDpi;
                _Display = _Activity.getWindowManager().getDefaultDisplay();

                Point size = new Point();
                _Display.getSize(size);
                _Width = size.x;
                _Height = size.y;

                _imageListener = new NewImageListener(_Width, _Height, _Activity._clientService);
                // RGBA_8888 matches the four-byte ARGB_8888 copy in NewImageListener.toBitmap, and
                // at most two frames are held at once.
                _imageReader = ImageReader.newInstance(_Width, _Height, PixelFormat.RGBA_8888, 2);
                _virtualDisplay = _mediaProjection.createVirtualDisplay(SCREENCAP_NAME, _Width, _Height,
                        _Density, VIRTUAL_DISPLAY_FLAGS, _imageReader.getSurface(), null, _Handler);
                _imageReader.setOnImageAvailableListener(_imageListener, _Handler);

                // register orientation change callback
                _OrientationChangeCallback = new OrientationChangeCallback(_Activity);
                if (_OrientationChangeCallback.canDetectOrientation()) {
                    _OrientationChangeCallback.enable();
                }

                // register media projection stop callback
                _mediaProjection.registerCallback(new MediaProjectionStopCallback(), _Handler);

                // Reports the capture size to the client service once the display and reader are
                // in place.
                _Activity._clientService.ViewerStart(_Width, _Height);
                if (_Activity instanceof ActiveSessionActivity) {
                    ((ActiveSessionActivity) _Activity).updatePresentButtonToStop();
                }
            }
            else
            {
                Log.d(TAG, "Media Projection was null!!");
            }
        }
        else
        {
            Log.d(TAG, "Expected 100 but got  " + resultCode);
        }

    }

    public void Start()
    {
    }

    /**
     * Rebuilds capture at the display's current size, reusing the existing projection; the caller
     * releases the old display and detaches the old reader first. The old orientation listener is
     * disabled before it is replaced, so only one stays enabled.
     */
    private void CreateVirtualDisplay() {

        // get width and height
        _displayMetrics = _Activity.getResources().getDisplayMetrics();
        _Density = _displayMetrics.densityDpi;
        _Display = _Activity.getWindowManager().getDefaultDisplay();

        Point size = new Point();
        _Display.getSize(size);
        _Width = size.x;
        _Height = size.y;

        _imageListener = new NewImageListener(_Width, _Height, _Activity._clientService);
        _imageReader = ImageReader.newInstance(_Width, _Height, PixelFormat.RGBA_8888, 2);
        _virtualDisplay = _mediaProjection.createVirtualDisplay(SCREENCAP_NAME, _Width, _Height,
                _Density, VIRTUAL_DISPLAY_FLAGS, _imageReader.getSurface(), null, _Handler);
        _imageReader.setOnImageAvailableListener(_imageListener, _Handler);

        // register orientation change callback
        if (_OrientationChangeCallback != null) _OrientationChangeCallback.disable();
        _OrientationChangeCallback = new OrientationChangeCallback(_Activity);
        if (_OrientationChangeCallback.canDetectOrientation()) {
            _OrientationChangeCallback.enable();
        }
    }

    public void StartLoop()
    {
        // The thread gets its own Looper so that _Handler can queue work on it; Looper.loop blocks
        // there, keeping the thread alive.
        new Thread() {
            @Override public void run() {
                Looper.prepare();
                _Handler = new Handler();
                Looper.loop();
            }
        }.start();
    }

    public void StopCapturing()
    {
        // Runs on the handler thread. A successful stop fires MediaProjectionStopCallback, which
        // calls forceStop; if stop throws, forceStop is called directly. Requires StartLoop to
        // have set _Handler.
        _Handler.post(() ->
            {
                if(_mediaProjection != null)
                {
                    try {
                        _mediaProjection.stop();
                    }catch(Exception ex)
                    {
                        Log.d(TAG, "Media Projection Exception " + ex.getStackTrace());
                        forceStop();
                    }
                }
            }
        );
    }

    public boolean isPresenting() {
        // True from capture setup until forceStop clears _imageListener.
        return _imageListener != null;
    }

    private void forceStop() {
        Log.v("ScreenCapture", "stopping projection.");
        _Handler.post(() -> {
            if (_virtualDisplay != null) _virtualDisplay.release();
            if (_imageReader != null) {
                // The listener is detached before close so that no frame is delivered to a closed
                // reader.
                _imageReader.setOnImageAvailableListener(null, null);
                _imageReader.close();
                // Clearing the listener makes isPresenting return false.
                _imageListener = null;
            }
            if (_OrientationChangeCallback != null) _OrientationChangeCallback.disable();

            if(_Activity._clientService != null)
            {
                Log.d(TAG, "Stop presenting");
                _Activity._clientService.ViewerStop();
            }

        });
    }

    private class MediaProjectionStopCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            ScreenCapture.this.forceStop();
            // Unregistered so this callback cannot fire again for the same projection.
            _mediaProjection.unregisterCallback(MediaProjectionStopCallback.this);
        }
    }

    private class OrientationChangeCallback extends OrientationEventListener {

        OrientationChangeCallback (Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            synchronized (this) {
                final int rotation = _Display.getRotation();
                if (rotation != _Rotation) {
                    _Rotation = rotation;
                    try {
                        // clean up
                        if(_virtualDisplay != null) _virtualDisplay.release();
                        if(_imageReader != null) {
                            _imageReader.setOnImageAvailableListener(null, null);
                            final ImageReader oldReader = _imageReader;
                            // Closing is queued on _Handler, the thread that delivers this
                            // reader's frames, instead of being done here.
                            _Handler.post(oldReader::close);
                        }

                        // re-create virtual display depending on device width / height
                        CreateVirtualDisplay();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

}
