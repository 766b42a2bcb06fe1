/*
 * Starts a round as a guest, leaves the hole for the main menu and quits there, then restarts the
 * MIDlet to check that the round was kept: the profile's hasSaved flag is set and Continue is
 * active.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuitTest {
	@Test
	public void quitEndsTheMidletAndKeepsTheRound() throws Exception {
		Phone.start();
		Phone.screen(0);
		Phone.tap(Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE); // guest, Play, New game
		Phone.screen(6);
		Phone.tap(Phone.FIRE);
		// Field state 3 is a dialog, as the tutorial test reads it.
		Phone.waitFor(() -> GameCanvas.screenIndex == 0 && GameCanvas.gameField.state == 3);
		Phone.tap(Phone.RIGHT_SOFT); // leaves the hole for the main menu, Continue focused
		Phone.screen(1);
		assertEquals(1, GameCanvas.mainScreen.focus);

		// With Continue focused, four presses of Down reach Quit.
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Quit
		Phone.waitFor(() -> Minigolf2.instance == null);

		Phone.restart();
		Phone.screen(0);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		assertTrue(GameCanvas.currentProfileData().hasSaved);
		assertTrue(GameCanvas.mainScreen.iActive[1]); // Continue
	}
}
