package com.intel.unite.Libs.Utils.WebRtc;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.renderscript.RenderScript;

import com.intel.unite.unite4.Libs.ScreenCapture.NewImageListener;

import io.github.silvaren.easyrs.tools.Nv21Image;

import java.nio.ByteBuffer;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSink;

/**
 * Passes frames straight to the sink while the listener has no figures. Otherwise it converts the
 * frame to NV21, then to a bitmap, lets the listener draw onto it, and converts it back. That
 * rebuild happens at most once per frameDelay; frames in between resend the last annotated buffer
 * with their own rotation and timestamp.
 */
public class AnnotationVideoProcessor implements VideoProcessor
{
	class Nv21Object {

		ByteBuffer nv21Buffer;
		byte[] nv21Data;
	}

	private static final int frameDelay = 100;

	private static final int prevFrameDelay = 2000;

	private VideoFrame.Buffer buf;

	private VideoSink sink;

	private Nv21Image nv21Image;

	private Nv21Object nv21Object;

	private final NewImageListener listener;

	private final RenderScript rs;

	private Bitmap orig;

	private long prevFrameTime = 0;

	@SuppressWarnings("FieldCanBeLocal")
	//This is a copy of the last NV21 image that was processed. Used for generating thumbnails of screen grabs.
	private byte[] prevFrameByteArray;

	private boolean setNv21Data = false;

	private int prevWidth = 0;

	private int prevHeight = 0;

	//Used to tell whether we can force re-draw the screen or not.
	private boolean processingFrame = false;

	private int prevRotation = 0;

	//Time the last annotated frame was built; annotations are redrawn at most every frameDelay ms.
	private long last = 0;

	public AnnotationVideoProcessor(Context context, NewImageListener listener)
	{
		rs = RenderScript.create(context);
		this.listener = listener;
	}

	@Override
	public void setSink(VideoSink videoSink)
	{
		sink = videoSink;
	}

	@Override
	public void onCapturerStarted(boolean b)
	{

	}

	@Override
	public void onCapturerStopped()
	{

	}

	//Calling this function forces the currently remembered image to be re-drawn to the screen
	//This is used when we want to see the results of an annotation even without a MediaProjection
	//screen capture frame coming down to us from Android.
	public void forceRedrawScreen() {
		// Skipped while onFrameCaptured is mid-frame. Does nothing until the first annotated
		// buffer has been built.
		if (!processingFrame) {
			VideoFrame vf = null;
			if (buf != null) {
				vf = new VideoFrame(buf, prevRotation, System.currentTimeMillis());
			}

			if (vf != null) {
				sink.onFrame(vf);
			}
		}
	}

