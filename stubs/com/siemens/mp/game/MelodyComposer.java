package com.siemens.mp.game;

import java.util.Vector;

/**
 * Stand-in for the phone's melody composer (com.siemens.mp API, served by no registry): it keeps
 * the notes, each a note value and a length, and the tempo it is given, and hands them over in a
 * Melody.
 */
public class MelodyComposer {
	static final int DEFAULT_BPM = 63;

	private Vector notes = new Vector();
	private int bpm = DEFAULT_BPM;

	public void resetMelody() {
		notes.removeAllElements();
		bpm = DEFAULT_BPM;
	}

	public void appendNote(int note, int length) {
		notes.addElement(new int[] { note, length });
	}

	public void setBPM(int bpm) {
		this.bpm = bpm;
	}

	public Melody getMelody() {
		int[][] copy = new int[notes.size()][];
		notes.copyInto(copy);
		return new Melody(copy, bpm);
	}
}
