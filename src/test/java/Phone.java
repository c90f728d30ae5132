import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs PinballGP the way MicroEmulator runs it, without a window, and drives it as a player does.
 * The game's classes come from the MIDlet class loader, so their fields are reached by reflection.
 */
public class Phone {
	/**
	 * The canvas of the current run, null until start() finds it.
	 */
	static Object canvas;

	/** Starts the MIDlet anew, cuts the start-tone splash short and waits for the main menu. */
	static Object start() throws Exception {
		// Cleared first, so nothing here keeps using the canvas of an earlier run.
		canvas = null;
		// File record stores keep settings and scores across starts, as job02 relies on.
		Headless.main(("--rms file --quiet " + System.getProperty("emulator.args")).split(" "));
		// Matched by name, since the class comes from the MIDlet's loader.
		waitFor(() -> current() != null && current().getClass().getName().equals("PinballCanvas"));
		canvas = current();
		// State 4 is the start-tone splash; a key press there skips it.
		waitFor(() -> (int) get(canvas, "state") == 4 || current() instanceof List);
		if (!(current() instanceof List)) {
			display().keyPressed('0');
		}
		waitFor(() -> current() instanceof List);
		return canvas;
	}

	static Object canvas() throws Exception {
		// After Exit the canvas is quitting, so the MIDlet is started anew.
		return canvas == null || (boolean) get(canvas, "quitting") ? start() : canvas;
	}

	static void clearStores() {
		File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		// A missing folder lists as null and is skipped.
		for (int i = 0; suites != null && i < suites.length; i++) {
			File[] stores = suites[i].listFiles();
			for (int j = 0; stores != null && j < stores.length; j++) {
				stores[j].delete();
			}
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Chooses an entry of the list on screen and returns its label as it was. */
	static String choose(String label) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			String entry = list.getString(i);
			// A prefix match, so "Sound" finds "Sound: off"; the first match wins.
			if (entry.startsWith(label)) {
				list.setSelectedIndex(i, true);
				display().commandAction(List.SELECT_COMMAND, list);
				return entry;
			}
		}
		throw new AssertionError(label + " is not on " + list.getTitle());
	}

	/** Chooses an entry and waits until it shows another screen or changes its label. */
	static void select(String label) throws Exception {
		List list = (List) current();
		String before = choose(label);
		// An entry that changes neither screen nor label times out after 30 seconds.
		waitFor(() -> current() != list || !list.getString(list.getSelectedIndex()).equals(before));
	}

	/** Gives a command of the screen on show and waits until another screen shows. */
	static void command(String name) throws Exception {
		Displayable screen = current();
		// Commands are fields of the canvas, looked up by name.
		display().commandAction((Command) get(canvas, name), screen);
		waitFor(() -> current() != screen);
	}

	static void key(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
	}

	/** The main menu, shown with a soft key where the game is on screen. */
	static Object menu() throws Exception {
		canvas();
		if (!(current() instanceof List)) {
			// This soft key shows the menu from the table.
			key(-1);
			waitFor(() -> current() instanceof List);
		}
		return canvas;
	}

	/** From the main menu: a new game, with the table on screen. */
	static Object newGame() throws Exception {
		menu();
		// The first entry is Start Pinball on the main menu and Restart on the in-game one; either
		// starts a new game.
		select(((List) current()).getString(0));
		waitFor(() -> current() == canvas);
		return get(canvas, "board");
	}

	/** Shows the menu, so the game loop idles and the board can be moved by hand. */
	static Object pause() throws Exception {
		key(-1);
		waitFor(() -> current() instanceof List && (boolean) get(canvas, "hidden"));
		// Lets the frame under way finish.
		Thread.sleep(200);
		return get(canvas, "board");
	}

	/** Puts the ball at cell (x, y) with the given velocity, in fixed point. */
	static void place(Object board, int x, int y, int velX, int velY) throws Exception {
		set(board, "posX", x << 10);
		set(board, "posY", y << 10);
		set(board, "velX", velX);
		set(board, "velY", velY);
	}

	static java.util.List<String> messages() throws Exception {
		return java.util.Arrays.asList((String[]) get(canvas, "messages"));
	}

	static Object get(Object target, String name) throws Exception {
		// A Class target means a static field.
		return field(target, name).get(target instanceof Class ? null : target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target, name).set(target instanceof Class ? null : target, value);
	}

	/** A class of the running MIDlet's suite. */
	static Class type(String name) throws Exception {
		// canvas() may start the MIDlet first.
		return Class.forName(name, true, canvas().getClass().getClassLoader());
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		Class c = target instanceof Class ? (Class) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				// The first method with this name and argument count is used; invoke unboxes the
				// boxed arguments.
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Object target, String name) throws Exception {
		// Superclasses are searched too, so inherited fields are found.
		for (Class c = target instanceof Class ? (Class) target : target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition c) throws Exception {
		// Polls every 20 ms for up to 30 seconds; an exception in the condition ends the wait at
		// once.
		long end = System.currentTimeMillis() + 30000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}
}
