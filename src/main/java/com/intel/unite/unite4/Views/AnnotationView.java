/*
 * Lets the user draw strokes over a displayed image and turns each finished stroke into a
 * ScreenSharingAnnotation whose points are fractions of the image size. onTouchEvent builds the
 * stroke in drawPath and drawPoints. On release, translatePoints converts the pixel points, the
 * annotation joins pastAnnotations and an OnAnnotationFinished event is fired. onDraw paints each
 * unexpired past annotation plus the live stroke, and updateLayers prunes expired ones. mutex is
 * held while onDraw iterates pastAnnotations and while entries are added or removed. onSizeChanged
 * must first run with a non-zero size, since the release step uses drawCanvas.
 */
package com.intel.unite.unite4.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.intel.unite.Events.EventManager;
import com.intel.unite.Events.EventsDefinitions;
import com.intel.unite.unite4.Events.OnAnnotationFinishedEventArgs;
import com.intel.unite.unite4.Libs.Models.RatioPoint;
import com.intel.unite.unite4.Libs.Models.ScreenSharingAnnotation;
import com.intel.unite.unite4.Utils.Log;

import java.util.ArrayList;
import java.util.List;

/***
 * AnnotationView is the canvas that makes an image editable.
 * It captures the touch events on that image, and draws them into the drawPath which is visible.
 */
public class AnnotationView extends AppCompatImageView {

    /**
     * Pixel coordinates of the current stroke, recreated on each ACTION_DOWN; ACTION_MOVE and
     * ACTION_UP expect it to exist already.
     */
    private List<Point> drawPoints;
    private Bitmap canvasBitmap;
    private Canvas drawCanvas;
    private Path drawPath;
    private Paint drawPaint;
    private Paint canvasPaint;
    private Path tempPath;

    /**
     * Finished strokes still kept; onDraw skips expired ones and updateLayers removes them.
     */
    private final List<ScreenSharingAnnotation> pastAnnotations = new ArrayList<>();
    private final Object mutex = new Object();
    /**
     * Inverse of the matrix given to setLocalMatrix; when set, touch points are mapped through it
     * before being turned into ratios.
     */
    private Matrix localMatrix = null;
    /**
     * Set by setImageSize; if either is non-zero these replace the margin-derived region as the
     * divisors for ratios.
     */
    private int imgWidth, imgHeight;
    public float xMargin = 0.0f;
    public float yMargin = 0.0f;
    private float xPos = 0;
    private float yPos = 0;
    private float scaleFactor = 1.0f;
    /**
     * Holds the first zoom factor other than 1.0 passed to setTranslationAndScaleFactor; only
     * logged in translatePoints.
     */
    private float backupScaleFactor = 1.0f;

