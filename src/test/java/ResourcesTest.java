import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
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
 * Sprites, tilesets and the HUD font draw what their data holds. Every menu screen opens and
 * draws, and every hole of the six courses (0-8) and the bonus holes (9, 10) loads through
 * startHole with a tee and a cup, and is holed out; the art and the sounds are read and played as
 * a phone gives them. The game loop is paused (gameState 1, as a hide leaves it), so the test
 * thread drives the game alone.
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
		Phone.tap(Phone.FIRE);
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
	public void spritesDrawTheFrameAndColourAsked() throws Exception {
		Image screen = Image.createImage(2, 1);
		// a strip of two 1 px frames, red then blue, drawn mirrored: frame 0 stays red
		new PngSprite(Image.createRGBImage(new int[] {0xFFFF0000, 0xFF0000FF}, 2, 1, false), 2).drawFlipped(screen.getGraphics(), 0, 0, 0, true);
		// a palettised sprite (format 0) of one 1x1 frame; palette of 129 entries, entry 128 opaque
		// green (0xF0F0); its one pixel is entry 128
		byte[] spr = new byte[268];
		spr[1] = spr[2] = spr[3] = 1;
		spr[4] = (byte) 128;
		spr[261] = (byte) 0xF0;
		spr[262] = (byte) 0xF0;
		spr[265] = spr[266] = 1;
		spr[267] = (byte) 128;
		new PngSprite(new ByteArrayInputStream(spr), -1).draw(screen.getGraphics(), 1, 0, 0);
		int[] rgb = new int[2];
		screen.getRGB(rgb, 0, 2, 0, 0, 2, 1);
		assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
		assertEquals(0x00FF00, rgb[1] & 0xFFFFFF);
	}

	@Test
	public void fullScreenTilesetDecodes() {
		// a full-screen 176x208 tileset, one column and row, all palette entry 0 (red): 177 * 208
		// bytes of scanlines, over 32767
		int w = 176, h = 208;
		byte[] tls = new byte[12 + (w + 1) * h];
		tls[0] = 3;
		tls[2] = (byte) 255;
		tls[5] = tls[6] = 1;
		tls[8] = (byte) w;
		tls[10] = (byte) h;
		int[] rgb = new int[1];
		new PngSprite(new ByteArrayInputStream(tls), false).image.getRGB(rgb, 0, 1, w - 1, h - 1, 1, 1);
		assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void centredHudTextSkipsCharactersBelowTheFont() {
		// drawAligned skips the line break; centring must measure the text the same way
		Image expected = Image.createImage(40, 20), drawn = Image.createImage(40, 20);
		GameCanvas.hudFont0.drawAligned(expected.getGraphics(), "12", 20, 0, Graphics.TOP | Graphics.HCENTER);
		GameCanvas.hudFont0.drawAligned(drawn.getGraphics(), "1\n2", 20, 0, Graphics.TOP | Graphics.HCENTER);
		int[] a = new int[800], b = new int[800];
		expected.getRGB(a, 0, 40, 0, 0, 40, 20);
		drawn.getRGB(b, 0, 40, 0, 0, 40, 20);
		assertArrayEquals(a, b);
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
		GameCanvas.soundPlayer.playSound(3, true);
		// the cup sound, as the hole-in event asks for it
		GameCanvas.soundPlayer.playSound(4, true);
		GameCanvas.soundPlayer.playerUpdate(old, PlayerListener.STOPPED, null);
		assertEquals(4, SoundPlayer.currentSound);
	}

	@Test
	public void everyHoleLoadsAndCanBeHoledOut() throws Exception {
		GameCanvas canvas = Minigolf2.getLoop();
		GameCanvas.currentProfileData().unlockedCourse = 5;
		for (int course = 0; course < 6; course++) {
			for (int hole = 0; hole <= 10; hole++) {
				// as the menu starts a round hole (gameMode 0) and the two bonus holes
				GameCanvas.gameMode = hole < 9 ? 0 : hole - 7;
				GameCanvas.gameType = hole < 9 ? 0 : (hole == 9 ? GameCanvas.bonusGameType : GameCanvas.finalBonusGameType)[course] - 1;
				canvas.startHole(course, hole, false);
				String where = "course " + course + " hole " + hole;
				assertEquals(where, 0, GameCanvas.screenIndex);
				assertEquals(where, hole, GameCanvas.currentHole);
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
		BallPhysics ball = GameCanvas.gameField.ball;
		MapRenderer map = GameField.mapRenderer;
		map.setupMap();
		while (!map.isCostMapDone()) {
			map.updateCostMap();
		}
		for (int stroke = 0; stroke < 4; stroke++) {
			int x = ball.posX, y = ball.posY, h = ball.height;
			int bestAngle = 0, bestPower = 0, best = Integer.MAX_VALUE;
			GameField.simulatingShot = true;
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
			GameField.simulatingShot = false;
			roll(ball, x, y, h, bestAngle, bestPower);
			if (ball.isInHole()) {
				return true;
			}
		}
		return false;
	}
}
