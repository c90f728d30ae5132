/*
 * Tests that play PinballGP from its own start through the emulator, using the Phone helpers to
 * press keys, choose menu entries by label, and read or set the game's fields by reflection. The
 * tests run in name order and share Phone's single static canvas, so each job begins wherever the
 * one before left the MIDlet. To cope with that, helpers such as menu() and canvas() either bring
 * back the main menu or start the MIDlet again. Most of the table tests pause first, so the game
 * loop idles and only the test's own update calls move the ball.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * One test a job of the game, each started from the MIDlet's own start and its keys and menus.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest extends Phone {

	/**
	 * Copies the list's entries in screen order, so a whole menu can be compared in one assertion;
	 * the java.util prefix is needed because List here means the LCDUI screen.
	 */
	static java.util.List<String> labels(List list) {
		java.util.List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++) {
			labels.add(list.getString(i));
		}
		return labels;
	}

	/**
	 * Reads the static "playing" field of the Melody class loaded by the MIDlet's class loader;
	 * job13 expects it to be null once sound has stopped.
	 */
	static Object melodyPlaying() throws Exception {
		return get(type("com.siemens.mp.game.Melody"), "playing");
	}

	/**
	 * Indexes MusicPlayer's static melody vector, so the result can be compared by identity with
	 * what is playing.
	 */
	static Object melody(int id) throws Exception {
		return ((Vector) get(type("MusicPlayer"), "melodies")).elementAt(id);
	}

	/**
	 * Checks that the in-game menu's back command returns straight to the game canvas rather than
	 * to some other screen.
	 */
	static void menuBack() throws Exception {
		command("backCommand");
		assertSame(canvas, current());
	}

	@Test
	public void job01StartEndsInTheMainMenu() throws Exception {
		// Empties the record stores first, so the launch starts from defaults and not from options
		// or scores saved by an earlier run.
		clearStores();
		Object canvas = start();
		assertEquals(101, ((Canvas) canvas).getWidth());
		assertEquals(80, ((Canvas) canvas).getHeight());
		// A loadProgress of -1 is the value expected once start() has reached the main menu.
		assertEquals(-1, get(canvas, "loadProgress"));
		// start() presses '0' while the start screen is still up, so this flag must be set.
		assertEquals("a key cut the start tones short", true, get(canvas, "stopRequested"));
		assertEquals(Arrays.asList("Start Pinball", "High scores", "Settings", "Instructions", "About", "Exit"),
				labels((List) current()));
	}

	@Test
	public void job02SettingsAreStoredAndReadBack() throws Exception {
		// With empty stores, each select flips one entry, and the labels show the stored defaults
		// were Sound on, Vibra on and the top speed. The speed label wraps from Pro to Beginner,
		// that is level 2 to 0.
		clearStores();
		canvas();
		select("Settings");
		select("Sound");
		select("Vibra");
		select("Speed");
		assertEquals(Arrays.asList("Sound: off", "Vibra: off", "Speed: Beginner"), labels((List) current()));
		command("backCommand");
		assertEquals("Menu", ((List) current()).getTitle());

		// Relaunches the MIDlet so the values below must come from the store and not from memory.
		start();
		assertEquals(false, get(type("PinballCanvas"), "soundOn"));
		assertEquals(false, get(type("PinballCanvas"), "vibraOn"));
		assertEquals(0, get(type("PinballCanvas"), "speedLevel"));
		select("Settings");
		assertEquals(Arrays.asList("Sound: off", "Vibra: off", "Speed: Beginner"), labels((List) current()));
		select("Sound");
		select("Vibra");
		// Two more selects move the speed from 0 through 1 to 2, which is Pro.
		select("Speed");
		select("Speed");
		assertEquals(Arrays.asList("Sound: on", "Vibra: on", "Speed: Pro"), labels((List) current()));
		// This leaves sound on, vibra on and Pro, which job04 relies on when it expects the first
		// melody to play.
		command("backCommand");
	}

	@Test
	public void job03InstructionsAndAboutOpenAndGoBack() throws Exception {
		menu();
		select("Instructions");
		Form instructions = (Form) current();
		assertEquals("Instructions", instructions.getTitle());
		command("backCommand");
		// The form object outlives the screen change, so its last item can still be read after
		// going back.
		assertTrue(((StringItem) instructions.get(instructions.size() - 1)).getText().contains("1/2/3 or LEFT/DOWN/RIGHT"));
		select("About");
		Form about = (Form) current();
		assertEquals("About", about.getTitle());
		assertNotNull(((ImageItem) about.get(1)).getImage());
		command("backCommand");
		assertEquals("Menu", ((List) current()).getTitle());
	}

	@Test
	public void job04NewGameShowsTheTable() throws Exception {
		Object board = newGame();
		// State 1 is the value these tests see whenever the table is live.
		assertEquals(1, get(canvas, "state"));
		assertEquals(3, get(board, "ballsLeft"));
		assertEquals(false, get(board, "started"));
		assertSame(melody(0), melodyPlaying());
		// Samples the emulator's display image directly. It waits for pixel (0, 14) to turn black,
		// so that a frame has been drawn before the table pixel is checked.
		BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		waitFor(() -> (screen.getRGB(0, 14) & 0xffffff) == 0);
		assertEquals("the table", 0xffffff, screen.getRGB(50, 14 + 40) & 0xffffff);
		pause();
		// The in-game menu puts Restart first, where the main menu has Start Pinball.
		assertEquals("Restart", ((List) current()).getString(0));
	}

	@Test
	public void job05LaunchCountsDownThenShootsUpTheLane() throws Exception {
		Object board = newGame();
		// The 5 key starts a countdown (state 3) before launch. The ball then has to climb above
		// row 120, which is 122880 in the 10-bit fixed point.
		key(Canvas.KEY_NUM5);
		waitFor(() -> (int) get(canvas, "state") == 3);
		waitFor(() -> (boolean) get(board, "started"));
		waitFor(() -> (int) get(board, "posY") < 120 << 10);
		assertEquals(1, get(canvas, "state"));

		pause();
		// A crash while paused leaves a ball waiting at the start. Key code -11 then launches it
		// with state staying at 1, so there is no second countdown.
		call(board, "crash");
		menuBack();
		key(-11);
		waitFor(() -> (boolean) get(board, "started"));
		assertEquals("no second countdown", 1, get(canvas, "state"));
	}

	@Test
	public void job06FlippersRiseKickAndFall() throws Exception {
		Object board = newGame();
		pause();
		// Puts the ball still at (40, 138) and lights the first item of switch group 0 before
		// resuming.
		place(board, 40, 138, 0, 0);
		Object[] gear = (Object[]) ((Object[]) get(board, "switches"))[0];
		call(gear[0], "setLit", true);
		menuBack();
		// trackMap is indexed row by row, 104 cells to a row, so track[134 * 104 + 46] is cell
		// (46, 134).
		Object[] sprites = (Object[]) get(canvas, "flipperSprites");
		byte[] track = (byte[]) get(board, "trackMap");

		// Uses keyPressed alone, rather than key(), so the flipper stays up until the matching
		// keyReleased.
		display().keyPressed(Canvas.KEY_NUM1);
		waitFor(() -> (boolean) get(sprites[1], "visible"));
		assertTrue((boolean) get(sprites[0], "visible"));
		assertEquals("raised tip", 1, track[134 * 104 + 46]);
		assertEquals(0, track[144 * 104 + 46]);
		assertTrue("kicked up", (int) get(board, "velY") < 0);
		// A raised flipper kicks the ball upward and sets it at row 130. The group's light moves
		// from item 0 to item 3, one step backward with wrap-around.
		assertEquals(130 << 10, get(board, "posY"));
		assertEquals("GEAR lights rotate", true, get(gear[3], "lit"));
		assertEquals(false, get(gear[0], "lit"));

		display().keyReleased(Canvas.KEY_NUM1);
		waitFor(() -> !(boolean) get(sprites[1], "visible"));
		assertEquals(0, track[134 * 104 + 46]);
		assertEquals("lowered tip", 1, track[144 * 104 + 46]);
	}

	@Test
	public void job07BallFallsBouncesAndCrashes() throws Exception {
		Object board = newGame();
		pause();
		call(board, "start");
		place(board, 50, 60, 0, 0);
		call(board, "update");
		call(board, "update");
		// After two updates from rest, velY is above 22 and the ball is below row 60 (61440 in
		// fixed point).
		assertTrue("gravity", (int) get(board, "velY") > 22);
		assertTrue((int) get(board, "posY") > 60 << 10);

		// Cell (4, 100) moving left at one cell per update (-1024) has to come off the wall moving
		// right.
		place(board, 4, 100, -1024, 0);
		call(board, "update");
		assertTrue("off the left wall", (int) get(board, "velX") > 0);

		// Walls as high as the rows the ball samples: a straight one turns it straight back, and
		// two that pinch it give no bounce.
		byte[] track = (byte[]) get(board, "trackMap");
		for (int y = 58; y <= 64; y++) {
			track[y * 104 + 47] = track[y * 104 + 48] = 1;
		}
		place(board, 51, 60, -1024, 0);
		call(board, "update");
		assertTrue("straight back", (int) get(board, "velY") > 0);
		// Adds a second wall at columns 52 and 53, one row taller, so the ball at column 50 sits
		// between the two.
		for (int y = 57; y <= 64; y++) {
			track[y * 104 + 47] = track[y * 104 + 48] = track[y * 104 + 52] = track[y * 104 + 53] = 1;
		}
		place(board, 50, 60, 0, 0);
		call(board, "update");
		assertEquals("pinched", 0, get(board, "velX"));
		// Sets these cells to 0 so the bumper and gate checks below meet none of the added walls.
		for (int y = 57; y <= 64; y++) {
			track[y * 104 + 47] = track[y * 104 + 48] = track[y * 104 + 52] = track[y * 104 + 53] = 0;
		}

		set(board, "gear", 1);
		// At gear 1, the ball at (46, 97) moving right rebounds left off the bumper and scores 10.
		place(board, 46, 97, 1024, 0);
		call(board, "update");
		assertTrue("off the bumper", (int) get(board, "velX") < 0);
		assertEquals(10, get(board, "score"));

		// A ball put at rest above the closed lane gate or the closed ramp gate rolls off its
		// cells into play.
		Object[] walls = (Object[]) get(board, "walls");
		call(walls[0], "setLit", true);
		// Each row gives a wall index, then the cell x and y at which to rest the ball. The loop
		// allows up to 1000 updates for the ball to leave the gate's rectangle: left of it, right
		// of it, or below its bottom edge.
		for (int[] rest : new int[][] {{0, 95, 36}, {3, 11, 55}}) {
			Object gate = walls[rest[0]];
			place(board, rest[1], rest[2], 0, 0);
			boolean off = false;
			for (int frame = 0; frame < 1000 && !off; frame++) {
				call(board, "update");
				// Shifting by 10 turns fixed-point positions back into cells.
				int x = (int) get(board, "posX") >> 10, y = (int) get(board, "posY") >> 10;
				off = x < (int) get(gate, "x") || x >= (int) get(gate, "x") + (int) get(gate, "width") || y >= (int) get(gate, "y") + (int) get(gate, "height");
			}
			assertTrue("rolled off gate " + rest[0], off);
		}

		// Dropping past row 152 crashes the ball, which leaves it not started and resets it to row
		// 140.
		place(board, 49, 152, 0, 1024);
		call(board, "update");
		assertEquals(false, get(board, "started"));
		assertEquals(140 << 10, get(board, "posY"));
	}

	@Test
	public void job08GearLettersRaiseTheGear() throws Exception {
		Object board = newGame();
		pause();
		call(board, "start");
		for (int set = 2; set <= 3; set++) {
			for (int letter = 0; letter < 4; letter++) {
				// The four letters sit at x = 34, 44, 54 and 64 on row 20. Each full set raises
				// the gear by one, 1 to 2 and then 2 to 3, and adds 1200 and then 2200 points.
				place(board, 34 + 10 * letter, 20, 0, 0);
				call(board, "update");
			}
			assertEquals(set, get(board, "gear"));
		}
		assertEquals(1200 + 2200, get(board, "score"));
		assertEquals("Gear up!", messages().get(1));
	}

	@Test
	public void job09BallsAreLostUntilGameOver() throws Exception {
		Object board = newGame();
		pause();
		call(board, "start");
		// The first crash just after a start keeps all 3 balls ("Using spare car"). The next three
		// crashes end the game.
		call(board, "crash");
		assertEquals(3, get(board, "ballsLeft"));
		for (int i = 0; i < 3; i++) {
			call(board, "start");
			call(board, "crash");
		}
		assertEquals(true, get(board, "gameOver"));
		// The message buffer has ten slots, and unused slots are null.
		assertEquals(Arrays.asList("Using spare car", "3 balls left", "Crash", "2 balls left", "Crash", "Final ball",
				"Game over!", null, null, null), messages());
		menuBack();
		waitFor(() -> current() instanceof List);
		assertEquals("Start Pinball", ((List) current()).getString(0));
	}

	@Test
	public void job10HudShowsScoreAndScrollsMessages() throws Exception {
		Object board = newGame();
		pause();
		set(board, "score", 123456);
		call(canvas, "addMessage", "Tunnel");
		menuBack();
		waitFor(() -> (int) get(canvas, "lastScore") == 123456);
		assertEquals("Tunnel", messages().get(0));
		// The message scrolls away, after which the count is back to 0.
		waitFor(() -> messages().get(0) == null);
		assertEquals(0, get(canvas, "messageCount"));
	}

	@Test
	public void job11HighScoreIsEnteredInRankOrder() throws Exception {
		Object board = newGame();
		pause();
		// Copies the names, because the array itself is updated in place when the new score is
		// entered.
		java.util.List<String> before = new ArrayList<String>(Arrays.asList((String[]) get(canvas, "highScoreNames")));
		set(board, "score", 40000);
		set(board, "spareCar", false);
		set(board, "ballsLeft", 1);
		call(board, "crash");
		menuBack();
		waitFor(() -> current() instanceof TextBox);
		TextBox name = (TextBox) current();
		assertEquals("New high score", name.getTitle());
		name.setString("ACE");
		command("okCommand");
		assertEquals("Menu", ((List) current()).getTitle());
		// 40000 ranks second, so ACE goes in between the old first and second names.
		assertEquals(Arrays.asList(before.get(0), "ACE", before.get(1)), Arrays.asList((String[]) get(canvas, "highScoreNames")).subList(0, 3));
		assertEquals(40000, ((int[]) get(canvas, "highScoreValues"))[1]);
		// readRecord is called on the class, and a non-null result means the scores reached the
		// store named PinballGP.
		assertNotNull(call(canvas.getClass(), "readRecord", "PinballGP"));
	}

	@Test
	public void job12HighScoresShowAndAreReadBack() throws Exception {
		menu();
		((String[]) get(canvas, "highScoreNames"))[0] = "TOP";
		call(canvas, "saveHighScores");
		start();
		assertEquals("TOP", ((String[]) get(canvas, "highScoreNames"))[0]);
		select("High scores");
		waitFor(() -> current() == canvas);
		assertEquals(2, get(canvas, "state"));
		// The score image is taller than the 80-pixel screen, and the 5 key leaves it for the
		// menu.
		assertTrue("taller than the screen, so it pans",
				((javax.microedition.lcdui.Image) get(canvas, "highScoreImage")).getHeight() > 80);
		key(Canvas.KEY_NUM5);
		waitFor(() -> current() instanceof List);
	}

	@Test
	public void job13InGameMenuResumesOrRestarts() throws Exception {
		Object board = newGame();
		assertNotNull(melodyPlaying());
		// Key code -4 opens the menu from play, which must also stop the melody.
		key(-4);
		waitFor(() -> current() instanceof List);
		assertNull("sound stopped", melodyPlaying());
		set(board, "score", 500);
		menuBack();
		assertEquals(1, get(canvas, "state"));
		assertEquals(500, get(board, "score"));
		pause();
		set(board, "gear", 3);
		select("Restart");
		waitFor(() -> current() == canvas);
		assertEquals(0, get(board, "score"));
		assertEquals("a new game starts at gear 1", 1, get(board, "gear"));
	}

	@Test
	public void job14SoundsFollowTheSetting() throws Exception {
		menu();
		assertEquals(12, ((Vector) get(type("MusicPlayer"), "melodies")).size());
		select("Settings");
		select("Sound");
		command("backCommand");
		// Stops the melody directly, so that silence after the next new game comes from the
		// setting alone.
		call(type("com.siemens.mp.game.Melody"), "stop");
		newGame();
		assertNull(melodyPlaying());
		pause();
		select("Settings");
		select("Sound");
		command("backCommand");
		newGame();
		// The second toggle turns sound back on, leaving the options as later tests expect them.
		assertSame(melody(0), melodyPlaying());
	}

	@Test
	public void job15ExitEndsTheMIDlet() throws Exception {
		menu();
		// The game thread is held in a static field, and it has to end within five seconds of
		// Exit.
		Thread loop = (Thread) get(canvas.getClass(), "gameThread");
		// Uses choose rather than select, because Exit may leave no new screen or label to wait
		// for.
		choose("Exit");
		assertEquals(true, get(canvas, "quitting"));
		loop.join(5000);
		assertFalse(loop.isAlive());
	}
}
