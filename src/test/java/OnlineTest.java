import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;

public class OnlineTest {
	private static final String URL = "http://127.0.0.1:8642/scores";

	/** One request to the stand-in, as another phone sends it; returns the reply body. */
	private static String ask(String query) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(URL + "?" + query).openConnection();
		InputStream in = c.getInputStream();
		StringBuilder sb = new StringBuilder();
		for (int b; (b = in.read()) >= 0;) {
			sb.append((char) b);
		}
		in.close();
		return sb.toString();
	}

	/** Points the game's score client at baseUrl, as when its server is not running there. */
	private static void serverAt(String baseUrl) throws Exception {
		Field http = ScoreTask.class.getDeclaredField("http");
		http.setAccessible(true);
		http.set(GameCanvas.mainScreen.scoreClient, new HttpFetcher(baseUrl));
	}

	private static void type(int... keys) throws InterruptedException {
		for (int key : keys) {
			Phone.tap(key);
		}
	}

	@Test
	public void scoresLoginUploadAndErrors() throws Exception {
		Phone.scoreServer();
		String[] ids = "1,2,3,4,5,6".split(",");
		// bob played courses 1 and 2 on another phone
		int meadow = (128 - 25) << 24 | 2, beach = (128 - 33) << 24 | 1;
		assertEquals("STATUS=OK\r\nUserID=1\r\n", ask("Action=RegisterUser&Nickname=bob&Password=q"));
		ask("Action=SaveUserRank&GameId=" + ids[0] + "&UserID=1&Rank=" + meadow + "&CustomData=");
		ask("Action=SaveUserRank&GameId=" + ids[1] + "&UserID=1&Rank=" + beach + "&CustomData=");

		Phone.start();
		Phone.screen(25);
		GameMenu menu = GameCanvas.mainScreen;
		// New profile: "bob" with a wrong password
		Phone.tap(Phone.UP, Phone.FIRE);
		Phone.screen(26);
		type('2', '2', '6', '6', '6', '2', '2', Phone.DOWN, '7', Phone.DOWN, Phone.FIRE);
		Phone.screen(52);
		// OK, mend the password to "q" and log in: his progress is downloaded
		Phone.tap(Phone.FIRE);
		Phone.screen(26);
		type(Phone.UP, Phone.CLEAR, '7', '7', Phone.DOWN, Phone.FIRE);
		Phone.screen(56);
		PlayerData bob = GameCanvas.currentProfileData();
		assertEquals("bob", bob.name);
		assertEquals(1, bob.userId);
		assertEquals(25, bob.bestScores[0]);
		assertEquals(33, bob.bestScores[1]);
		assertEquals(2, bob.unlockedCourse);

		// OK leads to the look editor; Back to the main menu, then Online scores > course 1 > Top 10
		Phone.tap(Phone.FIRE);
		Phone.screen(14);
		Phone.tap(Phone.CLEAR);
		Phone.screen(1);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(11);
		Phone.tap(Phone.FIRE);
		Phone.screen(15);
		Phone.tap(Phone.FIRE);
		Phone.screen(35);
		assertEquals("bob", menu.rankNames[0]);
		assertEquals(meadow, menu.rankScores[0]);
		assertEquals("EMPTY", menu.rankNames[1]);
		// My rank
		Phone.tap(Phone.CLEAR);
		Phone.screen(15);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(36);
		assertEquals(1, menu.rankNumbers[0]);
		assertEquals("bob", menu.rankNames[0]);
		// My rank on course 3, where he has no score yet
		Phone.tap(Phone.CLEAR);
		Phone.screen(15);
		Phone.tap(Phone.CLEAR);
		Phone.screen(11);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(15);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(84);

		// a best score on course 3 waits for upload (as the end of a round leaves it); selecting
		// the profile uploads it
		bob.bestScores[2] = 30;
		bob.scorePending[2] = true;
		Phone.tap(Phone.FIRE);
		Phone.screen(15);
		Phone.tap(Phone.CLEAR);
		Phone.screen(11);
		Phone.tap(Phone.CLEAR);
		Phone.screen(1);
		Phone.tap(Phone.UP, Phone.FIRE);
		Phone.screen(2);
		Phone.tap(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.screen(25);
		Phone.tap(Phone.FIRE);
		Phone.screen(2);
		assertFalse(bob.scorePending[2]);
		assertEquals("STATUS=OK\r\nRank=" + ((128 - 30) << 24 | 1) + "\r\n", ask("Action=GetUserRank&UserID=1&GameId=" + ids[2] + "&Club="));

		// the server is not running: network error; Retry once it runs again; Cancel
		ServerSocket s = new ServerSocket(0);
		String down = "http://127.0.0.1:" + s.getLocalPort() + "/scores";
		s.close();
		serverAt(down);
		Phone.tap(Phone.CLEAR);
		Phone.screen(1);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(11);
		Phone.tap(Phone.FIRE);
		Phone.screen(15);
		Phone.tap(Phone.FIRE);
		Phone.screen(51);
		serverAt(URL);
		Phone.tap(Phone.FIRE);
		Phone.screen(35);
		assertEquals("bob", menu.rankNames[0]);
		serverAt(down);
		Phone.tap(Phone.CLEAR);
		Phone.screen(15);
		Phone.tap(Phone.FIRE);
		Phone.screen(51);
		Phone.tap(Phone.DOWN, Phone.FIRE);
		Phone.screen(15);
	}
}
