package com.siemens.mp.game;

/**
 * Stand-in for a melody of the phone's speaker (com.siemens.mp API, served by no registry): it
 * holds the notes and tempo that MelodyComposer gave it. This machine has no speaker, so playing is
 * silent; the speaker only keeps which melody it plays until it is stopped.
 */
public class Melody {
	static Melody playing;

	final int[][] notes;
	final int bpm;

	Melody(int[][] notes, int bpm) {
		this.notes = notes;
		this.bpm = bpm;
	}

	public void play() {
		playing = this;
	}

	public static void stop() {
		playing = null;
	}
}
