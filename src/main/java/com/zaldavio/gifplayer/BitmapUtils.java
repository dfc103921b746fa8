package com.zaldavio.gifplayer;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapUtils {

	/**
	 * Keeps the centre square of the bitmap, scaled down (never up) so that its side is at most
	 * size. The source is recycled when asked and a new bitmap was made.
	 */
	public static Bitmap resizeDownAndCropCenter(Bitmap bitmap, int size, boolean recycle) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int side = Math.min(width, height);
		Matrix matrix = new Matrix();
		// Only a larger side is scaled. A bitmap already at or under size keeps its pixels: 30x10
		// asked for 20 gives 10x10.
		if (size < side) {
			float scale = (float) size / side;
			matrix.setScale(scale, scale);
		}
		Bitmap target = Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side, matrix, true);
		// createBitmap may return the source itself, and recycling it then would ruin the result.
		if (recycle && target != bitmap) {
			bitmap.recycle();
		}
		return target;
	}
}
