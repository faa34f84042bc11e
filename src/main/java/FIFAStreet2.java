/*
 * Entry point that builds the game canvas, shows and starts it when the app starts, and holds one
 * shared Nokia Sound made from entry 15 of the game archive. loadSound must run before playSound,
 * and releaseSound frees the sound.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FIFAStreet2 extends MIDlet {
	public static GameCanvas canvas;

	public static Display display;

	public static boolean soundEnabled = true;
	
	public static void loadSound() {
		soundData = GameCanvas.extractBytes(GameUi.archiveData, 15);
		sound = new Sound(soundData, 1);
	}

	public static void playSound() {
		if (soundEnabled) {
			// A gain of 255 is the top of the Nokia Sound range, and play(1) plays the sound once.
			sound.setGain(255);
			sound.play(1);
		}
	}

	public static void stopSound() {
		if (sound != null) {
			sound.stop();
		}
	}

	public static void releaseSound() {
		stopSound();

		if (sound != null) {
			sound.release();
			sound = null;
		}
		soundData = null;
	}
	
	public FIFAStreet2() {
		System.gc();
		canvas = new GameCanvas(this);
	}

	public final void startApp() {
		display = Display.getDisplay(this);

		// destroyApp sets canvas to null, so a start after that shows nothing.
		if (canvas != null) {
			display.setCurrent(canvas);
			canvas.start();
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		canvas = null;
	}
	
	private static byte[] soundData;
	private static Sound sound;
}
