/*
 * Helper that picks a BitmapFactory sample size from the bounds reported by a first, bounds-only
 * decode.
 */
package com.mirono.helper.image;

import android.graphics.BitmapFactory;

public class BitmapUtil {

	/**
	 * The largest power of two that, as sample size, keeps the decoded image at least as big as
	 * requested in both directions. The options hold the bounds from a first decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// For example, 4000x3000 with a request of 1000x700 gives 4 (1000x750), because halving
		// again to 500x375 falls below the request.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
