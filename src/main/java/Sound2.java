/*
 * Names melody ids and loads the sound resources. loadSounds appends melodies to MusicPlayer in a
 * fixed order, so THEME to BUMPER match list indexes only when each file yields exactly one
 * melody.
 */
import com.siemens.mp.game.Melody;

import java.io.InputStream;

public class Sound2
{
	public static final int THEME = 0;
	public static final int LETTER = 1;
	public static final int WORD = 2;
	public static final int EXTRA = 3;
	public static final int LOST = 4;
	public static final int SHOOT = 5;
	public static final int GATE = 6;
	public static final int RAMP = 7;
	public static final int RAMP_BONUS = 8;
	public static final int SHOOTER_IN = 9;
	public static final int SHOOTER_OUT = 10;
	public static final int BUMPER = 11;

	public static void loadSounds()
	{
		// Each count must match the resource length; a stream that ends early makes that load add
		// nothing, shifting every later id.
		MusicPlayer.loadMelodies(openResource("/theme.ott"), 263);
		MusicPlayer.loadMelodies(openResource("/letter.ott"), 14);
		MusicPlayer.loadMelodies(openResource("/word.ott"), 24);
		MusicPlayer.loadMelodies(openResource("/extra.ott"), 30);
		MusicPlayer.loadMelodies(openResource("/lost.ott"), 22);
		MusicPlayer.loadMelodies(openResource("/shoot.ott"), 48);
		MusicPlayer.loadMelodies(openResource("/gate.ott"), 19);
		MusicPlayer.loadMelodies(openResource("/ramp.ott"), 23);
		MusicPlayer.loadMelodies(openResource("/rampbon.ott"), 40);
		MusicPlayer.loadMelodies(openResource("/shooter_in.ott"), 14);
		MusicPlayer.loadMelodies(openResource("/shooter_out.ott"), 24);
		MusicPlayer.loadMelodies(openResource("/bumper.ott"), 14);
	}

	static InputStream openResource (String name) {
		// Absolute names are resolved from the classpath root.
		return Object.class.getResourceAsStream (name);
	}

	public static void playSound(int id)
	{
		// Playback is skipped entirely while PinballCanvas.soundOn is false.
		if(PinballCanvas.soundOn)
			MusicPlayer.playMelody(id);
	}
	
	public static void stopSound()
	{
		Melody.stop();
	}
}
