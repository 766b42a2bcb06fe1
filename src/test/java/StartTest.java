import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void titleGivesWayAfter3sOrOnFireAndBackQuits() throws Exception {
		Phone.start();
		Phone.screen(0);
		long shown = System.currentTimeMillis();
		Phone.screen(25);
		assertTrue(System.currentTimeMillis() - shown > 2500);
		// Back at the root quits: destroyApp ran (notifyDestroyed leaves the emulator running)
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Minigolf2.instance == null);

		// nothing was chosen, so Fire on the title still leads to profile select, at once
		Phone.restart();
		Phone.screen(0);
		shown = System.currentTimeMillis();
		Phone.tap(Phone.FIRE);
		Phone.screen(25);
		assertTrue(System.currentTimeMillis() - shown < 2500);
		assertFalse(Minigolf2.instance.profileLoaded);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		assertEquals(0, GameCanvas.currentProfile);
		Phone.tap(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Minigolf2.instance == null);

		// a profile chosen on an earlier run: Fire on the title goes to the main menu
		Phone.restart();
		Phone.screen(0);
		assertTrue(Minigolf2.instance.profileLoaded);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
	}
}
