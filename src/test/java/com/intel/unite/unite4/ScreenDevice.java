package com.intel.unite.unite4;

import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.os.Binder;
import android.os.Bundle;
import android.view.Surface;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

/**
 * The device's screen capture under Robolectric, which has none: the projection the system's consent
 * screen grants (a binder in the result, as MediaProjectionManager reads it) and the frames a virtual
 * display renders into the app's ImageReader, as RGBA planes.
 */
@Implements(ImageReader.class)
public class ScreenDevice extends ShadowImageReader {
    static volatile ImageReader reader;
    static volatile Bitmap screen;
    static volatile boolean projectionStopped;
    @RealObject private ImageReader real;

    /** The result intent the consent screen returns on "Start now". */
    static Intent consent() {
        // Android asks for a registered callback (MEDIA_PROJECTION_REQUIRES_CALLBACK) only from apps
        // targeting 34 and up; the app targets 30, so the device doesn't apply it.
        try { Compatibility.clearOverrides(); } catch (IllegalStateException none) { }
        Compatibility.setOverrides(new Compatibility.ChangeConfig(new HashSet<>(), new HashSet<>(Set.of(269849258L))));
        Binder binder = new Binder();
        IMediaProjectionCallback[] callback = new IMediaProjectionCallback[1];
        projectionStopped = false;
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, args) -> {
                    switch (m.getName()) {
                        case "start": callback[0] = (IMediaProjectionCallback) args[0]; return null;
                        case "stop":
                            if (!projectionStopped) callback[0].onStop();
                            projectionStopped = true;
                            return null;
                        case "asBinder": return binder;
                        default: return m.getReturnType() == boolean.class ? true : m.getReturnType() == int.class ? 0 : null;
                    }
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    /** Shows a picture on the device's screen: the virtual display renders it into the reader. */
    static void show(Bitmap picture) {
        screen = picture;
        Surface surface = reader.getSurface();
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    @Implementation
    protected Surface nativeGetSurface() {
        reader = real;
        return super.nativeGetSurface();
    }

    @Implementation
    protected Image acquireLatestImage() {
        Bitmap b = screen;
        ByteBuffer pixels = ByteBuffer.allocate(b.getByteCount());
        b.copyPixelsToBuffer(pixels);
        pixels.rewind();
        Image.Plane plane = new Image.Plane() {
            public int getRowStride() { return 4 * b.getWidth(); }
            public int getPixelStride() { return 4; }
            public ByteBuffer getBuffer() { return pixels; }
        };
        return new Image() {
            public int getFormat() { return real.getImageFormat(); }
            public int getWidth() { return b.getWidth(); }
            public int getHeight() { return b.getHeight(); }
            public long getTimestamp() { return System.nanoTime(); }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[]{plane}; }
            public void close() { }
        };
    }
}