	@Override
	public void onFrameCaptured(VideoFrame videoFrame)
	{
		VideoFrame.Buffer b = videoFrame.getBuffer();
		VideoFrame.I420Buffer i420Buffer = b.toI420();

		processingFrame = true;
		setNv21Data = false;
		if (nv21Object == null) {
			nv21Object = new Nv21Object();
		}

		int width = i420Buffer.getWidth();
		int height = i420Buffer.getHeight();

		//Only rebuild the nv21Data if the underlying frame video dimensions are changing.
		//Also, every 2 seconds, recreate it so we can store the previous frame.
		if (prevWidth != width || prevHeight != height || prevFrameTime < System.currentTimeMillis() - prevFrameDelay) {

			prevWidth = width;
			prevHeight = height;

			createNV21Data(i420Buffer, nv21Object);
			setNv21Data = true;
			prevFrameByteArray = nv21Object.nv21Data.clone();
			prevFrameTime = System.currentTimeMillis();
		}
		prevRotation = videoFrame.getRotation();

		// With no figures the original frame goes out untouched; only the I420 conversion is
		// released.
		if (!listener.hasFigures()) {
			sink.onFrame(videoFrame);
			processingFrame = false;
			i420Buffer.release();
			return;
		}

		// With frameDelay at 100 ms, at most about ten annotated buffers are built per second,
		// whatever the capture rate.
		if (last < System.currentTimeMillis() - frameDelay) {

			if (!setNv21Data) {
				//If the nv21Data wasn't set, set it here.
				createNV21Data(i420Buffer, nv21Object);
			}

			if (orig == null) {
				orig = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}

			// nv21ToBitmapInPlace writes into orig, so orig must match the current frame size.
			if (orig.getWidth() != width || orig.getHeight() != height) {
				orig.recycle();
				orig = null;//Just to be sure
				orig = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}

			Nv21Image.nv21ToBitmapInPlace(rs, nv21Object.nv21Data, orig);

			//TODO: Maybe use thread that is tied to the VideoProcessing Java Thread?
			listener.redrawAllFigures(orig);

			nv21Image = Nv21Image.bitmapToNV21(rs, orig);

			// Release the previous annotated buffer before replacing it.
			if (buf != null) {
				buf.release();
			}
			buf = null;

			buf = new NV21Buffer(nv21Image.nv21ByteArray, nv21Image.width, nv21Image.height, null);
			last = System.currentTimeMillis();

		}

		i420Buffer.release();
		VideoFrame vf2 = new VideoFrame(buf, videoFrame.getRotation(), videoFrame.getTimestampNs());
		processingFrame = false;

		sink.onFrame(vf2);
	}

	//Takes an i420Buffer and makes an nv21 buffer out of it, then stores it into the nv21Object
	//that is provided
	private void createNV21Data(VideoFrame.I420Buffer i420Buffer, Nv21Object nv21Object) {

		int width = i420Buffer.getWidth();
		int height = i420Buffer.getHeight();

		// Chroma planes round up. A 5x3 frame gives c_w 3 and c_h 2.
		int c_w = (width + 1) / 2;
		int c_h = (height + 1) / 2;
		// uv_size is the Y plane size and the offset where VU data starts. Total bytes are
		// width*height + width*c_h; for 640x480 that is 307200 + 153600 = 460800.
		int uv_size = width * height;

		//Either create a buffer if we don't have one, or if our capacity has changed.
		if (nv21Object.nv21Buffer == null || nv21Object.nv21Buffer.capacity() < uv_size + (width * c_h)) {
			// The buffer is reused while it is big enough and only grows.
			nv21Object.nv21Buffer = ByteBuffer.allocateDirect(uv_size + (width * c_h));
		}

		//Clear the old data,
		nv21Object.nv21Buffer.clear();
		nv21Object.nv21Data = nv21Object.nv21Buffer.array();

		//Get all of the Y frame data first
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// Source rows may be padded to the stride, so read by stride and write packed rows
				// of width.
				byte yVal = i420Buffer.getDataY().get(y * i420Buffer.getStrideY() + x);
				nv21Object.nv21Data[y * width + x] = yVal;
			}
		}

		//Also get the interleaved V and U planes
		for (int y = 0; y < c_h; ++y) {
			for (int x = 0; x < c_w; ++x) {
				byte u = i420Buffer.getDataU().get(y * i420Buffer.getStrideU() + x);
				byte v = i420Buffer.getDataV().get(y * i420Buffer.getStrideV() + x);
				// NV21 stores V before U in each chroma pair.
				nv21Object.nv21Data[uv_size + (y * width) + (x * 2) + 0] = v;
				if (x * 2 + 1 < width) {
					nv21Object.nv21Data[uv_size + (y * width) + (x * 2) + 1] = u;
				}
			}
		}
		nv21Object.nv21Buffer.compact();
	}

	public Bitmap getPrevBitmap() {
		// Returns null until the first NV21 snapshot exists. The snapshot refreshes on a size
		// change or after prevFrameDelay (2000 ms).
		if (prevFrameTime != 0) {
			Bitmap b = Nv21Image.nv21ToBitmap(rs, prevFrameByteArray, prevWidth, prevHeight);
			return b;
		}
		return null;
	}
}
