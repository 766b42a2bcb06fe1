/*
 * Draws and drives the in-game golf screen: a scrolling isometric map kept in a wrapping
 * off-screen buffer, the aim trajectory dots, the players and ball, the HUD, and an avatar dialog
 * box. update() queues map objects, trajectory dots, throwers and ball through GameView's sprite
 * drawing and sets needsRedraw. paintAll() then copies the buffer to the display and overlays the
 * HUD or the dialog, so update must run before each paint. Camera moves go through scrollX and
 * scrollY, which shift the camera and buffer offsets shared in GameView and repaint only the newly
 * exposed strip with repaintRegion, using the tile row table built once by initLayout. showDialog
 * and advanceDialog page through wrapped text; training lessons use a table that loadTrainingData
 * must load first.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameView {
	/**
	 * Tile offsets from the cell under a region's centre to the reference cell of the row table;
	 * initLayout derives them from the buffer size and the margins.
	 */
	public int mapOffsetX, mapOffsetY;
	/**
	 * Set by the constructor; the static paintBackground and repaintAll reach the screen only
	 * through it, so both need a constructed GameScreen.
	 */
	private static GameScreen instance;

	/**
	 * For each diagonal row of tiles, the start cell relative to the centre cell and the number of
	 * cells to walk; built by initLayout and walked by repaintRegion.
	 */
	private int[] tileColumns;
	private int[] tileRows;
	private byte[] rowLengths;

	/**
	 * Pixel margins by which repaintRegion widens its culling box, with a further 50 pixels at the
	 * top; initLayout also adds them to the area the row table covers.
	 */
	private int marginLeft;
	private int marginRight;
	private int marginTop;
	private int marginBottom;
	private PngSprite aimDotSprite;
	private PngSprite powerBarFill;
	private PngSprite powerBarFrame;
	private PngSprite bottomBarSprite;
	private PngSprite holeSprite;
	private PngSprite parSprite;
	private PngSprite timerSprite;
	private PngSprite clockBackSprite;
	private PngSprite clockAnimSprite;
	/**
	 * Advanced once per paint while the thrower is in auto-charge mode, and reset to 0 in any
	 * other mode.
	 */
	private int clockFrame;
	private PngSprite aimCenterSprite;
	private PngSprite selectedAimArrowSprite;
	private PngSprite aimArrowSprite;
	private PngSprite avatarSprite;
	private PngSprite dialogTailSprite;
	/**
	 * Index into the current avatar frame sequence, stepped by advanceAvatarFrame.
	 */
	private int avatarFrame;
	private long lastAvatarFrameTime;
	/**
	 * First wrapped line of the page shown; advanceDialog moves it forward by linesPerPage.
	 */
	private int dialogLineOffset;
	private String[] dialogLines;
	/**
	 * The dialog layout is kept in static fields but is computed by the instance in showDialog,
	 * and only while avatarSprite is null.
	 */
	private static int avatarId;
	private static int dialogIcon;
	private static int avatarSet;
	private static int dialogMargin;
	private static int dialogTop;
	private static int dialogTextWidth;
	private static int avatarHeight;
	private static int dialogLeft;
	private static int dialogY;
	private static int linesPerPage;
	/**
	 * Number of lesson string counts read from training_info.bin.
	 */
	private static int trainingInfoSize = 29;
	private static StringTable trainingTable;

	// Avatar animation frame sequences per avatar set and avatar
	private int[][][] avatarFrameTable = {
			{ { 0, 4, 5, 6 }, { 0, 4, 5, 6, 5, 4, 5, 6 }, { 0, 4, 5 },
					{ 0, 4, 5 }, { 0, 4, 5, 6, 5, 6 }, { 0, 4, 5, 6 } },
			{ { 0, 2, 3 }, { 0, 2, 3 }, { 0, 2, 3 }, { 0, 2, 3 }, { 0, 2, 3 },
					{ 0, 2, 3 } },
			{ { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 }, { 0, 1 } } };
	/**
	 * Pixel offsets of the four aim arrows from the view centre, indexed by the direction passed
	 * to moveAimCursor; that index is also the arrow's sprite frame.
	 */
	private int[] aimOffsetX = { -14, -14, 7, 7 };
	private int[] aimOffsetY = { 5, -6, -7, 5 };
	/**
	 * moveAimCursor sets this 400 ms of play time ahead, and loadResources sets it to
	 * Long.MAX_VALUE.
	 */
	public long cursorHoldUntil;
	public boolean aimVisible;
	public int aimIndex;
	/**
	 * Set at the end of update and cleared by paintAll, so each paint needs a fresh update.
	 */
	public boolean needsRedraw;
	/**
	 * Runs 0 to 7 over the eight trajectory dots, cycled by advanceDotHighlight.
	 */
	public int highlightedDot;
	public long lastDotHighlightTime;
	public boolean dialogOpen;
	public StringTable dialogTable = null;
	/**
	 * Strings per training lesson, one byte each from training_info.bin; showDialog sums them to
	 * find a lesson's first string.
	 */
	private int[] lessonStringCounts;
	/**
	 * Absolute string index of the current lesson's first string; trainingIndex counts strings
	 * within that lesson.
	 */
	private int trainingBase;
	private int trainingIndex;
	private int trainingLesson;

	public GameScreen() {
		super(140);
		// Stored before initLayout, so the static methods can already see this screen once
		// construction completes.
		instance = this;
		initLayout();
	}

	public static final void paintBackground(Graphics g) {
		// Draws nothing before a screen exists, or while GameView.loadProgress holds any value
		// other than Integer.MAX_VALUE.
		if (instance == null || GameView.loadProgress != Integer.MAX_VALUE) {
			return;
		}
		// The condition reduces to: another screen is current and the menu screen id is neither 10
		// nor 12. In that case the buffer is copied unscrolled at the origin; otherwise it is
		// drawn with the scroll offsets below.
		if (GameCanvas.currentScreen() != instance
				&& (GameCanvas.currentScreen() == instance
						|| (GameMenu.screenId != 10 && GameMenu.screenId != 12))) {
			if (GameMenu.screenId != 10 && GameMenu.screenId != 12) {
				g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
				g.drawImage(GameView.buffer, 0, 0, 20);
			}
			return;
		}
		// The buffer wraps in both directions, with the view origin at (offsetX, offsetY) inside
		// it, and up to four copies fill the view. With bufferWidth 200, viewWidth 176 and ox 100,
		// the first copy covers view columns 0 to 99, and the second, drawn at x 100, shows buffer
		// columns 0 to 75 in the remaining columns.
		int ox = GameView.offsetX;
		int oy = GameView.offsetY;
		g.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		g.drawImage(GameView.buffer, -ox, -oy, 20);
		if (ox + GameView.viewWidth > GameView.bufferWidth) {
			g.drawImage(GameView.buffer, GameView.bufferWidth - ox, -oy, 20);
			if (oy + GameView.viewHeight > GameView.bufferHeight) {
				g.drawImage(GameView.buffer, -ox, GameView.bufferHeight - oy,
						20);
				g.drawImage(GameView.buffer, GameView.bufferWidth - ox,
						GameView.bufferHeight - oy, 20);
			}
		} else if (oy + GameView.viewHeight > GameView.bufferHeight) {
			g.drawImage(GameView.buffer, -ox, GameView.bufferHeight - oy, 20);
		}
	}

	public final void paintAll(Graphics g) {
		// Paints only after update has set needsRedraw and while GameView has no redraw pending;
		// game states 1 and 2 are skipped here just as in update.
		if (super.redrawPending || !needsRedraw) {
			return;
		}
		switch (GameCanvas.gameState) {
			case 1:
			case 2:
				return;
		}

		// Cleared first, so another update is needed before the next paint.
		needsRedraw = false;
		markDirty();
		Thrower throwerInstance = GameCanvas.gameField.getCurrentPlayer();

		paintBackground(g);
		super.paintAll(g);

		// The open dialog replaces the whole HUD: the box, the tail beside the avatar, the avatar,
		// one page of text, the end icon and prompt string 190.
		if (dialogOpen) {
			g.setColor(0xffffff);
			g.fillRect(dialogLeft + 1, dialogY - 5, dialogTextWidth - 1,
					avatarHeight + 11);
			g.setColor(0);
			g.drawRect(dialogLeft, dialogY - 6, dialogTextWidth,
					avatarHeight + 12);
			dialogTailSprite.draw(g, (dialogLeft - dialogTailSprite.frameWidth)
					+ 1, (dialogY + avatarHeight) - dialogTailSprite.frameHeight
					- 8, 0);

			// Frame 0 of the avatar is always drawn as the base, and a non-zero entry of the
			// sequence is drawn over it.
			int[] frameSeq = avatarFrameTable[avatarSet][avatarId];
			avatarSprite.draw(g, dialogMargin, dialogTop, 0);
			if (frameSeq[avatarFrame] != 0) {
				avatarSprite.draw(g, dialogMargin, dialogTop,
						frameSeq[avatarFrame]);
			}

			int textX = dialogLeft + 3;
			int textY = dialogY - 3;
			int lineH = GameCanvas.plainFont.getHeight();
			int lineIndex = 0;
			// Shows at most linesPerPage lines from dialogLineOffset on, and fewer on the last
			// page.
			while (lineIndex + dialogLineOffset < dialogLines.length
					&& lineIndex < linesPerPage) {
				GameCanvas.plainFont.drawColored(g,
						dialogLines[lineIndex + dialogLineOffset], textX,
						textY, 20, 0);
				textY += lineH;
				lineIndex++;
			}

			// The icon appears only when the page reaches the last line and showDialog was given
			// an icon other than -1.
			if (dialogIcon != -1 && lineIndex + dialogLineOffset >= dialogLines.length) {
				GameMenu.scoreDotSprite
						.draw(g,
								((dialogLeft + dialogTextWidth) - 3)
										- GameMenu.scoreDotSprite.frameWidth,
								((dialogY + avatarHeight) + 3)
										- GameMenu.scoreDotSprite.frameHeight,
								dialogIcon);
			}

			GameCanvas.boldFont.drawColored(g, GameCanvas.stringTable
					.getString(190), GameView.viewWidth / 2, dialogY
					+ avatarHeight + 9, 17, 13036784);
		} else {
			if (aimVisible) {
				// The arrow at aimIndex uses the selected sprite, and each arrow's sprite frame is
				// its own index.
				int cx = GameView.viewWidth / 2;
				int cy = GameView.viewHeight / 2;
				aimCenterSprite.draw(g, cx, cy, 0);
				int arrow = 0;
				while (arrow < 4) {
					PngSprite aimSprite;
					if (arrow == aimIndex) {
						aimSprite = selectedAimArrowSprite;
					} else {
						aimSprite = aimArrowSprite;
					}
					aimSprite.draw(g, cx + aimOffsetX[arrow], cy
							+ aimOffsetY[arrow], arrow);
					arrow++;
				}
			}

			if (throwerInstance.mode == GameField.MODE_CUTSCENE) {
				GameCanvas.boldFont.drawColored(g, GameCanvas.gameField.message,
						GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65,
						13036784);
			}

			// Turn messages use strings 145 and 146 against the computer and 143 and 144
			// otherwise, taking the second of each pair on player 1's turn; they are not shown in
			// game mode 4.
			if (throwerInstance.mode == GameField.MODE_MOVE && GameCanvas.gameMode != 4) {
				String turnMsg;
				if (GameField.isVsComputer()) {
					turnMsg = GameCanvas.stringTable
							.getString((GameCanvas.gameField.currentPlayer != 0) ? 146 : 145);
				} else {
					turnMsg = GameCanvas.stringTable
							.getString((GameCanvas.gameField.currentPlayer != 0) ? 144 : 143);
				}
				GameCanvas.boldFont.drawColored(g, turnMsg, GameView.viewWidth >> 1,
						GameView.viewHeight >> 1, 65, 13036784);
			}

			// Draw sand clock for mode 6
			if (throwerInstance.mode == Thrower.MODE_AUTO_CHARGE) {
				// The clock is centred in the view, and its animation steps once per paint,
				// wrapping at the animation's frame count.
				int clockX = (GameView.viewWidth - clockBackSprite.frameWidth) / 2;
				int clockY = (GameView.viewHeight - clockBackSprite.frameHeight) / 2;
				clockBackSprite.draw(g, clockX, clockY, 0);
				clockAnimSprite.draw(g, clockX + 6, clockY + 9, clockFrame++);
				if (clockFrame >= clockAnimSprite.frameCount) {
					clockFrame = 0;
				}
			} else {
				clockFrame = 0;
			}

			// The counters show only while the ball is inactive or no shot has been taken yet. In
			// game mode 4 with a tutorial, the par box and the stroke box each follow their own
			// blink state.
			if (!GameCanvas.gameField.ball.active || !GameField.shotTaken) {
				boolean blinkOk = true;
				if (GameCanvas.gameMode == 4 && GameField.tutorial != null) {
					blinkOk = GameField.tutorial.isAltBlinkOn();
				}
				if (GameCanvas.gameType != 1 && blinkOk) {
					parSprite.draw(g, GameView.viewWidth - parSprite.frameWidth - 1, 1,
							0);
					int parValue;
					// Par comes from finalBonusPar in mode 3, from lessonPars in mode 4, and
					// otherwise from holePars for the current course and hole.
					if (GameCanvas.gameMode == 3) {
						parValue = GameCanvas.finalBonusPar[GameCanvas.currentCourse];
					} else if (GameCanvas.gameMode == 4) {
						parValue = GameCanvas.lessonPars[GameCanvas.currentHole];
					} else {
						parValue = GameCanvas.holePars[GameCanvas.currentCourse][GameCanvas.currentHole];
					}
					GameCanvas.hudFont0.drawAligned(g, String.valueOf(parValue),
							GameView.viewWidth - 25, 4, 17);
				}

				holeSprite.draw(g, 1, 1, 0);
				String holeStr;
				// Modes 2 and 3 show a fixed string instead of the one-based hole number.
				if (GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3) {
					holeStr = ";";
				} else {
					holeStr = String.valueOf(GameCanvas.currentHole + 1);
				}
				GameCanvas.hudFont0.drawAligned(g, holeStr, 43, 4, 17);

				boolean showStroke = true;
				if (GameCanvas.gameMode == 4 && GameField.tutorial != null) {
					showStroke = GameField.tutorial.isBlinkOn();
				}
				if (showStroke) {
					bottomBarSprite.draw(g,
							1,
							GameView.viewHeight - bottomBarSprite.frameHeight - 1, 0);

					// While mode is 5 the count has already moved on, so it is stepped back except
					// when the hole failed (outcome 1) with gameType 1.
					int attempts = throwerInstance.attempts;
					if (throwerInstance.mode == GameField.MODE_CUTSCENE
							&& (GameCanvas.gameType != 1 || throwerInstance.outcome != 1)) {
						attempts--;
					}

					// The stroke number uses the second HUD font once attempts reach par for the
					// current game mode.
					if (GameCanvas.gameType == 1
							|| (GameCanvas.gameMode == 4 && attempts < GameCanvas.lessonPars[GameCanvas.currentHole])
							|| (GameCanvas.gameMode != 3 && GameCanvas.gameMode != 4
									&& attempts < GameCanvas.holePars[GameCanvas.currentCourse][GameCanvas.currentHole])
							|| (GameCanvas.gameMode == 3 && attempts < GameCanvas.finalBonusPar[GameCanvas.currentCourse])) {
						// The stroke number is shown one-based, so attempts 2 reads as 3.
						GameCanvas.hudFont0.drawAligned(g, String
								.valueOf(attempts + 1), 60,
								GameView.viewHeight - 4, 33);
					} else {
						GameCanvas.hudFont1.drawAligned(g, String
								.valueOf(attempts + 1), 60,
								GameView.viewHeight - 4, 33);
					}
				}
			}

			if (GameCanvas.gameType == 1) {
				timerSprite.draw(g, GameView.viewWidth - timerSprite.frameWidth
						- 1, 0, 0);
				// shotTimer is in milliseconds and is shown as mm:ss with zero padding, so 75000
				// gives 01:15. The (int) cast applies before the divisions.
				long remainingMs = GameCanvas.gameField.shotTimer;
				String timeStr = "";
				int minutes = (int) remainingMs / 60 / 1000;
				if (minutes < 10) {
					timeStr += "0";
				}
				timeStr += minutes + ":";
				int seconds = (int) remainingMs / 1000 % 60;
				if (seconds < 10) {
					timeStr += "0";
				}
				timeStr += seconds;

				// The last ten seconds use the second HUD font
				(remainingMs > 10000L ? GameCanvas.hudFont0 : GameCanvas.hudFont1)
						.drawAligned(g, timeStr, GameView.viewWidth - 43, 4, 20);
			}

			boolean vsComputer = GameField.isVsComputer();
			// The power bar shows in power and hit modes, and against the computer only on player
			// 0's turn.
			if ((throwerInstance.mode == GameField.MODE_POWER || throwerInstance.mode == Thrower.MODE_HIT)
					&& (!vsComputer || GameCanvas.gameField.currentPlayer == 0)) {
				int barY = GameView.viewHeight - bottomBarSprite.frameHeight - 1;
				powerBarFrame.draw(g, 14, barY, 0);
				// The clip width scales the fill to power out of 110: power 55 on a 100-pixel fill
				// shows 50 pixels.
				g.setClip(21, barY + 3, (throwerInstance.power
						* powerBarFill.frameWidth) / 110,
						powerBarFill.frameHeight);
				powerBarFill.draw(g, 21, barY + 3, 0);
			}
		}

		reset();
	}

	public final void clearSprites() {
		// Nulls the HUD and dialog sprite references and clears resourcesLoaded, so the next
		// loadResources reads the sprites again. Nulling avatarSprite also makes the next
		// showDialog reload the avatar and recompute the dialog layout.
		super.clearSprites();
		aimDotSprite = null;
		powerBarFill = null;
		powerBarFrame = null;
		aimArrowSprite = null;
		selectedAimArrowSprite = null;
		aimCenterSprite = null;
		holeSprite = null;
		timerSprite = null;
		bottomBarSprite = null;
		parSprite = null;
		avatarSprite = null;
		dialogTailSprite = null;
		dialogLines = null;
		super.resourcesLoaded = false;
		System.gc();
	}

	public final boolean handleKey(int keyCode) {
		boolean handled = true;
		// Game actions are tried first, so a key the device maps to a game action never reaches
		// the key code switch. With the MIDP Canvas constants, RIGHT (5) gives action 1, DOWN (6)
		// gives 3, UP (1) gives 2, FIRE (8) gives 4 and LEFT (2) gives 0.
		int gameAction = Minigolf2.getLoop().getGameAction(keyCode);
		switch (gameAction) {
			case 5:
				GameCanvas.gameField.inputAction = 1;
				break;

			case 6:
				GameCanvas.gameField.inputAction = 3;
				break;

			case 1:
				GameCanvas.gameField.inputAction = 2;
				break;

			case 8:
				GameCanvas.gameField.inputAction = 4;
				break;

			case 2:
				GameCanvas.gameField.inputAction = 0;
				break;

			default:
				// Digit keys arrive as their character codes ('0' is 48) and map to 10 plus the
				// digit. '*' gives 5 and '#' gives 6, key code -6 acts as '5', and -7 and -8 both
				// give -7.
				switch (keyCode) {
					case 53:// '5'
					case -6:
						GameCanvas.gameField.inputAction = 15;
						break;

					case 54:// '6'
						GameCanvas.gameField.inputAction = 16;
						break;

					case 52:// '4'
						GameCanvas.gameField.inputAction = 14;
						break;

					case 57:// '9'
						GameCanvas.gameField.inputAction = 19;
						break;

					case 50:// '2'
						GameCanvas.gameField.inputAction = 12;
						break;

					case 56:// '8'
						GameCanvas.gameField.inputAction = 18;
						break;

					case 48:// '0'
						GameCanvas.gameField.inputAction = 10;
						break;

					case 42:// '*'
						GameCanvas.gameField.inputAction = 5;
						break;

					case 35:// '#'
						GameCanvas.gameField.inputAction = 6;
						break;

					case -7:
					case -8:
						GameCanvas.gameField.inputAction = -7;
						break;

					case 55:// '7'
						GameCanvas.gameField.inputAction = 17;
						break;

					case 51:// '3'
						GameCanvas.gameField.inputAction = 13;
						break;

					case 49:// '1'
						GameCanvas.gameField.inputAction = 11;
						break;

					default:
						// Unknown keys leave inputAction unchanged and make the method return
						// false.
						handled = false;
						break;
				}
				break;
		}
		// A key press during a tick also resets keyRepeat, the aim turn step.
		if (GameView.ticked) {
			GameCanvas.gameField.keyRepeat = 1;
		}
		return handled;
	}

	public final void update() {
		// Skips while a redraw is pending or in game states 1 and 2, leaving needsRedraw unchanged
		// so paintAll is skipped too.
		if (super.redrawPending) {
			return;
		}
		switch (GameCanvas.gameState) {
			case 1:
			case 2:
				return;
		}

		// Map objects are queued first; trajectory dots, throwers and ball are added after them.
		GameField.mapRenderer.drawObjects(this);

		BallPhysics ballObj;
		{
			BallPhysics ball = ballObj = GameCanvas.gameField.ball;
			// While the ball is active, the camera follows it across the full view.
			if (ball.active) {
				scrollToBall(0);
			}
		}

		Thrower throwerInstance = GameCanvas.gameField.getCurrentPlayer();
		boolean showTrajectory;
		// Dots show when no dialog is open, or always in game mode 4, where the tutorial's idle
		// state replaces the aim-or-power rule.
		if (!dialogOpen || GameCanvas.gameMode == 4) {
			showTrajectory = (throwerInstance.mode == GameField.MODE_AIM || throwerInstance.mode == GameField.MODE_POWER)
					&& !ballObj.active;
			if (GameCanvas.gameMode == 4 && GameField.tutorial != null) {
				showTrajectory = GameField.tutorial.isIdle();
			}
			if (showTrajectory) {
				// Places eight dots along the aim direction. Dot i lies at (65536 + 114688 * i) /
				// 196608 of the lookup values, which is one third of cosVal and sinVal for dot 0,
				// growing by seven twelfths per dot, so dot 7 sits at about 4.42 times them.
				int angleFixed = (throwerInstance.aimAngle << 16);
				long sinVal = BallPhysics.sinLookup(angleFixed);
				long cosVal = BallPhysics.cosLookup(angleFixed);
				int prevZ = MapRenderer.sampleHeight(ballObj.posX, ballObj.posY, false);
				boolean lastStepBlocked = false;
				int lastDelta = 0;
				boolean pastObstacle = false;
				for (int i = 0; i < 8; i++) {
					int sampleX = (int) (ballObj.posX + ((65536 + 114688 * i) * cosVal)
							/ 196608L);
					int sampleY = (int) (ballObj.posY + ((65536 + 114688 * i) * sinVal)
							/ 196608L);
					int curZ = MapRenderer.sampleHeight(sampleX, sampleY, false);
					int heightDelta = curZ - prevZ;
					int outcome;
					// A step is followed when its height change is under 32768, no wall has been
					// met, and it is not a drop right after a blocked step. Otherwise the dot
					// keeps the last accepted slope: outcome 1 when the ground lies below that
					// extrapolated height, outcome 2 when it lies above. Outcome 2 marks every
					// later dot as blocked.
					if (Math.abs(heightDelta) < 32768 && !pastObstacle
							&& (heightDelta >= 0 || !lastStepBlocked)) {
						lastDelta = curZ - prevZ;
						prevZ = curZ;
						outcome = 0;
						lastStepBlocked = false;
					} else {
						// Keep the previous slope and mark the dot as blocked
						lastStepBlocked = true;
						prevZ += lastDelta;
						if ((outcome = curZ < prevZ ? 1 : 2) == 2) {
							pastObstacle = true;
						}
					}
					if (pastObstacle) {
						outcome = 2;
					}
					// Dots are placed at the followed or extrapolated height, so a dot past a drop
					// floats along the earlier slope.
					int screenX = MapRenderer.isoToScreenX(sampleX, sampleY, prevZ);
					int screenY = MapRenderer.isoToScreenY(sampleX, sampleY, prevZ);
					// The aim dot sprite frame is 0 for a normal dot or 2 for a blocked one, plus 1
					// when the dot index equals highlightedDot. Because highlightedDot cycles 0..7, the
					// highlight runs along the eight dots.
					drawSprite(aimDotSprite,
							screenX,
							screenY - 2,
							((outcome == 2) ? 2 : 0)
									+ ((highlightedDot != i) ? 0 : 1));
				}

			}
		}

		// While player 1 plays and player 0 is in cutscene mode, only player 1 is drawn.
		if (GameCanvas.gameField.currentPlayer == 1
				&& GameCanvas.gameField.players[0].mode == GameField.MODE_CUTSCENE) {
			GameCanvas.gameField.players[1].draw(this, true);
		} else {
			int throwerCount;
			// For player 0, only the first thrower is drawn until a stroke has been played.
			if (GameCanvas.gameField.currentPlayer == 0
					&& (throwerInstance.attempts == 0
							|| (ballObj.active && throwerInstance.attempts == 1))) {
				throwerCount = 1;
			} else {
				throwerCount = GameCanvas.gameField.players.length;
			}
			// The other throwers are queued before the active one. Their draw flag is true for
			// each of them when the game is not competitive, and otherwise only for player 0.
			Thrower activeThrower = GameCanvas.gameField.getCurrentPlayer();
			for (int i = 0; i < throwerCount; i++) {
				if (activeThrower != GameCanvas.gameField.players[i]) {
					GameCanvas.gameField.players[i].draw(this,
							!GameField.isCompetitive() || i == 0);
				}
			}
			boolean isClubAction;
			// The active thrower's flag is true when no dialog is open, and also during a tutorial
			// special action.
			if (GameCanvas.gameMode == 4 && GameField.tutorial != null
					&& GameField.tutorial.isSpecialAction()) {
				isClubAction = true;
			} else {
				isClubAction = !dialogOpen;
			}
			activeThrower.draw(this, isClubAction);
		}

		// The ball is hidden while the dialog is open.
		if (!dialogOpen) {
			ballObj.drawBall(this);
		}
		// Enables the next paintAll.
		needsRedraw = true;
	}

	public final void scrollToBall(int mode) {
		int viewH, viewW;
		// Mode 0 uses the whole view. Mode 1 uses only the part above the dialog box at dialogY,
		// so it relies on showDialog having set the layout. Any other mode does nothing.
		switch (mode) {
			case 0:
				viewH = GameView.viewHeight;
				viewW = GameView.viewWidth;
				break;

			case 1:
				viewH = GameScreen.dialogY;
				viewW = GameView.viewWidth;
				break;

			default:
				return;
		}

		BallPhysics ball;
		int ballScreenX = MapRenderer.isoToScreenX(
				(ball = GameCanvas.gameField.ball).posX, ball.posY, ball.height)
				- GameView.cameraX;
		int ballScreenY = MapRenderer.isoToScreenY(ball.posX, ball.posY, ball.height)
				- GameView.cameraY;
		int scrollX;
		int scrollY;
		scrollX = scrollY = 0;
		// Keeps the ball at least 30 pixels inside the left, right and bottom edges and 65 below
		// the top, scrolling only by the overshoot: a ball at x 10 scrolls by -20.
		if (ballScreenX < 30) {
			scrollX = ballScreenX - 30;
		} else if (ballScreenX > viewW - 30) {
			scrollX = ballScreenX - (viewW - 30);
		}
		if (ballScreenY < 65) {
			scrollY = ballScreenY - 65;
		} else if (ballScreenY > viewH - 30) {
			scrollY = ballScreenY - (viewH - 30);
		}

		scrollX(scrollX);
		scrollY(scrollY);
	}

	public final boolean loadResources() {
		if (!super.resourcesLoaded) {
			GameView view = GameCanvas.currentScreen();
			try {
				// Any false from requestRepaint returns before resourcesLoaded is set. The next call then
				// reopens the file, which closes the one left open, and loads everything again from
				// the start.
				if (!view.requestRepaint(70)) {
					return false;
				}
				// Sprites are read from ingame_art.dat in a fixed order after a 33-byte skip, so
				// the reads must follow the file's layout.
				InputStream is;
				(is = GameCanvas.openResource("ingame_art.dat"))
						.skip(33L);

				aimDotSprite = GameCanvas.readSprite(is, 4);
				highlightedDot = 0;
				if (!view.requestRepaint(71)) {
					return false;
				}
				powerBarFrame = GameCanvas.readSprite(is, 1);
				if (!view.requestRepaint(72)) {
					return false;
				}
				powerBarFill = GameCanvas.readSprite(is, 1);
				if (!view.requestRepaint(73)) {
					return false;
				}
				aimCenterSprite = GameCanvas.readSprite(is, 1);
				if (!view.requestRepaint(74)) {
					return false;
				}
				aimArrowSprite = GameCanvas.readSprite(is, 4);
				if (!view.requestRepaint(75)) {
					return false;
				}
				selectedAimArrowSprite = GameCanvas.readSprite(is, 4);
				if (!view.requestRepaint(76)) {
					return false;
				}
				bottomBarSprite = GameCanvas.readSprite(is, 1);
				if (!view.requestRepaint(77)) {
					return false;
				}

				// Only one of the par and timer sprites is kept, and the par block comes before
				// the timer block. The block not kept is skipped by a length read as two bytes,
				// low byte first; Java evaluates the two read() calls left to right.
				if (GameCanvas.gameType != 1) {
					parSprite = GameCanvas.readSprite(is, 1);
					is.skip(is.read() + (is.read() << 8));
					if (!view.requestRepaint(78)) {
						return false;
					}
				} else {
					is.skip(is.read() + (is.read() << 8));
					timerSprite = GameCanvas.readSprite(is, 1);
					if (!view.requestRepaint(79)) {
						return false;
					}
				}

				holeSprite = GameCanvas.readSprite(is, 1);

				// Load clock resources for games against the computer
				if (GameField.isVsComputer()) {
					clockBackSprite = GameCanvas.readSprite(is, 1);
					clockAnimSprite = new PngSprite("gui_clock_anim.spr", -1);
					clockFrame = 0;
				}

				is.close();
				System.gc();
			} catch (Exception exception) {
				// Intentionally empty
			}
			// Exceptions while reading are caught, so this last step still runs and
			// resourcesLoaded is set even when some sprites are still null.
			if (!view.requestRepaint(80)) {
				return false;
			}
			cursorHoldUntil = 0x7fffffffffffffffL;
			super.resourcesLoaded = true;
		}
		return true;
	}

	private void initLayout() {
		// The margins widen the buffer's half sizes into the area the table must tile. With a 200
		// by 200 buffer, leftX and rightX are 160, topY is 120, bottomY is 310 and spanX is 320,
		// so mapOffsetX is 20 and mapOffsetY is 4.
		marginLeft = 60;
		marginRight = 60;
		marginTop = 20;
		marginBottom = 90;

		// Visible area around the buffer centre, including the margins
		int leftX = GameView.bufferWidth / 2 + marginLeft;
		int rightX = GameView.bufferWidth / 2 + marginRight;
		int topY = GameView.bufferHeight / 2 + marginTop;
		int bottomY = topY + (GameView.bufferHeight / 2 + marginBottom);
		int count;
		int spanX = leftX + rightX;

		// Compute map offsets
		mapOffsetX = (topY / 10 + leftX / 20);
		mapOffsetY = (topY / 10 - leftX / 20);

		// Compute map extents
		int total = (bottomY * 20 + spanX * 10) / 200 + (((bottomY * 20 + spanX
				* 10) % 200 > 0) ? 1 : 0);
		// total is the row count rounded up: (310 * 20 + 320 * 10) / 200 gives 47 rows in that
		// example.
		tileColumns = new int[total];
		tileRows = new int[total];
		rowLengths = new byte[total];
		// halfY is bottomY / 10 rounded up, 31 in the example, and the rows are filled from the
		// last one back.
		int halfY = bottomY / 10 + (((bottomY % 10) > 0) ? 1 : 0);
		count = halfY;
		int startTileX = halfY;
		int startTileY = halfY;
		int rightCount = 0;
		// The first bottomY / 10 rows filled (31 in the example) move the start cell back one step
		// on both axes; each later row moves only the column forward and increments rightCount. A
		// row's length is the smallest of twice (halfY - startTileY), bottomY / 5 + 1, and the
		// span left after 20 pixels per rightCount step, in 10-pixel units. It is stored as a
		// byte, so it must stay below 128.
		for (int i = total - 1; i >= 0; i--) {
			if ((total - i) * 10 <= bottomY) {
				startTileX--;
				startTileY--;
			} else {
				startTileX++;
				rightCount++;
			}
			byte rowLen = (byte) Math.min((byte) Math.min(
					((count - startTileY) * 2), ((bottomY / 5) + 1)),
					((spanX - 20 * rightCount) / 10));
			rowLengths[i] = rowLen;
			tileColumns[i] = startTileX;
			tileRows[i] = startTileY + 1 - rightCount;
		}

		// The dialog strings used outside training are loaded once, with the layout.
		dialogTable = new StringTable("/res/StrAvatar.str");
	}

	public static final void repaintAll() {
		instance.repaintRegion(0, 0, GameView.bufferWidth, GameView.bufferHeight);
	}

	private void repaintRegion(int x, int y, int w, int h) {
		// Finds the tile under the region's centre in world pixels, then walks each table row from
		// that cell. Each step moves one cell along x, which is 10 pixels right and 5 down on
		// screen. Cells are drawn only inside the region widened by the margins.
		int centerCellX = MapRenderer.screenToTileX(
				GameView.cameraX + x + (w >> 1), GameView.cameraY + y + (h >> 1));
		int centerCellY = MapRenderer.screenToTileY(GameView.cameraX + x
				+ (w >> 1), GameView.cameraY + y + (h >> 1));
		MapRenderer map = GameField.mapRenderer;
		map.setClip(x, y, w, h);
		GameView.setClipBounds(x, y, w, h);
		for (int r = 0; r < rowLengths.length; r++) {
			int ox = centerCellX - mapOffsetX + tileColumns[r];
			int oy = centerCellY - mapOffsetY + tileRows[r];
			int screenX = MapRenderer.tileToScreenX(ox, oy, 0)
					- GameView.cameraX;
			int screenY = MapRenderer.tileToScreenY(ox, oy, 0)
					- GameView.cameraY;
			byte len = rowLengths[r];
			for (int i = 0; i < len; i++) {
				if (screenX > -marginLeft
						&& screenY > -marginTop - 50
						&& screenX < (x + w + marginRight)
						&& screenY < (y + h + marginBottom)) {
					// Layer 0 is always drawn, even when empty; upper layers stop at the first
					// empty one.
					for (int z = 0; z < 3; z++) {
						short tile;
						if ((tile = MapRenderer.getCellTile(ox, oy, z)) == 0
								&& z > 0) {
							break;
						}
						map.drawStack(screenX, screenY, tile);
					}
				}
				screenX += 10;
				screenY += 5;
				ox++;
			}
		}
	}

	public final void lookAt(int tileX, int tileY, int tileZ) {
		// Centres the view on the cell three steps back on both axes from the one given, then
		// repaints the whole buffer.
		tileX -= 3;
		tileY -= 3;
		GameView.cameraX = MapRenderer.tileToScreenX(tileX, tileY, tileZ)
				- (GameView.viewWidth / 2);
		GameView.cameraY = MapRenderer.tileToScreenY(tileX, tileY, tileZ)
				- (GameView.viewHeight / 2);
		repaintRegion(0, 0, GameView.bufferWidth, GameView.bufferHeight);
	}

	public final void scrollX(int dx) {
		// A shift larger than one view width first scrolls by one view width and then applies the
		// rest in a single step: with viewWidth 176, a dx of 200 becomes 176, then 24.
		if (dx == 0) {
			return;
		}
		if (dx > GameView.viewWidth) {
			scrollX(GameView.viewWidth);
			dx -= GameView.viewWidth;
		}
		if (dx < -GameView.viewWidth) {
			scrollX(-GameView.viewWidth);
			dx += GameView.viewWidth;
		}
		// The camera and the wrapping buffer offset move together. The offset is brought back into
		// 0 to bufferWidth, and only the strip of width |dx| on the side coming into view is
		// repainted.
		GameView.cameraX += dx;
		GameView.offsetX += dx;
		if (GameView.offsetX > GameView.bufferWidth) {
			GameView.offsetX -= GameView.bufferWidth;
		} else if (GameView.offsetX < 0) {
			GameView.offsetX += GameView.bufferWidth;
		}
		if (dx > 0) {
			repaintRegion(GameView.bufferWidth - dx, 0, dx, GameView.bufferHeight);
		} else if (dx < 0) {
			repaintRegion(0, 0, -dx, GameView.bufferHeight);
		}
	}

	public final void scrollY(int dy) {
		// Works like scrollX along y, using viewHeight and bufferHeight.
		if (dy == 0) {
			return;
		}
		if (dy > GameView.viewHeight) {
			scrollY(GameView.viewHeight);
			dy -= GameView.viewHeight;
		}
		if (dy < -GameView.viewHeight) {
			scrollY(-GameView.viewHeight);
			dy += GameView.viewHeight;
		}

		GameView.cameraY += dy;
		GameView.offsetY += dy;
		if (GameView.offsetY > GameView.bufferHeight) {
			GameView.offsetY -= GameView.bufferHeight;
		} else if (GameView.offsetY < 0) {
			GameView.offsetY += GameView.bufferHeight;
		}
		if (dy > 0) {
			repaintRegion(0, GameView.bufferHeight - dy, GameView.bufferWidth, dy);
		} else if (dy < 0) {
			repaintRegion(0, 0, GameView.bufferWidth, -dy);
		}
	}

	public final void moveAimCursor(int direction) {
		int cursorDx;
		int cursorDy;
		switch (direction) {
			// Each direction nudges the view centre by one pixel (0 down, 1 left, 2 up, 3 right),
			// and the cell under the nudged point becomes the cursor cell.
			case 0:
				cursorDx = 0;
				cursorDy = 1;
				break;

			case 1:
				cursorDx = -1;
				cursorDy = 0;
				break;

			case 2:
				cursorDx = 0;
				cursorDy = -1;
				break;

			case 3:
				cursorDx = 1;
				cursorDy = 0;
				break;

			default:
				return;
		}

		int ox;
		int oy;
		ox = MapRenderer.screenToTileX(GameView.cameraX
				+ (GameView.viewWidth / 2) + cursorDx, GameView.cameraY
				+ (GameView.viewHeight / 2) + cursorDy);
		oy = MapRenderer.screenToTileY(GameView.cameraX
				+ (GameView.viewWidth / 2) + cursorDx, GameView.cameraY
				+ (GameView.viewHeight / 2) + cursorDy);

		int startX = ox;
		int startY = oy;
		// The allowed cells stay 4 inside the left and upper borders, 5 inside the right border
		// and 9 inside the lower border.
		int minX = MapRenderer.leftBorder + 4;
		int maxX = MapRenderer.rightBorder - 5;
		int minY = MapRenderer.upperBorder + 4;
		int maxY = MapRenderer.lowerBorder - 5 - 4;

		// Keep the cursor cell inside the map borders
		if (ox < minX) {
			ox = minX;
		}
		if (ox > maxX) {
			ox = maxX;
		}
		if (oy < minY) {
			oy = minY;
		}
		if (oy > maxY) {
			oy = maxY;
		}
		// Clamping reduces the step: a cell pushed one past a border brings its step to 0, and
		// when both steps are 0 the cursor does not move.
		if (cursorDx != 0) {
			cursorDx += ox - startX;
		}
		if (cursorDy != 0) {
			cursorDy += oy - startY;
		}
		if (cursorDx != 0 || cursorDy != 0) {
			// Converts cell steps to screen pixels: direction 3 with no clamping gives scrollDx 10
			// and scrollDy 5.
			int scrollDx = (cursorDx - cursorDy) * 20 / 2;
			int scrollDy = (cursorDx + cursorDy) * 10 / 2;
			scrollX(scrollDx);
			scrollY(scrollDy);
			// The arrow for this direction is then shown selected, and the hold time is 400 ms of
			// play time ahead.
			cursorHoldUntil = GameCanvas.totalPlayTime + 400L;
			aimIndex = direction;
			aimVisible = true;
		}
	}

	public final boolean advanceAvatarFrame() {
		boolean advanced = false;
		int[] frameSeq = avatarFrameTable[avatarSet][avatarId];
		// Steps the avatar sequence at most once per second of play time, wrapping to frame 0, and
		// returns true only when it stepped.
		if (GameCanvas.totalPlayTime - lastAvatarFrameTime > 1000L) {
			lastAvatarFrameTime = GameCanvas.totalPlayTime;
			if (++avatarFrame >= frameSeq.length) {
				avatarFrame = 0;
			}
			advanced = true;
		}
		return advanced;
	}

	public final boolean advanceDotHighlight() {
		boolean advanced = false;
		// The stored time is 50 ms ahead of now, so steps come more than 100 ms apart: a step at
		// 1000 stores 1050, and the next comes after 1100.
		if (GameCanvas.totalPlayTime > lastDotHighlightTime + 50L) {
			lastDotHighlightTime = GameCanvas.totalPlayTime + 50L;
			if (++highlightedDot >= 8) {
				highlightedDot = 0;
			}
			advanced = true;
		}
		return advanced;
	}

	public final void showDialog(int stringIndex, int icon) {
		// The avatar and dialog layout load only on the first dialog after construction or
		// clearSprites. avatarId is the current course, or 0 in game mode 4.
		if (avatarSprite == null) {
			avatarId = GameCanvas.currentCourse;
			if (GameCanvas.gameMode == 4) {
				avatarId = 0;
			}
			try {
				InputStream is = getClass().getResourceAsStream("/res/avatars.dat");
				// Skips 3 bytes per avatar to this avatar's entry; its 3 bytes, read low byte
				// first, plus 2 give how far to skip before the sprite is read.
				is.skip(3 * avatarId);
				is.skip((is.read() + (is.read() << 8) + (is.read() << 16)) + 2);
				avatarSprite = new PngSprite(is, -1);
				is.close();
				System.gc();
			} catch (Exception exception) {
				// Intentionally empty
			}

			dialogTailSprite = GameCanvas.loadSprite("gui_dialog_tail.png", 1);
			dialogMargin = 12;
			// The avatar sits 20 pixels above the view bottom at x 12, and the text box starts to
			// the right of the avatar and tail. linesPerPage counts the font lines that fit in the
			// avatar height plus 10: a 40-pixel avatar with a 12-pixel font gives 4.
			dialogTop = GameView.viewHeight - 20 - avatarSprite.frameHeight;
			dialogLeft = dialogMargin + avatarSprite.frameWidth + 3 + dialogTailSprite.frameWidth
					- 1;
			dialogY = dialogTop;
			dialogTextWidth = GameView.viewWidth - dialogLeft - dialogMargin;
			avatarHeight = avatarSprite.frameHeight;
			linesPerPage = (avatarHeight + 10) / GameCanvas.plainFont.getHeight();
		}
		dialogOpen = true;
		avatarFrame = 0;
		dialogIcon = icon;
		String text;
		if (GameCanvas.gameMode == 4) {
			// Game mode 4 treats stringIndex as a lesson number and needs loadTrainingData to have
			// run first.
			trainingLesson = stringIndex;
			// Training strings start at index 100. Each earlier lesson takes lessonStringCounts[i]
			// strings, so with counts {3, 2, ...} lesson 2 starts at 105.
			trainingBase = 100;
			for (int i = 0; i < stringIndex; i++) {
				trainingBase += lessonStringCounts[i];
			}
			trainingIndex = 0;
			text = trainingTable.getString(trainingBase + trainingIndex);
		} else {
			text = dialogTable.getString(stringIndex);
		}
		setDialogText(text);
	}

	private void setDialogText(String text) {
		// The first character picks the avatar frame set (H gives 0, U gives 1, anything else 2),
		// and the text from index 2 on is wrapped, so the string needs at least two characters.
		if (text.startsWith("H")) {
			avatarSet = 0;
		} else if (text.startsWith("U")) {
			avatarSet = 1;
		} else {
			avatarSet = 2;
		}
		dialogLineOffset = 0;
		dialogLines = (GameCanvas.plainFont)
				.wrapText(text.substring(2), dialogTextWidth - 6);
		// Restarting the frame timer keeps the first avatar frame up for a full second.
		lastAvatarFrameTime = GameCanvas.totalPlayTime;
	}

	public final boolean advanceDialog() {
		boolean result = false;
		// Pages forward first; on the last page, in game mode 4, it moves to the lesson's next
		// string. With 7 lines and 3 per page, the offsets go 0, 3, 6, and then either the next
		// lesson string or false follows.
		if (dialogLineOffset + linesPerPage < dialogLines.length) {
			dialogLineOffset += linesPerPage;
			result = true;
		} else if (GameCanvas.gameMode == 4
				&& ++trainingIndex < lessonStringCounts[trainingLesson]) {
			setDialogText(trainingTable.getString(trainingBase + trainingIndex));
			avatarFrame = 0;
			result = true;
		}
		return result;
	}

	public final void hideDialog() {
		dialogOpen = false;
	}

	public final void loadTrainingData() {
		try {
			// Each lesson count is one byte, and read() gives -1 at end of stream. Any exception
			// ends the loop early, and the string table is loaded either way.
			InputStream is = GameCanvas.openResource("training_info.bin");
			lessonStringCounts = new int[trainingInfoSize];
			for (int idx = 0; idx < lessonStringCounts.length; idx++) {
				lessonStringCounts[idx] = is.read();
			}
		} catch (Exception exception) {
			// Intentionally empty
		}
		trainingTable = new StringTable("/res/StrTraining.str");
		trainingIndex = 0;
	}

	public final void unloadTrainingData() {
		// Once this has run, a dialog in game mode 4 needs loadTrainingData again.
		trainingTable = null;
		lessonStringCounts = null;
		System.gc();
	}
}
