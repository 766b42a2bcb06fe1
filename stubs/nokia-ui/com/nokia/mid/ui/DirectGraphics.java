/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the
 * members the game calls, each drawn for real through MIDP 2.0 calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int TYPE_USHORT_4444_ARGB = 4444;

	private final Graphics g;
	private static int[] buffer = new int[0];

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	private static int[] buffer(int size) {
		if (buffer.length < size) {
			buffer = new int[size];
		}
		return buffer;
	}

	/**
	 * Draws ARGB pixels through an image, so that translation, clip and alpha apply (the
	 * emulator's drawRGB writes them straight to the screen).
	 */
	private void draw(int[] argb, int x, int y, int width, int height) {
		g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws ARGB 4444 pixels, each row mirrored when FLIP_HORIZONTAL is set. */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
			int x, int y, int width, int height, int manipulation, int format) {
		int[] argb = buffer(width * height);
		boolean flip = (manipulation & FLIP_HORIZONTAL) != 0;
		for (int row = 0; row < height; row++) {
			for (int col = 0; col < width; col++) {
				int p = pixels[offset + row * scanlength + (flip ? width - 1 - col : col)];
				int a = transparency ? ((p >> 12) & 15) * 17 : 255;
				argb[row * width + col] = (a << 24) | (((p >> 8) & 15) * 17 << 16) | (((p >> 4) & 15) * 17 << 8) | (p & 15) * 17;
			}
		}
		draw(argb, x, y, width, height);
	}

	public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
		int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
	}

	/** Fills a polygon with a colour that may be translucent (even-odd rule, by pixel centre). */
	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
		int left = g.getClipX(), top = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] pixels = buffer(w * h);
		for (int row = 0; row < h; row++) {
			double cy = top + row + 0.5;
			for (int col = 0; col < w; col++) {
				double cx = left + col + 0.5;
				boolean inside = false;
				for (int i = 0, j = n - 1; i < n; j = i++) {
					int xi = xs[xOffset + i], yi = ys[yOffset + i], xj = xs[xOffset + j], yj = ys[yOffset + j];
					if ((yi > cy) != (yj > cy) && cx < xi + (xj - xi) * (cy - yi) / (yj - yi)) {
						inside = !inside;
					}
				}
				pixels[row * w + col] = inside ? argb : 0;
			}
		}
		draw(pixels, left, top, w, h);
	}
}
