import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every menu screen opens and draws, and every hole of the six courses (0-8) and the bonus holes
 * (9, 10) loads through startHole with a tee and a cup, and is holed out; the art and the sounds
 * are read and played as a phone gives them. The game loop is paused (gameState 1, as a hide leaves
 * it), so the test thread drives the game alone.
 */
public class ResourcesTest {
	// tile types of the tee and the cup, as loadMap and the CPU player search them
	static final int TEE = 19, CUP = 14;
	static final int[] SCREENS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 20, 21, 25, 26, 35, 36,
			40, 41, 42, 43, 45, 46, 47, 48, 49, 50, 51, 52, 55, 56, 60, 61, 80, 81, 82, 83, 84, 85};

	@BeforeClass
	public static void startAsGuest() throws Exception {
		Phone.start();
		Phone.screen(25);
		Phone.press(Phone.FIRE);
		Phone.screen(1);
		GameCanvas.gameState = 1;
		Thread.sleep(300);
	}

	@Test
	public void everyMenuScreenOpensAndDraws() {
		GameMenu menu = GameCanvas.mainScreen;
		Graphics g = Image.createImage(GameView.viewWidth, GameView.viewHeight).getGraphics();
		LabelledValue[] table = {new LabelledValue("ANNA", 31), new LabelledValue("BEN", 35)};
		for (int id : SCREENS) {
			// screens opened with their callers' set-up: the name entry, the score tables
			if (id == 26) {
				menu.resetNameEntry();
			}
			if (id == 35) {
				menu.showRankings(0, table);
			} else if (id == 36) {
				menu.onRankScores(0, table, 0);
			} else {
				menu.openScreen(id, 0);
			}
			menu.drawMenu(g);
			assertEquals(id, GameMenu.screenId);
		}
	}

	@Test
	public void aPageThatNeedsNoScrollingShowsItsLastLine() {
		GameMenu menu = GameCanvas.mainScreen;
		menu.openScreen(3, 0); // About: 9 lines fit
		String[] lines = (String[]) menu.iItem[0];
		int[] shown = draw(menu);
		lines[lines.length - 1] = "";
		assertFalse(Arrays.equals(shown, draw(menu)));
	}

	private static int[] draw(GameMenu menu) {
		Image image = Image.createImage(GameView.viewWidth, GameView.viewHeight);
		menu.drawMenu(image.getGraphics());
		int[] rgb = new int[GameView.viewWidth * GameView.viewHeight];
		image.getRGB(rgb, 0, GameView.viewWidth, 0, 0, GameView.viewWidth, GameView.viewHeight);
		return rgb;
	}

	// the emulator waits for ever on the size of a truncated sprite image
	@Test(timeout = 10000)
	public void menuArtReadsFromAStreamThatGivesAFewBytesAtATime() throws Exception {
		// as a phone's compressed JAR entry may: each read hands out at most 32 bytes
		InputStream in = new FilterInputStream(GameMenu.class.getResourceAsStream("/res/menu_art.dat")) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 32));
			}
		};
		// in loadMenuArt's order
		assertEquals(27, in.skip(27));
		assertNotNull(GameCanvas.readImage(in));
		assertNotNull(GameCanvas.readImage(in));
		assertNotNull(GameCanvas.readImage(in));
		assertNotNull(GameCanvas.readSprite(in, 3));
		assertNotNull(GameCanvas.readSprite(in, 2));
	}

	@Test
	public void aSoundStartedAtOnceStaysCurrentWhenTheSoundItStoppedReports() throws Exception {
		// the emulator plays MIDI only, and its players send no STOPPED event, so the one a phone's
		// player sends on stop is handed to the listener here
		for (int i = 3; i <= 4; i++) {
			SoundPlayer.players[i] = Manager.createPlayer(ResourcesTest.class.getResourceAsStream("/res/" + i + ".mid"), "audio/midi");
			SoundPlayer.players[i].realize();
		}
		Player old = SoundPlayer.players[3];
		GameCanvas.hud.playSound(3, true);
		// the cup sound, as the hole-in event asks for it
		GameCanvas.hud.playSound(4, true);
		GameCanvas.hud.playerUpdate(old, PlayerListener.STOPPED, null);
		assertEquals(4, SoundPlayer.currentSound);
	}

	@Test
	public void everyHoleLoadsAndCanBeHoledOut() throws Exception {
		GameCanvas canvas = Minigolf2.getLoop();
		GameCanvas.currentHoleState().unlockedCourse = 5;
		for (int course = 0; course < 6; course++) {
			for (int hole = 0; hole <= 10; hole++) {
				// as the menu starts a round hole (ballState 0) and the two bonus holes
				GameCanvas.ballState = hole < 9 ? 0 : hole - 7;
				GameCanvas.shotIndex = hole < 9 ? 0 : (hole == 9 ? GameCanvas.holeStartY : GameCanvas.holeHeight)[course] - 1;
				canvas.startHole(course, hole, false);
				String where = "course " + course + " hole " + hole;
				assertEquals(where, 0, GameCanvas.screenIndex);
				assertEquals(where, hole, GameCanvas.holeStrokes);
				assertTrue(where + ": tee", MapRenderer.startSearch(TEE));
				assertTrue(where + ": cup", MapRenderer.startSearch(CUP));
				assertNotNull(where + ": golfer", GameCanvas.gameField.getCurrentPlayer());
				assertTrue(where + ": holed out", holeOut());
				if (hole < 9) {
					// the cup event ends the hole for the golfer (MODE_CUTSCENE)
					assertEquals(where, 5, GameCanvas.gameField.getCurrentPlayer().mode);
				}
				// the hole result card, as endHole opens it
				GameCanvas.mainScreen.replaceScreen(12, 0);
				assertNotNull(where, GameCanvas.mainScreen.resultTableImage);
				assertNotNull(where, GameCanvas.mainScreen.iconSheet);
			}
		}
	}

	/** Strikes the ball from (x, y, h) and rolls it out with the game's physics. */
	private static void roll(BallPhysics ball, int x, int y, int h, int angle, int power) {
		ball.posX = x;
		ball.posY = y;
		ball.height = h;
		ball.reset();
		ball.hit(angle, power);
		while (ball.active) {
			ball.update();
		}
	}

	/**
	 * Plays strokes with the game's ball until it drops into the cup. Each stroke is the first
	 * test shot that holes out, else the one ending on the lowest cost of the cost map the CPU
	 * player builds; test shots run with GameField.loading set, as the CPU player's do, so they
	 * trigger no events.
	 */
	static boolean holeOut() {
		BallPhysics ball = GameCanvas.gameField.world;
		MapRenderer map = GameField.keys;
		map.setupMap();
		while (!map.isUnloaded()) {
			map.updateCostMap();
		}
		for (int stroke = 0; stroke < 4; stroke++) {
			int x = ball.posX, y = ball.posY, h = ball.height;
			int bestAngle = 0, bestPower = 0, best = Integer.MAX_VALUE;
			GameField.loading = true;
			search: for (int power = 10; power <= 100; power += 6) {
				for (int angle = 0; angle < 256; angle += 2) {
					roll(ball, x, y, h, angle, power);
					int cost = ball.isInHole() ? 0 : map.findKeyValue(ball.posX >> 16, ball.posY >> 16);
					if (cost >= 0 && cost < best) {
						best = cost;
						bestAngle = angle;
						bestPower = power;
						if (cost == 0) {
							break search;
						}
					}
				}
			}
			GameField.loading = false;
			roll(ball, x, y, h, bestAngle, bestPower);
			if (ball.isInHole()) {
				return true;
			}
		}
		return false;
	}
}
