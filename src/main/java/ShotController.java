/**
 * This class runs the scripted action sequences of each level.
 *
 */
public final class ShotController {

    private int action;
    private int step;
    private boolean done;
    private int level;
    private GameScreen renderer;
    private GameField scene;
    private boolean charging;
    private long timer;
    private int frames300;
    private int frames600;
    /**
     * Attempt count above which a shot diverts into row 8. Integer.MAX_VALUE means no limit, and
     * the value is reset to it after each use.
     */
    private int limit;
    private boolean pendingHit;
    private boolean bounced;
    private boolean extraBall;
    private boolean retried;

    /**
     * Snapshot for one level of nesting only; a second pushState before popState overwrites it.
     * frames300, frames600, limit, timer and the flags are not saved.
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
     * GameCanvas.gameField must already be set, because startGame dereferences scene at once.
     */
    public ShotController(GameScreen render) {

        renderer = render;
        scene = GameCanvas.gameField;
        startGame(); // calls startShot()
    }

    /**
     * done = true and step = -1 make the startShot call below begin at the first code of the row
     * for GameCanvas.currentHole. That hole must be 0..9, since sequences has ten rows.
     */
    public final void startGame() {
        timer = 0;
        action = -1;
        done = true;
        step = -1;
        level = GameCanvas.currentHole;
        renderer.loadTrainingData();
        limit = Integer.MAX_VALUE;
        extraBall = false;
        pendingHit = false;
        bounced = false;
        retried = false;
        charging = false;
        scene.getCurrentPlayer().setIdle(true);
        startShot();
    }

