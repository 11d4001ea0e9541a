package utility.misc;

import android.graphics.BitmapFactory;
import android.util.Log;

public class Misc {
	/**
	 * Writes a log line at the given android.util.Log level. The text is used as a format only when
	 * arguments follow it, so a plain text holding '%' or a null text is logged as it is.
	 */
	public static void log(int level, String format, Object... args) {
		String text = String.valueOf(format);
		if (format != null && args != null && args.length > 0) {
			try {
				text = String.format(format, args);
			} catch (Throwable e) {
				text = format;
			}
		}
		Log.println(Math.max(Log.VERBOSE, Math.min(Log.ASSERT, level)), G.CATLOGFILTERNAME, text);
	}

	/**
	 * The power-of-two sample size that makes a decoded bitmap no larger than maxNumOfPixels pixels
	 * and no smaller than minSideLength on its short side (-1 leaves either bound out).
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int sample = 1;
		while (maxNumOfPixels != -1 && (w / sample) * (h / sample) > maxNumOfPixels)
			sample <<= 1;
		while (minSideLength != -1 && sample > 1 && Math.min(w, h) / sample < minSideLength)
			sample >>= 1;
		return sample;
	}
}
