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

	/**
	 * Starts the MIDlet again in the same emulator, as the launcher does, once it has ended: its
	 * record stores are kept. The game's statics keep their values from the first run.
	 */
	static GameCanvas restart() throws Exception {
		final GameCanvas old = Minigolf2.getLoop();
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		waitFor(new Condition() {
			public boolean met() {
				return Minigolf2.getLoop() != old;
			}
		});
		return Minigolf2.getLoop();
	}

	/**
	 * Starts the stand-in score server on the port the JAD names (8642), in this JVM until it
	 * ends; while another process holds the port, it waits and tries again.
	 */
	static void scoreServer() throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				ScoreServer.main(new String[] {"8642"});
				return;
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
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

	/**
	 * Waits for a menu screen, then 200 ms more: a key pressed while the action that opened it is
	 * still running is dropped when that action ends, as a user's too-early key would be.
	 */
	static void screen(final int id) throws InterruptedException {
		waitFor(new Condition() {
			public boolean met() {
				return GameMenu.screenId == id && GameCanvas.screenIndex == 1;
			}
		});
		Thread.sleep(200);
	}

	/**
	 * Plays on the field until it gives way to a menu screen or another hole: Fire closes its
	 * dialogs and skips its messages, and each shot is aimed and struck by the game's own CPU
	 * search (Thrower.autoAim) once the ball lies still.
	 */
	static void playHole() throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		int hole = GameCanvas.currentHole;
		while ((GameCanvas.screenIndex != 1 || GameMenu.screenId == 60) && GameCanvas.currentHole == hole) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("hole not finished");
			}
			Thrower player = GameCanvas.gameField.getCurrentPlayer();
			if (GameCanvas.screenIndex == 0 && (GameCanvas.gameField.state == 3 || player.mode == GameField.MODE_CUTSCENE && GameField.shotTaken)) {
				press(FIRE);
			} else if (GameCanvas.screenIndex == 0 && player.mode == GameField.MODE_AIM && GameField.shotTaken) {
				player.autoAim = true;
			} else if (player != null && player.mode == 6) {
				player.autoAim = false;
			}
			Thread.sleep(20);
		}
	}

	/**
	 * As press, but each key is held until the game loop has taken it (GameView.ticked cleared),
	 * at most 1 s, so no key is lost in a long frame (loading, CPU search, physics).
	 */
	static void tap(int... keys) throws InterruptedException {
		for (int key : keys) {
			Minigolf2.getLoop().keyPressed(key);
			long end = System.currentTimeMillis() + 1000;
			while (GameView.ticked && System.currentTimeMillis() < end) {
				Thread.sleep(10);
			}
			Minigolf2.getLoop().keyReleased(key);
			Thread.sleep(150);
		}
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
