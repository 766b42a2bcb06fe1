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
		assertFalse(GameCanvas.currentHoleState().hasSaved);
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
		Phone.waitFor(() -> golfer.attempts == 1 && golfer.mode == GameField.MODE_AIM && !GameCanvas.gameField.world.active);
		int ballX = GameCanvas.gameField.world.posX, ballY = GameCanvas.gameField.world.posY;

		// pause, quit to the main menu: the round is saved and Continue has the focus
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.screen(10);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(1);
		assertTrue(GameCanvas.currentHoleState().hasSaved);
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
		GameCanvas.ballState = 1;
		GameCanvas.shotIndex = 3;
		GameCanvas.holeScore = 5;
		GameCanvas.holeStrokes = 0;
		Phone.restart();
		Phone.screen(0);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		assertTrue(GameCanvas.currentHoleState().hasSaved);

		// Continue: the second hole of the first course, one stroke played, the ball where it lay
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.screenIndex == 0);
		assertEquals(0, GameCanvas.ballState);
		assertEquals(0, GameCanvas.shotIndex);
		assertEquals(0, GameCanvas.holeScore);
		assertEquals(1, GameCanvas.holeStrokes);
		final Thrower resumed = GameCanvas.gameField.getCurrentPlayer();
		assertEquals(1, resumed.attempts);
		assertEquals(ballX, GameCanvas.gameField.world.posX);
		assertEquals(ballY, GameCanvas.gameField.world.posY);

		// the round goes on: the card holds both holes
		Phone.playHole();
		Phone.screen(12);
		assertEquals(firstHole, resumed.stats[0]);
		assertTrue(resumed.stats[1] > 1);
	}
}
