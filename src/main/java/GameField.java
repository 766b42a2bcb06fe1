/*
 * Runs one hole of play and keeps its state. In state 1, update() steps BallPhysics in fixed 40 ms
 * steps inside a 100 ms tick and updates the current Thrower; when a cutscene's message deadline
 * passes, it opens the pending dialog or ends the hole. In state 3 only the dialog and the map
 * animate. playEvent() turns numbered events into outcomes, messages, medals and a pending
 * nextState/nextParam, and processInput() applies the pending key to aim, power, swing or the
 * dialog, depending on state and player mode. startRound() needs the players array from
 * initPlayers() or resizePlayers(); saveHole() and loadHole() write and read the same field
 * sequence in a record store, and most shared state lives in static fields of GameCanvas and of
 * this class.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameField {
	
	/**
	 * Values of Thrower.mode; while a player is in MODE_CUTSCENE, the next confirm key or the
	 * passing of messageDeadline moves on to nextState.
	 */
	public static final int MODE_AIM = 2;
	public static final int MODE_MOVE = 1;
	public static final int MODE_CUTSCENE = 5;
	public static final int MODE_POWER = 3;

	/**
	 * Created by startRound only while gameMode is 4; while present, update() stalls the play
	 * state until advanceScript() returns true.
	 */
	public static ShotController tutorial;
	public static MapRenderer mapRenderer;
	/**
	 * While true, playEvent ignores every event; the constructor clears it.
	 */
	public static boolean simulatingShot;
	/**
	 * Cleared by resetBall and set by event 2. In state 1 processInput consumes no key until it is
	 * set, and startPlay resyncs the step timers only while it is false.
	 */
	public static boolean shotTaken;
	public static boolean simpleMode;

	/**
	 * Start offsets per event into the dialog keys. The gap to the next entry is the range of the
	 * random pick; for event 1 that is 9 plus randomInRange(0, 12 - 9). Entry 15 doubles as the
	 * per-course stride.
	 */
	private static final int[] DIALOG_OFFSETS = new int[] {0, 9, 12, 15, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29};
	
	public GameScreen view;
	public BallPhysics ball;
	/**
	 * -1 after construction, so update does nothing until startPlay sets 1 or openDialog sets 3.
	 */
	public int state;
	public int currentPlayer;
	public Thrower[] players;
	public String message = "";
	/**
	 * Aim step per key press; each key that changes the angle raises it by one, up to 16.
	 */
	public int keyRepeat;
	/**
	 * Pending key code; Integer.MIN_VALUE means no key is pending.
	 */
	public int inputAction;
	/**
	 * Countdown for gameType 1, reduced by GameCanvas.frameDelta on each play-state update outside
	 * a cutscene.
	 */
	public long shotTimer;
	/**
	 * Wall-clock time in ms; after it passes during a cutscene, update opens the pending dialog or
	 * ends the hole.
	 */
	public long messageDeadline;
	/**
	 * Event passed to openDialog when the cutscene ends; -1 ends the hole instead.
	 */
	public int nextState;
	public int nextParam;
	/**
	 * shotTimer at the last forced redraw. For example, at 30000 and a timer of 28950 the gap is
	 * 1050, so update reports a change and the timer display refreshes about once per second.
	 */
	public long lastSyncedTimer;

	/**
	 * Play time at which the next 40 ms physics step is due.
	 */
	private long nextFrame;
	/**
	 * Play time at which the next 100 ms tick is due; update returns once per tick.
	 */
	private long nextTickTime;
	private int playerCount;

	/**
	 * Resets static state that a previous field may have left, and leaves state at -1.
	 */
	public GameField(GameScreen view) {
		simulatingShot = false;
		this.view = view;
		mapRenderer = new MapRenderer();
		this.ball = new BallPhysics();
		GameCanvas.totalPlayTime = 0L;
		this.state = -1;
	}

	public final void cleanup() {
		this.ball.unloadSprites();
		Thrower.releaseSprites();
		System.gc();
	}

	/**
	 * Returns true when something changed that needs a repaint; an exception is printed and the
	 * flags gathered so far are returned.
	 */
	public final boolean update() {
		boolean changed = false;
		try {
			switch (this.state) {
			
			case 1:
				
				// While the tutorial script has not finished its step, the frame does nothing and
				// reports no change.
				if (tutorial != null && !tutorial.advanceScript()) {
					return changed;
				}
				
				// Time-limit rule: once shotTimer reaches zero while the ball is not moving, the
				// player fails and a cutscene starts.
				if (GameCanvas.gameType == 1) {
					Thrower thrower = this.getCurrentPlayer();

					if (thrower != null && thrower.mode != MODE_CUTSCENE) {
						this.shotTimer -= GameCanvas.frameDelta;
						if (this.shotTimer <= 0L) {
							this.shotTimer = 0L;

							if (!this.ball.active) {
								Thrower player = this.getCurrentPlayer();
								player.mode = MODE_CUTSCENE;
								this.messageDeadline = System.currentTimeMillis() + 3000L;
								player.outcome = 1;
								GameCanvas.soundPlayer.playSound(4, true);
								this.message = GameCanvas.stringTable.getString(163);
								player.adjustCamera(true, false);
								// Other gameModes keep whatever nextState was already pending.
								if (GameCanvas.gameMode == 2) {
									this.nextState = 8;
								} else if (GameCanvas.gameMode == 3) {
									this.nextState = 12;
								}
								// Leaves the switch to return true below, skipping physics for
								// this frame.
								break;
							}
						}
					}
				}

				long loopStartMillis = System.currentTimeMillis();
				long playTimeAtEntry = GameCanvas.totalPlayTime;
				// Resyncs after a drift of more than 100 ms either way, for example after a pause:
				// with nextTickTime 5000 and play time 5300, the tick restarts at 5300.
				if (this.nextTickTime - playTimeAtEntry > 100L || this.nextTickTime - playTimeAtEntry < -100L) {
					this.nextTickTime = playTimeAtEntry;
				}

				// A frame scheduled too far ahead is pulled back; a frame that is late is kept, so
				// the loop below catches up.
				if (this.nextFrame - playTimeAtEntry > 40L) {
					this.nextFrame = playTimeAtEntry;
				}

				long now = playTimeAtEntry;

				// Step the physics in fixed 40 ms frames, giving up after 200 ms of real time
				do {
					// While the ball is at rest, the next step is pushed ahead, so no backlog of
					// steps builds up before the shot.
					if (!this.ball.active) {
						this.nextFrame = now + 40L;
					}

					long sleepTime;
					if (this.nextFrame <= now) {
						// Each step uses up 40 ms; when 120 ms behind, three steps run back to
						// back without sleeping.
						changed |= this.ball.update();
						this.nextFrame += 40L;
						
						// Catch-up is capped at 200 ms of wall time, then the rest of the backlog
						// is dropped.
						if (System.currentTimeMillis() - loopStartMillis >= 200L) {
							this.nextFrame = now + 40L;
							break;
						}
					} else {
						// Sleeps until the earlier of the next tick and the next physics step.
						if (this.nextTickTime < this.nextFrame) {
							sleepTime = this.nextTickTime - now;
						} else {
							sleepTime = this.nextFrame - now;
						}

						if (sleepTime > 0L) {
							Thread.sleep(sleepTime);
						}
					}

					// now advances by the wall time since entry added to the play time read at
					// entry.
					now = playTimeAtEntry + (System.currentTimeMillis() - loopStartMillis);
				} while ((this.nextFrame < now || this.nextTickTime > now) && GameCanvas.gameState == 0);

				this.nextTickTime += 100L;
				Thrower currentPlayer = this.getCurrentPlayer();

				if (currentPlayer != null) {
					changed |= currentPlayer.update();
				}

				// Setting Long.MAX_VALUE makes the aim cursor hide only once per hold.
				if (GameCanvas.totalPlayTime > this.view.cursorHoldUntil) {
					this.view.cursorHoldUntil = Long.MAX_VALUE;
					this.view.aimVisible = false;
					changed = true;
				}

				changed |= this.view.advanceDotHighlight();

				// openDialog sets state 3, so this check fires once per cutscene rather than on
				// every later frame.
				if (this.state != 3 && currentPlayer != null && currentPlayer.mode == MODE_CUTSCENE && System.currentTimeMillis() > this.messageDeadline) {
					if (this.nextState != -1) {
						this.openDialog(this.nextState, this.nextParam);
					} else {
						Minigolf2.getLoop().endHole();
					}
				}
				
				if (GameCanvas.gameType == 1 && Math.abs(this.lastSyncedTimer - this.shotTimer) > 1000L) {
					this.lastSyncedTimer = this.shotTimer;
					changed = true;
				}

				return changed | mapRenderer.updateObjects();

			// Dialog state: only the avatar, the map objects and, in gameMode 4, a player already
			// in its cutscene keep animating.
			case 3:
				changed |= this.view.advanceAvatarFrame();
				changed |= mapRenderer.updateObjects();
				
				if (GameCanvas.gameMode == 4) {
					changed |= this.view.advanceDotHighlight();
					Thrower player = this.getCurrentPlayer();
					if (player != null && player.mode == MODE_CUTSCENE) {
						this.getCurrentPlayer().update();
						return changed;
					}
				}
				return changed;

			default:
				return changed;
			}
			// Reached only through the time-out break above.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return changed;
	}

	/**
	 * Opens a dialog and enters state 3; -1 does nothing. With gameMode 0, 2 or 3, the values are
	 * also stored as the pending next state, and the key is 100 + currentCourse * 29 plus an offset.
	 * For currentCourse 1 and event 5, that is 100 + 29 + 19 + randomInRange(0, 1). Because
	 * event + 1 is read, event must be 14 or less on that path. With gameMode 4 the key
	 * is event - 100, and any other gameMode keeps 100.
	 */
	public final void openDialog(int event, int icon) {
		if (event != -1) {
			int dialogKey = 100;

			if (GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3 && GameCanvas.gameMode != 0) {
				if (GameCanvas.gameMode == 4) {
					dialogKey = event - 100;
				}
			} else {
				// processInput later reads these to decide, when the dialog closes, whether the
				// hole ends.
				this.nextState = event;
				this.nextParam = icon;
				
				// DIALOG_OFFSETS[15] is 29, the stride per currentCourse.
				dialogKey += GameCanvas.currentCourse * DIALOG_OFFSETS[15];

				// Event 0 picks its key by hole: currentCourse 2 and currentHole 4 give 100 + 58 +
				// 4 = 162.
				if (event == 0) {
					dialogKey += GameCanvas.currentHole;
				} else {
					dialogKey += DIALOG_OFFSETS[event] + GameCanvas.randomInRange(0, DIALOG_OFFSETS[event + 1] - DIALOG_OFFSETS[event]);
				}
			}

			this.view.showDialog(dialogKey, icon);
			this.state = 3;
		}
	}

	/**
	 * Closes the dialog and returns to the play state.
	 */
	public final void startPlay() {
		this.view.hideDialog();
		
		// Before the first shot, the step schedule restarts at the current play time, so the time
		// spent in the dialog is not run as a backlog of physics steps.
		if (!shotTaken) {
			this.nextTickTime = GameCanvas.totalPlayTime;
			this.nextFrame = this.nextTickTime;
		}

		this.state = 1;
	}

	/**
	 * One 40 ms pacing step of the tutorial's blocking view scroll. It must not call update(),
	 * which would re-enter tutorial.advanceScript().
	 */
	public final void advance() {
		try {
			Thread.sleep(40L);
		} catch (Exception e) {
		}
	}

	/**
	 * Events arrive only while assets are loaded and no shot is being simulated.
	 */
	public final void playEvent(int event, int param) {
		if (Thrower.assetsLoaded && !simulatingShot) {
			// With gameMode 4 and a tutorial, an event reaches the switch only while the tutorial is
			// swinging and it accepts the event.
			if (GameCanvas.gameMode == 4 && tutorial != null) {
				
				if (!tutorial.isSwinging()) {
					return;
				}

				if (!tutorial.handleInput(event)) {
					return;
				}
			}

			Thrower currentPlayer = this.getCurrentPlayer();
			switch (event) {
			
			case 1:
			case 3:
				GameCanvas.soundPlayer.playSound(5, true);
				this.view.update();
				Minigolf2.getLoop().repaint();
				Minigolf2.getLoop().serviceRepaints();
				currentPlayer.mode = MODE_CUTSCENE;
				
				// Attempts are scored against a per-hole target in gameType 0 and the competitive
				// modes.
				boolean scoredAgainstTarget = GameCanvas.gameType == 0 || isCompetitive();
				
				if (scoredAgainstTarget) {
					int holeTarget = 0;
					
					if (GameCanvas.gameMode == 3) {
						// gameMode 3 uses the course's final bonus target; other modes use the
						// current hole's entry.
						holeTarget = GameCanvas.finalBonusPar[GameCanvas.currentCourse];
					} else {
						holeTarget = GameCanvas.holePars[GameCanvas.currentCourse][GameCanvas.currentHole];
					}

					currentPlayer.outcome = Thrower.OUTCOME_WIN;
					this.messageDeadline = System.currentTimeMillis() + 3000L;
					
					if (GameCanvas.gameMode == 3) {
						// gameMode 3 writes the medal for the course at index 2 * currentCourse +
						// 1: 2 for attempts within finalBonusLimit, 1 within finalBonusPar, none
						// otherwise.
						if (currentPlayer.attempts <= GameCanvas.finalBonusLimit[GameCanvas.currentCourse]) {
							GameCanvas.currentProfileData().medals[2 * GameCanvas.currentCourse + 1] = 2;
							GameCanvas.saveCurrentProfile();
							this.nextState = 10;
							// Example: currentCourse 1 gives 5, currentCourse 2 gives 8.
							this.nextParam = 2 * GameCanvas.currentCourse + 3;
							if (GameCanvas.currentCourse >= 2) {
								this.nextParam++;
							}
						} else if (currentPlayer.attempts <= GameCanvas.finalBonusPar[GameCanvas.currentCourse]) {
							GameCanvas.currentProfileData().medals[2 * GameCanvas.currentCourse + 1] = 1;
							GameCanvas.saveCurrentProfile();
							this.nextState = 11;
							this.nextParam = 2 * GameCanvas.currentCourse + 2;
							if (GameCanvas.currentCourse >= 2) {
								this.nextParam++;
							}
						}
					}
					
					// attempts == 1 is checked first. With a target of 3: 2 attempts show "1" plus
					// string 151, 3 show string 153 with nextState 2, and 5 show "2" plus string
					// 152 with outcome 1.
					if (currentPlayer.attempts == 1) {
						GameCanvas.soundPlayer.playSound(3, false);
						this.message = GameCanvas.stringTable.getString(150);
						// In gameMode 3 the nextState chosen by the medal branch above is kept.
						if (GameCanvas.gameMode != 3) {
							this.nextState = 1;
						}
					
					} else if (currentPlayer.attempts < holeTarget) {
						GameCanvas.soundPlayer.playSound(3, false);
						int delta = holeTarget - currentPlayer.attempts;
						this.message = String.valueOf(delta) + GameCanvas.stringTable.getString(151);
						if (GameCanvas.gameMode != 3) {
							this.nextState = 1;
						}
						
					} else if (currentPlayer.attempts == holeTarget) {
						this.message = GameCanvas.stringTable.getString(153);
						GameCanvas.soundPlayer.playSound(3, false);
						if (GameCanvas.gameMode != 3) {
							this.nextState = 2;
						}

					} else {
						GameCanvas.soundPlayer.playSound(4, false);
						currentPlayer.outcome = 1;
						int delta = currentPlayer.attempts - holeTarget;
						this.message = String.valueOf(delta) + GameCanvas.stringTable.getString(152);
						if (GameCanvas.gameMode == 3) {
							this.nextState = 12;
						} else {
							this.nextState = 3;
						}
					}

					// On hole 9, the bonus hole, this compares the stats total for holes 0 to 8
					// with the target total. It runs after the per-attempt branch, so its
					// nextState replaces the one set above.
					if (GameCanvas.currentHole == 9 && GameCanvas.currentProfileData() != null && GameCanvas.currentProfileData().unlockedCourse == GameCanvas.currentCourse) {
					
						int totalStrokes = 0;
						Thrower player = GameCanvas.gameField.getCurrentPlayer();

						int hole;
						for (hole = 0; hole < 9; ++hole) {
							totalStrokes += player.stats[hole];
						}

						int targetTotal = 0;

						for (hole = 0; hole < 9; ++hole) {
							targetTotal += GameCanvas.holePars[GameCanvas.currentCourse][hole];
						}

						if (totalStrokes <= targetTotal) {
							this.nextState = 13;
						} else {
							this.nextState = 14;
						}
						
						this.nextParam = -1;
					}

				} else if (GameCanvas.gameType == 5 || GameCanvas.gameType == 2) {
					// Two-player alternation for gameTypes 5 and 2: when player 0 finishes, player
					// 1 gets the ball; the XOR only ever switches between indexes 0 and 1.
					if (this.currentPlayer == 0) {
						this.currentPlayer ^= 1;
						currentPlayer = this.getCurrentPlayer();
						currentPlayer.placeBall();
						currentPlayer.reset();
						currentPlayer.mode = MODE_MOVE;
					
					} else if (this.players[0].mode == MODE_CUTSCENE) {
						currentPlayer.outcome = 2;
						this.messageDeadline = System.currentTimeMillis() + 3000L;
						this.message = GameCanvas.stringTable.getString(162);
						GameCanvas.soundPlayer.playSound(3, false);
					} else {
						// Player 0 is not in its cutscene; the sound and message depend on whether
						// the opponent is the computer.
						if (isVsComputer()) {
							GameCanvas.soundPlayer.playSound(4, false);
							this.message = GameCanvas.stringTable.getString(157);
						} else {
							GameCanvas.soundPlayer.playSound(3, false);
							this.message = GameCanvas.stringTable.getString(156);
						}

						currentPlayer.outcome = Thrower.OUTCOME_WIN;
						this.messageDeadline = System.currentTimeMillis() + 3000L;
					}

				}
				else if (GameCanvas.gameType == 1) {
					// gameType 1 success writes medal value 2: gameMode 2 at index 2 *
					// currentCourse, gameMode 3 at 2 * currentCourse + 1.
					if (GameCanvas.gameMode == 2) {
						GameCanvas.currentProfileData().medals[2 * GameCanvas.currentCourse] = 2;
						GameCanvas.saveCurrentProfile();
						this.nextState = 6;
						// Example: currentCourse 0 gives 1, 1 gives 4, 2 gives 6, 3 gives 9.
						this.nextParam = 1 + GameCanvas.currentCourse * 2;
						if (GameCanvas.currentCourse > 0) {
							this.nextParam++;
							if (GameCanvas.currentCourse > 2) {
								this.nextParam++;
							}
						}
					} else if (GameCanvas.gameMode == 3) {
						GameCanvas.currentProfileData().medals[2 * GameCanvas.currentCourse + 1] = 2;
						GameCanvas.saveCurrentProfile();
						this.nextState = 10;
						this.nextParam = 2 * GameCanvas.currentCourse + 3;
						if (GameCanvas.currentCourse >= 2) {
							this.nextParam++;
						}
					}

					this.message = GameCanvas.stringTable.getString(141);
					currentPlayer.outcome = Thrower.OUTCOME_WIN;
					GameCanvas.soundPlayer.playSound(3, false);
					this.messageDeadline = System.currentTimeMillis() + 3000L;
				}

				// With gameMode 1 nothing is pending, so the end of the cutscene ends the hole.
				if (GameCanvas.gameMode == 1) {
					this.nextParam = -1;
					this.nextState = -1;
				}
				
				currentPlayer.adjustCamera(true, false);
				break;
				
			// Event 2 marks the shot as taken and then either starts the next attempt or passes
			// the turn.
			case 2:
				shotTaken = true;

				// Single-player rules: only gameMode 0 enforces strokeLimits here, ending with
				// string 154 and nextState 4; otherwise the player aims again from where it
				// stands.
				if (GameCanvas.gameType != 5 && GameCanvas.gameType != 2 && !isCompetitive()) {
					if (GameCanvas.gameMode == 0 && currentPlayer.attempts >= GameCanvas.strokeLimits[GameCanvas.currentCourse]) {
						currentPlayer.mode = MODE_CUTSCENE;
						GameCanvas.soundPlayer.playSound(4, true);
						this.messageDeadline = System.currentTimeMillis() + 3000L;
						this.message = GameCanvas.stringTable.getString(154);
						currentPlayer.outcome = 1;
						this.nextState = 4;
					} else {
						currentPlayer.reset();
						currentPlayer.mode = MODE_AIM;
					}

				}
				else if (currentPlayer.mode != MODE_MOVE) {
					currentPlayer.syncToBall();
					currentPlayer.setIdle(true);
					this.currentPlayer ^= 1;
					currentPlayer = this.getCurrentPlayer();

					// The turn wraps back to player 0 here. In competitive modes the next start
					// goes to the player with the largest distanceToHole (modes 4 and 7) or the smallest
					// (modes 3 and 6). The strict comparison means ties keep the lower index.
					if (this.currentPlayer == 0 && isCompetitive()) {
						// starter and dist begin at Integer.MAX_VALUE; the loops below replace
						// them.
						int starter = Integer.MAX_VALUE;
						int dist = Integer.MAX_VALUE;
						int i;
						
						// Pick the player with the largest ground value
						if (GameCanvas.gameType == 4 || GameCanvas.gameType == 7) {
							// Starting from 0, only a positive distance can win: distances 30 and
							// 50 give starter 1.
							dist = 0;

							for (i = 0; i < this.playerCount; ++i) {
								int distLoop = this.players[i].distanceToHole();
								if (distLoop > dist) {
									dist = distLoop;
									starter = i;
								}
							}

						// Pick the player with the smallest ground value
						} else if (GameCanvas.gameType == 3 || GameCanvas.gameType == 6) {
							// Starting from Integer.MAX_VALUE, distances 30 and 50 give starter 0.
							for (i = 0; i < this.playerCount; ++i) {
								int distLoop;
								if ((distLoop = this.players[i].distanceToHole()) < dist) {
									dist = distLoop;
									starter = i;
								}
							}
						}

						// The chosen player places the ball, and then every player is synced to
						// it.
						this.players[starter].placeBall();

						for (i = 0; i < this.playerCount; ++i) {
							this.players[i].syncToBall();
						}

						currentPlayer.mode = MODE_MOVE;
					} else if (this.currentPlayer == 0 && currentPlayer.mode == MODE_CUTSCENE) {
						if (isVsComputer()) {
							this.message = GameCanvas.stringTable.getString(158);
						} else {
							this.message = GameCanvas.stringTable.getString(155);
						}

						currentPlayer.outcome = Thrower.OUTCOME_WIN;
						this.messageDeadline = System.currentTimeMillis() + 3000L;
					} else {
						currentPlayer.placeBall();
						currentPlayer.mode = MODE_MOVE;
					}

				}

				// The camera's second flag is false only when a cutscene starts.
				currentPlayer.wake(true);
				currentPlayer.adjustCamera(true, currentPlayer.mode != MODE_CUTSCENE);
				break;
				
			// Like event 2, but the stroke limit applies in any single-player gameMode, leads to
			// nextState 3, and the ball is placed again before aiming.
			case 4:
				if (GameCanvas.gameType != 5 && GameCanvas.gameType != 2 && !isCompetitive()) {
					if (currentPlayer.attempts >= GameCanvas.strokeLimits[GameCanvas.currentCourse]) {
						currentPlayer.mode = MODE_CUTSCENE;
						this.message = GameCanvas.stringTable.getString(154);
						GameCanvas.soundPlayer.playSound(4, true);
						currentPlayer.outcome = 1;
						this.messageDeadline = System.currentTimeMillis() + 3000L;
						this.nextState = 3;
					} else {
						currentPlayer.placeBall();
						currentPlayer.reset();
						currentPlayer.mode = MODE_AIM;
					}

					currentPlayer.adjustCamera(true, true);
					
				} else {
					if (currentPlayer.mode != MODE_MOVE) {
						currentPlayer.setIdle(true);
						this.currentPlayer ^= 1;
						currentPlayer = this.getCurrentPlayer();

						// In competitive modes the turn always continues, even when player 0 is in
						// its cutscene.
						if (this.currentPlayer == 0 && currentPlayer.mode == MODE_CUTSCENE && !isCompetitive()) {
							if (isVsComputer()) {
								this.message = GameCanvas.stringTable.getString(158);
							} else {
								this.message = GameCanvas.stringTable.getString(155);
							}

							currentPlayer.outcome = Thrower.OUTCOME_WIN;
							this.messageDeadline = System.currentTimeMillis() + 3000L;
						} else {
							currentPlayer.placeBall();
							currentPlayer.reset();
							currentPlayer.mode = MODE_MOVE;
						}

					}

					currentPlayer.adjustCamera(true, true);
				}

				if (GameCanvas.gameMode == 1) {
					this.nextParam = -1;
					this.nextState = -1;
				}
				break;
				
			// Event 6 only plays sound 2.
			case 6:
				GameCanvas.soundPlayer.playSound(2, true);
				break;

			default:
				break;
			}
			
			// Set on every event handled while assets are loaded, except when the tutorial turns the
			// event away above.
			GameView.forceRender = true;
			return;
		}
	}

	/**
	 * Only player 0 is built from the current profile.
	 */
	public final void initPlayers(int count) {
		this.playerCount = count;
		this.currentPlayer = 0;
		// The array is rebuilt from scratch, so any earlier Thrower objects are dropped.
		this.players = new Thrower[this.playerCount];

		for (int i = 0; i < count; ++i) {
			
			if (i == 0) {
				this.players[i] = new Thrower(GameCanvas.currentProfileData());
			} else {
				this.players[i] = new Thrower();
			}
		}

	}

	/**
	 * Keeps the existing Thrower objects below the old count and creates new ones above it;
	 * shrinking drops the tail. Going from 2 to 3 keeps 0 and 1 and adds a plain Thrower at index
	 * 2.
	 */
	public final void resizePlayers(int count) {
		this.currentPlayer = 0;
		if (count != this.playerCount) {
			Thrower[] new_players = new Thrower[count];

			for (int i = 0; i < count; ++i) {
				if (i >= this.playerCount) {
					if (i == 0) {
						// Index 0 is built from the profile only when the old count was 0.
						new_players[i] = new Thrower(GameCanvas.currentProfileData());
					} else {
						new_players[i] = new Thrower();
					}
				} else {
					new_players[i] = this.players[i];
				}
			}

			this.playerCount = count;
			this.players = new_players;
		}

	}

	public final void reset() {
		this.currentPlayer = 0;
		// playEvent refuses input while Thrower.assetsLoaded is false, so events are ignored during
		// the ball reset. The previous value is then restored.
		boolean assets_loaded = Thrower.assetsLoaded;
		Thrower.assetsLoaded = false;
		this.resetBall();
		Thrower.assetsLoaded = assets_loaded;
		// The result of startRound is ignored here.
		this.startRound();
	}

	/**
	 * 
	 * @return True if the round's assets loaded
	 */
	public final boolean startRound() {
		
		// If the assets fail to load, nothing else changes and false is returned.
		if (!Thrower.loadAll()) {
			return false;
		
		} else {
			this.ball.loadSprites();

			int i;
			for (i = 0; i < this.playerCount; ++i) {
				
				this.players[i].reset();
				// Turns spawnFacing * 90 degrees into the 0..255 angle scale that processInput
				// wraps at 0xFF: spawnFacing 1 gives 22950 / 360 = 63, plus 1 = 64.
				this.players[i].setAngle(90 * MapRenderer.spawnFacing * 0xFF / 360 + 1);
				this.players[i].attempts = 0;
				if (i == 0) {
					this.players[i].wake(true);
				} else {
					this.players[i].setIdle(true);
				}

				// Players after the first get autoAim only against the computer.
				this.players[i].autoAim = i > 0 && isVsComputer();
			}

			// gameType 0 and 1 start in MODE_AIM and every higher type starts in MODE_MOVE; with
			// no players the later calls here fail.
			if (GameCanvas.gameType >= 2) {
				this.getCurrentPlayer().mode = MODE_MOVE;
			}

			if (GameCanvas.gameType == 0 || GameCanvas.gameType == 1) {
				this.getCurrentPlayer().mode = MODE_AIM;
			}

			if (GameCanvas.gameType == 1) {
				if (GameCanvas.gameMode == 2) {
					// Bonus limits are scaled by 10000 (a limit of 3 gives 30000), while hole
					// limits are used as stored; lastSyncedTimer starts equal so the first redraw
					// waits for a 1000 gap.
					this.lastSyncedTimer = this.shotTimer = GameCanvas.bonusTimeLimit[GameCanvas.currentCourse] * 10000;
				} else if (GameCanvas.gameMode == 3) {
					this.lastSyncedTimer = this.shotTimer = GameCanvas.finalBonusLimit[GameCanvas.currentCourse] * 10000;
				} else {
					this.lastSyncedTimer = this.shotTimer = GameCanvas.holeTimeLimits[GameCanvas.currentCourse][GameCanvas.currentHole];
				}
			}

			this.view.lookAt(MapRenderer.spawnX, MapRenderer.spawnY, MapRenderer.spawnSteps);
			this.getCurrentPlayer().syncToBall();
			this.getCurrentPlayer().adjustCamera(true, true);
			this.getCurrentPlayer().wake(true);
			this.getCurrentPlayer().update();
			
			Thrower player;
			// gameMode 0 opens dialog 0. States 2 and 3 open dialogs 5 and 9 unless a cutscene is
			// already running. State 1 and any other value start play without a dialog.
			switch (GameCanvas.gameMode) {
			case 0:
				this.openDialog(0, -1);
				break;
			case 1:
			default:
				this.state = 1;
				this.nextState = -1;
				this.startPlay();
				break;
			case 2:
				// The opening dialog is skipped when the current player is already in its
				// cutscene.
				player = this.players[this.currentPlayer];
				if (player.mode != MODE_CUTSCENE) {
					this.openDialog(5, -1);
				}
				break;
			case 3:
				player = this.players[this.currentPlayer];
				if (player.mode != MODE_CUTSCENE) {
					this.openDialog(9, -1);
				}
				break;
			}

			// The tutorial exists only while gameMode is 4; it is reused when present and released
			// otherwise.
			if (GameCanvas.gameMode == 4) {
				if (tutorial == null) {
					tutorial = new ShotController(this.view);
				} else {
					tutorial.restartLesson();
				}
			} else if (tutorial != null) {
				tutorial.cleanup();
				tutorial = null;
			}

			return true;
		}
	}

	/**
	 * Types 3 and 4 count both as against the computer and as competitive.
	 */
	public static final boolean isVsComputer() {
		return GameCanvas.gameType == 2 || GameCanvas.gameType == 3 || GameCanvas.gameType == 4;
	}

	public static final boolean isCompetitive() {
		return GameCanvas.gameType == 3 || GameCanvas.gameType == 4 || GameCanvas.gameType == 7 || GameCanvas.gameType == 6;
	}

	public final boolean loadTileset(int course) {
		return mapRenderer.loadTileset(course);
	}

	/**
	 * Loads the map, then the view resources, then resets the ball, stopping at the first failure
	 * with earlier parts left loaded.
	 */
	public final boolean loadHoleMap(int hole) {
		if (!mapRenderer.loadMap(hole)) {
			return false;
		
		} else if (!this.view.loadResources()) {
			return false;
		
		} else {
			this.resetBall();
			return true;
		}
	}

	/**
	 * Handles the pending key code for the current state and player mode.
	 * 
	 * @return True if the key was consumed
	 */
	public final boolean processInput() {
		boolean inputValid = false;
		Thrower currentPlayer = this.getCurrentPlayer();
		// Nothing is consumed until the view reports a tick as ready.
		if (this.view.tickReady()) {
			if (this.inputAction == Integer.MIN_VALUE) {
				return inputValid;
			}
			
			// Codes -7 and -8 open the menu, except in play outside a cutscene, where the pending
			// key is cleared and the hole is abandoned.
			if (this.inputAction == -7 || this.inputAction == -8) {
				
				if (this.state == 3) {
					Minigolf2.getLoop().openMenu();
					
				} else if (currentPlayer.mode != MODE_CUTSCENE) {
					this.inputAction = Integer.MIN_VALUE;
					Minigolf2.getLoop().abandonHole();
				} else {
					Minigolf2.getLoop().openMenu();
				}
				return true;
				
			} else if ((this.inputAction == 4 || this.inputAction == 15) && tutorial != null && !tutorial.tick()) {
				return true;
			}

			inputValid = true;
			
			switch (this.state) {
			
			case 1:
				
				// Before the first shot no key is consumed in play state.
				if (!shotTaken) {
					return false;
			
				} else {
					
					switch (currentPlayer.mode) {
					case MODE_MOVE:
						// Moving ends on any key, but only once the ball has stopped; the key is
						// then cleared.
						if (!this.ball.active) {
							currentPlayer.mode = MODE_AIM;
							this.inputAction = Integer.MIN_VALUE;
						}
						break;
					case MODE_AIM:
						int aimAngle = currentPlayer.aimAngle;
						int newAimAngle = aimAngle;
						switch (this.inputAction) {
						case 0:
						case 12:
						case 2:
						case 14:
							// While adjustCamera(false, false) returns true, the key changes no
							// aim.
							if (!currentPlayer.adjustCamera(false, false)) {
								// Wraps below zero to 0xFF: an angle of 3 with a step of 5 becomes
								// 255.
								if (aimAngle >= this.keyRepeat) {
									newAimAngle = aimAngle - this.keyRepeat;
								} else {
									newAimAngle = 0xFF;
								}
							}
							break;
						case 1:
						case 3:
						case 16:
						case 18:
							if (!currentPlayer.adjustCamera(false, false)) {
								// Wraps above 0xFF to 0: an angle of 252 with a step of 5 becomes
								// 0.
								if (aimAngle + this.keyRepeat <= 0xFF) {
									newAimAngle = aimAngle + this.keyRepeat;
								} else {
									newAimAngle = 0;
								}
							}
							break;
						case -6:
						case 4:
						case 15:
							if (!currentPlayer.adjustCamera(false, false)) {
								// The power meter starts at 2, with lastPowerTick marking when it
								// started.
								currentPlayer.power = 2;
								currentPlayer.mode = MODE_POWER;
								currentPlayer.lastPowerTick = GameCanvas.totalPlayTime;
								currentPlayer.wake(true);
								GameView.forceRender = true;
								this.inputAction = Integer.MIN_VALUE;
							}
							break;
						case 10:
							if (!currentPlayer.adjustCamera(false, false)) {
								currentPlayer.visible = !currentPlayer.visible;
							}
							break;
						default:
							inputValid = false;
						}

						if (aimAngle != newAimAngle) {
							// The step grows 1, 2, 3 and so on with each change, up to 16, so a
							// held key turns faster.
							if (this.keyRepeat + 1 <= 16) {
								++this.keyRepeat;
							}

							currentPlayer.setAngle(newAimAngle);
						}
						break;
					case MODE_POWER:
						switch (this.inputAction) {
						case 4:
						case 15:
							currentPlayer.startSwing();
							break;
						default:
							inputValid = false;
						}
						break;
					case MODE_CUTSCENE:
						// Zeroing the deadline and opening the dialog at once means update won't
						// trigger the same transition again.
						this.messageDeadline = 0L;
						if (this.nextState != -1) {
							this.openDialog(this.nextState, this.nextParam);
						} else {
							Minigolf2.getLoop().endHole();
						}

						return true;
					default:
						inputValid = false;
						break;
					}

					// Keys not used by the mode: 11, 13, 17 and 19 move the aim cursor, and 5 and
					// 6 are consumed with no effect.
					if (!inputValid) {
						inputValid = true;
						switch (this.inputAction) {
						case 5:
						case 6:
							break;

						case 11:
							this.view.moveAimCursor(1);
							break;
						case 13:
							this.view.moveAimCursor(2);
							break;
						case 17:
							this.view.moveAimCursor(0);
							break;
						case 19:
							this.view.moveAimCursor(3);
							break;
						default:
							inputValid = false;
						}
					}
					break;
				}
			// Confirm keys page the dialog; after the last page, play resumes, and any pending
			// event other than 0, 5, 9 or -1 (such as 1 after a finish) ends the hole.
			case 3:
				
				switch (this.inputAction) {
				case 4:
				case 15:
					if (!this.view.advanceDialog()) {
						this.startPlay();
						if (this.nextState != 0 && this.nextState != 5 && this.nextState != 9 && this.nextState != -1) {
							Minigolf2.getLoop().endHole();
						}
						this.nextState = -1;
						this.nextParam = -1;
					}
					break;
				default:
					inputValid = false;
				}
			}

		}

		return inputValid;
	}

	public final void resetBall() {
		this.ball.reset();
		// Coordinates are scaled by 65536 with 32768 added, the middle of that unit: spawnX 3
		// gives 229376.
		this.ball.setPosition((MapRenderer.spawnX * 65536) + 32768, (MapRenderer.spawnY * 65536) + 32768);
		this.ball.hit(0, 0);
		// Raises the ball by 131072, two units on the same scale, then marks that no shot has been
		// taken.
		this.ball.height += 131072;
		shotTaken = false;
	}

	/**
	 * Returns null before initPlayers has built the array.
	 */
	public final Thrower getCurrentPlayer() {
		if (this.players == null) {
			return null;
		} else {
			return this.players[this.currentPlayer];
		}
	}

	public final Thrower getFirstPlayer() {
		return this.players[0];
	}

	/**
	 * The field order here must match loadHole exactly. Message, nextState and nextParam are
	 * written only while the current player is in mode 5. Byte fields keep -128..127, so -1
	 * survives the round trip.
	 */
	public final void saveHole(int slot) {
		RecordStore recordStore = null;
		byte data[] = null;

		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(stream);
			output.writeByte(GameCanvas.gameMode);
			output.writeByte(GameCanvas.gameType);
			output.writeByte(GameCanvas.currentHole);
			output.writeByte(GameCanvas.currentCourse);
			output.writeBoolean(GameCanvas.replayPending);
			output.writeByte((byte)this.state);

			for (int i = 0; i < this.playerCount; ++i) {
				// The flag is true only for index 1; loadHole passes the same flag, so each record
				// reads back with the rules it was written with.
				this.players[i].save(output, i == 1);
			}

			output.writeBoolean(shotTaken);
			output.writeBoolean(this.view.dialogOpen);
			output.writeByte(this.currentPlayer);
			// The reader can test this condition because the player records, which hold mode, are
			// restored before these fields.
			if (this.players[this.currentPlayer].mode == MODE_CUTSCENE) {
				output.writeUTF(this.message);
				output.writeByte(this.nextState);
				output.writeByte(this.nextParam);
			}

			output.writeByte(this.playerCount);
			output.writeLong(this.shotTimer);
			this.ball.save(output);
			data = stream.toByteArray();
			String recordStoreName = "game_mg" + slot;
			// The store is created if missing. When record 1 doesn't exist yet, setRecord throws
			// and the catch adds the data, which becomes record 1 in a new store.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			recordStore.setRecord(1, data, 0, data.length);
		} catch (Exception e) {

			try {
				recordStore.addRecord(data, 0, data.length);
			} catch (Exception ex) {
			}
		}

		try {
			// Closing happens apart from the write, and any failure is ignored, including when the
			// store never opened.
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * headerOnly stops after the player records. The players array must already hold the saved
	 * count, because currentPlayer and playerCount are read only after the players. Returns true
	 * only when a gameMode 0 game was saved mid-cutscene; that case ends the hole at once.
	 */
	public final boolean loadHole(int slot, boolean headerOnly) {
		RecordStore recordStore = null;
		boolean holeEnded = false;

		try {
			String recordStoreName = "game_mg" + slot;
			// The store is not created here; a missing slot prints the exception and returns
			// false.
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			byte recordData[] = recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
			DataInputStream input = new DataInputStream(bais);
			GameCanvas.gameMode = input.readByte();
			GameCanvas.gameType = input.readByte();
			GameCanvas.currentHole = input.readByte();
			GameCanvas.currentCourse = input.readByte();
			GameCanvas.replayPending = input.readBoolean();
			this.state = input.readByte();
			
			if (this.players != null) {
				for (int i = 0; i < this.playerCount; ++i) {
					this.players[i].load(input, i == 1);
					this.players[i].visible = false;
				}
			}

			if (!headerOnly) {
				shotTaken = input.readBoolean();
				this.view.dialogOpen = input.readBoolean();
				this.currentPlayer = input.readByte();
				// Same condition as in saveHole, so the optional fields are read only when they
				// were written.
				if (this.players[this.currentPlayer].mode == MODE_CUTSCENE) {
					this.message = input.readUTF();
					this.nextState = input.readByte();
					this.nextParam = input.readByte();
				}

				this.playerCount = input.readByte();
				this.shotTimer = input.readLong();
				this.ball.load(input);
				this.players[this.currentPlayer].adjustCamera(true, true);
				this.players[this.currentPlayer].visible = true;
				// A gameMode 0 save taken mid-cutscene is not resumed; the dialog is closed and
				// the hole ends at once.
				if (GameCanvas.gameMode == 0 && this.players[this.currentPlayer].mode == MODE_CUTSCENE) {
					this.view.dialogOpen = false;
					Minigolf2.getLoop().endHole();
					holeEnded = true;
				}

				// With gameMode 2 or 3, a saved cutscene resumes in play state with the dialog
				// closed.
				if ((GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3) && this.players[this.currentPlayer].mode == MODE_CUTSCENE) {
					this.state = 1;
					this.view.dialogOpen = false;
					holeEnded = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}

		System.gc();
		return holeEnded;
	}
	
}
