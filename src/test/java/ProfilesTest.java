import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProfilesTest {
	private static final int MAIN = 1, SETTINGS = 2, CUSTOMIZE = 14, DELETE_LIST = 16, SELECT = 25, NAME_ENTRY = 26, REGISTERED = 55, LOGGED_IN = 56, FULL = 80, CONFIRM_DELETE = 81, NAME_USED = 83;

	@Test
	public void guestNamedProfilesSelectDelete() throws Exception {
		Phone.scoreServer();
		GameCanvas canvas = Phone.start();
		Phone.screen(0);
		Phone.tap(Phone.FIRE);
		Phone.screen(SELECT);
		Phone.tap(Phone.FIRE); // focus starts on the guest
		Phone.screen(MAIN);
		assertEquals(0, GameCanvas.currentProfile);

		// an unknown name: the login fails, so the game registers it; customize follows
		Phone.tap(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE); // Settings, Profiles
		Phone.screen(SELECT);
		Phone.tap(Phone.UP, Phone.FIRE);
		Phone.screen(NAME_ENTRY);
		newProfile(REGISTERED);
		PlayerData amy = GameCanvas.profiles[1];
		assertEquals("amy", amy.name);
		assertEquals("jo", amy.password);
		assertTrue(amy.userId > 0);
		assertEquals(1, GameCanvas.currentProfile);
		assertEquals(2, canvas.profileCount);
		Phone.tap(Phone.FIRE);
		Phone.screen(CUSTOMIZE);
		Phone.tap(Phone.CLEAR);
		Phone.screen(MAIN);

		// select the guest, then the named profile; each goes back to settings
		Phone.tap(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.UP, Phone.FIRE);
		Phone.screen(SETTINGS);
		assertEquals(0, GameCanvas.currentProfile);
		Phone.tap(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		Phone.screen(SETTINGS);
		assertEquals(1, GameCanvas.currentProfile);

		// the same name again is refused on the phone
		Phone.tap(Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
		Phone.screen(NAME_ENTRY);
		newProfile(NAME_USED);
		Phone.tap(Phone.FIRE, Phone.CLEAR); // OK, then back from name entry
		Phone.screen(SELECT);

		// with three more named profiles the list is full: New offers to delete one, after confirming
		for (int i = 2; i < 5; i++) {
			GameCanvas.profiles[i].setProfile("p" + i, "x", 100 + i);
			GameCanvas.profileSlots[i] = i;
		}
		canvas.profileCount = 5;
		Phone.tap(Phone.UP, Phone.UP, Phone.FIRE);
		Phone.screen(FULL);
		Phone.tap(Phone.UP, Phone.FIRE); // Yes
		Phone.screen(DELETE_LIST);
		Phone.tap(Phone.FIRE);
		Phone.screen(CONFIRM_DELETE);
		Phone.tap(Phone.FIRE); // No
		Phone.screen(DELETE_LIST);
		assertEquals(5, canvas.profileCount);
		Phone.tap(Phone.FIRE, Phone.UP, Phone.FIRE); // Yes
		Phone.screen(NAME_ENTRY);
		assertEquals(4, canvas.profileCount);
		assertEquals("p2", GameCanvas.profiles[1].name);

		// name entry is back, and the name is known to the server now: the game logs in
		newProfile(LOGGED_IN);
		assertEquals(4, GameCanvas.currentProfile);
		assertEquals("amy", GameCanvas.currentProfileData().name);
		assertEquals(amy.userId, GameCanvas.currentProfileData().userId);
		assertEquals(5, canvas.profileCount);
	}

	@Test
	public void progressMovedToANewProfileKeepsEachBetterBestScore() {
		PlayerData profile = new PlayerData(), guest = new PlayerData();
		profile.bestScores[0] = 25;
		profile.bestScores[1] = 30;
		guest.bestScores[1] = 28;
		guest.bestScores[2] = 31;
		profile.copyFrom(guest);
		assertArrayEquals(new int[] {25, 28, 31, 0, 0, 0}, profile.bestScores);
	}

	/** Name "amy" and password "jo" by multi-tap, Accept. */
	private static void newProfile(int result) throws InterruptedException {
		Phone.tap('2', '6', '9', '9', '9', Phone.DOWN, '5', '6', '6', '6', Phone.DOWN, Phone.FIRE);
		Phone.screen(result);
	}
}
