/**
 * This class runs the scripted action sequences of each level.
 *
 */
public final class ShotController {

    /**
     * This is the code now running from the current sequence row, or -1 before the first code and
     * just after pushState. Its numeric range picks the branch in advanceScript, tick and
     * checkDone.
     */
    private int action;
    /**
     * This is the index of action within sequences[level]. nextAction pre-increments it, so -1
     * means the next code taken is the first of the row.
     */
    private int step;
    /**
     * This is true once the current code has finished, and advanceScript moves on only while it
     * holds. The animateLine loops also stop as soon as it is set.
     */
    private boolean done;
    /**
     * This is the row of sequences in use: GameCanvas.currentHole after restartLesson, or 8 or 9
     * after pushState.
     */
    private int level;
    private GameScreen screen;
    private GameField field;
    /**
     * Code 11, the first code of rows 8 and 9, sets this. It changes what codes 7 and 8 do, and it
     * stops handleInput event 1 from queuing any follow-up.
     */
    private boolean inSubSequence;
    /**
     * This holds GameCanvas.totalPlayTime at the start of a timed code. checkDone and the blink
     * getters measure elapsed time from it.
     */
    private long timer;
    /**
     * This is the dialog number stored by a 301..599 code, opened later by a bare 300.
     */
    private int dialog300;
    /**
     * This is the dialog number stored by a 601..1000 code, opened later by a bare 600.
     */
    private int dialog600;
    /**
     * This is the attempt limit set by a 1001..2000 code, and Integer.MAX_VALUE means no limit.
     * handleInput diverts to row 8 once attempts exceed it, and then clears it again.
     */
    private int limit;
    /**
     * Code 14 sets this. handleInput reads it on events 1, 2 and 4 and clears it after a
     * diversion.
     */
    private boolean pendingHit;
    /**
     * Code 20 sets this. It exempts the five-attempt check and, at ten attempts, diverts to row 8.
     */
    private boolean bounced;
    /**
     * Code 21 sets this. At five attempts it selects row 9 instead of row 8, and it lets the event
     * pass on.
     */
    private boolean extraBall;
    /**
     * On level 7, tick uses this to tell the first state-3 pass of code 7 from the second.
     */
    private boolean retried;

    /**
     * Snapshot for one level of nesting only; a second pushState before popState overwrites it.
     * dialog300, dialog600, limit, timer and the flags are not saved.
     */
    private int savedAction;
    private int savedStep;
    private int savedLevel;
    private boolean savedDone;

    // array of sequences for all 10 levels

    private static final int[][] sequences =
        {
            {102, 1, 6, 103, 3500, 2, 6, 104, 9, 4, 110, 5, 105, 7, 8},
            {13, 1, 2, 107, 1001, 408, 709, 7, 8},
            {13, 1, 2, 111, 7, 8},
            {13, 1, 2, 112, 14, 413, 714, 7, 8},
            {13, 1, 2, 116, 15, 117, 20, 418, 719, 7, 8},
            {13, 1, 2, 120, 21, 7, 8},
            {13, 1, 2, 123, 7, 8},
            {13, 1, 2, 124, 7, 8},
            {11, 300, 13, 1, 7, 600, 13, 1, 8},
            {11, 121, 16, 122, 8}};

    /**
     * GameCanvas.gameField must already be set, because restartLesson dereferences field at once.
     */
    public ShotController(GameScreen screen) {

        this.screen = screen;
        // This reference is read once here, and every later call on field uses it.
        field = GameCanvas.gameField;
        restartLesson(); // calls advanceScript()
    }

    /**
     * done = true and step = -1 make the advanceScript call below begin at the first code of the row
     * for GameCanvas.currentHole. That hole must be 0..9, since sequences has ten rows.
     */
    public final void restartLesson() {
        timer = 0;
        action = -1;
        done = true;
        step = -1;
        level = GameCanvas.currentHole;
        // It is paired with unloadTrainingData in cleanup.
        screen.loadTrainingData();
        // There is no attempt limit until a 1001..2000 code sets one.
        limit = Integer.MAX_VALUE;
        extraBall = false;
        pendingHit = false;
        bounced = false;
        retried = false;
        inSubSequence = false;
        // The thrower starts idle, and codes 9 and 13 wake it.
        field.getCurrentPlayer().setIdle(true);
        advanceScript();
    }

