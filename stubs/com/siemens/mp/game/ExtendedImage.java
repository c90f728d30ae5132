package com.siemens.mp.game;

import java.awt.Graphics;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's extended image (com.siemens.mp API, served by no registry): it wraps a
 * mutable MIDP Image, writes 1-bit pixels into it and puts it on the screen. The screen is the
 * host's: MicroEmulator's device display image, reached through the class loader that holds its
 * MIDP classes, at the canvas's paintable offset, so what is blitted during a paint shows in that
 * frame under what the paint draws next.
 */
public class ExtendedImage {
	/**
	 * How long the screen takes to take a frame. The game loop waits for each paint, so this sets
	 * its pace, as the phone's screen does, where this machine would run it as fast as it can.
	 */
	static final int FRAME_MILLIS = 40;

	Image image;

	public ExtendedImage(Image image) {
		this.image = image;
	}

	/**
	 * Writes rows of 8 pixels a byte, high bit first, a set bit black.
	 */
	public void setPixels(byte[] pixels, int x, int y, int width, int height) {
		image.getGraphics().drawRGB(Sprite.argb(pixels, 0, null, 0, width, height), 0, width, x, y, width, height, false);
	}

	public void blitToScreen(int x, int y) {
		try {
			Class factory = Class.forName("org.microemu.device.DeviceFactory", true, Image.class.getClassLoader());
			Object display = call(factory.getMethod("getDevice").invoke(null), "getDeviceDisplay");
			Object area = call(display, "getDisplayPaintable");
			int left = area.getClass().getField("x").getInt(area);
			int top = area.getClass().getField("y").getInt(area);
			Graphics g = ((java.awt.image.BufferedImage) call(call(display, "getDisplayImage"), "getImage")).getGraphics();
			g.clipRect(left, top, area.getClass().getField("width").getInt(area), area.getClass().getField("height").getInt(area));
			g.drawImage((java.awt.Image) call(image, "getImage"), left + x, top + y, null);
			g.dispose();
			Thread.sleep(FRAME_MILLIS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Object call(Object target, String name) throws Exception {
		Method m = target.getClass().getMethod(name);
		return m.invoke(target);
	}
}
