package com.intel.unite.unite4.Libs.ScreenCapture;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.Image;
import android.media.ImageReader;

import com.intel.unite.unite4.Libs.ClientV4Service;
import com.intel.unite.unite4.Libs.Models.ScreenSharingAnnotation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Turns each captured frame into a Bitmap, draws the received annotation strokes on it and passes
 * it to the client service. The last clean frame is kept for previews and redraws. In WebRTC mode
 * no reader feeds it; AnnotationVideoProcessor only uses the figure methods.
 */
public class NewImageListener implements ImageReader.OnImageAvailableListener {

    private final int _Width;
    private int _Height;

    private final ClientV4Service _clientService;
    // Strokes from the hub; guarded by itself, as frames, redraws and new strokes come from different threads.
    private final List<ScreenSharingAnnotation> _figures = new ArrayList<>();
    private final Path _path = new Path();
    private Bitmap _lastImage;

    public NewImageListener(int width, int height, ClientV4Service clientService)
    {
        _Width = width;
        _Height = height;
        _clientService = clientService;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Bitmap bitmap = null;
        try {
            // acquireLatestImage drops older queued frames; closing the image frees its slot.
            try (Image image = reader.acquireLatestImage()) {
                if (image != null) {
                    bitmap = com.intel.unite.unite3.Libs.ScreenCapture.NewImageListener.toBitmap(image, _Width, _Height);

                    synchronized (this) {
                        if (_lastImage != null) {
                            _lastImage.recycle();
                        }
                        _lastImage = bitmap;
                        send(bitmap);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // Sends the frame with the live strokes drawn on a copy, so the kept frame stays clean.
    private void send(Bitmap frame) {
        Bitmap out = frame;
        if (hasFigures()) {
            out = frame.copy(Bitmap.Config.ARGB_8888, true);
            redrawAllFigures(out);
        }
        // ShareScreen is done with the bitmap when it returns.
        _clientService.ShareScreen(out);
        if (out != frame) {
            out.recycle();
        }
    }

    /**
     * Sends the last frame again, e.g. after the virtual display was rebuilt or while strokes fade
     * on a static screen.
     */
    public synchronized void redrawLast() {
        if (_lastImage != null && !_lastImage.isRecycled()) {
            send(_lastImage);
        }
    }

    /**
     * Returns a copy of the last frame, or null before the first one; the caller owns the copy.
     */
    public synchronized Bitmap getPreviewImage() {
        return _lastImage == null ? null : _lastImage.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Strokes from the hub carry only colour and thickness, so each gets its own paint here.
     */
    public void addOverlay(ScreenSharingAnnotation annotation) {
        if (annotation.Points == null) return;
        if (annotation.DrawPaint == null) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor((int) annotation.Color);
            paint.setStrokeWidth(annotation.getThickness());
            annotation.DrawPaint = paint;
        }
        synchronized (_figures) {
            _figures.add(annotation);
        }
    }

    public boolean hasFigures() {
        synchronized (_figures) {
            for (ScreenSharingAnnotation annotation : _figures) {
                if (!annotation.isExpired()) return true;
            }
            return false;
        }
    }

    /**
     * Draws every live stroke, scaled from its ratio points, onto the mutable bitmap and drops the
     * faded ones.
     */
    public void redrawAllFigures(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        synchronized (_figures) {
            Iterator<ScreenSharingAnnotation> it = _figures.iterator();
            while (it.hasNext()) {
                ScreenSharingAnnotation annotation = it.next();
                if (annotation.isExpired()) {
                    it.remove();
                } else {
                    annotation.draw(canvas, _path);
                }
            }
        }
    }
}