    /**
     * Advances at most one code per call, and only once checkDone reports the current one
     * finished. Codes above 2000 wait (code - 2000) ms, so 3500 waits just over 1500 ms. Codes
     * 1001..2000 set limit to code - 1000. Codes 601..1000 store dialog code - 600 for a later 600,
     * and 301..599 store one for a later 300. Codes 101..299 open that dialog directly. Returns
     * false only when a dialog was opened.
     */
    public final boolean advanceScript() {
        boolean continuePlay = true;
        // While the current code is unfinished, nothing advances and true is returned.
        if (checkDone()) {

            nextAction();
            // The ranges are tested from the highest down, so each test needs only a lower bound.
            if (action > 2000) {
                timer = GameCanvas.totalPlayTime;
            } else if (action > 1000) {
                // For example, 1001 in row 1 gives limit 1, so event 1 arriving with two or more
                // attempts diverts to row 8.
                limit = action - 1000;
            } else if (action > 600) {
                // In row 1, 709 stores 109, which row 8 opens when it reaches its 600.
                dialog600 = action - 600;
            } else if (action == 600) {
                field.openDialog(dialog600, -1);
                continuePlay = false;
            } else if (action > 300) {
                // In row 1, 408 stores 108, which row 8 opens when it reaches its 300.
                dialog300 = action - 300;
            } else if (action == 300) {
                field.openDialog(dialog300, -1);
                continuePlay = false;
            } else if (action > 100) {
                // Codes 101..299 are dialog numbers themselves, so 102 opens dialog 102.
                field.openDialog(action, -1);
                continuePlay = false;
            } else {
                // Codes 1..100 act on the ball, view or thrower. Cases 4, 5 and 7 check thrower
                // for null, while 9, 10 and 13 use it directly.
                Thrower thrower = field.getCurrentPlayer();
                switch (action) {
                    case 1:
                        field.resetBall();
                        break;
                    case 2:
                        // This blocks inside this call until both scroll legs finish or the screen
                        // changes.
                        previewHole();
                        break;
                    case 4:
                        if (thrower != null) {
                            thrower.lastActionTime = GameCanvas.totalPlayTime;
                            thrower.mode = GameField.MODE_AIM;
                            thrower.setAngle(-63);
                        }
                        break;
                    case 5:
                        if (thrower != null) {
                            thrower.mode = GameField.MODE_POWER;
                            // Power starts at 3, and checkDone finishes code 5 once power reaches
                            // 2 or the mode leaves MODE_POWER.
                            thrower.power = 3;
                            thrower.lastPowerTick = GameCanvas.totalPlayTime;
                        }
                        break;
                    case 6:
                        screen.scrollToBall(1);
                        break;
                    case 7:
                        if (thrower != null) {
                            // Inside rows 8 and 9 the shot is set from a fixed power and angle for
                            // the current hole and goes straight into MODE_HIT. Holes other than
                            // 1, 3 and 4 leave the thrower unchanged here.
                            if (inSubSequence) {
                                switch (GameCanvas.currentHole) {
                                    case 1:
                                        thrower.power = 73;
                                        thrower.setAngle(192);
                                        thrower.mode = Thrower.MODE_HIT;
                                        break;
                                    case 3:
                                        thrower.power = 73;
                                        thrower.setAngle(167);
                                        thrower.mode = Thrower.MODE_HIT;
                                        break;
                                    case 4:
                                        thrower.power = 70;
                                        thrower.setAngle(192);
                                        thrower.mode = Thrower.MODE_HIT;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                thrower.mode = GameField.MODE_AIM;
                            }
                            // This is set in both branches whenever a thrower exists.
                            GameField.shotTaken = true;
                        }
                        break;
                    case 8:
                        // In rows 8 and 9, the closing 8 returns to the interrupted row instead of
                        // ending the lesson.
                        if (inSubSequence) {
                            inSubSequence = false;
                            popState();
                            break;
                        }
                        GameCanvas.mainScreen.loadMenuArt();
                        // Every level except 7 starts the next tutorial with level + 1. Level 7
                        // instead deactivates the ball and rebuilds the screen stack.
                        if (level != 7) {
                            GameCanvas.setScreen(1);
                            Minigolf2.getLoop().startTutorial(level + 1);
                            break;
                        }
                        GameCanvas.gameField.ball.active = false;
                        GameCanvas.mainScreen.replaceScreen(1, 0);
                        GameCanvas.mainScreen.pushScreen(4, 1, 0);
                        GameCanvas.setScreen(1);
                        break;
                    case 9:
                        field.getCurrentPlayer().wake(true);
                        break;
                    case 10:
                        field.getCurrentPlayer().setIdle(true);
                        break;
                    case 11:
                        // Rows 8 and 9 open with 11, which marks the sub-sequence.
                        inSubSequence = true;
                        break;

                    // place the ball on the tee
                    case 13:
                        // 16.16 fixed point; adding 32768 centres the ball in its cell, so spawnX
                        // 3 gives 3 * 65536 + 32768 = 229376.
                        field.ball.setPosition(MapRenderer.spawnX * 65536 + 32768,
                                               MapRenderer.spawnY * 65536 + 32768);
                        thrower.reset();
                        // Multiplies before dividing to keep integer precision. spawnFacing 1
                        // gives 90 * 255 / 360 = 63, plus 1 = 64.
                        thrower.setAngle(90 * MapRenderer.spawnFacing * 255 / 360 + 1);
                        thrower.attempts = 0;
                        thrower.mode = GameField.MODE_AIM;
                        thrower.adjustCamera(true, true);
                        thrower.wake(true);
                        break;
                    case 14:
                        // Codes 14, 20 and 21 only raise flags for handleInput, and checkDone
                        // finishes them at once.
                        pendingHit = true;
                        break;
                    case 15:
                    case 16:
                        // Codes 15 and 16 time a 2000 ms wait, during which the matching blink
                        // getter toggles every 300 ms from this start.
                        timer = GameCanvas.totalPlayTime;
                        break;
                    case 20:
                        bounced = true;
                        break;
                    case 21:
                        extraBall = true;
                        break;
                    default:
                        break;
                }
            }
        }
        return continuePlay;
    }

    /**
     * Returns true for codes it does not settle itself: 7 while field.state is not 3, and every
     * unlisted code.
     */
    public final boolean tick() {
        boolean shouldCheck = false;
        Thrower thrower = field.getCurrentPlayer();
        // Zeroing timer makes checkDone measure elapsed time from 0, so a running timed code
        // finishes as soon as totalPlayTime exceeds code - 2000.
        if (action > 2000) {
            timer = 0;
            return false;
        }
        switch (action) {
            case 1:
                // This runs the ball simulation until it stops, all within this one call.
                while (field.ball.active) {
                    field.ball.update();
                }
                GameField.shotTaken = true;
                done = true;
                break;
            case 2:
                done = true;
                thrower.adjustCamera(true, true);
                break;
            case 4:
                thrower.mode = GameField.MODE_AIM;
                // This is the same facing formula as code 13, so spawnFacing 1 gives 64.
                thrower.setAngle(90 * MapRenderer.spawnFacing * 255 / 360 + 1);
                done = true;
                break;
            case 5:
                thrower.mode = GameField.MODE_AIM;
                done = true;
                break;
            case 7:
                // Level 7 allows one retry: the first pass opens dialog 127 and sets retried, and
                // the next pass dismisses it and finishes.
                if (field.state == 3) {
                    // On level 7, code 7 is done only on the second state-3 pass, after dialog 127
                    // has been shown once, or at once if handleInput already set retried.
                    if (level == 7) {
                        if (retried) {
                            field.startPlay();
                            done = true;
                            break;
                        }
                        field.openDialog(127, -1);
                        retried = true;
                        break;
                    }
                    // At five attempts without an extra ball, the dialog is dismissed but code 7
                    // stays unfinished.
                    if (thrower.attempts == 5 && !extraBall) {
                        field.startPlay();
                        break;
                    }
                    field.startPlay();
                    done = true;
                    break;
                }
                // While field.state is not 3, the caller is told to check, and code 7 stays
                // unfinished here.
                shouldCheck = true;
                break;
            case 15:
            case 16:
                // Zeroing timer ends the 2000 ms wait at the next checkDone, once totalPlayTime
                // exceeds 2000, and the blink phase is then counted from 0.
                timer = 0;
                break;
            default:
                shouldCheck = true;
                break;
        }
        return shouldCheck;
    }

    /**
     * event is the code GameField.playEvent passes on, not the running action. Returns
     * false after a shot or after diverting to row 8.
     */
    public final boolean handleInput(int event) {
        boolean passEvent = true;
        Thrower thrower = field.getCurrentPlayer();
        switch (event) {
            case 1:
                GameCanvas.soundPlayer.playSound(5, true);

                // Event 1 puts the thrower into a cutscene with OUTCOME_WIN and recentres the
                // camera before the follow-up is chosen.
                thrower.mode = GameField.MODE_CUTSCENE;
                thrower.outcome = Thrower.OUTCOME_WIN;
                thrower.wake(true);
                field.messageDeadline = System.currentTimeMillis();

                thrower.adjustCamera(true, true);

                // Inside rows 8 and 9 nothing is queued, because checkDone ends code 7 there once
                // the ball is in the hole.
                if (!inSubSequence) {
                    if (pendingHit || bounced) {

                        // The && binds tighter than ||, so this reads attempts == 1 && ((angle in
                        // 149..176 && pendingHit) || bounced). With bounced, any first attempt
                        // qualifies, but with pendingHit alone the aim must be 149..176.
                        if ((thrower.attempts == 1)
                                && ((thrower.aimAngle > 148)
                                && (thrower.aimAngle < 177)
                                && pendingHit || bounced)) {

                            // Dialog 125 is queued through nextState and nextParam rather than
                            // opened here.
                            field.nextState = 125;
                            field.nextParam = -1;

                        } else {
                            // Otherwise row 8 replays the shot, and pushState saves this row's
                            // position.
                            pushState(8);
                        }
                        // Both flags are cleared on either path, so each applies to one event 1.
                        pendingHit = false;
                        bounced = false;
                    } else {
                        // Clearing limit before pushState makes this diversion happen once per
                        // limit code.
                        if (thrower.attempts > limit) {
                            limit = Integer.MAX_VALUE;
                            pushState(8);

                        } else {
                            if (level == 7) {
                                field.nextState = 127;
                                field.nextParam = -1;

                                // Setting retried lets tick finish code 7 on its next state-3 pass
                                // without opening 127 again.
                                retried = true;
                            } else {
                                field.nextState = 125;
                                field.nextParam = -1;
                            }
                        }

                    }
                }
                passEvent = false;
                break;
            case 4:

                GameField.shotTaken = true;

                // Five attempts triggers a check unless bounced is set or the level is 6 or 7.
                if (thrower.attempts == 5 && !bounced && level != 6 && level != 7) {
                    // The shot is reset and a sub-row starts: extraBall picks row 9 and passes the
                    // event on, and otherwise row 8 runs and the event is consumed.
                    if (thrower.attempts > limit || pendingHit || extraBall) {
                        thrower.reset();
                        thrower.adjustCamera(true, true);
                        int targetLevel;
                        if (extraBall) {
                            targetLevel = 9;
                            passEvent = true;
                        } else {
                            targetLevel = 8;
                            passEvent = false;
                        }

                        pendingHit = false;
                        limit = Integer.MAX_VALUE;
                        pushState(targetLevel);
                    } else {
                        // Otherwise dialog 106 opens and play stays in this row.
                        field.openDialog(106, -1);
                    }
                } else {
                    // At ten attempts, bounced diverts to row 8, while otherwise level 7 shows
                    // dialog 128 and other levels show 126.
                    if (thrower.attempts == 10) {
                        if (bounced) {
                            thrower.reset();
                            thrower.adjustCamera(true, true);
                            bounced = false;
                            pushState(8);
                            passEvent = false;
                        } else {
                            if (level == 7) {
                                field.openDialog(128, -1);
                            } else {
                                field.openDialog(126, -1);
                            }
                        }
                    } else {

                        // Order matters: the ball goes back before reset syncs the thrower to it,
                        // and adjustCamera draws the result.
                        thrower.placeBall();
                        thrower.reset();
                        thrower.mode = GameField.MODE_AIM;
                        thrower.adjustCamera(true, true);
                    }

                }
                break;
            // These are the same attempt rules as event 4, with the five-attempt test inverted.
            // Unlike event 4, attempts other than 5 and 10 leave the ball where it is.
            case 2:
                GameField.shotTaken = true;

                if (thrower.attempts == 5 && !bounced && level != 6 && level != 7) {
                    if (thrower.attempts <= limit && !pendingHit && !extraBall) {


                        field.openDialog(106, -1);
                    } else {
                        thrower.reset();
                        thrower.adjustCamera(true, true);
                        int targetLevel;
                        if (extraBall) {
                            targetLevel = 9;
                            passEvent = true;
                        } else {
                            targetLevel = 8;
                            passEvent = false;
                        }

                        pendingHit = false;
                        limit = Integer.MAX_VALUE;
                        pushState(targetLevel);
                    }
                } else {
                    if (thrower.attempts == 10) {
                        if (bounced) {
                            thrower.reset();
                            thrower.adjustCamera(true, true);
                            bounced = false;
                            pushState(8);
                            passEvent = false;
                        } else {
                            if (level == 7) {
                                field.openDialog(128, -1);
                            } else {
                                field.openDialog(126, -1);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return passEvent;
    }

    public final boolean isSwinging() {
        return action == 7;
    }

    public final boolean isBlinkOn() {
        // Outside code 15 this is always true. During it the result alternates every 300 ms, so
        // 650 ms after the start gives 650 / 300 = 2, which is even, so it is on.
        return action != 15 || ((GameCanvas.totalPlayTime - timer) / 300 & 1) == 0;
    }

    public final boolean isAltBlinkOn() {
        // This is the same 300 ms alternation as isBlinkOn, but for code 16.
        return action != 16 || ((GameCanvas.totalPlayTime - timer) / 300 & 1) == 0;
    }

    public final boolean isIdle() {
        // The final && binds tighter than ||, so 4, 110, 5 and 105 count outright. Code 7 counts
        // only while the ball is neither active nor in the hole.
        return action == 4 || action == 110 || action == 5 || action == 105 || action == 7 && !(field.ball.active || field.ball.isInHole());
    }

    public final boolean isPutting() {
        return action == 4;
    }

    public final boolean isSpecialAction() {
        // This is true for any timed code above 2000, for codes 1, 2, 4, 5, 7, 15 and 16, and for
        // a fixed set of dialog codes.
        return action == 1 || action > 2000 || action == 2 || action == 4 || action == 5 || action == 7 || action == 103 || action == 104 || action == 105 || action == 107 || action == 108 || action == 111 || action == 110 || action == 112 || action == 116 || action == 117 || action == 120 || action == 123 || action == 124 || action == 15 || action == 16;
    }

    private boolean checkDone() {
        // Once done is true it is returned unchanged, because only nextAction, pushState, popState
        // and restartLesson change it otherwise.
        if (!done) {
            if (action > 2000) {
                // A 3500 started at totalPlayTime 10000 finishes once totalPlayTime exceeds 11500.
                done = GameCanvas.totalPlayTime - timer > action - 2000;
            } else if (action > 100) {
                // Codes 101..2000 finish as soon as field.state is not 3, including those that
                // only store a value.
                done = field.state != 3;
            } else {
                Thrower thrower = field.getCurrentPlayer();
                switch (action) {
                    case 1:
                        if (!field.ball.active) {
                            done = true;
                            GameField.shotTaken = true;
                        }
                        break;
                    case 2:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 20:
                    case 21:
                    case 1000:
                        done = true;
                        break;
                    case 4:
                        if (thrower != null) {
                            if (thrower.mode != GameField.MODE_AIM) {
                                done = true;
                            }
                            // Either leaving MODE_AIM or an aim angle above 191 ends code 4.
                            if (thrower.aimAngle > 191) {
                                done = true;
                            }
                        }
                        break;
                    case 5:
                        if (thrower != null) {
                            if (thrower.mode != GameField.MODE_POWER) {
                                done = true;
                            }
                            if (thrower.power == 2) {
                                done = true;
                            }
                        }
                        break;
                    case 7:
                        // Outside rows 8 and 9 this never finishes code 7, and tick finishes it
                        // instead.
                        if (field.ball.isInHole() && inSubSequence) {
                            done = true;
                        }
                        break;
                    case 15:
                    case 16:
                        // This ends after 2000 ms, as tick's timer reset can also force.
                        done = GameCanvas.totalPlayTime - timer > 2000;
                        break;
                    default:
                        break;
                }
            }
        }
        return done;
    }

    private void nextAction() {
        // Past the end of the row, step still grows but action and done keep their values, so
        // advanceScript dispatches the last code again on each later call.
        if (++step < sequences[level].length) {
            action = sequences[level][step];
            done = false;
        }
    }

    public final void cleanup() {
        // It is paired with loadTrainingData in restartLesson.
        screen.unloadTrainingData();
        System.gc();
    }

    /**
     * The next advanceScript begins row targetLevel at its first code. Rows 8 and 9 are entered this
     * way, and their closing 8 calls popState. A 300 in row 8 opens whatever dialog the
     * interrupted row last stored.
     */
    private void pushState( int targetLevel ) { 

        savedAction = action;
	    savedStep = step;
	    savedDone = done;
	    savedLevel = level;
	    // The timer is zeroed and not saved, so a timed code interrupted here measures from 0
	    // after popState.
	    timer = 0;
	    action = -1;
	    done = true;
	    step = -1;
	    level = targetLevel;
    }

    private void popState() {
    	// done comes back as it was at pushState, so an unfinished code resumes its checkDone
    	// test. Code 8 clears inSubSequence before calling this.
    	action = savedAction;
	    step = savedStep;
	    done = savedDone;
        level = savedLevel;
    }

    // scrolls the view from the ball to the hole and back
    private void previewHole() {

        MapRenderer.startSearch(14);

        int holeX =  MapRenderer.tileToScreenX( 
                MapRenderer.startX, 
                MapRenderer.startY, 
                MapRenderer.getTileSpan( MapRenderer.cursorTile ) );
        int holeY =  MapRenderer.tileToScreenY( 
                MapRenderer.startX, 
                MapRenderer.startY, 
                MapRenderer.getTileSpan( MapRenderer.cursorTile ) );
        int ballX = MapRenderer.tileToScreenX( 
                MapRenderer.spawnX, 
                MapRenderer.spawnY, 
                MapRenderer.spawnSteps );
        int ballY = MapRenderer.tileToScreenY( 
                MapRenderer.spawnX, 
                MapRenderer.spawnY, 
                MapRenderer.spawnSteps );
    
        // Both legs run inside this call, and the return leg starts only if the first did not set
        // done.
        animateLine( ballX, ballY, holeX, holeY );
        animateLine( holeX, holeY, ballX, ballY );
    
    }

    // scrolls the view along a line in steps of 10 pixels on the major axis
    private void animateLine( int x0, int y0, int x1, int y1 ) {
          int distX = Math.abs( x0 - x1 );
          int distY = Math.abs( y0 - y1 );

          // Ties, including both distances being zero, take the y-major branch. With both zero its
          // loop never runs, so neither division by zero is reached.
          if( distX > distY ) {
              int delta;
              int colChange;
              if( x0 > x1 ) {
                  delta = -10;
                  // The sign makes colChange times (x - x0) move y toward y1. For example, x0 > x1
                  // and y0 > y1 give 1, and since x - x0 is negative, y falls.
                  if( y0 > y1 )
                    colChange = 1;
                  else 
                    colChange = -1;
              }
              else {
                  delta = 10;
                  if( y0 > y1 )
                    colChange = -1;
                  else 
                    colChange = 1;
              }
    
              int prev = y0;
              int x = x0;

              // Setting done here also makes the return leg in previewHole skip its loop.
              for( int dx = 0; dx < distX && !done; dx += 10 ) {
                  // Leaving screen 0 aborts the scroll, recentres the camera on the thrower and
                  // sets done.
                  if( GameCanvas.screenIndex != 0 ) {
                      done = true;
                      field.getCurrentPlayer().adjustCamera(true, true);
                      break;
                  }
                  x += delta;
                  // Going from (0,0) to (100,30), the first step gives x = 10 and y = 1 * 30 * 10
                  // / 100 = 3, with integer division truncating.
                  int y = colChange * distY * ( x - x0 ) / distX + y0;
      
                  screen.scrollX( delta );
                  // Scrolling by the change since the previous step keeps the total y scroll equal
                  // to the last computed y minus y0.
                  screen.scrollY( y - prev );
                  redraw();
                  field.advance();
      
                  prev = y;
              }
              // The return skips the y-major code below.
              return;
          }

          int delta;
          int colChange;
          if( y0 > y1 ) {
              delta = -10;
              if( x0 > x1 )
                colChange = 1;
              else 
                colChange = -1;
          }
          else {
              delta = 10;
              if( x0 > x1 )
                colChange = -1;
              else 
                colChange = 1;
          }
      
          int prev = x0;
          int y = y0;
          for( int dy = 0; dy < distY && !done; dy += 10 ) {
              if( GameCanvas.screenIndex != 0 ) {
                  done = true;
                  field.getCurrentPlayer().adjustCamera(true, true);
                  return;
              }
              y += delta;
              // This mirrors the x-major case with the axes swapped.
              int x = colChange * distX * ( y - y0 ) / distY + x0;
        
              screen.scrollX( x - prev );
              screen.scrollY( delta );
              redraw();
              field.advance();
              prev = x;
          }
    }

    private void redraw() {
        screen.update();
        // Calling repaint and then serviceRepaints makes each animation step paint before the loop
        // continues.
        Minigolf2.getLoop().repaint();
        Minigolf2.getLoop().serviceRepaints();
    }

}
