import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
	@Test
	public void lessonsLeadOneToTheNextUntilTheMenu() throws Exception {
		Phone.start();
		Phone.screen(0);
		Phone.tap(Phone.FIRE);
		Phone.screen(25);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		Phone.tap(Phone.FIRE);
		Phone.screen(4);
		// the first time, Tutorial starts lesson 1 at once
		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.screenIndex == 0 && GameField.tutorial != null);

		// balls dropped into the cup in each lesson. Lesson 2 asks for a hole in one: the first
		// stroke is too weak, so the ball drops after two, then the demo shot drops it, then the
		// player's own
		int[] holed = new int[8];
		boolean inCup = false;
		int lesson = 0;
		long end = System.currentTimeMillis() + 90000;
		while (!backAtPlayMenu()) {
			assertTrue("stuck in lesson " + (lesson + 1), System.currentTimeMillis() < end);
			GameField field = GameCanvas.gameField;
			Thrower player = field.getCurrentPlayer();
			if (GameCanvas.screenIndex != 0 || player == null) {
				Thread.sleep(50);
				continue;
			}
			if (GameCanvas.currentHole != lesson) {
				// a finished lesson leads to the next
				assertEquals(lesson + 1, GameCanvas.currentHole);
				lesson++;
			}
			if (field.ball.isInHole() != inCup) {
				inCup = !inCup;
				holed[lesson] += inCup ? 1 : 0;
			}
			// in lesson 4 the cup lies off the tee's line, at angle 167; in the others it lies
			// straight ahead. A stroke at about 60 of 110 sinks the ball
			int angle = lesson == 3 ? 167 : 90 * MapRenderer.spawnFacing * 255 / 360 + 1;
			int power = lesson == 1 && player.attempts == 0 && holed[1] == 0 ? 10 : 58;
			if (field.state == 3) {
				// a dialog: Fire shows its next page or closes it
				tap(Phone.FIRE);
			} else if (!GameField.tutorial.isSwinging()) {
				// Fire skips the ball dropping onto the tee, the aim and power demos and the
				// blinking of the stroke and par boxes
				if (field.ball.active || GameField.tutorial.isPutting() || player.mode == GameField.MODE_POWER
						|| !GameField.tutorial.isBlinkOn() || !GameField.tutorial.isAltBlinkOn()) {
					tap(Phone.FIRE);
				}
			} else if (player.mode == GameField.MODE_AIM && !field.ball.active && !field.ball.isInHole()) {
				aim(player, angle);
			} else if (player.mode == GameField.MODE_POWER && player.power >= power && player.power <= power + 8) {
				tap(Phone.FIRE);
			}
			Thread.sleep(20);
		}
		assertArrayEquals(new int[] {1, 3, 1, 1, 1, 1, 1, 1}, holed);
		assertEquals(7, lesson);
		// the last lesson returned to the Play menu over the main menu
		assertEquals(4, GameCanvas.gameMode);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.screen(1);
		// the tutorial was seen, so Play > Tutorial now offers the lesson list
		Phone.tap(Phone.FIRE);
		Phone.screen(4);
		Phone.tap(Phone.FIRE);
		Phone.screen(17);
		// picking Lesson 8 there starts the last lesson
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.screenIndex == 0 && GameCanvas.gameField.state == 3);
		assertEquals(7, GameCanvas.currentHole);
		assertEquals(4, GameCanvas.gameMode);
	}

	/** True on the Play menu; read twice, as the menu shows for a moment between two lessons. */
	private static boolean backAtPlayMenu() throws InterruptedException {
		for (int i = 0; i < 2; i++) {
			if (GameCanvas.screenIndex != 1 || GameMenu.screenId != 4) {
				return false;
			}
			Thread.sleep(300);
		}
		return true;
	}

	/** Turns the arrow to the angle (held, it turns faster and faster), then starts the swing. */
	private static void aim(final Thrower player, final int angle) throws InterruptedException {
		if (Math.abs(player.aimAngle - angle) > 8) {
			final int key = player.aimAngle > angle ? Phone.LEFT : Phone.RIGHT;
			Minigolf2.getLoop().keyPressed(key);
			Phone.waitFor(() -> Math.abs(player.aimAngle - angle) <= 8);
			Minigolf2.getLoop().keyReleased(key);
		} else if (player.aimAngle != angle) {
			tap(player.aimAngle > angle ? Phone.LEFT : Phone.RIGHT);
		} else {
			tap(Phone.FIRE);
		}
	}

	/** Presses a key on the field and lets it go as soon as the game has read it. */
	private static void tap(int key) throws InterruptedException {
		Minigolf2.getLoop().keyPressed(key);
		Phone.waitFor(() -> !GameView.ticked);
		Minigolf2.getLoop().keyReleased(key);
	}
}
