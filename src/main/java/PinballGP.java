import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PinballGP
	extends MIDlet
{
	/**
	 * Turns the backlight on, builds the game canvas, makes it current and only then starts its
	 * thread so drawing begins on a visible screen.
	 */
	public void startApp()
	{
		Light.setLightOn();

		Display DISPLAY = Display.getDisplay(this);

		long TIME = System.currentTimeMillis ();

		PinballCanvas GAME = new PinballCanvas(this);
		DISPLAY.setCurrent(GAME);
		GAME.startThread();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
