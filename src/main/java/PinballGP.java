/*
 * Starts the game: turns the backlight on, shows a new PinballCanvas bound to this MIDlet, then
 * starts the canvas thread.
 */
import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PinballGP
	extends MIDlet
{
	public void startApp()
	{
		Light.setLightOn();

		Display display = Display.getDisplay(this);

		PinballCanvas canvas = new PinballCanvas(this);
		display.setCurrent(canvas);
		canvas.startThread();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
