import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void soundKeptAcrossRestartsAboutAndHelp() throws Exception {
		Phone.start();
		Phone.screen(0);
		Phone.tap(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE); // profile select, guest, Settings
		Phone.screen(2);
		assertTrue(GameCanvas.settings[0]);
		Phone.tap(Phone.FIRE);
		assertFalse(GameCanvas.settings[0]);

		// About (last entry) shows the build from the JAD
		Phone.tap(Phone.UP, Phone.FIRE);
		Phone.screen(3);
		assertTrue(Arrays.asList(page()).toString().contains("Build 1.0"));

		// the four help pages, each titled as its topic
		Phone.tap(Phone.CLEAR, Phone.CLEAR, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(5);
		for (int i = 0; i < 4; i++) {
			String topic = (String) GameCanvas.mainScreen.iItem[i];
			Phone.tap(Phone.FIRE);
			Phone.screen(40 + i);
			assertEquals(topic, page()[0]);
			Phone.tap(Phone.CLEAR, Phone.DOWN);
		}

		// Quit, start again: the sound is still off
		Phone.tap(Phone.CLEAR, Phone.DOWN, Phone.FIRE); // main menu, Quit
		Phone.waitFor(() -> Minigolf2.instance == null);
		GameCanvas.settings[0] = true; // as a fresh start holds it before reading the store
		Phone.restart();
		Phone.screen(0);
		assertFalse(GameCanvas.settings[0]);
	}

	private static String[] page() {
		return (String[]) GameCanvas.mainScreen.iItem[0];
	}
}
