import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
	@Test
	public void pauseMenuAndHide() throws Exception {
		final GameCanvas canvas = Phone.start();
		Phone.screen(0);
		Phone.tap(Phone.FIRE);
		Phone.screen(25);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		// Play, Practice, stroke play, Start
		Phone.tap(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(7);
		Phone.tap(Phone.FIRE);
		Phone.screen(8);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		playing();
		// a weak stroke; the phone is hidden (a call) while the ball rolls
		Phone.tap(Phone.FIRE, Phone.FIRE);
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.gameField.ball.active;
			}
		});
		MIDletBridge.getMIDletAccess().pauseApp();
		assertEquals(1, GameCanvas.gameState);
		assertEquals(10, GameMenu.screenId);
		assertTrue(GameCanvas.currentProfileData().hasSaved);
		canvas.showNotify();
		Phone.screen(10);
		assertEquals(0, GameCanvas.gameState);

		// resume: the hole goes on where it was
		Phone.tap(Phone.FIRE);
		playing();
		assertEquals(1, GameCanvas.gameField.players[0].attempts);
		final int aim = GameCanvas.gameField.players[0].aimAngle;

		// sound off, kept in the settings
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.screen(10);
		final boolean sound = GameCanvas.settings[0];
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertFalse(sound == GameCanvas.settings[0]);

		// quit to the menu: the round is saved and Continue, focused, brings it back
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(1);
		assertTrue(GameCanvas.currentProfileData().hasSaved);
		assertEquals(1, GameCanvas.mainScreen.focus);
		Phone.tap(Phone.FIRE);
		playing();
		assertEquals(1, GameCanvas.gameField.players[0].attempts);
		assertEquals(aim, GameCanvas.gameField.players[0].aimAngle);

		// restart the hole: back on the tee with no strokes
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.screen(10);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		playing();
		assertEquals(0, GameCanvas.gameField.players[0].attempts);
	}

	private static void playing() throws InterruptedException {
		Phone.waitFor(new Phone.Condition() {
			public boolean met() {
				return GameCanvas.screenIndex == 0 && GameCanvas.gameField.state == 1 && GameField.shotTaken && !GameCanvas.gameField.ball.active && GameCanvas.gameField.players[0].mode == 2;
			}
		});
	}
}
