import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Mini Golf MIDlet - Entry point
 */
public class Minigolf2 extends MIDlet {
    public static Minigolf2 instance = null;
    public static Display display = null;
    private static GameCanvas loop; // game loop, run on its own thread
    public boolean paused = false;
    public boolean profileLoaded = false;

    public final void startApp() {
	    // startApp runs again after a pause, so this guard makes the display setup and the loop
	    // thread happen only on the first start.
	    if (instance == null) {
	        instance = this;
	        Minigolf2.display = Display.getDisplay(this);
	        BallPhysics.needsLoad = true;
	        MapRenderer.initialized = true;
	        PngSprite.enabled = true;
	        BitmapFont.available = true;
	        loop = new GameCanvas();
	        new Thread(loop).start();
	    }
    }

    public final void pauseApp() {
    	loop.saveAndPause();
    }

    /**
     * The sound is stopped (once loading has created it) and a hole in play saved before
     * notifyDestroyed, which ends the MIDlet.
     */
    public final void destroyApp(boolean unconditional) {
    	if (GameCanvas.soundPlayer != null) GameCanvas.soundPlayer.stopSound();
        loop.checkpointHoleIfPlaying();
        super.notifyDestroyed();
    }

    public static final void shutdown() {
    	// instance is cleared only after destroyApp, which is an instance method and needs it.
    	instance.destroyApp(true);
        instance = null;
    }

    public static final GameCanvas getLoop() {
        return loop;
    }
}
