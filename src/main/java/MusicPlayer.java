/*
 * Decodes bit-packed ringtone data into Siemens Melody objects for later playback by index.
 * loadMelodies reads a fixed byte count into the shared static buffer, then walks it with the
 * bytePos/bitPos cursor that readBit, readBits and alignToByte all advance. Each melody is built
 * in the single static MelodyComposer and appended to melodies, so its position in that list is
 * the id playMelody takes. loadMelodies must run before playMelody; an unknown id is silently
 * ignored.
 */
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class MusicPlayer {
	/**
	 * Indexed by a 5-bit tempo code: code 0 gives 25, code 31 gives 900.
	 */
	static final int [] bpmTable = { 25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140,
		160, 180, 200, 225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900 };
	private static byte [] data;
	private static int bytePos, bitPos;
	private static int octave;

	private static Vector melodies;
	private static MelodyComposer composer;

	private MusicPlayer(){
	}

	static {
		melodies = new Vector();
		composer = new MelodyComposer();
	}

	/**
	 * Reads until count bytes have come, however the stream splits them. Fails when the stream
	 * ends first or on any exception, leaving data as a fresh array of the requested size.
	 */
	private static boolean readData(InputStream is, int count) {
		try {
			data = new byte [count];
			new DataInputStream(is).readFully(data);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static void loadMelodies(InputStream is, int count) {
		if(!readData(is, count)) return;
		// The cursor and octave restart for each load because data was just replaced.
		octave = 0; bytePos = 0; bitPos = 0;
		while(bytePos < data.length) {
			int parts;
			composer.resetMelody();
			// A header byte of 0 or 26 ends the current melody; any other value is the number of
			// sections that follow.
			while( (parts = readBits(8)) != 0 && parts != 26 ) {
				alignToByte();
				for(int i=0; i<parts; i++) {
					parseSection();
				}
			}
			melodies.addElement(composer.getMelody());
		}
	}

	public static void playMelody(int id) {
		try {
			((Melody)melodies.elementAt(id)).play();
		} catch (Exception e) {
		}
	}

	private static void alignToByte() {
		if( bitPos != 0 ) {
			bitPos = 0;
			bytePos++;
		}
	}

	private static int readBit() {
		// Bits are read most significant first: bitPos 0 reads bit 7 of the byte.
		int bit = ((int)data[bytePos] >> (7-bitPos)) & 1;
		if(++bitPos > 7) {
			bitPos = 0;
			bytePos++;
		}
		return bit;
	}

	private static int readBits(int count) {
		int ret = 0; 
		for(int i=0; i<count; i++) {
			ret = (ret << 1) | readBit();
		}
		return ret;
	}

	// Parses one ringtone section and appends its notes to the composer
	private static void parseSection() {
		int count;
		// Only a 7-bit command 0x1D followed by the 3-bit value 1 is parsed; if the first test
		// fails, the 3 bits are not read, and the cursor still skips to the next byte.
		if( readBits (7) == 0x1D && readBits(3) == 1 ) {
			count = readBits(4);
			for(int i=0; i<count; i++)
				readBits(8);
			int patterns = readBits(8);
			for(int k=0; k<patterns; k++) {
				int patternHeader = readBits(3);
				int patternId = readBits(2);
				int loops = readBits(4);

				if( loops > 0 ) {
					try {
						// When loops is non-zero, a note is placed before and after this pattern's
						// instructions.
						composer.appendNote(64, 0);
					} catch (Exception e) {
					}
				}

				count = readBits(8);
				if(count != 0) {
					for(int i=0; i<count; i++) {
						int instruction = readBits(3);
						if( instruction == 1 ) { 
							int note = readBits(4);
							int duration = readBits(3);
							int dot = readBits(2);

							try {
								// Notes 1 to 12 map to 12*(octave+1)+note-1, so octave 2 with note
								// 1 gives 36; a nonzero dot adds 7 to the duration, so 3 becomes
								// 10.
								if( note == 0 )
									composer.appendNote(58, duration + (dot > 0 ? 7 : 0));
								else
									composer.appendNote(12 * (octave + 1) + (note - 1), duration + (dot > 0 ? 7 : 0));
							} catch (Exception e) {
							}
						} else if(instruction == 2) {
							octave = readBits(2);
						} else if(instruction == 3) {
							readBits(2);
						} else if(instruction == 4) {
							composer.setBPM(bpmTable[readBits(5)]);
						} else if(instruction == 5)  {
							readBits(4);
						}
					}
				}
				if(loops > 0) {
					try {
						// The loop count is passed as loops + 1, so 3 becomes 4.
						composer.appendNote(67, loops + 1);
					} catch (Exception e) {
					}
				}
			}
		}
		alignToByte();
	}
}
