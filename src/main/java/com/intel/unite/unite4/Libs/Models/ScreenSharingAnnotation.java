package com.intel.unite.unite4.Libs.Models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.Date;
import java.util.List;

public class ScreenSharingAnnotation {
    private static final double FADE_TIME = 5000.0; // milliseconds

    public int Thickness = 10;
    public List<RatioPoint> Points;

    public List<Point> BarePoints;
    public Date Added = new Date();

    public long Color;
    public Paint DrawPaint;

    public List<RatioPoint> getPoints() {
        return this.Points;
    }

    public int getThickness() {
        return this.Thickness;
    }

    public Paint getDrawPaint() { return this.DrawPaint; }

    // Alpha fades linearly from 255 to 0 over FADE_TIME since the annotation was added
    private int getFadeTransparency() {
        // Example: 2500 ms after Added gives (1 - 0.5) * 255 = 127. From 5000 ms on, min() clamps
        // the result to 0.
        int fadeTransparency = (int) ((1.0 - Math.min(1.0, (new Date().getTime() - this.Added.getTime()) / FADE_TIME)) * 255.0);
        return fadeTransparency;
    }

    public double getFadeTime() {
        return FADE_TIME;
    }

    public void draw(Canvas canvas, Path path) {
        draw(canvas, path, false);
    }

    public void draw(Canvas canvas, Path path, boolean forVNCDisplay) {

        // Calculate the opacity
        int opacity = getFadeTransparency();
        // Alpha is applied even when nothing is drawn. Points and DrawPaint must be non-null.
        this.DrawPaint.setAlpha(opacity);

        // If we have no points, skip drawing
        if (this.Points.size() == 0)
            return;

        // The emptiness test above checks Points only, so in this branch BarePoints needs at least
        // one entry whenever Points is non-empty.
        if (forVNCDisplay) {
            // Use the absolute bare points as given
            path.moveTo(this.BarePoints.get(0).x, this.BarePoints.get(0).y);
            for (int i = 1; i < this.BarePoints.size(); i++) {
                path.lineTo(this.BarePoints.get(i).x, this.BarePoints.get(i).y);
            }

        } else {
            // Otherwise draw using ratio points scaled to the canvas size
            path.moveTo(canvas.getWidth() * this.Points.get(0).x, canvas.getHeight() * this.Points.get(0).y);
            for (int i = 1; i < this.Points.size(); i++) {
                path.lineTo(canvas.getWidth() * this.Points.get(i).x, canvas.getHeight() * this.Points.get(i).y);
            }
        }

        canvas.drawPath(path, this.DrawPaint);
        // The caller's Path is reused for every annotation. Without the reset, the next draw would
        // repaint this stroke too.
        path.reset();
    }

    // Whether the annotation is fully faded and should be discarded
    public boolean isExpired() {
        // The test is strictly greater, so at exactly 5000 ms opacity is already 0 but the
        // annotation is not yet expired.
        return ((new Date().getTime() - this.Added.getTime()) > FADE_TIME);
    }

}
