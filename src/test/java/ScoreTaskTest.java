import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/**
 * The game's ScoreTask, with the game's GameMenu as its listener, against the stand-in server:
 * each of the six actions reaches the GameMenu method that shows its answer.
 */
public class ScoreTaskTest {
	@Test
	public void sixActionsAndANetworkError() throws Exception {
		Phone.scoreServer();
		Phone.start();
		Phone.screen(25);
		GameMenu menu = GameCanvas.mainScreen;
		ScoreTask task = menu.scoreClient;

		// LoginUser for an unknown name: onLogin registers the typed name (RegisterUser), and
		// onRegister adds the profile
		menu.enteredName = "ann";
		menu.enteredPassword = "pw";
		task.login("ann", "pw");
		Phone.screen(55);
		PlayerData ann = GameCanvas.currentProfileData();
		assertEquals("ann", ann.name);
		assertEquals(1, ann.userId);
		// LoginUser with a wrong password
		task.login("ann", "nope");
		Phone.screen(52);

		// SaveUserRank: onScoreSubmitted clears the pending flag; with none left, GameMenu asks
		// GetRankVicinity for the course just played (course 0), and onRankScores shows it
		int packed = (128 - 25) << 24 | 2;
		ann.bestScores[0] = 25;
		ann.scorePending[0] = true;
		menu.selectedCourse = 0;
		GameCanvas.currentCourse = 0;
		task.submitScore(1, packed, 0);
		Phone.screen(36);
		assertFalse(ann.scorePending[0]);
		assertEquals("ann", menu.rankNames[0]);
		assertEquals(1, menu.rankNumbers[0]);

		// GetRankRange: showRankings fills the top 10
		task.requestHighScores(0);
		Phone.screen(35);
		assertEquals("ann", menu.rankNames[0]);
		assertEquals(packed, menu.rankScores[0]);
		assertEquals("EMPTY", menu.rankNames[1]);

		// GetRankVicinity where ann has no score: no rank yet
		task.requestRank(1, 1);
		Phone.screen(84);

		// GetUserRank: onProgress takes the best score back and unlocks the next course; course
		// 1 has none, which ends the download
		ann.bestScores[0] = 0;
		ann.medals[0] = 0;
		menu.selectedCourse = 0;
		task.requestProgress(1, 0);
		Phone.screen(56);
		assertEquals(25, ann.bestScores[0]);
		assertEquals(2, ann.medals[0]);
		assertEquals(1, ann.unlockedCourse);

		// the server is not running at the address: the network error screen
		ServerSocket s = new ServerSocket(0);
		int closed = s.getLocalPort();
		s.close();
		new ScoreTask("http://127.0.0.1:" + closed + "/scores", Minigolf2.instance.getAppProperty("Score-Game-Ids"), menu).requestHighScores(0);
		Phone.screen(51);

		// a rank-range reply without First, which that list does not use: showRankings shows it
		HttpServer noFirst = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noFirst.createContext("/", x -> {
			byte[] body = "STATUS=OK\r\nbo=7\r\n".getBytes();
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		noFirst.start();
		new ScoreTask("http://127.0.0.1:" + noFirst.getAddress().getPort() + "/scores", Minigolf2.instance.getAppProperty("Score-Game-Ids"), menu).requestHighScores(0);
		Phone.screen(35);
		assertEquals("bo", menu.rankNames[0]);
		assertEquals("EMPTY", menu.rankNames[1]);
	}
}
