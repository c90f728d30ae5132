package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's sprite manager (com.siemens.mp API, served by no registry): it draws
 * its visible sprites onto an ExtendedImage.
 */
public class GraphicObjectManager {
	private Vector objects = new Vector();

	public void addObject(Sprite sprite) {
		objects.addElement(sprite);
	}

	public void paint(ExtendedImage target, int x, int y) {
		for (int i = 0; i < objects.size(); i++) {
			Sprite s = (Sprite) objects.elementAt(i);
			if (s.visible) {
				Image sprite = Image.createRGBImage(Sprite.argb(s.pixels, s.pixelOffset, s.mask, s.maskOffset, s.width, s.height),
						s.width, s.height, true);
				target.image.getGraphics().drawImage(sprite, s.x + x, s.y + y, Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
