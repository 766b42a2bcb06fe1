import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RoundTest {
	@Test
	public void roundOnTheFirstCourseUnlocksTheNextAndKeepsItsBest() throws Exception {
		Phone.start();
		Phone.screen(25);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		Phone.tap(Phone.FIRE);
		Phone.screen(4);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(6);

		// the second course is locked: Fire on it starts nothing
		Phone.tap(Phone.RIGHT, Phone.FIRE);
		Thread.sleep(500);
		assertEquals(1, GameCanvas.mainScreen.cursor);
		Phone.screen(6);
		Phone.tap(Phone.LEFT, Phone.FIRE);

		// holes 1..9 in order, each with its card; the bonus hole (9) after the fourth, as the
		// first four were played under par by its margin, and the final bonus (10) at the end
		StringBuffer order = new StringBuffer();
		while (true) {
			Phone.waitFor(() -> GameCanvas.screenIndex == 0);
			order.append(' ').append(GameCanvas.currentHole);
			Phone.playHole();
			if (GameCanvas.screenIndex == 1 && GameMenu.screenId == 12) {
				order.append(" card");
				Phone.press(Phone.FIRE);
			} else if (GameCanvas.screenIndex == 1 && GameMenu.screenId != 60) {
				break;
			}
		}
		assertEquals(" 0 card 1 card 2 card 3 card 9 4 card 5 card 6 card 7 card 8 card 10", order.toString());
		assertEquals(4, GameCanvas.bonusAfterHole[0]);

		// end of round: the guest is offered registration to upload the new best
		Phone.screen(85);
		Thrower golfer = GameCanvas.gameField.getFirstPlayer();
		int strokes = 0, par = 0;
		for (int hole = 0; hole < 9; hole++) {
			strokes += golfer.stats[hole];
			par += GameCanvas.holePars[0][hole];
		}
		assertTrue(strokes <= par - GameCanvas.finalBonusMargin[0]);
		int finalMedal = golfer.attempts <= GameCanvas.finalBonusLimit[0] ? 2 : golfer.attempts <= GameCanvas.finalBonusPar[0] ? 1 : 0;
		PlayerData stored = new PlayerData();
		stored.loadFromStore(GameCanvas.profileSlots[GameCanvas.currentProfile]);
		assertEquals(strokes, stored.bestScores[0]);
		assertTrue(stored.scorePending[0]);
		assertEquals(1, stored.unlockedCourse);
		assertEquals(2, stored.medals[0]);
		assertEquals(finalMedal, stored.medals[1]);
		assertFalse(stored.hasSaved);

		// No: back to the course select, on the second course, which now starts
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(6);
		assertEquals(1, GameCanvas.mainScreen.cursor);
		Phone.tap(Phone.FIRE);
		Phone.waitFor(() -> GameCanvas.screenIndex == 0);
		assertEquals(1, GameCanvas.currentCourse);
		assertEquals(0, GameCanvas.currentHole);
	}
}
