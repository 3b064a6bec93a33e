/*
 * Wraps a bitmap as a drawable that copies it to the top-left corner of its bounds and reports the
 * bitmap's own width and height as its intrinsic size; alpha and colour filter calls do nothing.
 */
package com.galnovio.freshface.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws its bitmap at its bounds' top left corner, without scaling or filtering.
 */
public class FastBitmapDrawable extends Drawable {
	private Bitmap mBitmap;

	public FastBitmapDrawable(Bitmap b) {
		mBitmap = b;
	}

	@Override
	public void draw(Canvas canvas) {
		// The null paint means no filtering and full alpha; the bounds' width and height are
		// ignored, so the bitmap is never stretched to fit them.
		canvas.drawBitmap(mBitmap, getBounds().left, getBounds().top, null);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
