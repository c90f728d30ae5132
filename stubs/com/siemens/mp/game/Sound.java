package com.siemens.mp.game;

/**
 * Stand-in for the phone's tone generator (com.siemens.mp API, served by no registry): this
 * machine has no speaker, so a tone is silent.
 */
public class Sound {
	public static void playTone(int frequency, int duration) {
	}
}