    /**
     * Advances at most one code per call, and only once checkDone reports the current one
     * finished. Codes above 2000 wait (code - 2000) ms, so 3500 waits just over 1500 ms. Codes
     * 1001..2000 set limit to code - 1000. Codes 601..1000 store frame code - 600 for a later 600,
     * and 301..599 store one for a later 300. Codes 101..299 push that frame directly. Returns
     * false only when a frame was pushed.
     */
    public final boolean startShot() {
        boolean movementStarted = true;
        if (checkDone()) {

            nextAction();
            // Ranges are tested from the highest down, so each test relies on the earlier ones
            // having excluded larger codes. That is how exactly 600 and 300 are matched before the
            // ranges beneath them.
            if (action > 2000) {
                timer = GameCanvas.totalPlayTime;
            } else if (action > 1000) {
                limit = action - 1000;
            } else if (action > 600) {
                frames600 = action - 600;
            } else if (action == 600) {
                scene.openDialog(frames600, -1);
                movementStarted = false;
            } else if (action > 300) {
                frames300 = action - 300;
            } else if (action == 300) {
                scene.openDialog(frames300, -1);
                movementStarted = false;
            } else if (action > 100) {
                scene.openDialog(action, -1);
                movementStarted = false;
            } else {
                // Codes 4, 5 and 7 tolerate a null thrower; code 13 does not.
                Thrower thrower = scene.getCurrentPlayer();
                switch (action) {
                    case 1:
                        scene.resetBall();
                        break;
                    case 2:
                        aimShot();
                        break;
                    case 4:
                        if (thrower != null) {
                            thrower.lastActionTime = GameCanvas.totalPlayTime;
                            thrower.mode = 2;
                            thrower.setAngle(-63);
                        }
                        break;
                    case 5:
                        if (thrower != null) {
                            thrower.mode = 3;
                            thrower.power = 3;
                            thrower.lastPowerTick = GameCanvas.totalPlayTime;
                        }
                        break;
                    case 6:
                        renderer.scrollToBall(1);
                        break;
                    case 7:
                        if (thrower != null) {
                            if (charging) {
                                // Uses GameCanvas.currentHole rather than level, because level
                                // holds 8 or 9 while a sub-sequence runs. Holes other than 1, 3
                                // and 4 leave the thrower untouched.
                                switch (GameCanvas.currentHole) {
                                    case 1:
                                        thrower.power = 73;
                                        thrower.setAngle(192);
                                        thrower.mode = 4;
                                        break;
                                    case 3:
                                        thrower.power = 73;
                                        thrower.setAngle(167);
                                        thrower.mode = 4;
                                        break;
                                    case 4:
                                        thrower.power = 70;
                                        thrower.setAngle(192);
                                        thrower.mode = 4;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                thrower.mode = 2;
                            }
                            GameField.shotTaken = true;
                        }
                        break;
                    case 8:
                        // Code 8 ends a sub-sequence by restoring the saved row. Otherwise it
                        // finishes the hole: level 7 opens the menu, and any other level starts
                        // hole level + 1.
                        if (charging) {
                            charging = false;
                            popState();
                            break;
                        }
                        GameCanvas.mainScreen.loadMenuArt();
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
                        scene.getCurrentPlayer().wake(true);
                        break;
                    case 10:
                        scene.getCurrentPlayer().setIdle(true);
                        break;
                    case 11:
                        charging = true;
                        break;

                    // place the ball on the tee
                    case 13:
                        // 16.16 fixed point; adding 32768 centres the ball in its cell, so spawnX
                        // 3 gives 3 * 65536 + 32768 = 229376.
                        scene.ball.setPosition(MapRenderer.spawnX * 65536 + 32768,
                                               MapRenderer.spawnY * 65536 + 32768);
                        thrower.reset();
                        // Multiplies before dividing to keep integer precision. spawnFacing 1
                        // gives 90 * 255 / 360 = 63, plus 1 = 64.
                        thrower.setAngle(90 * MapRenderer.spawnFacing * 255 / 360 + 1);
                        thrower.attempts = 0;
                        thrower.mode = 2;
                        thrower.adjustCamera(true, true);
                        thrower.wake(true);
                        break;
                    case 14:
                        pendingHit = true;
                        break;
                    case 15:
                    case 16:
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
        return movementStarted;
    }

    /**
     * Returns true for codes it does not settle itself: 7 while scene.state is not 3, and every
     * unlisted code.
     */
    public final boolean tick() {
        boolean shouldCheck = false;
        Thrower thrower = scene.getCurrentPlayer();
        if (action > 2000) {
            timer = 0;
            return false;
        }
        switch (action) {
            case 1:
                // Runs the ball simulation to rest within this one call.
                while (scene.ball.active) {
                    scene.ball.update();
                }
                GameField.shotTaken = true;
                done = true;
                break;
            case 2:
                done = true;
                thrower.adjustCamera(true, true);
                break;
            case 4:
                thrower.mode = 2;
                thrower.setAngle(90 * MapRenderer.spawnFacing * 255 / 360 + 1);
                done = true;
                break;
            case 5:
                thrower.mode = 2;
                done = true;
                break;
            case 7:
                // Level 7 allows one retry: the first pass pushes frame 127 and sets retried, and
                // the next pass dismisses it and finishes.
                if (scene.state == 3) {
                    if (level == 7) {
                        if (retried) {
                            scene.startPlay();
                            done = true;
                            break;
                        }
                        scene.openDialog(127, -1);
                        retried = true;
                        break;
                    }
                    // At five attempts without an extra ball, the frame is dismissed but code 7
                    // stays unfinished.
                    if (thrower.attempts == 5 && !extraBall) {
                        scene.startPlay();
                        break;
                    }
                    scene.startPlay();
                    done = true;
                    break;
                }
                shouldCheck = true;
                break;
            case 15:
            case 16:
                timer = 0;
                break;
            default:
                shouldCheck = true;
                break;
        }
        return shouldCheck;
    }

    /**
     * The parameter shadows the field; here it is the input code, not the running action. Returns
     * false after a shot or after diverting to row 8.
     */
    public final boolean handleInput(int action) {
        boolean playerInOBS = true;
        Thrower thrower = scene.getCurrentPlayer();
        switch (action) {
            case 1:
                GameCanvas.soundPlayer.playSound(5, true);

                thrower.mode = 5;
                thrower.outcome = 0;
                thrower.wake(true);
                scene.messageDeadline = System.currentTimeMillis();

                thrower.adjustCamera(true, true);

                if (!charging) {
                    if (pendingHit || bounced) {

                        // && binds tighter than ||, so this reads attempts == 1 && ((aimAngle in
                        // 149..176 && pendingHit) || bounced).
                        if ((thrower.attempts == 1)
                                && ((thrower.aimAngle > 148)
                                && (thrower.aimAngle < 177)
                                && pendingHit || bounced)) {

                            scene.nextState = 125;
                            scene.nextParam = -1;

                        } else {
                            pushState(8);
                        }
                        pendingHit = false;
                        bounced = false;
                    } else {
                        // Exceeding limit diverts into row 8 once; resetting limit keeps it from
                        // firing again.
                        if (thrower.attempts > limit) {
                            limit = Integer.MAX_VALUE;
                            pushState(8);

                        } else {
                            if (level == 7) {
                                scene.nextState = 127;
                                scene.nextParam = -1;

                                retried = true;
                            } else {
                                scene.nextState = 125;
                                scene.nextParam = -1;
                            }
                        }

                    }
                }
                playerInOBS = false;
                break;
            case 4:

                if (GameField.shotTaken == false) {
                    GameField.shotTaken = true;
                }

                // This test is the negation of the one under input 2, so both inputs take the same
                // branch at five attempts. Only input 4 starts a new attempt below ten.
                if (thrower.attempts == 5 && !bounced && level != 6 && level != 7) {
                    if (thrower.attempts > limit || pendingHit || extraBall) {
                        thrower.reset();
                        thrower.adjustCamera(true, true);
                        int nextAction;
                        if (extraBall) {
                            nextAction = 9;
                            playerInOBS = true;
                        } else {
                            nextAction = 8;
                            playerInOBS = false;
                        }

                        pendingHit = false;
                        limit = Integer.MAX_VALUE;
                        pushState(nextAction);
                    } else {
                        scene.openDialog(106, -1);
                    }
                } else {
                    if (thrower.attempts == 10) {
                        if (bounced) {
                            thrower.reset();
                            thrower.adjustCamera(true, true);
                            bounced = false;
                            pushState(8);
                            playerInOBS = false;
                        } else {
                            if (level == 7) {
                                scene.openDialog(128, -1);
                            } else {
                                scene.openDialog(126, -1);
                            }
                        }
                    } else {

                        // Order matters: the ball goes back before reset syncs the thrower to it,
                        // and adjustCamera draws the result.
                        thrower.placeBall();
                        thrower.reset();
                        thrower.mode = 2;
                        thrower.adjustCamera(true, true);
                    }

                }
                break;
            case 2:
                if (GameField.shotTaken == false) {
                    GameField.shotTaken = true;
                }

                if (thrower.attempts == 5 && !bounced && level != 6 && level != 7) {
                    if (thrower.attempts <= limit && !pendingHit && !extraBall) {


                        scene.openDialog(106, -1);
                    } else {
                        thrower.reset();
                        thrower.adjustCamera(true, true);
                        int nextAction;
                        if (extraBall) {
                            nextAction = 9;
                            playerInOBS = true;
                        } else {
                            nextAction = 8;
                            playerInOBS = false;
                        }

                        pendingHit = false;
                        limit = Integer.MAX_VALUE;
                        pushState(nextAction);
                    }
                } else {
                    if (thrower.attempts == 10) {
                        if (bounced) {
                            thrower.reset();
                            thrower.adjustCamera(true, true);
                            bounced = false;
                            pushState(8);
                            playerInOBS = false;
                        } else {
                            if (level == 7) {
                                scene.openDialog(128, -1);
                            } else {
                                scene.openDialog(126, -1);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return playerInOBS;
    }

    public final boolean isSwinging() {
        return action == 7;
    }

    /**
     * While code 15 runs, the result toggles every 300 ms; 650 ms after timer gives 650 / 300 = 2,
     * which is even, so on. Other codes always return true.
     */
    public final boolean isBlinkOn() {
        return action != 15 || ((GameCanvas.totalPlayTime - timer) / 300 & 1) == 0;
    }

    public final boolean isAltBlinkOn() {
        return action != 16 || ((GameCanvas.totalPlayTime - timer) / 300 & 1) == 0;
    }

    public final boolean isIdle() {
        // The ball check binds only to code 7; codes 4, 110, 5 and 105 count as idle regardless of
        // the ball.
        return action == 4 || action == 110 || action == 5 || action == 105 || action == 7 && !(scene.ball.active || scene.ball.isInHole());
    }

    public final boolean isPutting() {
        return action == 4;
    }

    public final boolean isSpecialAction() {
        return action == 1 || action > 2000 || action == 2 || action == 4 || action == 5 || action == 7 || action == 103 || action == 104 || action == 105 || action == 107 || action == 108 || action == 111 || action == 110 || action == 112 || action == 116 || action == 117 || action == 120 || action == 123 || action == 124 || action == 15 || action == 16;
    }

    /**
     * Latches: once done is true it stays true until nextAction loads a new code or popState
     * restores a saved value.
     */
    private boolean checkDone() {
        if (!done) {
            if (action > 2000) {
                done = GameCanvas.totalPlayTime - timer > action - 2000;
            } else if (action > 100) {
                // Codes 101..2000 finish as soon as scene.state is not 3, including those that
                // only store a value.
                done = scene.state != 3;
            } else {
                Thrower thrower = scene.getCurrentPlayer();
                switch (action) {
                    case 1:
                        if (scene.ball.active == false) {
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
                            if (thrower.mode != 2) {
                                done = true;
                            }
                            // Aiming ends when mode leaves 2 or aimAngle passes 191, whichever
                            // comes first.
                            if (thrower.aimAngle > 191) {
                                done = true;
                            }
                        }
                        break;
                    case 5:
                        if (thrower != null) {
                            if (thrower.mode != 3) {
                                done = true;
                            }
                            if (thrower.power == 2) {
                                done = true;
                            }
                        }
                        break;
                    case 7:
                        // Outside a sub-sequence, only tick finishes code 7.
                        if (scene.ball.isInHole() && charging) {
                            done = true;
                        }
                        break;
                    case 15:
                    case 16:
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
        // Past the end of a row, action and done keep their last values and step keeps counting.
        if (++step < sequences[level].length) {
            action = sequences[level][step];
            done = false;
        }
    }

    public final void cleanup() {
        renderer.unloadTrainingData();
        System.gc();
    }

    /**
     * The next startShot begins row targetLevel at its first code. Rows 8 and 9 are entered this
     * way, and their closing 8 calls popState. A 300 in row 8 pushes whatever frame the
     * interrupted row last stored.
     */
    private void pushState( int targetLevel ) { 

        savedAction = action;
	    savedStep = step;
	    savedDone = done;
	    savedLevel = level;
	    timer = 0;
	    action = -1;
	    done = true;
	    step = -1;
	    level = targetLevel;
    }

    /**
     * done is restored as saved, so an interrupted code that had not finished must finish again
     * before its row moves on.
     */
    private void popState() {
    	action = savedAction;
	    step = savedStep;
	    done = savedDone;
        level = savedLevel;
    }

    // scrolls the view from the ball to the hole and back
    private void aimShot() {

        // Blocks until the view has gone to the hole and back, or until the screen changes.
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
    
        animateLine( ballX, ballY, holeX, holeY );
        animateLine( holeX, holeY, ballX, ballY );
    
    }

    // scrolls the view along a line in steps of 10 pixels on the major axis
    private void animateLine( int x0, int y0, int x1, int y1 ) {
          // Moves in 10-pixel steps along the longer axis and interpolates the other. For (0,0) to
          // (100,40), at x = 50 the y value is 40 * 50 / 100 = 20. Ten steps are taken per 100
          // pixels, so a distance that is not a multiple of 10 overshoots by up to 9.
          int distX = Math.abs( x0 - x1 );
          int distY = Math.abs( y0 - y1 );

          // distX > distY guarantees distX > 0 for the division. In the other branch, distY is 0
          // only when distX is also 0, and then the loop does not run.
          if( distX > distY ) {
              int delta;
              int colChange;
              if( x0 > x1 ) {
                  delta = -10;
                  // colChange is chosen so that colChange * (x - x0) has the sign of y1 - y0.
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

              // Setting done here also makes the return leg in aimShot skip its loop.
              for( int dx = 0; dx < distX && !done; dx += 10 ) {
                  if( GameCanvas.screenIndex != 0 ) {
                      done = true;
                      scene.getCurrentPlayer().adjustCamera(true, true);
                      break;
                  }
                  x += delta;
                  int y = colChange * distY * ( x - x0 ) / distX + y0;
      
                  renderer.scrollX( delta );
                  // Scrolls by the change since the previous step, so rounding does not build up
                  // across steps.
                  renderer.scrollY( y - prev );
                  redraw();
                  scene.advance();
      
                  prev = y;
              }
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
                  scene.getCurrentPlayer().adjustCamera(true, true);
                  return;
              }
              y += delta;
              int x = colChange * distX * ( y - y0 ) / distY + x0;
        
              renderer.scrollX( x - prev );
              renderer.scrollY( delta );
              redraw();
              scene.advance();
              prev = x;
          }
    }

    /**
     * serviceRepaints forces each step to be painted before the blocking loop moves on.
     */
    private void redraw() {
        renderer.update();
        Minigolf2.getLoop().repaint();
        Minigolf2.getLoop().serviceRepaints();
    }

}
