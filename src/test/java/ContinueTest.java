import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void savedRoundResumesFromTheMainMenuAfterARestart() throws Exception {
		Phone.start();
		Phone.screen(25);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		assertFalse(GameCanvas.currentProfileData().hasSaved);
		Phone.tap(Phone.FIRE);
		Phone.screen(4);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(6);
		Phone.tap(Phone.FIRE);

		// the first hole, then one short shot on the second
		Phone.waitFor(() -> GameCanvas.screenIndex == 0);
		Phone.playHole();
		Phone.screen(12);
		final Thrower golfer = GameCanvas.gameField.getCurrentPlayer();
		int firstHole = golfer.stats[0];
		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.screenIndex == 0 && GameCanvas.gameField.state == 3);
		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> GameField.shotTaken && golfer.mode == GameField.MODE_AIM);
		Phone.tap(Phone.FIRE, Phone.FIRE);
		Phone.waitFor(() -> golfer.attempts == 1 && golfer.mode == GameField.MODE_AIM && !GameCanvas.gameField.ball.active);
		int ballX = GameCanvas.gameField.ball.posX, ballY = GameCanvas.gameField.ball.posY;

		// pause, quit to the main menu: the round is saved and Continue has the focus
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.screen(10);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(1);
		assertTrue(GameCanvas.currentProfileData().hasSaved);
		assertEquals(1, GameCanvas.mainScreen.focus);

		// a new game asks before it overwrites the saved round; No, the focused answer, keeps it
		Phone.tap(Phone.UP, Phone.FIRE);
		Phone.screen(4);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(20);
		assertEquals(1, GameCanvas.mainScreen.focus);
		Phone.tap(Phone.FIRE);
		Phone.screen(4);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.screen(1);

		// Quit, and start again; the statics are cleared as a new JVM would have them
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor(() -> Minigolf2.instance == null);
		GameCanvas.gameMode = 1;
		GameCanvas.gameType = 3;
		GameCanvas.currentCourse = 5;
		GameCanvas.currentHole = 0;
		Phone.restart();
		Phone.screen(0);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		assertTrue(GameCanvas.currentProfileData().hasSaved);

		// Continue: the second hole of the first course, one stroke played, the ball where it lay
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.screenIndex == 0);
		assertEquals(0, GameCanvas.gameMode);
		assertEquals(0, GameCanvas.gameType);
		assertEquals(0, GameCanvas.currentCourse);
		assertEquals(1, GameCanvas.currentHole);
		final Thrower resumed = GameCanvas.gameField.getCurrentPlayer();
		assertEquals(1, resumed.attempts);
		assertEquals(ballX, GameCanvas.gameField.ball.posX);
		assertEquals(ballY, GameCanvas.gameField.ball.posY);

		// the round goes on: the card holds both holes
		Phone.playHole();
		Phone.screen(12);
		assertEquals(firstHole, resumed.stats[0]);
		assertTrue(resumed.stats[1] > 1);
	}
}
