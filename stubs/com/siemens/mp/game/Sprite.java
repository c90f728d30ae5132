package com.siemens.mp.game;

/**
 * Stand-in for the phone's sprite (com.siemens.mp API, served by no registry): a 1-bit image with
 * a 1-bit mask, rows of whole bytes, high bit first; a set pixel bit is black and a set mask bit
 * is drawn. Only the first frame is used.
 */
public class Sprite {
	byte[] pixels;
	int pixelOffset;
	byte[] mask;
	int maskOffset;
	int width, height;
	int x, y;
	boolean visible = true;

	public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset, int frames) {
		this.pixels = pixels;
		this.pixelOffset = pixelOffset;
		this.width = width;
		this.height = height;
		this.mask = mask;
		this.maskOffset = maskOffset;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	static boolean bit(byte[] data, int offset, int rowBytes, int px, int py) {
		return (data[offset + py * rowBytes + (px >> 3)] & (0x80 >> (px & 7))) != 0;
	}

	/**
	 * ARGB pixels of 1-bit rows: black or white where the mask is set, or everywhere without a
	 * mask, and transparent elsewhere.
	 */
	static int[] argb(byte[] pixels, int pixelOffset, byte[] mask, int maskOffset, int width, int height) {
		int rowBytes = (width + 7) >> 3;
		int[] rgb = new int[width * height];
		for (int py = 0; py < height; py++) {
			for (int px = 0; px < width; px++) {
				if (mask == null || bit(mask, maskOffset, rowBytes, px, py)) {
					rgb[py * width + px] = bit(pixels, pixelOffset, rowBytes, px, py) ? 0xff000000 : 0xffffffff;
				}
			}
		}
		return rgb;
	}
}
