/*
 * Unit-style checks of the pieces the jobs depend on: blitting and lighting bitmaps, hit areas,
 * melody parsing, random and square-root helpers, scoring, switch rotation, zones, messages, high
 * scores and stored options. The table checks share one pattern: board() gives a paused game,
 * hit() places the ball and runs a single update, and the assertions read the switches, walls,
 * track cells, score or messages. The pure classes are built directly with small arrays, so their
 * effect can be compared byte for byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The rules, branches and error paths that the jobs rest on.
 */
public class RulesTest extends Phone {

	/** A paused new game whose ball is in play and held by no zone, with gear 1 and the Pro speed. */
	static Object board() throws Exception {
		Object board = newGame();
		// Pausing matters here, because otherwise the game loop would move the ball between a
		// placement and the assertions.
		pause();
		call(board, "start");
		set(board, "gear", 1);
		set(board, "currentZone", null);
		set(type("PinballCanvas"), "speedLevel", 2);
		return board;
	}

	static void hit(Object board, int x, int y, int velX, int velY) throws Exception {
		place(board, x, y, velX, velY);
		// Runs exactly one physics step, so the triggers see only the placed position and its
		// velocity.
		call(board, "update");
	}

	static Object item(Object board, int group, int index) throws Exception {
		// "switches" is an array of groups, and each group is an array of lightable items.
		return ((Object[]) ((Object[]) get(board, "switches"))[group])[index];
	}

	static boolean lit(Object board, int group, int index) throws Exception {
		return (boolean) get(item(board, group, index), "lit");
	}

	static boolean wallLit(Object board, int index) throws Exception {
		// For walls, the test reads "current" rather than "lit".
		return (boolean) get(((Object[]) get(board, "walls"))[index], "current");
	}

