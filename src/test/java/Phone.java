import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, with the app properties of the JAD the
 * build makes, and presses keys on its canvas as a user does.
 */
final class Phone {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

	static GameCanvas start() throws Exception {
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--propertiesjad", "target/minigolf2.jad", "Minigolf2"});
		waitFor(new Condition() {
			public boolean met() {
				return Minigolf2.getLoop() != null;
			}
		});
		return Minigolf2.getLoop();
	}

	interface Condition {
		boolean met();
	}

	static void waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.met()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static void screen(final int id) throws InterruptedException {
		waitFor(new Condition() {
			public boolean met() {
				return GameMenu.screenId == id && GameCanvas.screenIndex == 1;
			}
		});
	}

	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			Minigolf2.getLoop().keyPressed(key);
			Thread.sleep(150);
			Minigolf2.getLoop().keyReleased(key);
			Thread.sleep(150);
		}
	}
}
