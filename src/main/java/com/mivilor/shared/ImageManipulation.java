package com.mivilor.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture view of the animations. With the alpha mask on, each draw shows the background
 * image through a growing shape over the foreground image, in the change style set (0 circle,
 * 1 clock, 2 curtain, 3 shutter), and advances the anim value by one. AnimationSession's redraw
 * thread invalidates the view until the value passes the style's loop count, and its step waits
 * for the value to reach that count.
 */
public class ImageManipulation extends ImageView {
	private static final int SHUTTER_SLATS = 8;

	private volatile int animValue = 0;
	private volatile int changeStyle = 0;
	private volatile boolean useAlphaMask = false;
	private Bitmap foregroundImage;
	private Bitmap backgroundImage;

	public ImageManipulation(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUseAlphaMask(boolean useAlphaMask) {
		this.useAlphaMask = useAlphaMask;
	}

	public int getAnimValue() {
		return animValue;
	}

	public void setAnimValue(int animValue) {
		this.animValue = animValue;
	}

	public int getChangeStyle() {
		return changeStyle;
	}

	public void setChangeStyle(int changeStyle) {
		this.changeStyle = changeStyle;
	}

	public void setForegroundImage(Bitmap bitmap) {
		this.foregroundImage = bitmap;
	}

	public void setBackgroundImage(Bitmap bitmap) {
		this.backgroundImage = bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int value = animValue;
		if (!useAlphaMask || value <= 0 || foregroundImage == null || backgroundImage == null) {
			super.onDraw(canvas);
			return;
		}
		int loops = AnimationSession.bitmapTransLoopsNumbers[changeStyle];
		float part = Math.min(1f, value / (float) loops);
		float w = getWidth(), h = getHeight();

		drawFitted(canvas, foregroundImage);
		canvas.save();
		Path shape = new Path();
		switch (changeStyle) {
		case 0: // circle growing from the centre
			shape.addCircle(w / 2, h / 2, part * (float) Math.hypot(w, h) / 2, Path.Direction.CW);
			break;
		case 1: // clock hand sweeping from twelve o'clock
			shape.moveTo(w / 2, h / 2);
			float r = (float) Math.hypot(w, h);
			shape.arcTo(new RectF(w / 2 - r, h / 2 - r, w / 2 + r, h / 2 + r), -90, 360 * part);
			shape.close();
			break;
		case 2: // curtain opening from the middle
			shape.addRect(w / 2 * (1 - part), 0, w / 2 * (1 + part), h, Path.Direction.CW);
			break;
		default: // shutter slats opening downwards
			float slat = h / SHUTTER_SLATS;
			for (int i = 0; i < SHUTTER_SLATS; i++) {
				shape.addRect(0, i * slat, w, i * slat + slat * part, Path.Direction.CW);
			}
			break;
		}
		canvas.clipPath(shape);
		canvas.drawColor(0, android.graphics.PorterDuff.Mode.CLEAR);
		drawFitted(canvas, backgroundImage);
		canvas.restore();

		// Runs past the loop count by one, which ends the redraw thread.
		if (value <= loops) {
			animValue = value + 1;
		}
	}

	/** Draws the bitmap centred and scaled to fit, as FIT_CENTER shows it. */
	private void drawFitted(Canvas canvas, Bitmap bitmap) {
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		canvas.drawBitmap(bitmap, matrix, null);
	}
}
