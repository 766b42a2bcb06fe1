import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A hole of a new game on the first course (maps1.map): the user aims, fires for the power meter
 * and fires again to swing; then the rules of holes 2 to 5 of the same round. The second method
 * goes on from the result card the first one ends on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HoleTest {
	static final int STRAIGHT = 192; // every tee of this course faces up the map, to the cup

	@Test
	public void a_userPlaysTheFirstHoleIntoTheCup() throws Exception {
		Phone.start();
		Phone.screen(25);
		Phone.tap(Phone.FIRE); // play as guest
		Phone.screen(1);
		Phone.tap(Phone.FIRE); // Play
		Phone.screen(4);
		Phone.tap(Phone.DOWN, Phone.FIRE); // New game
		Phone.screen(6);
		Phone.tap(Phone.FIRE); // first course
		holeOpens(0);
		Phone.tap(Phone.FIRE); // closes "Hole 1, par 2"; the ball drops on the tee
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameField.shotTaken;
			}
		});
		final Thrower golfer = GameCanvas.gameField.getCurrentPlayer();
		assertEquals(STRAIGHT, golfer.aimAngle);

		// Held, the aim turns by 1, 2, 3... units per repeat.
		List<Integer> steps = new ArrayList<Integer>();
		Minigolf2.getLoop().keyPressed(Phone.LEFT);
		for (int angle = golfer.aimAngle, i = 0; i < 100; i++, Thread.sleep(10)) {
			if (golfer.aimAngle != angle) {
				steps.add(angle - golfer.aimAngle);
				angle = golfer.aimAngle;
			}
		}
		Minigolf2.getLoop().keyReleased(Phone.LEFT);
		assertTrue(steps.toString(), steps.size() >= 3);
		for (int i = 0; i < steps.size(); i++) {
			assertEquals(steps.toString(), i + 1, steps.get(i).intValue());
		}
		while (golfer.aimAngle < STRAIGHT) {
			Phone.tap(Phone.RIGHT); // a fresh press turns by one unit
		}
		assertEquals(STRAIGHT, golfer.aimAngle);

		// 0 hides the golfer and shows him again. 1, 3, 7 and 9 scroll the view a tile aside, up
		// left, up right, down left and down right (more where the view is pulled back inside
		// the map).
		Phone.tap('0');
		assertEquals(false, golfer.visible);
		Phone.tap('0');
		assertEquals(true, golfer.visible);
		Phone.tap('9');
		int[][] looks = {{'1', -1, -1}, {'3', 1, -1}, {'7', -1, 1}, {'9', 1, 1}};
		for (int i = 0; i < looks.length; i++) {
			int x = GameView.cameraX, y = GameView.cameraY;
			Phone.tap(looks[i][0]);
			assertEquals((char) looks[i][0] + " scrolls", looks[i][1] + "," + looks[i][2], Integer.signum(GameView.cameraX - x) + "," + Integer.signum(GameView.cameraY - y));
		}

		Phone.tap(Phone.FIRE); // the power meter runs
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return golfer.power >= 60;
			}
		});
		Phone.tap(Phone.FIRE); // swing
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return golfer.mode == GameField.MODE_CUTSCENE;
			}
		});
		assertEquals(1, golfer.attempts);
		assertEquals("Hole in one!", GameCanvas.gameField.message);
		toResultCard();
		assertEquals(1, golfer.stats[0]);
	}

	/**
	 * While a hole's opening dialog stands (field state 3) the game loop does not move the ball,
	 * so each stroke here is struck by the golfer's own swing and rolled out at once through
	 * BallPhysics, the map's TerrainCells and GameField's events, as in play.
	 */
	@Test
	public void b_rulesOfTheNextHoles() throws Exception {
		GameField field = GameCanvas.gameField;
		BallPhysics ball = field.ball;
		Thrower golfer = field.getCurrentPlayer();

		// Hole 2 (par 3), a sand band across rows 6-7: a stroke that rolls 9 tiles into the cup of
		// hole 1 stops in the sand here.
		nextHole(1);
		shoot(STRAIGHT, 40);
		assertTrue(y(ball.posY), ball.posY > 6 << 16 && ball.posY < 8 << 16);
		shoot(STRAIGHT, 60);
		assertEquals("1 under par!", field.message);

		// Hole 3 (par 2), water on both sides of a bridge: the ball comes back to the tee; a
		// stroke back into the wall behind the tee bounces up the hole.
		nextHole(2);
		shoot(STRAIGHT - 22, 40);
		assertEquals(1, golfer.attempts);
		assertEquals(GameField.MODE_AIM, golfer.mode);
		assertEquals(x(3 << 16 | 1 << 15) + y(9 << 16 | 1 << 15), x(ball.posX) + y(ball.posY));
		shoot(STRAIGHT - 128, 30);
		assertTrue(y(ball.posY), ball.posY < 8 << 16);
		shoot(STRAIGHT, 60);
		assertEquals("1 over par", field.message);

		// Hole 4 (par 3): the tunnel mouth at (4,6) leads to the exit at (1,1), in the walled-off
		// top where the cup is.
		nextHole(3);
		shoot(STRAIGHT, 40);
		assertTrue(y(ball.posY), ball.posY < 5 << 16);
		shoot(STRAIGHT, 3); // a stroke that hardly moves the ball
		// the CPU search aims from here: the golfer swings facing the way it picked
		golfer.autoAim = true;
		while (golfer.mode != Thrower.MODE_HIT) {
			golfer.update();
			Thread.sleep(10);
		}
		golfer.autoAim = false;
		Field sector = Thrower.class.getDeclaredField("angleSector");
		sector.setAccessible(true);
		assertEquals("aim " + golfer.aimAngle, golfer.computeAngleSector(), sector.getInt(golfer));
		shoot(93, 70); // down left to the cup at (4,3)
		assertEquals("Par!", field.message);

		// Hole 5: the tenth stroke ends the hole (course limit 10).
		nextHole(4);
		for (int i = 0; i < 9; i++) {
			shoot(STRAIGHT, 3);
			assertEquals(GameField.MODE_AIM, golfer.mode);
		}
		shoot(STRAIGHT, 3);
		assertEquals(GameField.MODE_CUTSCENE, golfer.mode);
		assertEquals("Stroke limit reached", field.message);
		toResultCard();
		assertArrayEquals(new int[] {1, 2, 3, 3, 10, 0, 0, 0, 0}, golfer.stats);
	}

	static String x(int x) {
		return "x " + x / 65536.0;
	}

	static String y(int y) {
		return " y " + y / 65536.0;
	}

	/** Waits for the hole's opening dialog; the field stands still (state 3) until it is closed. */
	static void holeOpens(final int hole) throws InterruptedException {
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.screenIndex == 0 && GameCanvas.currentHole == hole && GameCanvas.gameField.state == 3;
			}
		});
	}

	static void toResultCard() throws InterruptedException {
		for (int i = 0; i < 5 && GameCanvas.screenIndex == 0; i++) {
			Phone.tap(Phone.FIRE); // skips the message, closes the dialog
		}
		Phone.screen(12);
	}

	/**
	 * Fire on the result card opens the next hole; while its opening dialog stands, the ball is
	 * dropped on the tee here, as the field does once the dialog is closed.
	 */
	static void nextHole(int hole) throws InterruptedException {
		toResultCard();
		Phone.tap(Phone.FIRE);
		holeOpens(hole);
		roll();
		assertTrue(GameField.shotTaken);
	}

	/** A stroke as the golfer's swing strikes it, rolled out at once. */
	static void shoot(int angle, int power) throws InterruptedException {
		Thrower golfer = GameCanvas.gameField.getCurrentPlayer();
		golfer.setAngle(angle);
		golfer.power = power;
		golfer.startSwing();
		while (golfer.mode == Thrower.MODE_HIT) {
			golfer.update();
			Thread.sleep(10);
		}
		roll();
	}

	static void roll() {
		BallPhysics ball = GameCanvas.gameField.ball;
		for (int i = 0; ball.active && i < 5000; i++) {
			ball.update();
		}
	}
}
