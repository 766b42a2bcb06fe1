import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTest {
	@Test
	public void gameTypesOnUnlockedCoursesAndHoles() throws Exception {
		Phone.start();
		Phone.screen(0);
		Phone.tap(Phone.FIRE);
		Phone.screen(25);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		// as if course 1 were done and the round on course 2 had reached hole 3
		GameCanvas.currentProfileData().unlockedCourse = 1;
		GameCanvas.currentProfileData().unlockedHole = 2;
		Phone.tap(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(7);

		// stroke play: course 3 is locked (no start), course 2 offers holes 1..3, course 1 more
		Phone.tap(Phone.FIRE);
		Phone.screen(8);
		Phone.tap(Phone.RIGHT, Phone.RIGHT);
		assertEquals(2, GameCanvas.currentProfileData().practiceCourse);
		assertEquals(1, GameCanvas.mainScreen.itemCount);
		Phone.tap(Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(2, GameCanvas.mainScreen.cursor);
		Phone.tap(Phone.UP, Phone.LEFT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		assertEquals(3, GameCanvas.mainScreen.cursor);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		playing(0, 1);
		assertEquals(0, GameCanvas.currentCourse);
		assertEquals(3, GameCanvas.currentHole);
		// a hole of an earlier course unlocks no hole of the furthest one
		assertEquals(2, GameCanvas.currentProfileData().unlockedHole);
		quitToPractice();

		// time attack: the clock counts down and its end ends the hole
		Phone.tap(Phone.RIGHT, Phone.FIRE);
		Phone.screen(8);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		playing(1, 1);
		final long start = GameCanvas.gameField.shotTimer;
		// the hole's time limit, less the moments the ball took to drop onto the tee
		final int limit = GameCanvas.holeTimeLimits[0][3];
		assertTrue(start <= limit && start > limit - 5000);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.gameField.shotTimer < start - 1000;
			}
		});
		GameCanvas.gameField.shotTimer = 1;
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.gameField.getCurrentPlayer().outcome == 1 && GameCanvas.gameField.getCurrentPlayer().mode == 5;
			}
		});
		Phone.tap(Phone.FIRE);
		Phone.screen(8);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.screen(7);

		// best ball against a second player on the same phone
		Phone.tap(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		Phone.screen(8);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(9);
		Phone.tap(Phone.RIGHT, Phone.FIRE);
		playing(6, 2);
		assertFalse(GameCanvas.gameField.players[1].autoAim);
		quitToPractice();

		// against the CPU: after the player's stroke the computer takes its turn by itself
		Phone.tap(Phone.LEFT, Phone.FIRE);
		Phone.screen(8);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(9);
		Phone.tap(Phone.FIRE);
		playing(2, 2);
		assertTrue(GameCanvas.gameField.players[1].autoAim);
		Phone.tap(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.gameField.currentPlayer == 1;
			}
		});
		assertEquals(1, GameCanvas.gameField.players[0].attempts);
		Phone.tap(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.gameField.players[1].attempts == 1;
			}
		});

		// the first hole against the CPU: the player holes in one, and the round is left and
		// continued on the computer's turn; it comes back with the player's hole done
		quitToPractice();
		Phone.tap(Phone.FIRE);
		Phone.screen(8);
		Phone.tap(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.DOWN, Phone.FIRE);
		Phone.screen(9);
		Phone.tap(Phone.FIRE);
		playing(2, 2);
		assertEquals(0, GameCanvas.currentHole);
		Phone.tap(Phone.FIRE, Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.gameField.players[0].power >= 60;
			}
		});
		Phone.tap(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.gameField.currentPlayer == 1;
			}
		});
		assertEquals(GameField.MODE_CUTSCENE, GameCanvas.gameField.players[0].mode);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.screen(10);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(1);
		Phone.tap(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.screenIndex == 0;
			}
		});
		assertEquals(1, GameCanvas.gameField.currentPlayer);
		assertEquals(GameField.MODE_CUTSCENE, GameCanvas.gameField.players[0].mode);
		assertEquals(1, GameCanvas.gameField.players[0].attempts);
		Phone.tap(Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.gameField.players[1].attempts == 1;
			}
		});
	}

	private static void playing(final int type, int players) throws InterruptedException {
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.screenIndex == 0 && GameCanvas.gameField.state == 1 && GameField.shotTaken && !GameCanvas.gameField.ball.active;
			}
		});
		assertEquals(type, GameCanvas.gameType);
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(players, GameCanvas.gameField.players.length);
	}

	private static void quitToPractice() throws InterruptedException {
		// pause, quit to menu, Play, Practice (a saved practice round is overwritten unasked)
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.screen(10);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(1);
		Phone.tap(Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(7);
	}
}
