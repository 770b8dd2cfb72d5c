/*
 * Shadows Canvas so that drawPath, besides recording the path as ShadowLegacyCanvas does, also
 * rasterizes the straight segments between the recorded points into the canvas's mutable target
 * bitmap.
 */
package com.intel.unite.unite4;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's renderer for stroked paths: Robolectric's legacy canvas, which runs on every host,
 * only records a path; this one also paints its segments, paint width wide, into the target bitmap.
 */
@Implements(Canvas.class)
public class DeviceCanvas extends ShadowLegacyCanvas {
    @Implementation
    protected void drawPath(Path path, Paint paint) {
        super.drawPath(path, paint);
        // Read by reflection from the legacy shadow's field; it is null when the canvas has no
        // bitmap, and then nothing is painted.
        Bitmap target = ReflectionHelpers.getField(this, "targetBitmap");
        List<ShadowPath.Point> points = ((ShadowPath) Shadow.extract(path)).getPoints();
        // setPixel needs a mutable bitmap, so immutable targets are left untouched.
        if (target == null || !target.isMutable()) return;
        // The cast comes before the division, so a stroke width of 5.0 gives r = 2, a 5x5 square
        // per step; widths under 4 give r = 1. OR-ing in the alpha byte makes every pixel opaque.
        int r = Math.max(1, (int) paint.getStrokeWidth() / 2), color = paint.getColor() | 0xFF000000;
        for (int i = 1; i < points.size(); i++) {
            ShadowPath.Point a = points.get(i - 1), b = points.get(i);
            // The step count is about the segment's length in pixels, so (0,0) to (3,4) gives 5
            // steps. It is at least 1, so a zero-length segment still paints once and never
            // divides by zero.
            int steps = (int) Math.max(1, Math.hypot(b.getX() - a.getX(), b.getY() - a.getY()));
            for (int s = 0; s <= steps; s++) {
                int x = Math.round(a.getX() + (b.getX() - a.getX()) * s / steps), y = Math.round(a.getY() + (b.getY() - a.getY()) * s / steps);
                for (int dx = -r; dx <= r; dx++) for (int dy = -r; dy <= r; dy++) {
                    // Squares that reach past the bitmap's edges are clipped pixel by pixel.
                    if (x + dx >= 0 && y + dy >= 0 && x + dx < target.getWidth() && y + dy < target.getHeight()) target.setPixel(x + dx, y + dy, color);
                }
            }
        }
    }
}
