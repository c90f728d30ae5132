package com.siemens.mp.game;

/**
 * Stand-in for the phone's backlight (com.siemens.mp API, served by no registry): this machine has
 * no backlight, so switching it on does nothing.
 */
public class Light {
	public static void setLightOn() {
	}
}
