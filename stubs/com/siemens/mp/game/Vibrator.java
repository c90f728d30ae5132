package com.siemens.mp.game;

/**
 * Stand-in for the phone's vibrator (com.siemens.mp API, served by no registry): this machine has
 * no vibrator, so a vibration does nothing.
 */
public class Vibrator {
	public static void triggerVibrator(int duration) {
	}
}