	@Test
	public void bitmapBlendsAtAnUnalignedXAndLightsBothWays() {
		byte[] target = { 0x11, 0x22, 0x30, 0x44 };
		Bitmap b = new Bitmap(new byte[] { (byte) 0xe0 }, 6, 1, 3, 1, false, target, 16);
		// Building the bitmap leaves the target untouched. Lighting it sets the two low bits of
		// the third byte and the high bit of the fourth, which takes the write across a byte
		// boundary. Unlighting then puts back exactly the earlier bytes.
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x30, 0x44 }, target);
		b.setLit(true);
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, (byte) 0xc4 }, target);
		assertTrue(b.lit);
		b.setLit(false);
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x30, 0x44 }, target);
	}

	@Test
	public void sprite2LitWritesItsCellsAndUnlitRestoresTheTrack() {
		// The track is 8 cells wide and 3 rows deep, filled with 1s. Lighting writes 0 to 3 into
		// row 1, cells 2 to 5, and unlighting restores the 1s.
		byte[] track = new byte[8 * 3];
		Arrays.fill(track, (byte) 1);
		Sprite2 s = new Sprite2(2, 1, 4, 1, new byte[] { (byte) 0xe4 }, false, track, 8);
		assertEquals(1, track[8 + 2]);
		s.setLit(true);
		assertArrayEquals(new byte[] { 0, 1, 2, 3 }, Arrays.copyOfRange(track, 8 + 2, 8 + 6));
		s.setLit(false);
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, Arrays.copyOfRange(track, 8 + 2, 8 + 6));
	}

	@Test
	public void hotspotHitsInsideItsEdgesAndOnlyInItsDirections() {
		Hotspot free = new Hotspot(10, 20, 5, 5, null, null);
		// The area covers x 10 to 14 and y 20 to 24: the right and bottom edges, x 15 and y 25,
		// miss. A hit records the current frameCount in "state".
		assertTrue(free.hit(10, 20, 3, 3));
		assertFalse(free.hit(15, 20, 0, 0));
		assertFalse(free.hit(14, 25, 0, 0));
		assertEquals(PinballCanvas.frameCount, free.state);
		// With directions (1, -1), velocity must match both signs. A zero x or a positive y fails,
		// so (1, 0) misses.
		Hotspot blocked = new Hotspot(10, 20, 5, 5, null, null, 1, -1);
		assertTrue(blocked.hit(12, 22, 1, -1));
		assertFalse(blocked.hit(12, 22, -1, -1));
		assertFalse(blocked.hit(12, 22, 1, 0));
	}

	@Test
	public void triggerTouchesInsideItsEdges() {
		Trigger t = new Trigger(10, 20, 5, 5, 0, 0, 0, 0);
		assertFalse(t.touch(9, 20));
		// A miss leaves lastHitTime at -1, and the first touch sets it to a positive value.
		assertEquals(-1, t.lastHitTime);
		assertFalse(t.touch(10, 25));
		assertTrue(t.touch(14, 24));
		assertTrue(t.lastHitTime > 0);
	}

	@Test
	public void musicPlayerParsesNotesTempoAndLoopsAndSkipsShortFiles() throws Exception {
		String bits = "00000001" + "0011101" + "001" + "0000" + "00000001" // one part, a sound section, one pattern
				+ "000" + "00" + "0010" + "00000011" // looped twice, three instructions
				+ "010" + "10" + "100" + "00101" + "001" + "0001" + "011" + "00" // octave 2, tempo 45, note 1
				+ "00000000";
		byte[] data = new byte[bits.length() / 8];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
		}
		Vector melodies = (Vector) get(MusicPlayer.class, "melodies");
		// The melody vector is static, so each load adds to it. One parse gives one melody, at 45
		// beats per minute with the asserted note pairs.
		MusicPlayer.loadMelodies(new ByteArrayInputStream(data), data.length);
		assertEquals(1, melodies.size());
		Object melody = melodies.lastElement();
		assertEquals(45, get(melody, "bpm"));
		assertArrayEquals(new int[][] { { 64, 0 }, { 36, 3 }, { 67, 3 } }, (int[][]) get(melody, "notes"));

		// A stream cut to 5 bytes, shorter than the declared length, adds nothing.
		MusicPlayer.loadMelodies(new ByteArrayInputStream(data, 0, 5), data.length);
		assertEquals(1, melodies.size());

		// A stream that returns at most 2 bytes per read still loads, so the loader keeps reading
		// until it has the declared length.
		MusicPlayer.loadMelodies(new ByteArrayInputStream(data) {
			public int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 2));
			}
		}, data.length);
		assertEquals("read in pieces", 2, melodies.size());
	}

	@Test
	public void randomIntStaysInItsRange() {
		int below = 0, low = 0;
		for (int i = 0; i < 2000; i++) {
			int r = PinballCanvas.randomInt(-256, 257);
			// The upper bound is exclusive. 256 of the 513 possible values are negative, so about
			// 1000 of 2000 draws should fall below 0, and the check allows 800 to 1200.
			assertTrue(r >= -256 && r < 257);
			below += r < 0 ? 1 : 0;
			low += PinballCanvas.randomInt(0, 10) < 5 ? 1 : 0;
		}
		assertTrue("" + below, below > 800 && below < 1200);
		assertTrue("" + low, low > 800 && low < 1200);
	}

	@Test
	public void integerSqrtHasFourFractionalBits() {
		assertEquals(0, PinballCanvas.integerSqrt(0));
		// The result is the root times 16: sqrt(100) = 10 gives 160, and sqrt(2^20) = 1024 gives
		// 16384, with a tolerance of 1.
		assertEquals(16, PinballCanvas.integerSqrt(1));
		assertEquals(32, PinballCanvas.integerSqrt(4));
		assertEquals(160, PinballCanvas.integerSqrt(100));
		assertEquals(16384, PinballCanvas.integerSqrt(1 << 20), 1);
	}

	@Test
	public void scoreScalesWithSpeedAndExtraBallsComeAtDoublingThresholds() throws Exception {
		Object board = board();
		set(board, "gear", 3);
		// At gear 3, adding 200 gives 300, 450 and 600 for speeds 0, 1 and 2, which is 150 more
		// for each speed step.
		int[] expected = { 300, 450, 600 };
		for (int speed = 0; speed < 3; speed++) {
			set(type("PinballCanvas"), "speedLevel", speed);
			set(board, "score", 0);
			call(board, "addScore", 200);
			assertEquals(expected[speed], get(board, "score"));
		}
		set(board, "score", 49999);
		// 49999 is below the first threshold, so no ball is added.
		call(board, "checkExtraBall");
		assertEquals(3, get(board, "ballsLeft"));
		for (int score : new int[] { 50000, 100000, 150000 }) {
			set(board, "score", score);
			call(board, "checkExtraBall");
		}
		// 50000 adds a ball and moves the threshold to 100000. 100000 adds another and moves it to
		// 200000. 150000 adds none, so the game goes from 3 balls to 5.
		assertEquals(5, get(board, "ballsLeft"));
		assertEquals(200000, get(board, "extraBallThreshold"));
		assertEquals(Arrays.asList("Extra ball!", "Extra ball!", null), messages().subList(0, 3));
	}

	@Test
	public void spareCarIsOnlyForAQuickCrash() throws Exception {
		Object board = board();
		set(board, "gear", 2);
		set(board, "startTime", (int) get(type("PinballCanvas"), "frameCount") - 260);
		call(board, "crash");
		assertEquals(2, get(board, "ballsLeft"));
		assertEquals(true, get(board, "spareCar"));
		assertEquals(1, get(board, "gear"));
	}

	@Test
	public void switchGroupsRotateBothWays() throws Exception {
		Object board = board();
		call(item(board, 2, 0), "setLit", true);
		// With item 0 lit, argument 1 moves the light forward to item 1. Two calls with 0 move it
		// back, 1 to 0 and then wrapping to 2. An argument of 5 changes nothing.
		call(board, "toggleSwitchGroup", 2, 1);
		assertEquals(Arrays.asList(false, true, false), Arrays.asList(lit(board, 2, 0), lit(board, 2, 1), lit(board, 2, 2)));
		call(board, "toggleSwitchGroup", 2, 0);
		call(board, "toggleSwitchGroup", 2, 0);
		assertEquals(Arrays.asList(false, false, true), Arrays.asList(lit(board, 2, 0), lit(board, 2, 1), lit(board, 2, 2)));
		call(board, "toggleSwitchGroup", 2, 5);
		assertTrue(lit(board, 2, 2));
	}

	@Test
	public void flipperZonesAreTrianglesWithTheirEdgesInside() throws Exception {
		Object board = board();
		Object zone = ((Object[]) get(board, "zoneBounds"))[0];
		zone = ((Object[]) zone)[1];
		assertEquals(true, call(board, "insideZone", zone, 40 << 10, 138 << 10));
		// Corner (32, 138) counts as inside, while (33, 132) lies within the zone's box but
		// outside the triangle.
		assertEquals("on a corner", true, call(board, "insideZone", zone, 32 << 10, 138 << 10));
		assertEquals("in the box, off the triangle", false, call(board, "insideZone", zone, 33 << 10, 132 << 10));
		assertEquals(false, call(board, "insideZone", zone, 40 << 10, 152 << 10));
	}

	@Test
	public void rolloversOpenTheRampAndTargetsOpenThePitstop() throws Exception {
		Object board = board();
		// Rollover G at (5, 85) lights only for a ball moving up and to the left. The second
		// rollover at (10, 80) opens the ramp.
		hit(board, 5, 85, 100, -100);
		assertFalse("G lights only moving up and left", lit(board, 1, 0));
		hit(board, 5, 85, -100, -100);
		hit(board, 10, 80, -100, -100);
		assertEquals("Ramp open!", messages().get(0));
		assertFalse(lit(board, 4, 0));
		assertFalse(wallLit(board, 3));
		// Three targets open the pitstop and light item 3 of group 4. The score totals 1400,
		// grouped in the sum as 400 + 200 + 600 + 200.
		hit(board, 64, 61, 100, -100);
		hit(board, 67, 67, 100, -100);
		hit(board, 70, 73, 100, -100);
		assertEquals("Pitstop open!", messages().get(1));
		assertTrue(lit(board, 4, 3));
		assertEquals(200 * 2 + 200 + 200 * 3 + 200, get(board, "score"));
	}

	@Test
	public void rampPassAwardsByWhatIsLitAndShieldsGoOff() throws Exception {
		Object board = board();
		// A ramp pass is entry (7, 48) followed by exit (21, 12), and it pays 1000. A second exit
		// without an entry pays nothing.
		hit(board, 7, 48, 0, -100);
		hit(board, 21, 12, 0, -100);
		assertEquals(1000, get(board, "score"));
		hit(board, 21, 12, 0, -100);
		assertEquals("one pass pays once", 1000, get(board, "score"));
		call(item(board, 4, 3), "setLit", true);
		call(item(board, 3, 1), "setLit", true);
		// With pitstop and group 3 item 1 lit, the same pass pays 7000, shows four messages and
		// raises shield wall 1.
		hit(board, 7, 48, 0, -100);
		hit(board, 21, 12, 0, -100);
		assertEquals(8000, get(board, "score"));
		assertEquals(Arrays.asList("Overtaking", "Pitstop", "Fastest lap", "Shields on"), messages().subList(0, 4));
		assertTrue(wallLit(board, 1));

		int frame = (int) get(type("PinballCanvas"), "frameCount");
		set(board, "shieldsOnTime", frame - (int) get(board, "shieldDuration") - 1);
		hit(board, 50, 60, 0, 0);
		assertEquals("Shields off", messages().get(4));
		assertFalse(lit(board, 4, 1));
		assertFalse("shield walls down", wallLit(board, 1));
		assertFalse(wallLit(board, 2));
	}

	@Test
	public void zonesHoldTheBallThenThrowItOut() throws Exception {
		Object board = board();
		// The tunnel at (85, 54) scores 100, and on the next update it holds the ball at column
		// 76.
		hit(board, 85, 54, 0, 0);
		assertEquals("Tunnel", messages().get(0));
		assertEquals(100, get(board, "score"));
		call(board, "update");
		assertEquals("held", 76 << 10, get(board, "posX"));
		set(get(board, "currentZone"), "lastHitTime", System.currentTimeMillis() - 1001);
		call(board, "update");
		assertNull(get(board, "currentZone"));
		assertTrue((int) get(board, "posX") < 76 << 10);
		hit(board, 23, 17, 0, 0);
		// The zone at (23, 17) can show either name, so both are accepted. It adds 50 points.
		assertTrue(messages().get(1).equals("Hairpin") || messages().get(1).equals("Chicane"));
		assertEquals(150, get(board, "score"));
	}

	@Test
	public void laneGateClosesBehindALaunchedBall() throws Exception {
		Object board = board();
		byte[] track = (byte[]) get(board, "trackMap");
		assertEquals(0, track[46 * 104 + 95]);
		// Cell (95, 46) is open before the launch and set to 1 once a ball passes (96, 25) moving
		// up.
		hit(board, 96, 25, 0, -1024);
		assertEquals(1, track[46 * 104 + 95]);
	}

	@Test
	public void inputQueueHoldsFifteenEventsAndMessagesShiftForward() throws Exception {
		Object canvas = menu();
		set(canvas, "inputCount", 0);
		for (int i = 0; i < 20; i++) {
			// Twenty events go in, but the count stops at 15.
			call(canvas, "queueInput", 1);
		}
		assertEquals(15, get(canvas, "inputCount"));
		set(canvas, "inputCount", 0);

		newGame();
		pause();
		// scrollMessages is called until Crash reaches the front. Tunnel has gone, and only one
		// message remains.
		call(canvas, "addMessage", "Tunnel", 1);
		call(canvas, "addMessage", "Crash");
		while (!"Crash".equals(messages().get(0))) {
			call(canvas, "scrollMessages");
		}
		assertEquals(1, get(canvas, "messageCount"));
		assertNull(messages().get(1));
	}

	@Test
	public void restartForgetsQueuedMessages() throws Exception {
		newGame();
		pause();
		// A message queued before Restart must not come ahead of the first message of the new
		// game.
		call(canvas, "addMessage", "Tunnel");
		select("Restart");
		waitFor(() -> current() == canvas);
		pause();
		call(canvas, "addMessage", "Crash");
		assertEquals("Crash", messages().get(0));
	}

	@Test
	public void highScoresRankTiesAboveOlderEntries() throws Exception {
		Object board = board();
		String[] names = (String[]) get(canvas, "highScoreNames");
		int[] values = (int[]) get(canvas, "highScoreValues");
		int[] before = values.clone();
		set(board, "score", values[1]);
		((TextBox) get(canvas, "nameInput")).setString("TIE");
		call(canvas, "saveHighScore");
		assertEquals("TIE", names[1]);
		assertEquals(before[1], values[2]);
		assertEquals(before[8], values[9]);
	}

	@Test
	public void optionsAndScoresRoundTripAndAMissingStoreKeepsTheDefaults() throws Exception {
		Object canvas = menu();
		Class game = type("PinballCanvas");
		// With the store emptied, loading keeps vibraOn as it is in memory, here false.
		clearStores();
		set(game, "vibraOn", false);
		call(canvas, "loadOptions");
		assertEquals(false, get(game, "vibraOn"));

		set(game, "speedLevel", 1);
		call(canvas, "saveOptions");
		set(game, "speedLevel", 2);
		set(game, "vibraOn", true);
		// Loading restores the saved speed 1 and vibra off, overwriting the values changed after
		// the save.
		call(canvas, "loadOptions");
		assertEquals(1, get(game, "speedLevel"));
		assertEquals(false, get(game, "vibraOn"));

		((String[]) get(canvas, "highScoreNames"))[9] = "LOW";
		call(canvas, "saveHighScores");
		((String[]) get(canvas, "highScoreNames"))[9] = "NEW";
		call(canvas, "loadHighScores");
		assertEquals("LOW", ((String[]) get(canvas, "highScoreNames"))[9]);
		// Empties the stores again and puts the static options back, so that no saved record or
		// changed option reaches the tests that follow.
		clearStores();
		set(game, "vibraOn", true);
		set(game, "speedLevel", 2);
	}
}