    public AnnotationView(Context context) {
        super(context);
        init(null, 0);
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Also gives tempPath a fresh Path, the scratch path that onDraw hands to each annotation.
     */
    public void setImageSize(int imgWidth, int imgHeight) {
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
        tempPath = new Path();
    }

    /**
     * Each call builds a new paint, so finished annotations keep their own color when setColor
     * later changes drawPaint.
     */
    private Paint getNewDrawPaint() {
        Paint drawPaint = new Paint();
        drawPaint.setAntiAlias(true);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setStrokeWidth(10);
        return drawPaint;
    }

    private void init(AttributeSet attrs, int defStyle) {
        drawPath = new Path();

        drawPaint = getNewDrawPaint();


        canvasPaint = new Paint(Paint.DITHER_FLAG);
    }

    public void setColor(int color) {
        drawPaint.setColor(color);
    }

    /**
     * Recreates the backing bitmap and drawCanvas at the new size; strokes drawn on the old bitmap
     * are not carried over.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Bitmap.createBitmap rejects a zero width or height, so zero sizes keep the previous
        // canvas.
        if (w == 0 || h == 0)
            return;
        canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawCanvas = new Canvas(canvasBitmap);
    }

    /**
     * A null m keeps the previous matrix; a non-invertible m leaves localMatrix as identity,
     * because Matrix.invert then leaves its argument untouched.
     */
    public void setLocalMatrix(Matrix m) {
        if (m != null) {
            localMatrix = new Matrix();
            m.invert(localMatrix);
        }
    }

    /**
     * The superclass draws the image first, then the past annotations, then the live stroke on
     * top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (mutex){
            for (ScreenSharingAnnotation annotation : pastAnnotations) {
                if (!annotation.isExpired()) {
                    if(tempPath==null) tempPath = new Path();
                    annotation.draw(canvas, tempPath, true);
                }
            }
        }
        canvas.drawPath(drawPath, drawPaint);
    }

    /**
     * backupScaleFactor is captured on the first call whose zoom is not 1.0; a 1.0 zoom leaves it
     * at 1.0, so the next call tries again.
     */
    public void setTranslationAndScaleFactor(float zoomFactor, float translationX, float translationY) {
        if (backupScaleFactor == 1.0f) {
            backupScaleFactor = zoomFactor;
        }
        scaleFactor = zoomFactor;
        xPos = translationX;
        yPos = translationY;
    }

    /**
     * Fills annotation.Points with RatioPoints, dividing each coordinate by the drawable width or
     * height, and keeps the raw pixels in BarePoints. Points whose ratio exceeds 1 on either axis
     * are dropped. Without a matrix, x=600 with xMargin=100 and imgWidth=1000 gives (600-50)/1000
     * = 0.55, while x=1100 gives 1.05 and is dropped.
     */
    private void translatePoints(List<Point> bareDrawPoints, ScreenSharingAnnotation annotation) {
        float[] dst = new float[drawPoints.size() * 2];
        // Region as left, top, right, bottom: the canvas inset by half the margin per side, e.g. a
        // 1100-pixel-wide canvas with xMargin 100 spans 50 to 1050.
        float[] minRegionForDrawing = {xMargin / 2 + 0,
                yMargin / 2 + 0,
                drawCanvas.getWidth() - xMargin / 2,
                drawCanvas.getHeight() - yMargin / 2};

        for (int i = 0; i < bareDrawPoints.size() * 2; i += 2) {
            dst[i] = bareDrawPoints.get(i / 2).x;
            dst[i + 1] = bareDrawPoints.get(i / 2).y;
        }
        Log.d("AnnotationView", "Before: Bounds are (" + minRegionForDrawing[0] + ", " + minRegionForDrawing[1] + "), (" + minRegionForDrawing[2] + ", " + minRegionForDrawing[3] + ")");
        Log.d("AnnotationView", "Before: So width is " + (minRegionForDrawing[2] - minRegionForDrawing[0]) + " and height is " + (minRegionForDrawing[3] - minRegionForDrawing[1]));
        Log.d("AnnotationView", "xMargin=" + xMargin + ", yMargin=" + yMargin + ", scaleFactor=" + scaleFactor);
        Log.d("AnnotationView", "Before: Point 0: (" + dst[0] + ", " + dst[1] + ")");

        // Maps both the stroke and the region corners into image space; the ratios below then use
        // the mapped coordinates without subtracting margins.
        if (localMatrix != null) {
            minRegionForDrawing[2] = drawCanvas.getWidth() - xMargin / 2;
            minRegionForDrawing[3] = drawCanvas.getHeight() - yMargin / 2;
            localMatrix.mapPoints(dst);
            localMatrix.mapPoints(minRegionForDrawing);
        }
        Log.d("AnnotationView", "After: Point 0: (" + dst[0] + ", " + dst[1] + ")");
        Log.d("AnnotationView", "After: Bounds are (" + minRegionForDrawing[0] + ", " + minRegionForDrawing[1] + "), (" + minRegionForDrawing[2] + ", " + minRegionForDrawing[3] + ")");
        Log.d("AnnotationView", "After: So width is " + (minRegionForDrawing[2] - minRegionForDrawing[0]) + " and height is " + (minRegionForDrawing[3] - minRegionForDrawing[1]));
        Log.d("AnnotationView", "xMargin=" + xMargin + ", yMargin=" + yMargin + ", scaleFactor=" + scaleFactor);

        final float relativeWidth;
        final float relativeHeight;
        annotation.Points = new ArrayList<>();
        annotation.BarePoints = bareDrawPoints;

        Log.d("AnnotationView", "Diff between original and new scale factors: " + (scaleFactor - backupScaleFactor));

        relativeWidth = minRegionForDrawing[2] - minRegionForDrawing[0];
        relativeHeight = minRegionForDrawing[3] - minRegionForDrawing[1];

        float width, height;
        // The image size is used when either dimension is set; with both zero, the region size is
        // used, e.g. 1050-50 = 1000 wide.
        if (imgHeight != 0 || imgWidth != 0) {
            width = imgWidth;
            height = imgHeight;
        } else {
            width = relativeWidth;
            height = relativeHeight;
        }
        Log.d("AnnotationView", "width after fix: " + width + ", height after fix: " + height + ", first point: (" + dst[0] + ", " + dst[1] + ")");
        Log.d("AnnotationView", "to compare, the image is " + imgWidth + " x " + imgHeight);

        for (int i = 0; i < bareDrawPoints.size() * 2; i += 2) {
            if (localMatrix != null) {

                if (dst[i] / width > 1) {
                    continue;
                }
                if (dst[i + 1] / height > 1) {
                    continue;
                }

                annotation.Points.add(new RatioPoint(dst[i] / width, dst[i + 1] / height));
            } else {
                // Without a matrix, the left and top half margins are subtracted so that ratios
                // start at the image edge.
                if (((dst[i] - xMargin / 2) ) / width > 1) {
                    continue;
                }
                if (((dst[i + 1] - yMargin / 2)) / height > 1) {
                    continue;
                }

                annotation.Points.add(new RatioPoint(((dst[i] - xMargin / 2) ) / width, ((dst[i + 1] - yMargin / 2)) / height));
            }
            Log.d("AnnotationView", "Scaled y margin: " + (yMargin * scaleFactor));
        }
    }

    /**
     * Calls performClick on every event, consumes down, move and up events, and requests a redraw
     * after each.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        performClick();
        // detect user touch
        float touchX = event.getX();
        float touchY = event.getY();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                drawPath.moveTo(touchX, touchY);
                drawPoints = new ArrayList<>();
                drawPoints.add(new Point((int)touchX, (int)touchY));
                break;
            case MotionEvent.ACTION_MOVE:
                drawPath.lineTo(touchX, touchY);
                drawPoints.add(new Point((int)touchX, (int)touchY));

                break;
            case MotionEvent.ACTION_UP:
                // Commits the stroke to the off-screen bitmap and clears the live path, so from
                // then on the stroke is shown through pastAnnotations.
                drawCanvas.drawPath(drawPath, drawPaint);
                drawPath.reset();
                ScreenSharingAnnotation newAnnotation = new ScreenSharingAnnotation();
                // A fresh paint copying only the current color, so the annotation's look no longer
                // follows drawPaint.
                newAnnotation.DrawPaint = getNewDrawPaint();
                newAnnotation.DrawPaint.setColor(drawPaint.getColor());
                translatePoints(drawPoints, newAnnotation);
                synchronized (mutex) {
                    pastAnnotations.add(newAnnotation);
                }
                EventManager.FireEvent(EventsDefinitions.OnAnnotationFinished,
                        new OnAnnotationFinishedEventArgs(newAnnotation)); // notify that an annotation has been finished
                break;
            // Other actions, such as cancel or secondary-pointer events, return false without
            // touching drawPath or drawPoints.
            default:
                return false;
        }
        invalidate(); // invalidate = UI redraw
        return true;
    }

    /**
     * Returns false only when nothing is stored, and true otherwise, even if nothing expired.
     */
    public boolean updateLayers() {

        if (pastAnnotations.size() == 0) {
            return false; // no need to redraw
        }

        // Expired entries are collected first and removed afterwards, since removing while
        // iterating the list would throw ConcurrentModificationException.
        List<ScreenSharingAnnotation> expiredAnnotations = new ArrayList<>();
        for (ScreenSharingAnnotation annotation : pastAnnotations) {
            if (annotation.isExpired()) {
                expiredAnnotations.add(annotation);
            }
        }

        synchronized (mutex) {
            for (ScreenSharingAnnotation annotation : expiredAnnotations) {
                pastAnnotations.remove(annotation);
            }
        }
        return true;
    }
}
