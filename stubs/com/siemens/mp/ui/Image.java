package com.siemens.mp.ui;

import java.io.IOException;

/**
 * Stand-in for the phone's image loader (com.siemens.mp API, served by no registry): it loads the
 * resource as a MIDP Image, as this screen needs no scaling.
 */
public class Image {
	public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
		return javax.microedition.lcdui.Image.createImage(name);
	}
}
