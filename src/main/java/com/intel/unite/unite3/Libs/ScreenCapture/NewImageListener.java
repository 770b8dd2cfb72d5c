/*
 * Receives frames from an ImageReader, turns the latest one into a Bitmap and passes it to the
 * client service's ShareScreen. toBitmap copies plane 0 into an ARGB_8888 bitmap, allowing for row
 * padding in the buffer.
 */
package com.intel.unite.unite3.Libs.ScreenCapture;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.ImageReader;

import com.intel.unite.unite3.Libs.ClientV3Service;

import java.nio.ByteBuffer;

public class NewImageListener implements ImageReader.OnImageAvailableListener {

    private final int _Width;
    private int _Height;
    private static int IMAGES_PRODUCED;
    private static String STORE_DIRECTORY;

    private final ClientV3Service _clientService;
    public boolean _running = false;

    public NewImageListener(int width, int height, ClientV3Service clientService)
    {
        _Width = width;
        _Height = height;
        _clientService = clientService;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Bitmap bitmap = null;
        try {
            // acquireLatestImage skips older queued frames and may return null when none is ready;
            // try-with-resources closes the image after sharing.
            try (Image image = reader.acquireLatestImage()) {
                if (image != null) {
                    bitmap = toBitmap(image, _Width, _Height);

                    _clientService.ShareScreen(bitmap);
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(bitmap != null)
            {
                // Recycled after ShareScreen returns, so ShareScreen must be done with the bitmap
                // by then.
                bitmap.recycle();
            }
        }
    }

    /** The frame as a Bitmap of the image's size; the version-4 listener converts the same way. */
    public static Bitmap toBitmap(Image image, int _Width, int _Height) {
        Bitmap bitmap;
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer buffer = planes[0].getBuffer();
        int pixelStride = planes[0].getPixelStride();
        int rowStride = planes[0].getRowStride();
        // Bytes each row carries beyond the visible pixels: width 1080, pixel stride 4 and row
        // stride 4352 give 4352 - 4320 = 32, which is 8 extra pixels.
        int rowPadding = rowStride - pixelStride * _Width;

        // create bitmap
        bitmap = Bitmap.createBitmap(_Width + rowPadding / pixelStride, _Height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buffer);

        // crop away the row padding
        if (_Width + rowPadding / pixelStride != image.getWidth() || _Height != image.getHeight()) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, image.getWidth(), image.getHeight());
        }
        return bitmap;
    }
}
