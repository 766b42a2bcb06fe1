/*
 * Drives the emulated phone through the two Customize player screens, moving each of the seven
 * look fields one step, then checks that Done keeps the look both in the current profile and in
 * its stored record, while Back from both screens drops later changes.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CustomizeTest {
	private static int[] look(PlayerData p) {
		return new int[] {p.bodyType, p.handStyle, p.skinTone, p.hairColor, p.shirtColor, p.trousersColor, p.shoeColor};
	}

	/**
	 * Reads the current profile's stored record into a fresh PlayerData, so it shows what was
	 * written, not the profile in memory.
	 */
	private static int[] saved() {
		PlayerData p = new PlayerData();
		p.loadFromStore(GameCanvas.profileSlots[GameCanvas.currentProfile]);
		return look(p);
	}

	@Test
	public void doneSavesTheLookAndBackCancels() throws Exception {
		Phone.start();
		Phone.screen(25);
		Phone.tap(Phone.FIRE);
		Phone.screen(1);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(2);
		// Settings > Customize player: body and hand, then Next to skin, hair, shirt, trousers, shoes
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(14);
		Phone.tap(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.FIRE);
		Phone.screen(13);
		Phone.tap(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(2);
		// The values expected after one RIGHT on each field, in the order look lists them.
		int[] chosen = {1, 1, 1, 1, 1, 1, 1};
		assertArrayEquals(chosen, look(GameCanvas.currentProfileData()));
		assertArrayEquals(chosen, saved());

		// change body and skin again, then leave with Back from both screens
		Phone.tap(Phone.FIRE);
		Phone.screen(14);
		Phone.tap(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(13);
		// Skin is changed back here, but CLEAR leaves without saving either change.
		Phone.tap(Phone.LEFT, Phone.CLEAR);
		Phone.screen(14);
		Phone.tap(Phone.CLEAR);
		Phone.screen(2);
		assertArrayEquals(chosen, look(GameCanvas.currentProfileData()));
		assertArrayEquals(chosen, saved());
	}
}
