// Stand-in for Luban's top.zibin.luban.Luban (Luban image compression library). A small working
// replacement: on a background thread the image is scaled down by a power of two until its long
// side is at most 1280 px and saved as a JPEG of quality 60 in <cache dir>/luban_disk_cache. The
// listener hears onStart, then onSuccess or onError, on the main looper.
package top.zibin.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * launch posts onStart, then runs compress on a new thread and posts onSuccess or, for any
 * exception, onError. compress reads the bounds first and doubles the sample size while the long
 * side exceeds 1280, so 3000 px gives 4 and about 750 px. It then decodes again and names the copy
 * by rename or the current millis.
 */
public class Luban {
	private static final int MAX_SIDE = 1280;
	private static final int QUALITY = 60;

	public static Builder with(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context context;
		private File file;
		private OnRenameListener renameListener;
		private OnCompressListener compressListener;

		Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		public Builder load(File file) {
			this.file = file;
			return this;
		}

		public Builder setRenameListener(OnRenameListener listener) {
			this.renameListener = listener;
			return this;
		}

		public Builder setCompressListener(OnCompressListener listener) {
			this.compressListener = listener;
			return this;
		}

		public void launch() {
			final Handler main = new Handler(Looper.getMainLooper());
			final OnCompressListener listener = compressListener;
			if (listener != null) {
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onStart();
					}
				});
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final File result = compress();
						if (listener != null) {
							main.post(new Runnable() {
								@Override
								public void run() {
									listener.onSuccess(result);
								}
							});
						}
					} catch (final Exception e) {
						if (listener != null) {
							main.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(e);
								}
							});
						}
					}
				}
			}).start();
		}

		private File compress() throws IOException {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(options);
			int longSide = Math.max(options.outWidth, options.outHeight);
			if (longSide <= 0) {
				throw new IOException("cannot read image " + file);
			}
			int sampleSize = 1;
			while (longSide / sampleSize > MAX_SIDE) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap bitmap = decode(options);
			if (bitmap == null) {
				throw new IOException("cannot decode image " + file);
			}

			File dir = new File(context.getCacheDir(), "luban_disk_cache");
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			String name = renameListener != null
					? renameListener.rename(file.getAbsolutePath())
					: System.currentTimeMillis() + ".jpg";
			File target = new File(dir, name);
			OutputStream out = new FileOutputStream(target);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
			} finally {
				out.close();
				bitmap.recycle();
			}
			return target;
		}

		private Bitmap decode(BitmapFactory.Options options) throws IOException {
			InputStream in = new FileInputStream(file);
			try {
				return BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
		}
	}
}
