/*
 * Runs the game: one thread loops at a fixed pace, updating either the playing field (view 0) or
 * the menu stack (view 1), and repaints whichever view screenIndex selects. Startup loads sound,
 * profiles, the field, menu art, fonts and per-course tables in stages, with a requestRepaint call
 * between stages. startHole and launchGame take play into the field, and endHole, abandonHole,
 * openMenu and exitHole lead back to the menu, saving hole and profile data through profileSlots
 * except in gameMode 4. Static state ties these together: gameState, screenIndex, needsRedraw,
 * currentCourse, currentHole and the profile arrays. gameState 1 marks a pause on hide, 2 a resume
 * and 3 the end of the loop, and a small record in store "minigolf" keeps settings and the profile
 * slot map.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * run is the game loop, while paint, key and show/hide callbacks arrive on the canvas; both sides
 * share the static fields below.
 */
public final class GameCanvas extends FullCanvas implements Runnable
   {
   /**
    * 0 runs the loop, 1 is paused after a hide, 2 is resuming and turns back to 0 at the end of a
    * pass, and 3 ends run.
    */
   public static int gameState;
   public static boolean[] settings;
   /**
    * Index 0 is the field view and index 1 the menu; screenIndex picks which one updates, paints
    * and receives keys.
    */
   private static GameView[] screens;
   public static int screenIndex;
    public boolean introShown;
    public static GameField  gameField;
   /**
    * Raised by field or menu work during a frame and by setScreen; when set at the frame's end,
    * the current view is updated and repainted.
    */
   public static boolean needsRedraw;
   public static GameMenu mainScreen;
   /**
    * totalPlayTime grows only on frames spent on the field, while elapsedTotal grows on every
    * running frame.
    */
   public static long totalPlayTime;
   public static long elapsedTotal;
   /**
    * Start of the current frame; reset after loading and on resume so that load or pause time does
    * not enter frameDelta.
    */
   private static long lastFrameTime;
   public static long frameDelta;
   /**
    * Set when beginPlay finishes; intro screen 0 moves on to screen 25 once 3000 ms have passed
    * since then.
    */
   private long startTime;
   public static Random random;
   public static BitmapFont boldFont;
   public static BitmapFont digitFont0;
   public static BitmapFont digitFont3;
   public static BitmapFont digitFont2;
   public static BitmapFont digitFont1;
   public static BitmapFont digitFont4;
   public static BitmapFont hudFont0;
   public static BitmapFont hudFont1;
   public static BitmapFont plainFont;
   public static StringTable stringTable;
   public static SoundPlayer soundPlayer;
   public static int gameMode;
   public static int gameType;
   public static int currentCourse;
   public static int currentHole;
   public static boolean replayPending;
   /**
    * Par of each of the 9 tutorial holes, read from course record 0.
    */
   public static int[] lessonPars;
   /**
    * This and the per-course arrays below are indexed by course minus one and filled from records
    * 1 to 6 of coursedata.bin.
    */
   public static int[] strokeLimits;
   public static int[][] holePars;
   public static int[][] holeTimeLimits;
   public static int[] bonusAfterHole;
   public static int[] bonusMargin;
   public static int[] bonusGameType;
   public static int[] bonusTimeLimit;
   public static int[] holeEndY;
   public static int[] finalBonusMargin;
   public static int[] finalBonusGameType;
   public static int[] finalBonusLimit;
   public static int[] finalBonusPar;
   public static PlayerData[] profiles;
   /**
    * Index into profiles and profileSlots, restored from and written to the settings record.
    */
   public static int currentProfile;
    /**
     * How many of the 5 profiles loadGameData reads from the store.
     */
    public int profileCount = 1;
    /**
     * Store slot for each profile; profile and hole saves and loads go through
     * profileSlots[currentProfile].
     */
    public static int[] profileSlots;
   public byte[] saveData;
   /**
    * Set by endHole for a gameMode 2 retry; exitHole then saves and returns to menu screen 1
    * instead of going back.
    */
   public boolean retrying;
   /**
    * True between a hide and the next showNotify, so saveAndPause acts once per hide.
    */
   public boolean hidden;
   /**
    * Set on hide and cleared by the next key press; while it is set, the menu does not start its
    * looping sound.
    */
   public boolean wasHidden;
   /**
    * The single stream openResource keeps open; each call closes the previous one.
    */
   private static InputStream resourceStream;

   /**
    * The view size is captured and the save record restored before the screens are built, so
    * profileCount, currentProfile and profileSlots are already set when the screens are created.
    */
   public GameCanvas()
      {
      introShown = false;
      retrying = false;
      hidden = false;
      wasHidden = false;
      GameView.viewWidth = this.getWidth();
      GameView.viewHeight = this.getHeight();
      this.saveSettings(true);
      screens = new GameView[2];
      screens[0] = new GameScreen();
      screens[1] = new GameMenu();
      mainScreen = (GameMenu)screens[1];
      mainScreen.canvas = this;
      boldFont = new BitmapFont(Font.getFont(0, 1, 8), true);
      plainFont = new BitmapFont(Font.getFont(32, 0, 8), false);
      }

   /**
    * Adds random.nextInt() modulo half the span to the midpoint. With low 0 and high 10 the
    * divisor is 5, the remainder falls in -4..4 because nextInt can be negative, and the result
    * falls in 1..9.
    */
   public static final int randomInRange(final int low, final int high)
      {
      return random.nextInt() % ((high - low + 1) / 2) + (high + low) / 2;
      }

   /**
    * Loads in stages: sound, profiles, field, menu art, digit fonts, HUD fonts, then course
    * tables. Before each stage requestRepaint is called with a rising value from 5 up to 100. A
    * false result releases what was loaded and returns without running the later stages.
    */
   public final void loadGameData()
      {
      if (!screens[screenIndex].requestRepaint(5))
         {
         releaseResources();
         }
      else
         {
         soundPlayer = new SoundPlayer();
         if (!screens[screenIndex].requestRepaint(20))
            {
            releaseResources();
            }
         else
            {
            // All 5 slots always exist, but only the first profileCount are filled from the store. A
            // profileCount above 5 from save data would run past profiles and profileSlots.
            profiles = new PlayerData[5];
            for (int index = 0; index < 5; ++index)
               {
               profiles[index] = new PlayerData();
               }
            for (int index = 0; index < profileCount; ++index)
               {
               // Each profile reads from the slot given in the settings record, so
               // saveSettings(true) must have run first, as the constructor does.
               profiles[index].loadFromStore(profileSlots[index]);
               }
            if (!screens[screenIndex].requestRepaint(40))
               {
               releaseResources();
               }
            else
               {
               gameField = new GameField((GameScreen)screens[0]);
               if (!screens[screenIndex].requestRepaint(70))
                  {
                  releaseResources();
                  }
               else
                  {
                  mainScreen.loadMenuArt();
                  if (!screens[screenIndex].requestRepaint(90))
                     {
                     releaseResources();
                     }
                  else
                     {
                     (digitFont0 = new BitmapFont("numbers.font", 0)).spacing = 1;
                     (digitFont3 = new BitmapFont("numbers.font", 3)).spacing = 1;
                     (digitFont2 = new BitmapFont("numbers.font", 2)).spacing = 1;
                     (digitFont1 = new BitmapFont("numbers.font", 1)).spacing = 1;
                     (digitFont4 = new BitmapFont("numbers.font", 4)).spacing = 1;
                     if (!screens[screenIndex].requestRepaint(95))
                        {
                        releaseResources();
                        }
                     else
                        {
                        (hudFont0 = new BitmapFont("hud.font", 0)).spacing = 1;
                        (hudFont1 = new BitmapFont("hud.font", 1)).spacing = 1;
                        try
                           {
                           final InputStream is = this.getClass().getResourceAsStream("/res/coursedata.bin");
                           // Each of the 7 course records is 28 bytes. Record 0 is one skipped
                           // byte, then 9 par/skipped pairs, then 9 skipped bytes. Records 1..6
                           // are a stroke limit, then 9 par/time limit pairs, then 9 bonus hole bytes.
                           for (int course = 0; course < 7; ++course)
                              {
                              if (course == 0)
                                 {
                                 is.read();
                                 for (int hole = 0; hole < 9; ++hole)
                                    {
                                    lessonPars[hole] = is.read();
                                    is.read();
                                    }
                                 is.skip(9L);
                                 }
                              else
                                 {
                                 strokeLimits[course - 1] = is.read();
                                 for (int hole = 0; hole < 9; ++hole)
                                    {
                                    holePars[course - 1][hole] = is.read();
                                    // A stored byte of 6 becomes 60000.
                                    holeTimeLimits[course - 1][hole] = 10000 * is.read();
                                    }
                                 bonusAfterHole[course - 1] = is.read();
                                 bonusMargin[course - 1] = is.read();
                                 bonusGameType[course - 1] = is.read();
                                 bonusTimeLimit[course - 1] = is.read();
                                 holeEndY[course - 1] = is.read();
                                 finalBonusMargin[course - 1] = is.read();
                                 finalBonusGameType[course - 1] = is.read();
                                 finalBonusLimit[course - 1] = is.read();
                                 finalBonusPar[course - 1] = is.read();
                                 }
                              }
                           // A missing resource or read failure is swallowed and the rest stay
                           // zero. Bytes past the end of a short file read as -1.
                           is.close();
                           }
                        catch (Exception ex) {}
                        if (!screens[screenIndex].requestRepaint(100))
                           {
                           releaseResources();
                           }
                        }
                     }
                  }
               }
            }
         }
      }

   /**
    * Loads sprites and game data, then opens menu screen 0 and starts the intro timer. Returns
    * false only when gameState is 3 after loading.
    */
   public final boolean beginPlay()
      {
      Thrower.loadSprites();
      loadGameData();
      if (gameState != 3)
         {
         mainScreen.openScreen(0, 0);
         startTime = System.currentTimeMillis();
         return true;
         }
      return false;
      }

    /**
     * Game thread body: opens loading screen 61 on the menu, makes this canvas current, then loops
     * until gameState is 3 and calls Minigolf2.shutdown.
     */
    @Override
   public final void run()
      {
    try {
      GameView.clearLoadProgress();
      mainScreen.openScreen(61,0);
      // The menu comes first; screen 61 makes the loop call beginPlay on its first pass.
      setScreen(1);

      Minigolf2.display.setCurrent(this);
      gameState = 0;
      while(gameState != 3)
         {
         needsRedraw = false;
         // Paused frames do no work here; state 2 becomes 0 only at the end of the pass.
         if(gameState == 0)
            {
            // Measured from the previous frame's start, including its sleep, so frameDelta stays
            // near 100 ms when frames are light.
            frameDelta = System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            elapsedTotal += frameDelta;
            if (screenIndex == 0)
               {
               totalPlayTime += frameDelta;
               // The non-short-circuit | makes update run whatever needsRedraw holds; screenIndex
               // is tested again so input is read only if the field is still current after update.
               needsRedraw = gameField.update() | needsRedraw;
               if(screenIndex == 0)
                  {
                  needsRedraw |= gameField.processInput();
                  }
               }
            else if(screenIndex == 1)
               {
               needsRedraw = true;
               // Screens 60, 61, 10 and 12, and a hide not yet followed by a key press, keep
               // looping sound 0 from being started.
               if(GameMenu.screenId != 60 && GameMenu.screenId != 61 && GameMenu.screenId != 10 && GameMenu.screenId != 12 && !wasHidden)
                  {
                  soundPlayer.playSound(0,true);
                  }
               // Intro screen 0 switches once, 3 seconds after beginPlay, to screen 25 and frees
               // its art.
               if(GameMenu.screenId == 0 && System.currentTimeMillis() - startTime > 3000L)
                  {
                  if(!introShown)
                     {
                     introShown = true;
                     mainScreen.releaseIntroArt();
                     mainScreen.openScreen(25,0);
                     }
                  }
               else if(GameMenu.screenId == 61)
                  {
                  // Loading runs inside this frame, and beginPlay then opens screen 0. A false
                  // result means gameState is 3, so continue goes to the loop test, which ends the
                  // loop.
                  if(!beginPlay())
                     {
                     continue;
                     }
                  if(gameState == 3)
                     {
                     break;
                     }
                  }
               else
                  {
                  mainScreen.processInput();
                  }
               }
            // forceRender repaints this frame even when nothing reported a change.
            if(needsRedraw || GameView.forceRender)
               {
               renderCurrentScreen();
               }
            // Measured from this frame's start, so 30 ms of work leaves a 70 ms sleep, giving
            // about 10 frames a second; frames of 100 ms or more only yield.
            final long elapsed = System.currentTimeMillis() - lastFrameTime;
            if(elapsed < 100L)
               {
               try
                  {
                  Thread.sleep(100L - elapsed);
                  }
               catch(final Exception ex2) {}
               }
            else
               {
               Thread.yield();
               }
            }
         // A resume set by resumeFromPause takes effect from the next pass.
         if(gameState == 2)
            {
            gameState = 0;
            }
         }
      Minigolf2.shutdown();

      } catch(final Exception ex) {}
      }

   /**
    * The hole number is passed as the second startHole argument, which sets currentHole.
    */
   public final void startTutorial(final int hole)
      {
      currentHole = 0;
      startHole(0, hole, false);
      }

   /**
    * Order matters here. The loading screen is pushed and sprites cleared before the field is
    * entered. Any failing step from requestRepaint to startRound falls back to exitHole.
    */
   public final void startHole(final int course, final int hole, final boolean practice)
      {
      soundPlayer.stopSound();
      // Loading screen 60 is pushed with the current focus before the field is built.
      mainScreen.pushScreen(60, 0, mainScreen.focus);
      screens[1].clearSprites();
      screens[0].clearSprites();
      needsRedraw = false;
      if(!mainScreen.requestRepaint(1))
         {
         exitHole();
         }
      else
         {
         currentCourse = course;
         currentHole = hole;
         // A higher course replaces unlockedCourse and resets unlockedHole and currentHole to 0. Otherwise
         // unlockedHole only rises, only on the unlocked course outside the tutorial, and only for values below 9.
         if(currentCourse > profiles[currentProfile].unlockedCourse)
            {
            profiles[currentProfile].unlockedCourse = currentCourse;
            profiles[currentProfile].unlockedHole = 0;
            currentHole = 0;
            }
         else if(currentCourse == profiles[currentProfile].unlockedCourse && gameMode != 4 && currentHole > profiles[currentProfile].unlockedHole && currentHole < 9)
            {
            profiles[currentProfile].unlockedHole = currentHole;
            }
         // Unlock progress is written before any loading step that may fail.
         saveCurrentProfile();
         // initPlayers runs for gameMode outside {0, 2, 3}, or for gameMode 0 on hole 0.
         // All other cases resize the players, using 2 only for a vs-CPU game type.
         if(gameMode != 0 && gameMode != 2 && gameMode != 3 ||(gameMode == 0 && currentHole == 0))
            {
            int playerCount = 2;
            if(gameType == 0 || gameType == 1)
               {
               playerCount = 1;
               }
            gameField.initPlayers(playerCount);
            }
         else
            {
            int playerCount = 1;
            if((gameMode == 2 || gameMode == 3) && GameField.isVsComputer())
               {
               playerCount = 2;
               }
            gameField.resizePlayers(playerCount);
            }
         // A pending replay restores saved hole data before the map loads and then clears the
         // flag.
         if(replayPending)
            {
            gameField.loadHole(profileSlots[currentProfile], true);
            replayPending = false;
            }
         if(!gameField.loadTileset(currentCourse))
            {
            exitHole();
            }
         else if(!gameField.loadHoleMap(currentHole))
            {
            exitHole();
            }
         else if(!gameField.startRound())
            {
            exitHole();
            }
         else
            {
            GameView.clearLoadProgress();
            GameView.showLoadingBar = false;
            setScreen(0);
            // Resetting here keeps loading time out of the first field frame's frameDelta.
            lastFrameTime = System.currentTimeMillis();
            soundPlayer.stopSound();
            }
         }
      }

   /**
    * Puts the field in state 2, resets it and shows it again without reloading the tileset or map.
    */
   public final void restart()
      {
      gameField.state = 2;
      gameField.reset();
      GameView.clearLoadProgress();
      setScreen(0);
      }

   /**
    * Re-reads the save record first so profileSlots and currentProfile match the store before the
    * hole is loaded.
    */
   public final void launchGame()
      {
      soundPlayer.stopSound();
      needsRedraw = false;
      this.saveSettings(true);
      // If replayPending is set at this point, startHole does the loading and applies saved data
      // again.
      gameField.loadHole(profileSlots[currentProfile], true);
      if(replayPending)
         {
         startHole(currentCourse, currentHole, false);
         }
      else
         {
         mainScreen.pushScreen(60, 0, mainScreen.focus);
         if(!mainScreen.requestRepaint(1))
            {
            exitHole();
            }
         else
            {
            // As in startHole, gameType 0 and 1 get one player and the others two.
            int playerCount = 2;
            if(gameType == 0 || gameType == 1)
               {
               playerCount = 1;
               }
            gameField.initPlayers(playerCount);
            if(!gameField.loadTileset(currentCourse))
               {
               exitHole();
               }
            else if(!gameField.loadHoleMap(currentHole))
               {
               exitHole();
               }
            else if(!gameField.startRound())
               {
               exitHole();
               }
            else
               {
               // A second loadHole pass with false runs after the round has started; the field
               // view is selected here only when it returns false.
               final boolean loaded = gameField.loadHole(profileSlots[currentProfile], false);
               GameView.clearLoadProgress();
               if(!loaded)
                  {
                  GameView.showLoadingBar = false;
                  setScreen(0);
                  }
               lastFrameTime = System.currentTimeMillis();
               soundPlayer.stopSound();
               }
            }
         }
      }

   /**
    * Frees map memory, field data and both views' sprites, then requests garbage collection and
    * pauses the calling thread for 100 ms.
    */
   public static final void releaseResources()
      {
      MapRenderer.releaseMemory();
      // The first loading stages fail before gameField is made.
      if(gameField != null)
         {
         gameField.cleanup();
         }
      for(int index = 0; index < screens.length; ++index)
         {
         screens[index].clearSprites();
         }
      System.gc();
      try
         {
         Thread.sleep(100L);
         }
      catch(final Exception ex) {}
      }

   /**
    * Updates the current view, then repaints with serviceRepaints so painting is done before the
    * loop measures its sleep. Drawing errors are printed and the frame goes on.
    */
   private void renderCurrentScreen()
      {
      try
         {
         screens[screenIndex].update();
         repaintCanvas(true);
         }
      catch(final Exception ex2)
         {
         ex2.printStackTrace();
         System.out.println(" draw " + ex2);
         }
      }

   /**
    * gameMode 4 writes nothing. In every other state, field and per-hole data are saved before
    * returning to menu screen 1.
    */
   public final void openMenu()
      {
      if(gameMode != 4)
         {
         profiles[currentProfile].hasSaved = true;
         gameField.saveHole(profileSlots[currentProfile]);
         saveCurrentProfile();
         }
      mainScreen.loadMenuArt();
      // Screen 1 gets argument 1 after a save and 0 in gameMode 4.
      mainScreen.replaceScreen(1, gameMode != 4 ? 1 : 0);
      setScreen(1);
      }

   /**
    * Saves as openMenu does outside gameMode 4, but goes to menu screen 10 without reloading menu
    * art.
    */
   public final void abandonHole()
      {
      if(gameMode != 4)
         {
         profiles[currentProfile].hasSaved = true;
         gameField.saveHole(profileSlots[currentProfile]);
         saveCurrentProfile();
         }
      mainScreen.replaceScreen(10, 0);
      setScreen(1);
      }

   /**
    * Runs when a hole finishes; gameMode 4 returns at once and leaves the field current.
    */
   public final void endHole()
        {
        if (gameMode == 4) {
            return;
        }
        retrying = false;
        // Sets up a retry. retrying makes exitHole return to screen 1. currentCourse indexes
        // bonusAfterHole, so it must be within 0..5.
        if (gameMode == 2) {
            retrying = true;
            gameMode = 0;
            gameType = 0;
            currentHole = bonusAfterHole[currentCourse];
            mainScreen.openScreen(60, 0);
            setScreen(1);
            startHole(currentCourse, currentHole, false);
        } else if (gameMode == 3) {
            // Mode 3 hands the end of the round to the menu.
            mainScreen.endRound();
            setScreen(1);
        } else if (gameMode != 0) {
            // Other nonzero modes restore the saved menu stack, go back one screen, clear hasSaved
            // in the store and drop the field's players.
            mainScreen.loadMenuArt();
            mainScreen.loadMenuStack(profileSlots[currentProfile]);
            mainScreen.goBack();
            profiles[currentProfile].hasSaved = false;
            profiles[currentProfile].saveToStore(profileSlots[currentProfile]);
            setScreen(1);
            gameField.players = null;
        } else {
            // Field state is saved only while currentHole is below 8. The attempt count is
            // recorded for every hole.
            if (currentHole < 8) {
                profiles[currentProfile].hasSaved = true;
                gameField.saveHole(profileSlots[currentProfile]);
                profiles[currentProfile].saveToStore(profileSlots[currentProfile]);
            }
            // stats is indexed by currentHole, so currentHole must lie within the stats array.
            gameField.getCurrentPlayer().stats[currentHole] = gameField.getCurrentPlayer().attempts;
            // Screen 12 on top of the menu stack is what sends exitHole down its saving path.
            mainScreen.replaceScreen(12, 0);
            setScreen(1);
        }
    }

   /**
    * Changes the view that the loop, paint and key handlers use, and forces a redraw on the next
    * frame.
    */
   public static final void setScreen(final int screen)
      {
      screenIndex = screen;
      needsRedraw = true;
      }

   /**
    * With true, serviceRepaints blocks until the pending paint has run.
    */
   private void repaintCanvas(boolean serviceRepaints)
      {
      this.repaint();
      if (serviceRepaints)
         {
         this.serviceRepaints();
         }
      }

    /**
     * Paints the view screenIndex selects; errors are printed rather than passed to the platform.
     */
    @Override
   public final void paint(Graphics g)
      {
      try
         {
        screens[screenIndex].paintAll(g);
         }
      catch(final Exception ex2)
         {
         ex2.printStackTrace();
         System.out.println(" Paint" + ex2);
         }
      }

   public static final GameView currentScreen()
      {
      return screens[screenIndex];
      }

   public static final PlayerData currentProfileData()
      {
      return profiles[currentProfile];
      }

   /**
    * The run loop ends after its current pass and then calls Minigolf2.shutdown.
    */
   public static final void quit()
      {
      gameState = 3;
      }

    /**
     * Platform callback on hide; synchronized like showNotify and resumeFromPause, so pause and
     * resume do not interleave.
     */
    public final synchronized void hideNotify() {
        saveAndPause();
    }

   /**
    * hidden makes repeated calls do nothing until showNotify clears it. The menu simply pauses. A
    * hole in progress is abandoned, but with no active thrower, mode 5 or state 3 it is only
    * saved and keeps running.
    */
   public synchronized final void saveAndPause()
      {
      try
         {
         if(!hidden)
            {
            hidden = true;
            wasHidden = true;
            if(soundPlayer != null)
               {
               soundPlayer.stopSound();
               }
            if(screenIndex == 1)
               {
               gameState = 1;
               }
            else if(screenIndex == 0 && gameState == 0)
               {
               final Thrower thrower = gameField.getCurrentPlayer();
               if(thrower == null || thrower.mode == GameField.MODE_CUTSCENE || gameField.state == 3)
                  {
                  if(gameMode != 4)
                     {
                     profiles[currentProfile].hasSaved = true;
                     gameField.saveHole(profileSlots[currentProfile]);
                     saveCurrentProfile();
                     }
                  }
               else
                  {
                  gameState = 1;
                  abandonHole();
                  }
               }
            needsRedraw = false;
            GameView.busy = false;
            GameView.lastTickTime = 0L;
            }
         }
      catch(final Exception ex)
         {
         }
      }

    /**
     * Shows the loading bar again if loading was under way, resumes through the object
     * Minigolf2.getLoop returns, then updates and paints the current view at once instead of
     * waiting for the loop.
     */
    public final synchronized void showNotify() {
        try {
            hidden = false;
            // A loadProgress of Integer.MAX_VALUE leaves the loading bar off.
            if (GameView.loadProgress != Integer.MAX_VALUE) {
                GameView.showLoadingBar = true;
                GameView.loadingBackgroundDirty = true;
            }
            Minigolf2.getLoop().resumeFromPause();
            currentScreen().update();
            repaint();
            serviceRepaints();
        } catch (Exception ex) {
        }
    }

   /**
    * Only a paused state moves to 2. lastFrameTime is reset so the pause is not counted in
    * frameDelta or totalPlayTime.
    */
   public synchronized final void resumeFromPause()
      {
      if(gameState == 1)
         {
         gameState = 2;
         }
      lastFrameTime = System.currentTimeMillis();
      GameView.busy = false;
      GameView.lastTickTime = 0L;
      needsRedraw = false;
      }

    /**
     * Any key press clears wasHidden, which lets the menu sound start again, and then goes to the
     * current view.
     */
    @Override
   public final void keyPressed(final int key)
      {
      if(wasHidden)
         {
         wasHidden = false;
         }
      screens[screenIndex].dispatchKey(key);
      }

    @Override
   public final void keyReleased(final int keyCode)
      {
      screens[screenIndex].releaseKey(keyCode);
      }

   /**
    * Saves hole and profile only while the field is current and gameMode is not 4.
    */
   public final void checkpointHoleIfPlaying()
      {
      if(screenIndex == 0 && gameMode != 4)
         {
         profiles[currentProfile].hasSaved = true;
         gameField.saveHole(profileSlots[currentProfile]);
         profiles[currentProfile].saveToStore(profileSlots[currentProfile]);
         }
      }

   /**
    * Opening a new resource closes the last one, so a caller must finish reading before the next
    * call. Returns null when the resource is missing or opening fails.
    */
   public static final InputStream openResource(final String resourceName)
      {
      try
         {
         if(resourceStream != null)
            {
            resourceStream.close();
            }
         }
      catch(final Exception ex2) {}
      finally
         {
         resourceStream = null;
         System.gc();
         }
      try
         {
         resourceStream = Minigolf2.instance.getClass().getResourceAsStream("/res/" + resourceName);
         }
      catch(final Exception ex)
         {
         }
      return resourceStream;
      }

   public static final Image readImage(final InputStream is)
      {
      try
         {
         final byte[] b;
         // The length is two bytes, low byte first: bytes 16 and 2 give 16 + 2*256 = 528 image
         // bytes, which are read in full. Any failure, including a short stream, returns null.
         new DataInputStream(is).readFully(b = new byte[is.read() + (is.read() << 8)]);
         return Image.createImage(b, 0, b.length);
         }
      catch(final Exception ex2)
         {
         return null;
         }
      }

   /**
    * Loads /res/ plus the name directly as an image and returns null on any failure.
    */
   public static final PngSprite loadSprite(final String resourceName, final int frame)
      {
      try
         {
         return new PngSprite(Image.createImage("/res/" + resourceName), frame);
         }
      catch(final Exception ex)
         {
         return null;
         }
      }

   /**
    * Reads an image as readImage does and returns null where it does.
    */
   public static final PngSprite readSprite(final InputStream is, final int frame)
      {
      final Image image = readImage(is);
      return image == null ? null : new PngSprite(image, frame);
      }

   /**
    * Fallback for failed loading and the end of a retry. With no retry and screen 12 not on top,
    * it only goes back a screen; otherwise it saves the hole outside gameMode 4 and replaces the
    * top with screen 1.
    */
   public final void exitHole()
      {
      releaseResources();
      mainScreen.loadMenuArt();
      if(!retrying && mainScreen.stackScreens[mainScreen.stackDepth - 1] != 12)
         {
         mainScreen.goBack();
         }
      else
         {
         if(gameMode != 4)
            {
            // replayPending is true only while the hole and profile are written.
            replayPending = true;
            profiles[currentProfile].hasSaved = true;
            gameField.saveHole(profileSlots[currentProfile]);
            profiles[currentProfile].saveToStore(profileSlots[currentProfile]);
            replayPending = false;
            }
         retrying = false;
         mainScreen.replaceScreen(1, 1);
         }
      }

   /**
    * These helpers pair profiles[currentProfile] with profileSlots[currentProfile], so
    * currentProfile must be below 5.
    */
   public static final void saveCurrentProfile()
        {
        profiles[currentProfile].saveToStore(profileSlots[currentProfile]);
    }

   public static final void reloadCurrentProfile()
        {
        profiles[currentProfile].loadFromStore(profileSlots[currentProfile]);
    }

   /**
    * Record 1 of store "minigolf" holds 8 bytes: flag, profileCount, currentProfile and 5 progress
    * bytes. Bytes read back signed, so values above 127 return negative.
    */
   public final void saveSettings(final boolean restore)
        {
        RecordStore store = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        // A restore fails quietly when the store or record 1 is absent, leaving the static
        // defaults in place and profileLoaded unset.
        if (restore) {
            try {
                store = RecordStore.openRecordStore("minigolf", false);
                saveData = store.getRecord(1);
                final ByteArrayInputStream is = new ByteArrayInputStream(saveData);
                dataInputStream = new DataInputStream(is);
                settings[0] = dataInputStream.readBoolean();
                profileCount = dataInputStream.readByte();
                currentProfile = dataInputStream.readByte();
                for (int index2 = 0; index2 < 5; ++index2) {
                    profileSlots[index2] = dataInputStream.readByte();
                }
                Minigolf2.instance.profileLoaded = true;
            } catch (Exception ex) {
            }
        } else {
            try {
                final ByteArrayOutputStream os = new ByteArrayOutputStream();
                (dataOutputStream = new DataOutputStream(os)).writeBoolean(settings[0]);
                dataOutputStream.writeByte(profileCount);
                dataOutputStream.writeByte(currentProfile);
                for (int index3 = 0; index3 < 5; ++index3) {
                    dataOutputStream.writeByte((byte) profileSlots[index3]);
                }
                saveData = os.toByteArray();
                store = RecordStore.openRecordStore("minigolf", true);
                // setRecord throws while record 1 does not exist; the catch then adds the record,
                // which becomes record 1 in a new store.
                store.setRecord(1, saveData, 0, saveData.length);
            } catch (Exception ex2) {
                try {
                    store.addRecord(saveData, 0, saveData.length);
                } catch (Exception ex3) {
                }
            }
        }
        // store is null when opening failed, and the resulting exception is ignored.
        try {
            store.closeRecordStore();
        } catch (Exception ex4) {
        }
        saveData = null;
        System.gc();
    }

   /**
    * Arrays are sized to the course data: 9 tutorial lesson pars and 6 entries for courses 1..6.
    */
   static
      {
      gameState = 0;
      // settings[0] defaults to true until a restored save record overwrites it.
      settings = new boolean[] { true };
      needsRedraw = false;
      totalPlayTime = 0L;
      elapsedTotal = 0L;
      lastFrameTime = 0L;
      frameDelta = 0L;
      boldFont = null;
      digitFont0 = null;
      digitFont3 = null;
      digitFont2 = null;
      digitFont1 = null;
      digitFont4 = null;
      hudFont0 = null;
      hudFont1 = null;
      plainFont = null;
      soundPlayer = null;
      currentCourse = 0;
      currentHole = 0;
      replayPending = false;
      lessonPars = new int[9];
      strokeLimits = new int[6];
      holePars = new int[6][9];
      holeTimeLimits = new int[6][9];
      bonusAfterHole = new int[6];
      bonusMargin = new int[6];
      bonusGameType = new int[6];
      bonusTimeLimit = new int[6];
      holeEndY = new int[6];
      finalBonusMargin = new int[6];
      finalBonusGameType = new int[6];
      finalBonusLimit = new int[6];
      finalBonusPar = new int[6];
      profileSlots = new int[5];
      // Seeded from the clock when the class loads.
      random = new Random(System.currentTimeMillis());
      stringTable = new StringTable("/res/StrConst.str");
      gameType = 0;
      resourceStream = null;
      }
   }
