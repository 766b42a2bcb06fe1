import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void titleGivesWayToProfileSelect() throws Exception {
		Phone.start();
		Phone.screen(0);
		Phone.screen(25);
		assertEquals(25, GameMenu.screenId);
	}
}
