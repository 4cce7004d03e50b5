// Stand-in for the zxing Android demo's com.google.zxing.decoding.CaptureActivityHandler (the app's
// copy of the zxing Android camera code, which is in no zxing artifact; the app's copy takes the
// FragmentScan). A decode thread reads the picture in front of the camera (CameraManager) with
// zxing core about every 500 ms, the first time too; the first code found is handed to
// FragmentScan.handleDecode on the main looper, and decoding stops. quitSynchronously stops it earlier.
package com.google.zxing.decoding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elnovia.icsp.scan.FragmentScan;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Unlike the zxing demo handler, the constructor starts no camera preview or autofocus, and
 * handleMessage answers only its own decode-success message, not restart-preview, decode-failed or
 * return-result ones; decoding is a timed loop on a plain thread, not preview-frame callbacks.
 */
public final class CaptureActivityHandler extends Handler {
	private static final int DECODE_SUCCEEDED = 1;
	private static final long RETRY_DELAY_MS = 500;

	private final FragmentScan fragment;
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	private final Thread decodeThread;
	private volatile boolean running = true;

	public CaptureActivityHandler(FragmentScan fragment, Vector<BarcodeFormat> decodeFormats, String characterSet) {
		super(Looper.getMainLooper());
		this.fragment = fragment;
		if (decodeFormats != null && !decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		decodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				decodeLoop();
			}
		}, "decode");
		decodeThread.start();
		fragment.drawViewfinder();
	}

	private void decodeLoop() {
		MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);
		while (running) {
			try {
				Thread.sleep(RETRY_DELAY_MS);
			} catch (InterruptedException e) {
				return;
			}
			Bitmap bitmap = readPicture(CameraManager.get().getPreviewPicture());
			if (bitmap != null) {
				Result result = decode(reader, bitmap);
				if (result != null) {
					obtainMessage(DECODE_SUCCEEDED, new Object[] { result, bitmap }).sendToTarget();
					return;
				}
				bitmap.recycle();
			}
		}
	}

	private static Bitmap readPicture(File picture) {
		if (picture == null) {
			return null;
		}
		try {
			InputStream in = new FileInputStream(picture);
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static Result decode(MultiFormatReader reader, Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
		try {
			return reader.decodeWithState(binaryBitmap);
		} catch (ReaderException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == DECODE_SUCCEEDED && running) {
			running = false;
			Object[] decoded = (Object[]) message.obj;
			fragment.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
		}
	}

	public void quitSynchronously() {
		running = false;
		decodeThread.interrupt();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			// continue
		}
		removeMessages(DECODE_SUCCEEDED);
	}
}
