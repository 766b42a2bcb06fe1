/*
 * Drives the menu, profile and score screens. openScreen turns a screen id into two parallel
 * lists, passive draw items and focusable items with action codes, which drawMenu paints.
 * handleKey stores a key as pendingAction, actionCode and pendingKey, and processInput consumes
 * them on the next ready tick: it moves focus or a widget cursor, or runs an action that pushes,
 * replaces or pops screens or starts play. A screen stack with return focus, saved per profile in
 * a record store, restores the menu path after a round. ScoreTask replies come back through
 * onRegister, onLogin, onProgress and the other result methods, which chain further requests
 * behind busy screens 45 to 50.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/* does:
  displays and controls the menu / score / high scores gui screens
*/
public final class GameMenu extends GameView {
	// constants
	private static final int MAX_ITEMS = 20;

	// globals
	public GameCanvas canvas;

	// drawing
	public int drawCount;
	/**
	 * Draw list, indexed 0..drawCount-1 and filled by addDrawItem. Types 12, 13 and 14 are single
	 * text lines, 15 a String[] block, 16 an Image, 17 the animated flag, 18 the player preview
	 * box, 25 a two-label String[] and 26 a separator row whose item is an Integer width. A screen
	 * may add at most MAX_ITEMS entries.
	 */
	public int[] drawType;
	public Object[] drawItem;
	public int[] drawX;
	public int[] drawY;
	public int[] drawAnchor;

	// items
	public int itemCount;
	/**
	 * Focusable item list, indexed 0..itemCount-1 and filled by addItem; focus is an index into
	 * it. iParam is the action code that select fires, because handleKey copies it to actionCode.
	 * On look-editor rows (type 3) it also picks the property the arrows change, and text fields
	 * carry 70 for the name and 71 for the password.
	 */
	public int[] iParam;
	public int[] iType;
	public Object[] iItem;
	public int[] iX;
	public int[] iY;
	public int[] iAnchor;
	/**
	 * Inactive items are drawn dimmed and skipped when up or down moves focus. After a screen is
	 * built, only typeKey changes a flag, and only for the accept button at index 2.
	 */
	public boolean[] iActive;

	// input
	public int pendingAction;
	/**
	 * Action code for a select, which is pendingAction 0. handleKey sets pendingAction to -1 for
	 * none or raw typing, 0 for select, 2 up, 3 down, 4 left, 5 right and 10 back.
	 */
	public int actionCode;
	/**
	 * Set before a nested processInput call so that the call gets past the tickReady gate once in
	 * the same tick; it is cleared as soon as it is used.
	 */
	public boolean reprocess;

	// menu
	public int listSize;
	/**
	 * Position inside the focused widget; its meaning depends on the screen. It is course 0..5 on
	 * the course grid, the game type on the dial, the hole index on the hole spinner, 0 or 1 on
	 * the toggle, and the first visible line or row on scrolling text and score tables.
	 */
	public int cursor;
	public int selectedCourse;
	/**
	 * Screen stack: stackScreens[i] is a screen to return to and stackArgs[i] the focus to restore
	 * on it; stackDepth entries are live. pushScreen does not check the bound, so the depth must
	 * stay below MAX_ITEMS.
	 */
	public int[] stackScreens;
	public int[] stackArgs;
	public int stackDepth;

	/**
	 * Static so that loadMenuStack can set it to the top stacked screen; goBack, paintAll and
	 * processInput branch on it.
	 */
	public static int screenId;
	/**
	 * Screen that opened the look editor or profile creation. Actions 60, 140 and 141 test it for
	 * 2, the options screen, to choose between going back and going to the main menu.
	 */
	private int returnScreen;
	public int focus;
	/**
	 * Action code that select fires while focus is -1 and no item can take it, such as 0 on the
	 * intro and 51 on the hole result.
	 */
	public int defaultAction;

	public Image panelImage;
	public Image introImage;
	public Image cloudImage;
	public Image groundImage;
	/**
	 * Static because drawBackground is static. It may be null, and drawBackground then loads it
	 * for a single draw.
	 */
	public static Image backgroundImage = null;
	public Image titleImage;

	public PngSprite highlightSprite;
	public PngSprite spinnerSprite;
	public Image scrollThumb;
	public Image separatorImage;

	public PngSprite iconSheet;
	/**
	 * Offsets from the course-grid item's position to each of the six course icons, three per row
	 * in two rows. They are filled once, on the first loadMenuArt call, after iconSheet has been
	 * read.
	 */
	private int[] sliderX = null;
	private int[] sliderY = null;

	public PngSprite dialSprite;
	/**
	 * X offsets of the five game-type dial frames from the item's centre x, computed once from the
	 * dial frame width.
	 */
	private int[] dialX = null;

	public PngSprite toggleSprite;
	/**
	 * X offsets of the two toggle frames from the item's centre x, one on each side of it.
	 */
	private int[] toggleX = null;

	public Image resultTableImage;
	public Image resultTitleImage;

	/**
	 * Ticks left, set to 5 on a press, during which the arrow on that side is drawn 2 px further
	 * out. processInput forces a redraw on the tick the timer reaches 0.
	 */
	public int leftArrowTimer;
	public int rightArrowTimer;

	/**
	 * Text form of the name and password fields, rebuilt by typeKey from the char arrays up to
	 * caretPos.
	 */
	public String enteredName;
	public String enteredPassword;
	/**
	 * Index, in the focused field's char array, of the letter now being chosen. Typing and the
	 * idle commit keep it at 8 or below.
	 */
	public int caretPos;
	public char[] enteredNameChars;
	public char[] enteredPasswordChars;
	/**
	 * Raw key code of the last handleKey call. Integer.MIN_VALUE means it has already been used,
	 * so processInput does not type it again.
	 */
	public int pendingKey;
	/**
	 * Digit key of the previous multi-tap press. A different key moves the caret past a filled
	 * slot before the new letter goes in.
	 */
	public int lastKey;
	/**
	 * Which of the current key's letters comes next. It counts presses of that key and wraps at
	 * the key's letter count.
	 */
	public int letterIndex;
	/**
	 * Ticks since the last letter or animation step. On screen 26, 10 idle ticks commit the
	 * pending letter; on busy screens, every 8 ticks step the flag.
	 */
	public int idleTicks;

	/**
	 * Number of characters on each digit key, in keyLetters order; the letters for key d start at
	 * the sum of the counts for keys below d. Example: key 2 starts at 1 + 10 = 11, which is 'a',
	 * and has the 4 entries a, b, c and 2.
	 */
	public int[] keyLetterCounts = {1, 10, 4, 4, 4, 4, 4, 5, 4, 5};
	/**
	 * All 45 key characters, key 0 first; the counts above add up to 45, so every digit's slice
	 * stays in range.
	 */
	public char[] keyLetters = {'0', 
		'.', ',', '-', '\'', '@', ':', '!', '?', '/', 
		'1', 
		'a', 'b', 'c', '2',
		'd', 'e', 'f', '3',
		'g', 'h', 'i', '4',
		'j', 'k', 'l', '5', 
		'm', 'n', 'o', '6',
		'p', 'q', 'r', 's', '7',
		't', 'u', 'v', '8',
		'w', 'x', 'y', 'z', '9'};
	/**
	 * Toggled by the # key; typeKey upper-cases each new letter while it is set.
	 */
	public boolean uppercase;

	/**
	 * Network client for register, login, progress, score upload and rankings; it reports results
	 * back to this menu.
	 */
	public ScoreTask scoreClient;

	/**
	 * Frame 0..3 of the flag drawn on busy screens 45 to 50.
	 */
	public int animFrame;
	public PngSprite flagSprite;
	/**
	 * Ten rows of the score table. rankScores uses the packed form from uploadNextScore, with -1
	 * for an empty row, whose name is then "EMPTY".
	 */
	public int[] rankNumbers;
	public String[] rankNames;
	public int[] rankScores;
	public static PngSprite scoreDotSprite;
	
	/**
	 * Index, 1 to 4, of the profile chosen on the delete list, that is actionCode minus 114.
	 */
	public int selectedProfile;
	/**
	 * Why profile creation started: 0 none, 1 from the profile list, 2 from options, 3 a guest who
	 * wants to upload a score. It picks the screen reached after register, login or progress, and
	 * decides whether guest progress moves to the new profile.
	 */
	public int returnMode;
	/**
	 * What uploadNextScore does once no score is pending: 1 opens the main menu, 2 goes back, and
	 * 0 fetches the rank for the course just played.
	 */
	public int finishMode;

	// layout
	private int topMargin;
	/**
	 * Layout values set by computeLayout: the panel image height, the row step of menu lists, and
	 * the height left below the panel for a list.
	 */
	private int headerHeight;
	private int rowHeight;
	private int listHeight;

	/**
	 * Allocates every list, clears the input and asset fields, loads the intro art and the panel,
	 * then computes the layout. computeLayout reads panelImage, so loadIntroArt must run first.
	 * canvas is not set here and must be assigned before openScreen, which repaints through it.
	 */
	public GameMenu() {
		super(1);
		
		// new lists
		this.drawType = new int[MAX_ITEMS];
		this.drawItem = new Object[MAX_ITEMS];
		this.drawX = new int[MAX_ITEMS];
		this.drawY = new int[MAX_ITEMS];
		this.drawAnchor = new int[MAX_ITEMS];
		this.iParam = new int[MAX_ITEMS];
		this.iType = new int[MAX_ITEMS];
		this.iItem = new Object[MAX_ITEMS];
		this.iX = new int[MAX_ITEMS];
		this.iY = new int[MAX_ITEMS];
		this.iAnchor = new int[MAX_ITEMS];
		this.iActive = new boolean[MAX_ITEMS];
		this.stackScreens = new int[MAX_ITEMS];
		this.stackArgs = new int[MAX_ITEMS];
		// 11 slots even though typing stops at caret 8, so reads at chars[caretPos] stay in range.
		this.enteredNameChars = new char[11];
		this.enteredPasswordChars = new char[11];
		this.rankNumbers = new int[10];
		this.rankNames = new String[10];
		this.rankScores = new int[10];

		// no action pending
		this.pendingAction = -1;
		this.actionCode = -1;
		
		// draw assets
		this.panelImage = null;
		this.introImage = null;
		this.cloudImage = null;
		this.groundImage =  null;
		this.titleImage =  null;
		this.highlightSprite = null;
		this.spinnerSprite = null;
		this.scrollThumb = null;
		this.separatorImage = null;
		this.iconSheet = null;
		this.dialSprite = null;
		this.toggleSprite = null;
		this.resultTableImage = null;
		this.resultTitleImage = null;
		this.idleTicks = 0;
		this.scoreClient = null;
		this.animFrame = 0;
		this.flagSprite = null;
		
		// text entry state
		this.pendingKey = 0;
		this.letterIndex = 0;
		this.uppercase = false;
		this.scoreClient = null;
		this.selectedProfile = 0;
		
		// display size
		BitmapFont.setClipSize(GameView.viewWidth, GameView.viewHeight);
		
		// get to work
		loadIntroArt();
		computeLayout();
		// Builds the network client from the application properties Score-URL and Score-Game-Ids,
		// and passes this menu to receive its results.
		this.scoreClient = new ScoreTask(Minigolf2.instance.getAppProperty("Score-URL"), Minigolf2.instance.getAppProperty("Score-Game-Ids"), this);
	}

	/**
	 * Derives the layout from the screen height. Example: height 208 gives topMargin (208 - 120) /
	 * 10 = 8 and rowHeight 16; with a 40 px panel, listHeight is 208 - 8 - 40 - 5 = 155. Screens
	 * then move a list down by 40 percent of the spare space: six 16 px rows need 96 px, so the
	 * list starts (155 - 96) * 40 / 100 = 23 px lower.
	 */
	public final void computeLayout() {
		this.topMargin = (GameView.viewHeight - 10 * 12) / 10;
		// Heights of 120 or less give a margin of 0 or below, so it is clamped to 1.
		if (this.topMargin < 1)
			this.topMargin = 1;
		this.headerHeight = this.panelImage.getHeight();
		this.rowHeight = 12;
		if (GameView.viewHeight > 120)
			this.rowHeight = 16;
		// The 3 px below the panel matches the menuY start that openScreen uses, and 2 more px are
		// kept at the bottom.
		this.listHeight = GameView.viewHeight - this.topMargin - this.headerHeight - 3 - 2;
	}

	/**
	 * Loads the menu art that play released: the tiled background, the course icon sheet and, from
	 * one packed resource, images and sprites read back to back, so the reads must keep the file's
	 * order. Any exception ends loading silently and leaves the later fields as they were. Offset
	 * tables are built only while still null, so repeated calls keep them.
	 */
	public final void loadMenuArt() {
		try {
			backgroundImage = Image.createImage("/res/mg2_menu_bg.png");
			this.iconSheet = new PngSprite("park_icons.spr", 10);
			InputStream in = getClass().getResourceAsStream("/res/menu_art.dat");
			// Skips the 27-byte header of the packed file, the same skip loadIntroArt uses before
			// reading panelImage.
			in.skip(27);
			this.panelImage = GameCanvas.readImage(in);
			this.scrollThumb = GameCanvas.readImage(in);
			this.separatorImage = GameCanvas.readImage(in);
			this.highlightSprite = GameCanvas.readSprite(in, 3);
			this.spinnerSprite = GameCanvas.readSprite(in, 2);
			// slider x
			if (this.sliderX == null) {
				// Three columns centred on the item x with 12 px gaps. Example: width 30 gives
				// -57, -15 and 27, so the icons span -57..-27, -15..15 and 27..57.
				int width = this.iconSheet.frameWidth;
				this.sliderX = new int[6];
				this.sliderX[0] = -((width >> 1) + 12 + width);
				this.sliderX[1] = -(width >> 1);
				this.sliderX[2] = (width >> 1) + 12;
				this.sliderX[3] = -((width >> 1) + 12 + width);
				this.sliderX[4] = -(width >> 1);
				this.sliderX[5] = (width >> 1) + 12;
			}
			// slider y
			if (this.sliderY == null) {
				// The second row sits one icon height plus 8 px lower than the first.
				int height = this.iconSheet.frameHeight;
				this.sliderY = new int[6];
				this.sliderY[0] = 0;
				this.sliderY[1] = 0;
				this.sliderY[2] = 0;
				this.sliderY[3] = height + 8;
				this.sliderY[4] = height + 8;
				this.sliderY[5] = height + 8;
			}
			// The medal-dot, flag, dial and toggle sprites follow in this order in the file.
			scoreDotSprite = GameCanvas.readSprite(in, 15);
			this.flagSprite = GameCanvas.readSprite(in, 4);
			this.dialSprite = GameCanvas.readSprite(in, 5);
			// dial x
			if (this.dialX == null) {
				// Five frames centred with 8 px gaps. Example: width 20 gives -66, -38, -10, 18
				// and 46.
				int width = this.dialSprite.frameWidth;
				this.dialX = new int[5];
				this.dialX[0] = -((width >> 1) + 8 + width + 8 + width);
				this.dialX[1] = -((width >> 1) + 8 + width);
				this.dialX[2] = -(width >> 1);
				this.dialX[3] = (width >> 1) + 8;
				this.dialX[4] = (width >> 1) + 8 + width + 8;
			}
			this.toggleSprite = GameCanvas.readSprite(in, 2);
			// toggle x
			if (this.toggleX == null) {
				// Two frames with a 12 px gap centred on x. Example: width 20 gives -26 and 6.
				int width = this.toggleSprite.frameWidth;
				this.toggleX = new int[2];
				this.toggleX[0] = -(6 + width);
				this.toggleX[1] = 6;
			}
			in.close();
			in = null;
			// The stream is closed and dropped before a collection is requested, so the raw data
			// can be freed before menu use.
			System.gc();
		} catch(Exception e) {
		}
		
		return;
	}
	
	/**
	 * Reads the four intro images after a 12-byte header, then only the first image of the menu
	 * art file, the panel. computeLayout and the intro and menu screens need the panel before
	 * loadMenuArt runs. Failures are swallowed and leave the field null.
	 */
	public final void loadIntroArt() {
		try {
			InputStream in = getClass().getResourceAsStream("/res/intro_art.dat");
			in.skip(12); // drop asset header
			this.introImage =  GameCanvas.readImage(in);
			this.cloudImage =  GameCanvas.readImage(in);
			this.groundImage =  GameCanvas.readImage(in);
			this.titleImage =  GameCanvas.readImage(in);
			in.close();
			in = null;
			System.gc();
			in = getClass().getResourceAsStream("/res/menu_art.dat");
			in.skip(27); // drop asset header
			this.panelImage = GameCanvas.readImage(in);
			in.close();
			in = null;
			System.gc();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Called once the intro has been dismissed (action 0) to drop its four images.
	 */
	public final void releaseIntroArt() {
		// dereference
		this.introImage = null;
		this.cloudImage = null;
		this.groundImage = null;
		this.titleImage = null;
		System.gc();
	}

	/**
	 * Drops the references held by the item lists and the larger menu art before play starts. Menu
	 * art must then be reloaded with loadMenuArt before menu screens draw again, as action 43,
	 * endRound and leaveRequest do; screen 12 reloads only the icon sheet.
	 */
	public final void clearSprites() {
		// release base class
		super.clearSprites();
		// release object references
		for (int i = 0; i < this.drawItem.length; i++)
			this.drawItem[i] = null;
		for (int i = 0; i < this.iItem.length; i++)
			this.iItem[i] = null;
		// dereference
		this.panelImage = null;
		this.iconSheet = null;
		this.dialSprite = null;
		this.resultTableImage = null;
		this.resultTitleImage = null;
		System.gc();
	}

	/**
	 * Rebuilds the screen: it resets both lists and the default action, fills them for id, draws
	 * the static background into the off-screen buffer and repaints. focus is the item to
	 * highlight, though many screens override it. Ids with no case, such as 60, get empty lists.
	 * Items must be added in the order that focus indexes and up/down navigation expect.
	 */
	public final void openScreen(int id, int focus) {
		GameView.clearLoadProgress();
		
		// initialize screen state
		screenId = id;
		this.focus = focus;
		this.defaultAction = -1;
		this.drawCount = 0;
		this.itemCount = 0;
		switch (id) {
		case 0: {
			// disable focus
			this.focus = -1;
			// The intro has no items, so select fires action 0 through defaultAction.
			this.defaultAction = 0;
			// background
			addDrawItem(16, this.cloudImage, 154, -10, 20);
			addDrawItem(16, this.cloudImage, -37, 0, 20);
			addDrawItem(16, this.cloudImage, 90, 15, 20);
			addDrawItem(16, this.cloudImage, 1, 34, 20);
			addDrawItem(16, this.cloudImage, 115, 57, 20);
			addDrawItem(16, this.cloudImage, 45, 76, 20);
			addDrawItem(16, this.cloudImage, -15, 99, 20);
			addDrawItem(16, this.cloudImage, 120, 102, 20);
			// Ground tiles are 26 px wide, and the count is rounded up to cover the width.
			// Example: width 176 gives 6 + 1 = 7 tiles.
			int tiles = GameView.viewWidth / 26 + (GameView.viewWidth % 26 == 0 ? 0 : 1);
			for (int i = 0; i < tiles; i++)
				addDrawItem(16, this.groundImage, i * 26, 148, 20);
			// Anchors are MIDP Graphics constants: 17 centres horizontally at the top, 20 is
			// top-left, 33 centres at the bottom, and 36 and 40 are the bottom-left and
			// bottom-right corners used for softkey labels.
			addDrawItem(16, this.panelImage, GameView.viewWidth >> 1, 24, 17);
			addDrawItem(16, this.titleImage, GameView.viewWidth >> 1, 92, 17);
			addDrawItem(16, this.introImage, GameView.viewWidth >> 1, GameView.viewHeight - 6, 33);
			break;
		}
		case 1: {
			addDrawItem(16, this.panelImage, GameView.viewWidth >> 1, this.topMargin, 17);
			// Left and right softkey labels; every list screen repeats this pair.
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(230), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			int menuHeight = 6 * this.rowHeight;
			int menuY = this.topMargin + this.headerHeight + 3;
			// center menu on panel if there is remaining space
			if (this.listHeight > menuHeight)
				menuY += (this.listHeight - menuHeight) * 40 / 100;
			// Item order fixes the focus indexes. Continue is index 1, which action 43 focuses
			// when a paused game is left.
			addItem(0, GameCanvas.stringTable.getString(108), 5, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			// Continue can be selected only while the profile has a saved round.
			addItem(0, GameCanvas.stringTable.getString(109), 6, GameView.viewWidth >> 1, menuY, 17, GameCanvas.currentProfileData().hasSaved);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(110), 7, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(111), 8, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(112), 9, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(114), 10, GameView.viewWidth >> 1, menuY, 17, true);
			break;
		}
		case 2: {
			addDrawItem(16, this.panelImage, GameView.viewWidth >> 1, this.topMargin, 17);
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			int rows;
			// Only the guest profile (index 0) gets the extra row for action 19, so its list is
			// one row longer.
			if (GameCanvas.currentProfile == 0)
				rows = 6;
			else
				rows = 5;
			int menuHeight = rows * this.rowHeight;
			int menuY = this.topMargin + this.headerHeight + 3;
			// center menu on panel if there is remaining space
			if (this.listHeight > menuHeight)
				menuY += (this.listHeight - menuHeight) * 40 / 100;
			// Type 1 items show an on/off suffix taken from settings[0], and left or right fire
			// their action in the same way as select.
			addItem(1, GameCanvas.stringTable.getString(236), 15, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(232), 16, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(233), 17, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(234), 18, GameView.viewWidth >> 1, menuY, 17, true);
			if (GameCanvas.currentProfile == 0) {
				menuY += this.rowHeight;
				addItem(0, GameCanvas.stringTable.getString(235), 19, GameView.viewWidth >> 1, menuY, 17, true);
			}
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(113), 20, GameView.viewWidth >> 1, menuY, 17, true);
			break;
		}
		case 3:
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 25, 0);
			this.cursor = 0;
			// About text, a single scroll item built from a wrapped, formatted string that carries
			// a build property; addItem sets listSize to its line count.
			addItem(11, GameCanvas.stringTable.getWrappedFormatted(115, new String[] {Minigolf2.instance.getAppProperty("Reaxion-Build")}, GameCanvas.boldFont, GameView.viewWidth - 20), -1, 0, 0, 0, true);
			break;
		case 4: {
			addDrawItem(16, this.panelImage, GameView.viewWidth >> 1, this.topMargin, 17);
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			int menuHeight = 3 * this.rowHeight;
			int menuY = this.topMargin + this.headerHeight + 3;
			// center menu on panel if there is remaining space
			if (this.listHeight > menuHeight)
				menuY += (this.listHeight - menuHeight) * 40 / 100;
			addItem(0, GameCanvas.stringTable.getString(116), 21, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(118), 22, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(117), 23, GameView.viewWidth >> 1, menuY, 17, true);
			break;
		}
		case 5: {
			addDrawItem(16, this.panelImage, GameView.viewWidth >> 1, this.topMargin, 17);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			int menuHeight = 4 * this.rowHeight;
			int menuY = this.topMargin + this.headerHeight + 3;
			// center menu on panel if there is remaining space
			if (this.listHeight > menuHeight)
				menuY += (this.listHeight - menuHeight) * 40 / 100;
			addItem(0, GameCanvas.stringTable.getString(221), 160, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(222), 161, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(245), 162, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(223), 163, GameView.viewWidth >> 1, menuY, 17, true);
			break;
		}
		case 6:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(118), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 0);
			addDrawItem(14, GameCanvas.stringTable.getString(215), GameView.viewWidth >> 1, 50, 17);
			this.cursor = GameCanvas.currentProfileData().lastCourse;
			this.focus = 0;
			// Course grid with the cursor on the last course played. The item sits one icon height
			// plus 4 px above mid-screen so that both rows fit, and a separator follows below
			// them.
			addItem(5, null, 25, GameView.viewWidth >> 1, (GameView.viewHeight >> 1) - this.iconSheet.frameHeight - 4, 17, true);
			addDrawItem(26, new Integer(GameView.viewWidth - 40), 20, (GameView.viewHeight >> 1) + this.iconSheet.frameHeight + 15, 0);
			break;
		case 7:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(117), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 0);
			addDrawItem(14, GameCanvas.stringTable.getString(202), GameView.viewWidth >> 1, 50, 17);
			this.cursor = GameCanvas.currentProfileData().practiceType;
			this.focus = 0;
			// Five game types; listSize bounds the dial's cursor.
			this.listSize = 5;
			addItem(6, null, 30, GameView.viewWidth >> 1, 80, 17, true);
			break;
		case 8:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(117), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 0);
			addDrawItem(14, GameCanvas.stringTable.getString(214), GameView.viewWidth >> 1, 50, 17);
			// Practice course screen: selectedCourse comes from the profile, and left or right on
			// the course item change the profile value and rebuild this screen.
			this.selectedCourse = GameCanvas.currentProfileData().practiceCourse;
			addItem(7, null, 35, GameView.viewWidth >> 1, 80, 17, true);
			this.focus = 0;
			// An unlocked course gets a hole spinner, with the cursor on the saved hole, and a
			// play item. Game types 0 and 1 start directly (37); other types first open the toggle
			// screen (38). A locked course gets two message lines instead, leaving the course item
			// as the only focus target.
			if (this.selectedCourse <= GameCanvas.currentProfileData().unlockedCourse) {
				addItem(2, GameCanvas.stringTable.getString(106), 36, GameView.viewWidth >> 1, 130, 17, true);
				if (GameCanvas.gameType <= 1)
					addItem(0, GameCanvas.stringTable.getString(139), 37, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
				else
					addItem(0, GameCanvas.stringTable.getString(174), 38, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
				this.cursor = GameCanvas.currentProfileData().practiceHole;
				break;
			}
			// course still locked
			addDrawItem(14, GameCanvas.stringTable.getString(208), GameView.viewWidth >> 1, 130, 17);
			addDrawItem(14, GameCanvas.stringTable.getString(209), GameView.viewWidth >> 1, 144, 17);
			break;
		case 9:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(117), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 0);
			addDrawItem(14, GameCanvas.stringTable.getString(213), GameView.viewWidth >> 1, 50, 17);
			addItem(8, null, 31, GameView.viewWidth >> 1, 80, 17, true);
			this.cursor = 0;
			break;
		// Pause menu, drawn over the game by paintAll. Item 1 uses string 194 in tutorial mode 4
		// and is disabled in modes 2 and 3.
		case 10: {
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			int menuHeight = 4 * this.rowHeight;
			// No panel is drawn here, so the four rows are centred on the screen's middle instead.
			int menuY = (GameView.viewHeight >> 1) - (menuHeight >> 1);
			addItem(0, GameCanvas.stringTable.getString(192), 40, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(GameCanvas.gameMode == 4 ? 194 : 193), 41, GameView.viewWidth >> 1, menuY, 17, GameCanvas.gameMode != 2 && GameCanvas.gameMode != 3);
			menuY += this.rowHeight;
			addItem(1, GameCanvas.stringTable.getString(236), 42, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(196), 43, GameView.viewWidth >> 1, menuY, 17, true);
			break;
		}
		case 11: {
			addDrawItem(16, this.panelImage, GameView.viewWidth >> 1, this.topMargin, 17);
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			int menuHeight = 6 * this.rowHeight;
			int menuY = this.topMargin + this.headerHeight + 3;
			// center menu on panel if there is remaining space
			if (this.listHeight > menuHeight)
				menuY += (this.listHeight - menuHeight) * 40 / 100;
			// Course list for scores; processInput maps actions 45..50 to courses 0..5.
			addItem(0, GameCanvas.stringTable.getString(100).toUpperCase(), 45, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(101).toUpperCase(), 46, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(102).toUpperCase(), 47, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(103).toUpperCase(), 48, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(104).toUpperCase(), 49, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(105).toUpperCase(), 50, GameView.viewWidth >> 1, menuY, 17, true);
			break;
		}
		// The hole result has no items, so select fires 51 through defaultAction. The icon sheet
		// is reloaded if clearSprites dropped it, and load failures leave the images null.
		case 12:
			this.focus = -1;
			this.defaultAction = 51;
			try {
				this.resultTableImage = Image.createImage("/res/hole_result_table.png");
				this.resultTitleImage = Image.createImage("/res/hole_result_title.png");
				if (this.iconSheet == null)
					this.iconSheet = new PngSprite("park_icons.spr", 10);
				break;
			} catch (Exception e) {
				break;
			}
		// Look editor: five rows whose params 55..59 pick the appearance value that left and right
		// cycle, a preview box (draw type 18) and a done item (60).
		case 13:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(232), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(18, null, 118, 77, 17);
			addItem(3, GameCanvas.stringTable.getString(176), 55, 52, 70, 17, true);
			addItem(3, GameCanvas.stringTable.getString(177), 56, 52, 85, 17, true);
			addItem(3, GameCanvas.stringTable.getString(178), 57, 52, 100, 17, true);
			addItem(3, GameCanvas.stringTable.getString(179), 58, 52, 115, 17, true);
			addItem(3, GameCanvas.stringTable.getString(180), 59, 52, 130, 17, true);
			addItem(0, GameCanvas.stringTable.getString(175), 60, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		// Body-type and hand-style rows (params 52 and 53), plus an item that leads to the look
		// editor.
		case 14:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(232), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addItem(3, GameCanvas.stringTable.getString(181), 52, 52, 94, 17, true);
			// The hand-style row label depends on the current value; left and right replace it as
			// the value flips.
			addItem(3, GameCanvas.stringTable.getString(GameCanvas.currentProfileData().handStyle == 0 ? 182 : 183), 53, 52, 109, 17, true);
			addDrawItem(18, null, 118, 77, 17);
			addItem(0, GameCanvas.stringTable.getString(174), 54, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		// Score menu: the rank item (81) is active only for a registered profile, that is
		// currentProfile above 0.
		case 15: {
			addDrawItem(16, this.panelImage, GameView.viewWidth >> 1, this.topMargin, 17);
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			int menuHeight = 2 * this.rowHeight;
			int menuY = this.topMargin + this.headerHeight + 3;
			// center menu on panel if there is remaining space
			if (this.listHeight > menuHeight)
				menuY += (this.listHeight - menuHeight) * 40 / 100;
			addItem(0, GameCanvas.stringTable.getString(128), 80, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(129), 81, GameView.viewWidth >> 1, menuY, 17, GameCanvas.currentProfile > 0);
			break;
		}
		case 16: {
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(234), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 0);
			int menuY = 80;
			// Lists profiles 1..profileCount-1. Profile i gets action 115 + i - 1, so actions
			// 115..118 cover four profiles.
			for (int i = 1; i < this.canvas.profileCount; i++) {
				addItem(0, GameCanvas.profiles[i].name, 115 + (i - 1), GameView.viewWidth >> 1, menuY, 17, true);
				menuY += this.rowHeight;
			}
			this.focus = 0;
			break;
		}
		case 17:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(116), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 0);
			// All eight tutorial entries share action 24; processInput uses the focus index as the
			// lesson number.
			for (int i = 0; i < 8; i++)
				addItem(0, GameCanvas.stringTable.getString(131) + " " + (i + 1), 24, GameView.viewWidth >> 1, 50 + this.rowHeight * i, 17, true);
			break;
		// Asks before a saved round is discarded (see actions 22 and 23). 95 and 100 discard it,
		// and 96 and 101 go back. The screen is pushed with focus 1, so the second item starts
		// highlighted.
		case 20:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			// The text block is centred halfway down the space above the buttons. Anchor 65
			// carries the 0x40 bit, which drawMenu uses to centre a block vertically.
			addDrawItem(15, GameCanvas.stringTable.getWrappedText(188, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, (GameView.viewHeight - 40) * 5 / 10, 65);
			addItem(0, GameCanvas.stringTable.getString(169), 95, GameView.viewWidth >> 1, GameView.viewHeight - 40, 17, true);
			addItem(0, GameCanvas.stringTable.getString(170), 96, GameView.viewWidth >> 1, GameView.viewHeight - 25, 17, true);
			break;
		case 21:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(15, GameCanvas.stringTable.getWrappedText(188, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, (GameView.viewHeight - 40) * 5 / 10, 65);
			addItem(0, GameCanvas.stringTable.getString(169), 100, GameView.viewWidth >> 1, GameView.viewHeight - 40, 17, true);
			addItem(0, GameCanvas.stringTable.getString(170), 101, GameView.viewWidth >> 1, GameView.viewHeight - 25, 17, true);
			break;
		// Profile list: new profile (62), guest (63), a separator if registered profiles exist,
		// then one row per registered profile with action 64 + i - 1. The rows counted are the
		// items plus the separator, hence profileCount + 2.
		case 25: {
			addDrawItem(16, this.panelImage, GameView.viewWidth >> 1, this.topMargin, 17);
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(230), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			int rows = this.canvas.profileCount + 2;
			int menuHeight = rows * this.rowHeight;
			int menuY = this.topMargin + this.headerHeight + 3;
			// center menu on panel if there is remaining space
			if (this.listHeight > menuHeight)
				menuY += (this.listHeight - menuHeight) * 40 / 100;
			addItem(0, GameCanvas.stringTable.getString(122), 62, GameView.viewWidth >> 1, menuY, 17, true);
			menuY += this.rowHeight;
			addItem(0, GameCanvas.stringTable.getString(240), 63, GameView.viewWidth >> 1, menuY, 17, true);
			if (this.canvas.profileCount > 1) {
				menuY += this.rowHeight;
				addDrawItem(26, new Integer(88), GameView.viewWidth - 88 >> 1, menuY + (this.rowHeight >> 1), 0);
			}
			for (int i = 1; i < this.canvas.profileCount; i++) {
				menuY += this.rowHeight;
				addItem(0, GameCanvas.profiles[i].name, 64 + (i - 1), GameView.viewWidth >> 1, menuY, 17, true);
			}
			// Profile i is item i + 1, because item 0 is new profile and item 1 is the guest, so
			// focus lands on the current profile.
			this.focus = GameCanvas.currentProfile + 1;
			break;
		}
		// Name and password entry: items 0 and 1 are fields 70 and 71, item 2 accepts and item 3
		// cancels. typeKey and the field drawing code rely on these indexes.
		case 26: {
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			// The right softkey shows the first label while the focused field has text, because
			// back then deletes, and the second label otherwise.
			addDrawItem(25, new String[] {GameCanvas.stringTable.getString(241), GameCanvas.stringTable.getString(231)}, GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			// Centres the label, the 95 px field and a 2 px gap as one block; the shift binds
			// after the subtraction. Example: width 176 and a 40 px label give (176 - 137) >> 1 =
			// 19.
			int labelX = GameView.viewWidth - (GameCanvas.boldFont.stringWidth(GameCanvas.stringTable.getString(124)) + 95 + 2) >> 1;
			addDrawItem(14, GameCanvas.stringTable.getString(122), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 0);
			// Shift binds after subtraction, so this is (height - 34) / 2, which centres the two
			// rows. Example: height 208 gives 87.
			int fieldY = GameView.viewHeight - 2 - 32 >> 1;
			addDrawItem(14, GameCanvas.stringTable.getString(123), labelX, fieldY, 20);
			addDrawItem(14, GameCanvas.stringTable.getString(124), labelX, fieldY + 18, 20);
			// Field x puts the field's right edge at width - labelX, mirroring the label's left
			// margin.
			addItem(10, null, 70, GameView.viewWidth - 95 - labelX, fieldY - 2, 20, true);
			addItem(10, null, 71, GameView.viewWidth - 95 - labelX, fieldY + 18 - 2, 20, true);
			// Accept starts active only when both strings are non-empty. resetNameEntry must run
			// before this screen opens, so that neither string is null.
			addItem(0, GameCanvas.stringTable.getString(125), 72, GameView.viewWidth >> 1, GameView.viewHeight - 45, 17, this.enteredName.length() > 0 && this.enteredPassword.length() > 0);
			addItem(0, GameCanvas.stringTable.getString(126), 73, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		}
		// Score tables: a header line, then separators every 30 px, one per visible row. Screen 35
		// shows the top list from the first row; screen 36 keeps the cursor that onRankScores
		// chose.
		case 35:
		case 36: {
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			if (id == 35)
				addDrawItem(14, GameCanvas.stringTable.getString(128), GameView.viewWidth >> 1, 8, 17);
			else
				addDrawItem(14, GameCanvas.stringTable.getString(129), GameView.viewWidth >> 1, 8, 17);
			int lineY = 25;
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 25, 17);
			// Visible rows. Example: height 208 gives (208 - 40) / 30 = 5.
			int rows = (GameView.viewHeight - 25 - 15) / 30;
			for (int i = 0; i < rows; i++) {
				lineY += 30;
				addDrawItem(26, new Integer(GameView.viewWidth - 10), 5, lineY, 17);
			}
			if (id == 35) {
				this.cursor = 0;
				addItem(19, null, 90, 5, 15, 20, true);
				break;
			}
			addItem(20, null, 91, 5, 15, 20, true);
			break;
		}
		case 40:
		case 41:
		case 42:
		case 43:
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 25, 0);
			this.cursor = 0;
			// Help pages 40..43 use strings 224..227 as a scroll item, which sets listSize.
			addItem(11, GameCanvas.stringTable.getWrappedText(224 + (id - 40), GameCanvas.boldFont, GameView.viewWidth - 20), -1, 0, 0, 0, true);
			break;
		// Busy screens: 45 register, 46 login, 47 upload, 48 high scores, 49 rank and 50 progress,
		// each with the flag animation and a message. With focus -1, select fires nothing, and
		// back cancels the request.
		case 45:
			addDrawItem(13, GameCanvas.stringTable.getString(126), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(111), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(17, null, (GameView.viewWidth >> 1) - 8, 75, 17);
			addDrawItem(14, GameCanvas.stringTable.getString(248), GameView.viewWidth >> 1, GameView.viewHeight - 75, 17);
			this.animFrame = 0;
			this.focus = -1;
			break;
		case 46:
			addDrawItem(13, GameCanvas.stringTable.getString(126), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(111), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(17, null, (GameView.viewWidth >> 1) - 8, 75, 17);
			addDrawItem(14, GameCanvas.stringTable.getString(249), GameView.viewWidth >> 1, GameView.viewHeight - 75, 17);
			this.animFrame = 0;
			this.focus = -1;
			break;
		case 47:
			addDrawItem(13, GameCanvas.stringTable.getString(126), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(111), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(17, null, (GameView.viewWidth >> 1) - 8, 75, 17);
			addDrawItem(14, GameCanvas.stringTable.getString(251), GameView.viewWidth >> 1, GameView.viewHeight - 75, 17);
			this.animFrame = 0;
			this.focus = -1;
			break;
		case 48:
			addDrawItem(13, GameCanvas.stringTable.getString(126), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(111), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(17, null, (GameView.viewWidth >> 1) - 8, 75, 17);
			addDrawItem(14, GameCanvas.stringTable.getString(252), GameView.viewWidth >> 1, GameView.viewHeight - 75, 17);
			this.animFrame = 0;
			this.focus = -1;
			break;
		case 49:
			addDrawItem(13, GameCanvas.stringTable.getString(126), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(111), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(17, null, (GameView.viewWidth >> 1) - 8, 75, 17);
			addDrawItem(14, GameCanvas.stringTable.getString(253), GameView.viewWidth >> 1, GameView.viewHeight - 75, 17);
			this.animFrame = 0;
			this.focus = -1;
			break;
		case 50:
			addDrawItem(13, GameCanvas.stringTable.getString(126), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(111), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(17, null, (GameView.viewWidth >> 1) - 8, 75, 17);
			addDrawItem(14, GameCanvas.stringTable.getString(250), GameView.viewWidth >> 1, GameView.viewHeight - 75, 17);
			this.animFrame = 0;
			this.focus = -1;
			break;
		// Request failure: 150 retries the failed request and 151 leaves it.
		case 51:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(167), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedText(246, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(168), 150, GameView.viewWidth >> 1, GameView.viewHeight - 45, 17, true);
			addItem(0, GameCanvas.stringTable.getString(126), 151, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		// Shown when a login reply is -5; it offers only the leave action.
		case 52:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(167), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedText(247, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(171), 151, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		// Welcome after a new registration (55) or after a login whose progress has been restored
		// (56); actions 140 and 141 continue.
		case 55:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(111), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedFormatted(260, new String[] {GameCanvas.currentProfileData().name}, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(171), 140, GameView.viewWidth >> 1, GameView.viewHeight - 25, 17, true);
			break;
		case 56:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(111), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedFormatted(261, new String[] {GameCanvas.currentProfileData().name}, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(171), 141, GameView.viewWidth >> 1, GameView.viewHeight - 25, 17, true);
			break;
		// Only makes sure the background tile is loaded. The screen has no items, and
		// prepareBackground requests a repaint for 60 and 61.
		case 61:
			if (backgroundImage == null) {
				try {
					backgroundImage = Image.createImage("/res/mg2_menu_bg.png");
				} catch (Exception e) {
				}
			}
			break;
		// Shown when all profile slots are used: 110 opens the delete list in place, and 111 goes
		// back.
		case 80:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(122), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedText(257, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(169), 110, GameView.viewWidth >> 1, GameView.viewHeight - 45, 17, true);
			addItem(0, GameCanvas.stringTable.getString(170), 111, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		// Confirms deletion of selectedProfile, which is named in the message: 120 deletes and 121
		// goes back.
		case 81:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(234), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedFormatted(258, new String[] {GameCanvas.profiles[this.selectedProfile].name}, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(169), 120, GameView.viewWidth >> 1, GameView.viewHeight - 45, 17, true);
			addItem(0, GameCanvas.stringTable.getString(170), 121, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		// Shown by action 18 when there is no registered profile to delete.
		case 82:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(234), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedText(259, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(171), 125, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		// Shown by action 72 when the entered name matches a local profile.
		case 83:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(167), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedText(254, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(171), 130, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		// Shown when a rank reply is -8.
		case 84:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(245), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedText(262, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(171), 130, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		// Offered to a guest who set a best score in a round: 155 creates a profile to upload it,
		// and 156 goes back.
		case 85:
			addDrawItem(12, GameCanvas.stringTable.getString(228), 3, GameView.viewHeight - 1, 36);
			addDrawItem(13, GameCanvas.stringTable.getString(231), GameView.viewWidth - 3, GameView.viewHeight - 1, 40);
			addDrawItem(14, GameCanvas.stringTable.getString(245), GameView.viewWidth >> 1, 15, 17);
			addDrawItem(26, new Integer(GameView.viewWidth), 0, 38, 17);
			addDrawItem(15, GameCanvas.stringTable.getWrappedText(263, GameCanvas.boldFont, GameView.viewWidth - 2), GameView.viewWidth >> 1, GameView.viewHeight >> 1, 65);
			addItem(0, GameCanvas.stringTable.getString(169), 155, GameView.viewWidth >> 1, GameView.viewHeight - 45, 17, true);
			addItem(0, GameCanvas.stringTable.getString(170), 156, GameView.viewWidth >> 1, GameView.viewHeight - 30, 17, true);
			break;
		default:
			break;
		}

		// canvas prepared
		prepareBackground();
		GameCanvas.needsRedraw = true;
		
		// display our new screen
		if (screenId != 60) {
			// Screen 60 gets no immediate repaint here and relies on the redraw flag and
			// requestRepaint.
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}
	
	/**
	 * Saves the current screen and the focus to restore there, then opens the new screen; goBack
	 * reverses this. The parameter shadows the field's name, so this.screenId reads the static
	 * current screen.
	 */
	public final void pushScreen(int screenId, int focus, int returnFocus) {
		this.stackScreens[this.stackDepth] = this.screenId;
		this.stackArgs[this.stackDepth] = returnFocus;
		this.stackDepth++;
		openScreen(screenId, focus);
	}
	
	/**
	 * Clears the stack, so back from the new screen follows goBack's empty-stack rules.
	 */
	public final void replaceScreen(int screenId, int focus) {
		this.stackDepth = 0;
		openScreen(screenId, focus);
	}
	
	/**
	 * Leaves the current screen. Pause returns to play. With a stacked screen, goBack pops it and
	 * reopens it with its saved focus. With an empty stack, the main menu, profile list and intro
	 * quit the application, some screens go to the main menu, and the others stay where they are.
	 */
	public final void goBack() {
		if (screenId == 10) {
			GameCanvas.setScreen(0);
			return;
		}
		// Welcome screens are opened in place of the pushed name entry, so one extra entry is
		// dropped to skip it.
		if (screenId == 56 || screenId == 55)
			popScreen();
		if (this.stackDepth <= 0) {
			if (screenId != 1 && screenId != 25 && screenId != 0) {
				// The hole result with an empty stack reopens the menu through the canvas.
				if (screenId == 12) {
					this.canvas.openMenu();
					return;
				}
				// The body/hand screen, reached by replaceScreen after a welcome, returns to the
				// main menu.
				if (screenId == 14) {
					replaceScreen(1, 0);
					return;
				}
				if (screenId != 56 && screenId != 55) {
					// The error screen resets finishMode before going to the main menu; other
					// screens with an empty stack do nothing.
					if (screenId == 51) {
						this.finishMode = 0;
						replaceScreen(1, 0);
					}
					return;
				}
				replaceScreen(1, 0);
				return;
			}
			GameCanvas.quit();
			return;
		}
		// leaving the look editor reloads the stored profile, dropping unsaved look changes,
		// before the previous screen opens.
		if (screenId == 14)
			GameCanvas.reloadCurrentProfile();
		// Popping first makes stackDepth index the entry that is reopened.
		popScreen();
		openScreen(this.stackScreens[this.stackDepth], this.stackArgs[this.stackDepth]);
	}

	/**
	 * Drops the top stack entry without opening anything; callers follow with goBack or openScreen
	 * when the screen must change.
	 */
	public final void popScreen() {
		this.stackDepth--;
	}

	/**
	 * Appends a focusable item. Only types 0, 1, 2, 3, 7 and 11 keep the object; the other types
	 * draw from menu fields. A type 11 item also sets listSize to its line count.
	 */
	public final void addItem(int type, Object item, int param, int x, int y, int anchor, boolean active) {
		this.iType[this.itemCount] = type;
		this.iParam[this.itemCount] = param;
		this.iX[this.itemCount] = x;
		this.iY[this.itemCount] = y;
		this.iAnchor[this.itemCount] = anchor;
		this.iActive[this.itemCount] = active;
		switch (type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 7:
			this.iItem[this.itemCount] = item;
			break;
		case 11:
			this.iItem[this.itemCount] = item;
			this.listSize = ((String[]) item).length;
			break;
		default:
			break;
		}
		this.itemCount++;
	}

	/**
	 * Appends a passive draw item. drawMenu paints these in insertion order and before the items,
	 * so later entries draw on top.
	 */
	public final void addDrawItem(int type, Object item, int x, int y, int anchor) {
		this.drawItem[this.drawCount] = item;
		this.drawType[this.drawCount] = type;
		this.drawX[this.drawCount] = x;
		this.drawY[this.drawCount] = y;
		this.drawAnchor[this.drawCount] = anchor;
		this.drawCount++;
	}

	/**
	 * Ticks the busy flag, the letter-commit timer and the arrow nudges, then acts on
	 * pendingAction once tickReady allows it or reprocess forces it. It sets needsRedraw first and
	 * clears it again when nothing visible changed. Nested calls re-enter it with reprocess set.
	 */
	public final void processInput() {
		GameCanvas.needsRedraw = true;
		boolean changed = false;
		this.idleTicks++;
		// busy screens 45..50 step the flag through 4 frames, one step every 8 ticks.
		if (screenId >= 45 && screenId <= 50) {
			// animate the busy indicator
			if (this.idleTicks >= 8) {
				// Example: 8 ticks per step over 4 frames gives a full cycle every 32 ticks.
				this.idleTicks = 0;
				this.animFrame++;
				if (this.animFrame >= 4)
					this.animFrame = 0;
				changed = true;
			}
		} else if (this.idleTicks >= 10 && screenId == 26 && (this.focus == 0 ? this.enteredNameChars : this.enteredPasswordChars)[this.caretPos] != '\uffff' && this.iType[this.focus] == 10 && this.caretPos < 8) {
			// commit the pending letter after a pause
			this.caretPos++;
			// Only a filled slot at the caret is committed, and the caret stops at 8, the same
			// bound typeKey uses.
			this.letterIndex = 0;
			this.idleTicks = 0;
			changed = true;
		}
		// A timer that reaches 0 puts its arrow back, so a redraw is needed even without input.
		if (this.leftArrowTimer > 0) {
			this.leftArrowTimer--;
			if (this.leftArrowTimer <= 0)
				changed = true;
		}
		if (this.rightArrowTimer > 0) {
			this.rightArrowTimer--;
			if (this.rightArrowTimer <= 0)
				changed = true;
		}
		// Between ready ticks, only a reprocess request lets input through; otherwise the frame is
		// skipped and repaints only for animation.
		if (!tickReady()) {
			if (!this.reprocess) {
				if (!changed)
					GameCanvas.needsRedraw = false;
				return;
			}
			this.reprocess = false;
		}
		switch (this.pendingAction) {
		case -1:
			// Raw typing keys reach the focused field here; handleKey leaves pendingAction at -1
			// for 0, 1, 3, 7, 9, * and #. -7 is excluded because back handles deletion. typeKey
			// clears pendingKey, so each key types only once.
			if (this.focus >= 0 && this.iType[this.focus] == 10 && this.pendingKey != Integer.MIN_VALUE && this.pendingKey != -7) {
				typeKey(this.pendingKey, this.iParam[this.focus] == 70 ? this.enteredNameChars : this.enteredPasswordChars);
				return;
			}
			if (!changed) {
				GameCanvas.needsRedraw = false;
				return;
			}
			break;
		case 0:
			switch (this.actionCode) {
			// The first select on the intro releases its art and opens the main menu if a profile
			// was loaded, or the profile list otherwise; later presses do nothing.
			case 0:
				if (!this.canvas.introShown) {
					this.canvas.introShown = true;
					releaseIntroArt();
					if (Minigolf2.instance.profileLoaded) {
						openScreen(1, 0);
						break;
					}
					openScreen(25, 0);
				}
				break;
			// Main menu rows 5, 7, 8 and 9 push screens 4, 2, 11 and 5, and keep the focus to
			// return to.
			case 5:
				pushScreen(4, 0, this.focus);
				break;
			// Continue drops the menu art before the saved round loads.
			case 6:
				clearSprites();
				this.canvas.launchGame();
				break;
			case 7:
				pushScreen(2, 0, this.focus);
				break;
			case 8:
				pushScreen(11, 0, this.focus);
				break;
			case 9:
				pushScreen(5, 0, this.focus);
				break;
			case 10:
				GameCanvas.quit();
				break;
			// Sound toggle on the options screen: turning it on starts sound 0 and turning it off
			// stops playback. The setting is saved at once.
			case 15:
				GameCanvas.settings[0] = !GameCanvas.settings[0];
				if (GameCanvas.settings[0])
					GameCanvas.soundPlayer.playSound(0, true);
				else
					GameCanvas.soundPlayer.stopSound();
				this.canvas.saveSettings(false);
				GameCanvas.needsRedraw = true;
				break;
			// Opens the look editor from options, and returnScreen records 2 for action 60.
			case 16:
				this.returnScreen = screenId;
				pushScreen(14, 0, this.focus);
				break;
			case 17:
				pushScreen(25, 0, this.focus);
				break;
			// Deletion needs a registered profile, that is profileCount above 1; otherwise a
			// message explains why.
			case 18:
				if (this.canvas.profileCount > 1) {
					this.returnMode = 0;
					pushScreen(16, 0, this.focus);
					break;
				}
				pushScreen(82, 0, this.focus);
				break;
			// New profile from options, allowed up to 5 profiles including the guest. pendingKey
			// is cleared so that the select key does not type into the name field.
			case 19:
				this.returnScreen = screenId;
				this.returnMode = 2;
				if (this.canvas.profileCount < 5) {
					resetNameEntry();
					this.pendingKey = Integer.MIN_VALUE;
					pushScreen(26, 0, this.focus);
					break;
				}
				pushScreen(80, 1, this.focus);
				break;
			case 20:
				pushScreen(3, 0, this.focus);
				break;
			// The first tutorial request plays lesson 0 directly and marks the tutorial as seen;
			// later requests open the lesson list.
			case 21:
				if (GameCanvas.currentProfileData().tutorialSeen) {
					pushScreen(17, 0, this.focus);
					break;
				}
				GameCanvas.currentProfileData().tutorialSeen = true;
				GameCanvas.saveCurrentProfile();
				GameCanvas.gameMode = 4;
				this.canvas.startTutorial(0);
				break;
			// A saved round in mode 0, 2 or 3 (the main round or one of its bonus holes) must
			// first be confirmed away on screen 20 or 21, opened with focus 1.
			case 22:
				if (GameCanvas.currentProfileData().hasSaved && (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3)) {
					pushScreen(20, 1, this.focus);
					break;
				}
				pushScreen(6, 0, this.focus);
				break;
			case 23:
				if (GameCanvas.currentProfileData().hasSaved && (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 2 || GameCanvas.gameMode == 3)) {
					pushScreen(21, 1, this.focus);
					break;
				}
				pushScreen(7, 0, this.focus);
				break;
			// The lesson number is the focused row's index on the tutorial list.
			case 24:
				GameCanvas.gameMode = 4;
				this.canvas.startTutorial(this.focus);
				break;
			// Starts a course only if it is unlocked. The menu stack is saved under the profile's
			// slot so that endRound can restore the path.
			case 25:
				if (this.cursor <= GameCanvas.currentProfileData().unlockedCourse) {
					GameCanvas.currentProfileData().lastCourse = this.cursor;
					this.canvas.saveSettings(false);
					clearSprites();
					GameCanvas.gameMode = 0;
					GameCanvas.gameType = 0;
					this.canvas.startHole(this.cursor, 0, false);
					saveMenuStack(GameCanvas.profileSlots[GameCanvas.currentProfile]);
					GameCanvas.needsRedraw = false;
				}
				break;
			// Practice: the dial index becomes both the game type and the profile's default. The
			// course screen sets its own focus.
			case 30:
				GameCanvas.currentProfileData().practiceType = this.cursor;
				this.canvas.saveSettings(false);
				GameCanvas.gameMode = 1;
				GameCanvas.gameType = this.cursor;
				pushScreen(8, GameCanvas.currentProfileData().practiceCourse, this.focus);
				break;
			// When the toggle on screen 9 is 1, types 2..4 move up by 3; when it is 0, types 5..7
			// move back. Example: type 3 with cursor 1 becomes 6, and type 6 with cursor 0 becomes
			// 3.
			case 31:
				clearSprites();
				if (this.cursor == 1 && (GameCanvas.gameType == 2 || GameCanvas.gameType == 4 || GameCanvas.gameType == 3))
					GameCanvas.gameType += 3;
				if (this.cursor == 0 && (GameCanvas.gameType == 5 || GameCanvas.gameType == 7 || GameCanvas.gameType == 6))
					GameCanvas.gameType -= 3;
				this.canvas.startHole(GameCanvas.currentProfileData().practiceCourse, GameCanvas.currentProfileData().practiceHole, true);
				GameCanvas.needsRedraw = false;
				break;
			// Select on the course item acts like right: it moves to the next course, up to course
			// 5, resets the hole and rebuilds the screen.
			case 35:
				if (this.selectedCourse < 5) {
					this.rightArrowTimer = 5;
					GameCanvas.currentProfileData().practiceCourse++;
					GameCanvas.currentProfileData().practiceHole = 0;
					this.canvas.saveSettings(false);
					openScreen(8, 0);
				}
				break;
			// Select on the hole spinner acts like right. Holes go up to 8 on a course before the
			// unlocked one, and up to unlockedHole on the unlocked course itself.
			case 36:
				if (this.selectedCourse < GameCanvas.currentProfileData().unlockedCourse && this.cursor < 8 || this.selectedCourse == GameCanvas.currentProfileData().unlockedCourse && this.cursor < GameCanvas.currentProfileData().unlockedHole) {
					this.rightArrowTimer = 5;
					this.cursor++;
					GameCanvas.currentProfileData().practiceHole = this.cursor;
					this.canvas.saveSettings(false);
				}
				break;
			// Starts the practice hole; saving the menu stack lets the round end back on this
			// path.
			case 37:
				clearSprites();
				GameCanvas.currentProfileData().practiceCourse = this.selectedCourse;
				GameCanvas.currentProfileData().practiceHole = this.cursor;
				GameCanvas.saveCurrentProfile();
				this.canvas.startHole(this.selectedCourse, this.cursor, true);
				saveMenuStack(GameCanvas.profileSlots[GameCanvas.currentProfile]);
				GameCanvas.needsRedraw = false;
				break;
			case 38:
				GameCanvas.currentProfileData().practiceCourse = this.selectedCourse;
				GameCanvas.currentProfileData().practiceHole = this.cursor;
				GameCanvas.saveCurrentProfile();
				pushScreen(9, 0, this.focus);
				saveMenuStack(GameCanvas.profileSlots[GameCanvas.currentProfile]);
				break;
			// Pause menu actions: 40 resumes, 41 restarts, 42 flips sound without starting or
			// stopping playback, and 43 quits to the menu.
			case 40:
				GameCanvas.setScreen(0);
				break;
			case 41:
				this.canvas.restart();
				break;
			case 42:
				GameCanvas.settings[0] = !GameCanvas.settings[0];
				this.canvas.saveSettings(false);
				GameCanvas.needsRedraw = true;
				break;
			// Quitting to the menu marks the round as saved, except in tutorial mode 4, and
			// focuses Continue, item 1.
			case 43:
				GameCanvas.releaseResources();
				loadMenuArt();
				if (GameCanvas.gameMode != 4) {
					GameCanvas.currentProfileData().hasSaved = true;
					GameCanvas.saveCurrentProfile();
				}
				replaceScreen(1, GameCanvas.gameMode != 4 ? 1 : 0);
				break;
			// Course 0..5 chosen on the score course list; the next screen offers high scores or
			// rank.
			case 45:
			case 46:
			case 47:
			case 48:
			case 49:
			case 50:
				this.selectedCourse = this.actionCode - 45;
				pushScreen(15, 0, this.focus);
				break;
			case 51: {
				// continue after the hole result table
				if (GameCanvas.currentHole < 8) {
					// Holes run 0..8. After advancing, a bonus hole (9) follows if this is the
					// course's bonus point and the player is under par by at least its margin.
					// Example: par 20 over the holes played, 17 strokes and margin 3 give 3, which
					// qualifies.
					GameCanvas.currentHole++;
					boolean bonus = false;
					if (GameCanvas.currentHole == GameCanvas.bonusAfterHole[GameCanvas.currentCourse]) {
						int strokes = 0;
						Thrower golfer = GameCanvas.gameField.getCurrentPlayer();
						for (int i = 0; i < GameCanvas.currentHole; i++)
							strokes += golfer.stats[i];
						int par = 0;
						for (int i = 0; i < GameCanvas.currentHole; i++)
							par += GameCanvas.holePars[GameCanvas.currentCourse][i];
						if (par - strokes >= GameCanvas.bonusMargin[GameCanvas.currentCourse]) {
							bonus = true;
							GameCanvas.gameMode = 2;
							// Bonus game types are stored one higher than the game type used.
							GameCanvas.gameType = GameCanvas.bonusGameType[GameCanvas.currentCourse] - 1;
							this.canvas.startHole(GameCanvas.currentCourse, 9, false);
						}
					}
					if (!bonus)
						this.canvas.startHole(GameCanvas.currentCourse, GameCanvas.currentHole, false);
					GameCanvas.needsRedraw = false;
					break;
				}
				// Last hole: totals all 9 holes for the current player.
				boolean bonus = false;
				int strokes = 0;
				Thrower golfer = GameCanvas.gameField.getCurrentPlayer();
				for (int i = 0; i < 9; i++)
					strokes += golfer.stats[i];
				int par = 0;
				for (int i = 0; i < 9; i++)
					par += GameCanvas.holePars[GameCanvas.currentCourse][i];
				PlayerData profile = GameCanvas.currentProfileData();
				// Only finishing the frontier course at or under par unlocks the next course.
				// lastCourse wraps to 0 after the sixth course.
				if (profile.unlockedCourse == GameCanvas.currentCourse && strokes <= par) {
					// unlock the next course
					profile.unlockedCourse++;
					profile.lastCourse = profile.unlockedCourse;
					if (profile.lastCourse >= 6)
						profile.lastCourse = 0;
					profile.unlockedHole = 0;
					this.canvas.saveSettings(false);
					GameCanvas.saveCurrentProfile();
				}
				// A new best must be strictly lower here, or be the first one; it is then flagged
				// for upload.
				if (strokes <= par && (strokes < profile.bestScores[GameCanvas.currentCourse] || profile.bestScores[GameCanvas.currentCourse] == 0)) {
					profile.bestScores[GameCanvas.currentCourse] = strokes;
					profile.scorePending[GameCanvas.currentCourse] = true;
					GameCanvas.saveCurrentProfile();
				}
				// final bonus hole is hole 10 and needs the larger final bonus margin. Without it
				// the round ends through endRound.
				if (par - strokes >= GameCanvas.finalBonusMargin[GameCanvas.currentCourse]) {
					// A qualifying round jumps to hole 10 in mode 3, and endRound is skipped.
					bonus = true;
					GameCanvas.gameMode = 3;
					GameCanvas.gameType = GameCanvas.finalBonusGameType[GameCanvas.currentCourse] - 1;
					this.canvas.startHole(GameCanvas.currentCourse, 10, false);
				}
				if (!bonus)
					endRound();
				GameCanvas.needsRedraw = false;
				break;
			}
			// Select on a body or hand row acts like right: pendingAction becomes 5 and a nested
			// pass handles it. The code after the switch then resets pendingAction to -1.
			case 52:
			case 53:
				this.pendingAction = 5;
				this.reprocess = true;
				processInput();
				GameCanvas.needsRedraw = false;
				break;
			case 54:
				pushScreen(13, 0, this.focus);
				break;
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
				this.pendingAction = 5;
				this.reprocess = true;
				processInput();
				GameCanvas.needsRedraw = false;
				break;
			// Done in the look editor. From options, the body/hand entry is dropped and goBack
			// returns to options; otherwise, after a welcome, the main menu opens.
			case 60:
				GameCanvas.saveCurrentProfile();
				if (this.returnScreen == 2) {
					popScreen();
					goBack();
					break;
				}
				replaceScreen(1, 0);
				break;
			// New profile from the profile list. When the list is full, the guest becomes current
			// and the too-many screen offers deletion.
			case 62:
				this.returnScreen = screenId;
				this.returnMode = 1;
				if (this.canvas.profileCount < 5) {
					resetNameEntry();
					this.pendingKey = Integer.MIN_VALUE;
					pushScreen(26, 0, this.focus);
					break;
				}
				GameCanvas.currentProfile = 0;
				pushScreen(80, 1, this.focus);
				break;
			// Picks profile actionCode - 63, where 0 is the guest. A registered profile with any
			// pending best score uploads it first, and finishMode records where to land
			// afterwards: the main menu with an empty stack, back otherwise.
			case 63:
			case 64:
			case 65:
			case 66:
			case 67: {
				GameCanvas.currentProfile = this.actionCode - 63;
				this.canvas.saveSettings(false);
				this.returnMode = 0;
				boolean uploading = false;
				if (GameCanvas.currentProfile != 0) {
					PlayerData profile = GameCanvas.currentProfileData();
					for (int i = 0; i < 6; i++) {
						if (profile.scorePending[i]) {
							if (this.stackDepth == 0)
								this.finishMode = 1;
							else
								this.finishMode = 2;
							uploadNextScore();
							uploading = true;
							break;
						}
					}
				}
				// returnMode was just set to 0, so this runs whenever no upload started.
				if (!uploading && this.returnMode == 0) {
					if (this.stackDepth == 0) {
						replaceScreen(1, 0);
						break;
					}
					goBack();
				}
				break;
			}
			// Select on a field, which the 5 key maps to, types into it instead of acting.
			case 70:
			case 71:
				typeKey(this.pendingKey, this.iParam[this.focus] == 70 ? this.enteredNameChars : this.enteredPasswordChars);
				GameCanvas.needsRedraw = true;
				break;
			case 72:
				try {
					boolean unique = true;
					// Names are compared with registered profiles ignoring case. A new name tries
					// login first, and a -4 reply falls through to register.
					for (int i = 1; i < this.canvas.profileCount; i++) {
						if (GameCanvas.profiles[i].name.toUpperCase().equals(this.enteredName.toUpperCase())) {
							unique = false;
							break;
						}
					}
					if (unique) {
						pushScreen(46, 0, this.focus);
						this.scoreClient.login(this.enteredName, this.enteredPassword);
						break;
					}
					pushScreen(83, 0, this.focus);
					break;
				} catch (Exception e) {
					System.out.println(" Name Accept " + e);
					e.printStackTrace();
					break;
				}
			case 73:
				goBack();
				break;
			case 75:
				goBack();
				break;
			// Score requests open their busy screen first, so the reply replaces it.
			case 80:
				pushScreen(48, 0, this.focus);
				this.scoreClient.requestHighScores(this.selectedCourse);
				break;
			case 81:
				pushScreen(49, 0, this.focus);
				this.scoreClient.requestRank(this.selectedCourse, GameCanvas.currentProfileData().userId);
				break;
			case 90:
			case 91:
				goBack();
				break;
			// Discarding the saved round puts the new-game screen in place of the confirmation and
			// keeps the stack.
			case 95:
				GameCanvas.currentProfileData().hasSaved = false;
				GameCanvas.saveCurrentProfile();
				openScreen(6, 0);
				break;
			case 96:
				goBack();
				break;
			case 100:
				GameCanvas.currentProfileData().hasSaved = false;
				GameCanvas.saveCurrentProfile();
				openScreen(7, 0);
				break;
			case 101:
				goBack();
				break;
			case 105:
				GameCanvas.quit();
				break;
			case 110:
				openScreen(16, 0);
				break;
			case 111:
				goBack();
				break;
			// Delete-list rows map to profiles 1..4.
			case 115:
			case 116:
			case 117:
			case 118:
				this.selectedProfile = this.actionCode - 115 + 1;
				pushScreen(81, 1, this.focus);
				break;
			case 120:
				// delete the selected profile
				for (int i = this.selectedProfile; i < this.canvas.profileCount - 1; i++) {
					// Later profiles and their storage slots shift down one place; the freed last
					// entry gets slot -1 and a blank PlayerData. Example: with four profiles,
					// deleting profile 1 while profile 3 is current leaves three profiles, and
					// current becomes 2.
					GameCanvas.profiles[i] = GameCanvas.profiles[i + 1];
					GameCanvas.profileSlots[i] = GameCanvas.profileSlots[i + 1];
				}
				GameCanvas.profileSlots[this.canvas.profileCount - 1] = -1;
				GameCanvas.profiles[this.canvas.profileCount - 1] = new PlayerData();
				this.canvas.profileCount--;
				this.canvas.saveSettings(false);
				// Deleting the current profile falls back to the guest and the profile list.
				if (this.selectedProfile == GameCanvas.currentProfile) {
					GameCanvas.currentProfile = 0;
					this.canvas.saveSettings(false);
					replaceScreen(25, 0);
					break;
				}
				if (GameCanvas.currentProfile >= this.selectedProfile) {
					GameCanvas.currentProfile--;
					this.canvas.saveSettings(false);
				}
				// Deletion started from a full list during creation, so the name entry reopens in
				// place of the delete list.
				if (this.returnMode != 0) {
					popScreen();
					resetNameEntry();
					openScreen(26, 0);
					break;
				}
				// goBack reopens the delete list, rebuilt without the deleted profile; when none
				// is left, one more entry is popped to skip the list.
				if (this.canvas.profileCount > 1) {
					goBack();
					break;
				}
				popScreen();
				goBack();
				break;
			case 121:
				goBack();
				break;
			case 125:
				goBack();
				break;
			case 130:
				goBack();
				break;
			// After a welcome: from options, go back; otherwise the body/hand screen replaces the
			// stack, with returnScreen set so that action 60 later ends on the main menu.
			case 140:
				if (this.returnScreen == 2) {
					goBack();
					break;
				}
				this.returnScreen = screenId;
				replaceScreen(14, 0);
				break;
			case 141:
				if (this.returnScreen == 2) {
					goBack();
					break;
				}
				this.returnScreen = screenId;
				replaceScreen(14, 0);
				break;
			case 145:
				goBack();
				break;
			case 150:
				retryRequest();
				break;
			case 151:
				leaveRequest();
				break;
			// Guest upload offer: create a profile (returnMode 3) if there is room. openScreen
			// keeps the stack, so later pops still work.
			case 155:
				if (this.canvas.profileCount < 5) {
					this.returnMode = 3;
					resetNameEntry();
					openScreen(26, 0);
					break;
				}
				openScreen(80, 1);
				break;
			case 156:
				goBack();
				break;
			case 160:
				pushScreen(40, 0, this.focus);
				break;
			case 161:
				pushScreen(41, 0, this.focus);
				break;
			case 162:
				pushScreen(42, 0, this.focus);
				break;
			case 163:
				pushScreen(43, 0, this.focus);
				break;
			default:
				break;
			}
			// Every select ends with no pending action, nested passes included.
			this.pendingAction = -1;
			return;
		// Up. A focus of -1 means a screen without items, so nothing is redrawn.
		case 2:
			// up
			if (this.focus == -1) {
				GameCanvas.needsRedraw = false;
				return;
			}
			// Course-grid rows are 3 apart, so up moves one row and wraps. Example: cursor 1 gives
			// -2, which becomes 4.
			if (this.iType[this.focus] == 5) {
				this.cursor -= 3;
				if (this.cursor < 0) {
					this.cursor += 6;
					return;
				}
				break;
			}
			if (this.iType[this.focus] == 11) {
				if (this.cursor > 0) {
					this.cursor--;
					return;
				}
				break;
			}
			// handleKey maps the 2 key to up, but in a field it types instead of moving.
			if (this.iType[this.focus] == 10 && this.pendingKey == 50) {
				typeKey(this.pendingKey, this.iParam[this.focus] == 70 ? this.enteredNameChars : this.enteredPasswordChars);
				return;
			}
			// Score tables scroll instead of moving focus.
			if (this.iType[this.focus] != 19 && this.iType[this.focus] != 20) {
				if (this.focus > 0)
					this.focus--;
				else
					this.focus = this.itemCount - 1;
				// skip inactive items
				if (!this.iActive[this.focus]) {
					// Landing on an inactive item runs the same move again at once to step over
					// it.
					this.reprocess = true;
					processInput();
				}
				// Entering a field puts the caret at the end of its text with no pending letter.
				// The fields are items 0 and 1.
				if (this.iType[this.focus] == 10) {
					this.caretPos = (this.focus == 0 ? this.enteredName : this.enteredPassword).length();
					this.idleTicks = 0;
					this.letterIndex = 0;
				}
				if (this.iType[this.focus] == 9) {
					this.caretPos = this.enteredPassword.length();
					this.idleTicks = 0;
					this.letterIndex = 0;
					return;
				}
				break;
			}
			if (this.cursor > 0) {
				this.cursor--;
				return;
			}
			break;
		case 3:
			// down
			if (this.focus == -1) {
				GameCanvas.needsRedraw = false;
				return;
			}
			if (this.iType[this.focus] == 11) {
				// Scrolls while lines remain below the window. Example: height 208 and a 12 px
				// font give (208 - 30) / 14 = 12, so the cursor goes up to listSize - 12.
				if (this.cursor < this.listSize - (GameView.viewHeight - 30) / (GameCanvas.boldFont.getHeight() + 2)) {
					this.cursor++;
					return;
				}
				break;
			}
			// Down moves one row and wraps: cursor 4 gives 7, which becomes 1.
			if (this.iType[this.focus] == 5) {
				this.cursor += 3;
				if (this.cursor > 5) {
					this.cursor -= 6;
					return;
				}
				break;
			}
			if (this.iType[this.focus] == 10 && this.pendingKey == 56) {
				typeKey(this.pendingKey, this.iParam[this.focus] == 70 ? this.enteredNameChars : this.enteredPasswordChars);
				return;
			}
			if (this.iType[this.focus] != 19 && this.iType[this.focus] != 20) {
				if (this.focus < this.itemCount - 1)
					this.focus++;
				else
					this.focus = 0;
				// skip inactive items
				if (!this.iActive[this.focus]) {
					this.reprocess = true;
					processInput();
				}
				if (this.iType[this.focus] == 10) {
					this.caretPos = (this.focus == 0 ? this.enteredName : this.enteredPassword).length();
					this.idleTicks = 0;
					this.letterIndex = 0;
				}
				if (this.iType[this.focus] == 9) {
					this.caretPos = this.enteredPassword.length();
					this.idleTicks = 0;
					this.letterIndex = 0;
					return;
				}
				break;
			}
			// Ten ranking rows; with 5 visible, the first visible row goes up to 5.
			if (this.cursor < 10 - (GameView.viewHeight - 25 - 15) / 30) {
				this.cursor++;
				return;
			}
			break;
		case 4:
			// left
			if (this.focus == -1) {
				GameCanvas.needsRedraw = false;
				return;
			}
			// In a field the 4 key types instead of moving.
			if (this.iType[this.focus] == 10 && this.pendingKey == 52) {
				typeKey(this.pendingKey, this.iParam[this.focus] == 70 ? this.enteredNameChars : this.enteredPasswordChars);
				return;
			}
			switch (this.iType[this.focus]) {
			// On the sound toggle, left fires its action in the same way as select.
			case 1:
				this.pendingAction = 0;
				this.actionCode = this.iParam[this.focus];
				this.reprocess = true;
				processInput();
				return;
			case 2:
				if (this.cursor > 0) {
					this.leftArrowTimer = 5;
					this.cursor--;
					GameCanvas.currentProfileData().practiceHole = this.cursor;
					this.canvas.saveSettings(false);
				}
				break;
			// Left cycles the focused look property backwards and wraps to its highest value: 3
			// skin tones, 5 hair, 7 shirt, 5 trouser and 4 shoe colours. Body type and hand style
			// flip between 0 and 1.
			case 3: {
				PlayerData profile = GameCanvas.currentProfileData();
				switch (this.iParam[this.focus]) {
				case 52:
					profile.bodyType ^= 1;
					break;
				case 53:
					profile.handStyle ^= 1;
					this.iItem[this.focus] = GameCanvas.stringTable.getString(profile.handStyle == 0 ? 182 : 183);
					break;
				case 55:
					profile.skinTone--;
					if (profile.skinTone < 0)
						profile.skinTone = 2;
					break;
				case 56:
					profile.hairColor--;
					if (profile.hairColor < 0)
						profile.hairColor = 4;
					break;
				case 57:
					profile.shirtColor--;
					if (profile.shirtColor < 0)
						profile.shirtColor = 6;
					break;
				case 58:
					profile.trousersColor--;
					if (profile.trousersColor < 0)
						profile.trousersColor = 4;
					break;
				case 59:
					profile.shoeColor--;
					if (profile.shoeColor < 0)
						profile.shoeColor = 3;
					break;
				default:
					break;
				}
				this.leftArrowTimer = 5;
				break;
			}
			// The course grid moves one place in reading order and wraps from 0 to 5.
			case 5:
				if (this.cursor > 0) {
					this.cursor--;
					break;
				}
				this.cursor = 5;
				break;
			case 6:
				if (this.cursor > 0) {
					this.cursor--;
					break;
				}
				this.cursor = this.listSize - 1;
				break;
			// Previous practice course: the hole resets and screen 8 is rebuilt, so the lock
			// state, items and hole spinner follow the new course.
			case 7:
				if (this.selectedCourse > 0) {
					GameCanvas.currentProfileData().practiceCourse--;
					GameCanvas.currentProfileData().practiceHole = 0;
					this.canvas.saveSettings(false);
					this.leftArrowTimer = 5;
					openScreen(8, 0);
				}
				break;
			case 8:
				this.cursor ^= 1;
				break;
			// drawScrollText shows one line fewer than the window count, so this pages up by
			// exactly one window of body lines, clamped at 0.
			case 11:
				this.cursor -= (GameView.viewHeight - 30) / (GameCanvas.boldFont.getHeight() + 2) - 1;
				if (this.cursor < 0)
					this.cursor = 0;
				break;
			// Tables page by the visible row count, clamped at 0.
			case 19:
			case 20:
				this.cursor -= (GameView.viewHeight - 25 - 15) / 30;
				if (this.cursor < 0)
					this.cursor = 0;
				break;
			default:
				break;
			}
			return;
		case 5:
			// right
			if (this.focus == -1) {
				GameCanvas.needsRedraw = false;
				return;
			}
			// In a field the 6 key types instead of moving.
			if (this.iType[this.focus] == 10 && this.pendingKey == 54) {
				typeKey(this.pendingKey, this.iParam[this.focus] == 70 ? this.enteredNameChars : this.enteredPasswordChars);
				return;
			}
			switch (this.iType[this.focus]) {
			case 1:
				this.pendingAction = 0;
				this.actionCode = this.iParam[this.focus];
				this.reprocess = true;
				processInput();
				return;
			// Hole spinner right, with the same limit as action 36.
			case 2:
				if (this.selectedCourse < GameCanvas.currentProfileData().unlockedCourse && this.cursor < 8 || this.selectedCourse == GameCanvas.currentProfileData().unlockedCourse && this.cursor < GameCanvas.currentProfileData().unlockedHole) {
					this.rightArrowTimer = 5;
					this.cursor++;
					GameCanvas.currentProfileData().practiceHole = this.cursor;
					this.canvas.saveSettings(false);
					return;
				}
				break;
			case 3: {
				PlayerData profile = GameCanvas.currentProfileData();
				switch (this.iParam[this.focus]) {
				case 52:
					profile.bodyType ^= 1;
					break;
				case 53:
					profile.handStyle ^= 1;
					this.iItem[this.focus] = GameCanvas.stringTable.getString(profile.handStyle == 0 ? 182 : 183);
					break;
				case 55:
					profile.skinTone++;
					if (profile.skinTone >= 3)
						profile.skinTone = 0;
					break;
				case 56:
					profile.hairColor++;
					if (profile.hairColor >= 5)
						profile.hairColor = 0;
					break;
				case 57:
					profile.shirtColor++;
					if (profile.shirtColor >= 7)
						profile.shirtColor = 0;
					break;
				case 58:
					profile.trousersColor++;
					if (profile.trousersColor >= 5)
						profile.trousersColor = 0;
					break;
				case 59:
					profile.shoeColor++;
					if (profile.shoeColor >= 4)
						profile.shoeColor = 0;
					break;
				default:
					break;
				}
				this.rightArrowTimer = 5;
				return;
			}
			// The course grid wraps from 5 to 0.
			case 5:
				if (this.cursor < 5) {
					this.cursor++;
					return;
				}
				this.cursor = 0;
				return;
			case 6:
				if (this.cursor < this.listSize - 1) {
					this.cursor++;
					return;
				}
				this.cursor = 0;
				return;
			case 7:
				if (this.selectedCourse < 5) {
					GameCanvas.currentProfileData().practiceCourse++;
					GameCanvas.currentProfileData().practiceHole = 0;
					this.canvas.saveSettings(false);
					this.rightArrowTimer = 5;
					openScreen(8, 0);
					return;
				}
				break;
			case 8:
				this.cursor ^= 1;
				return;
			// Pages down by one window, clamped to the last full window.
			case 11:
				this.cursor += (GameView.viewHeight - 30) / (GameCanvas.boldFont.getHeight() + 2) - 1;
				if (this.cursor > this.listSize - (GameView.viewHeight - 30) / (GameCanvas.boldFont.getHeight() + 2)) {
					this.cursor = this.listSize - (GameView.viewHeight - 30) / (GameCanvas.boldFont.getHeight() + 2);
					return;
				}
				break;
			case 19:
			case 20:
				this.cursor += (GameView.viewHeight - 25 - 15) / 30;
				if (this.cursor > 10 - (GameView.viewHeight - 25 - 15) / 30)
					this.cursor = 10 - (GameView.viewHeight - 25 - 15) / 30;
				break;
			default:
				break;
			}
			break;
		case 10:
			// back
			if (screenId >= 45 && screenId <= 50) {
				// On a busy screen, back cancels the request and leaves it as if it had failed.
				this.scoreClient.cancel();
				leaveRequest();
				return;
			}
			// In a field with text, back deletes one letter through typeKey, using the back key
			// code still held in pendingKey; an empty field goes back instead.
			if (this.focus >= 0 && this.iType[this.focus] == 10) {
				if ((this.focus == 0 ? this.enteredName : this.enteredPassword).length() > 0) {
					// delete a letter
					this.pendingAction = -1;
					typeKey(this.pendingKey, this.iParam[this.focus] == 70 ? this.enteredNameChars : this.enteredPasswordChars);
					this.pendingKey = Integer.MIN_VALUE;
				} else {
					goBack();
					this.pendingAction = -1;
					this.pendingKey = Integer.MIN_VALUE;
				}
			} else {
				goBack();
				this.pendingAction = -1;
				this.pendingKey = Integer.MIN_VALUE;
			}
			this.pendingAction = -1;
			return;
		default:
			break;
		}
	}

	/**
	 * Ends a 9-hole round that had no final bonus: clears the saved round, releases game resources
	 * and reloads menu art. A score at or under par that ties or beats the best is recorded and
	 * flagged; a guest is then offered profile creation (85), and a registered player uploads.
	 * Otherwise the saved stack is restored and goBack reopens its top screen.
	 */
	public final void endRound() {
		PlayerData profile = GameCanvas.currentProfileData();
		profile.hasSaved = false;
		GameCanvas.saveCurrentProfile();
		int strokes = 0;
		Thrower golfer = GameCanvas.gameField.getFirstPlayer();
		for (int i = 0; i < 9; i++)
			strokes += golfer.stats[i];
		int par = 0;
		for (int i = 0; i < 9; i++)
			par += GameCanvas.holePars[GameCanvas.currentCourse][i];
		GameCanvas.releaseResources();
		loadMenuArt();
		// A score equal to the stored best also counts here.
		if (strokes <= par && (strokes <= profile.bestScores[GameCanvas.currentCourse] || profile.bestScores[GameCanvas.currentCourse] == 0)) {
			profile.bestScores[GameCanvas.currentCourse] = strokes;
			profile.scorePending[GameCanvas.currentCourse] = true;
			GameCanvas.saveCurrentProfile();
			// The stack is restored before the guest offer, so later goBack calls follow the saved
			// path.
			loadMenuStack(GameCanvas.profileSlots[GameCanvas.currentProfile]);
			if (GameCanvas.currentProfile == 0) {
				this.returnMode = 3;
				openScreen(85, 0);
				return;
			}
			uploadNextScore();
			return;
		}
		loadMenuStack(GameCanvas.profileSlots[GameCanvas.currentProfile]);
		goBack();
	}

	/**
	 * Uploads the first course still flagged as pending. onScoreSubmitted clears that flag and
	 * calls back here, so courses go one at a time. Once none remain, finishMode chooses between
	 * the main menu and going back; with 0, the rank for the course just played is fetched behind
	 * screen 49.
	 */
	public final void uploadNextScore() {
		PlayerData profile = GameCanvas.currentProfileData();
		for (int course = 0; course < 6; course++) {
			if (profile.scorePending[course]) {
				// medals in the low bits, score in the top byte
				long packed = 0L;
				// each of the 12 medals keeps two bits at position 2*i, giving 24 bits in all.
				// Example: medals[3] == 2 sets bit 7 (value 128).
				for (int i = 0; i < 12; i++)
					packed |= (long) ((profile.medals[i] & 3) << i * 2);
				// The best score is stored as 128 minus strokes in bits 24..31. Example: 30
				// strokes give 98 << 24, and with medals[0] at 1 and medals[3] at 2 the low bits
				// are 129.
				long score = packed | (128 - profile.bestScores[course] & 0xff) << 24;
				// selectedCourse tells onScoreSubmitted which flag to clear.
				this.selectedCourse = course;
				openScreen(47, 0);
				this.scoreClient.submitScore(profile.userId, score, this.selectedCourse);
				return;
			}
		}
		if (this.finishMode == 1) {
			this.finishMode = 0;
			replaceScreen(1, 0);
			return;
		}
		if (this.finishMode == 2) {
			this.finishMode = 0;
			goBack();
			return;
		}
		this.selectedCourse = GameCanvas.currentCourse;
		openScreen(49, 0);
		this.scoreClient.requestRank(this.selectedCourse, profile.userId);
	}

	/**
	 * Paints nothing while a redraw is pending or during game states 1 and 2. The pause and
	 * hole-result screens paint the live game view and cover it with a polygon filled through
	 * DirectUtils; other screens paint the background and base layers. reset() runs after success
	 * and after any exception.
	 */
	public final void paintAll(Graphics graphics) {
		if (super.redrawPending)
			return;
		try {
			if (GameCanvas.gameState == 1 || GameCanvas.gameState == 2)
				return;
			markDirty();
			if (screenId != 10 && screenId != 12) {
				GameScreen.paintBackground(graphics);
				super.paintAll(graphics);
			} else {
				GameCanvas.gameField.view.update();
				GameCanvas.gameField.view.paintAll(graphics);
				graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
				// darken the game view behind the menu
				DirectUtils.getDirectGraphics(graphics).fillPolygon(new int[] {0, GameView.viewWidth, GameView.viewWidth, 0}, 0, new int[] {0, 0, GameView.viewHeight, GameView.viewHeight}, 0, 4, 1862270976);
			}
			if (screenId == 10)
				drawPauseMenu(graphics);
			else if (screenId == 12)
				drawHoleResult(graphics);
			else
				drawMenu(graphics);
			reset();
			return;
		} catch (Exception e) {
			reset();
			return;
		}
	}

	public static final void drawBackground(Graphics graphics) {
		boolean loaded = false;
		try {
			if (backgroundImage == null) {
				backgroundImage = Image.createImage("/res/mg2_menu_bg.png");
				loaded = true;
			}
			// Tiles the 42 x 21 background over the screen, rounding up. Example: 176 x 208 gives
			// 5 columns and 10 rows.
			int columns = GameView.viewWidth / 42 + (GameView.viewWidth % 42 == 0 ? 0 : 1);
			int rows = GameView.viewHeight / 21 + (GameView.viewHeight % 21 == 0 ? 0 : 1);
			for (int x = 0; x < columns; x++)
				for (int y = 0; y < rows; y++)
					graphics.drawImage(backgroundImage, x * 42, y * 21, 0);
		} catch (Exception e) {
		}
		// release a temporarily loaded tile
		if (loaded) {
			// A tile loaded only for this call is released here, so memory stays held only when
			// loadMenuArt loaded it.
			backgroundImage = null;
			System.gc();
		}
	}

	/**
	 * Paints the static part of the screen into GameView's graphics once per openScreen, so
	 * per-frame painting only adds the lists. The pause and result screens skip it because
	 * paintAll draws the game behind them.
	 */
	public final void prepareBackground() {
		Graphics graphics = GameView.getGraphics();
		if (screenId != 10 && screenId != 12) {
			if (screenId == 0) {
				// sky gradient
				for (int y = 0; y < 180; y++) {
					// Green rises from 90 at the top to 229 at row 179, and blue from 180 to 249.
					graphics.setColor(0, 90 + y * 140 / 180, 180 + y * 70 / 180);
					graphics.drawLine(0, y, GameView.viewWidth, y);
				}
				graphics.setColor(45852);
				graphics.fillRect(0, GameView.viewHeight - 40, GameView.viewWidth, 40);
				return;
			}
			drawBackground(graphics);
			if (screenId == 60 || screenId == 61)
				requestRepaint(0);
		}
	}

	/**
	 * Paints the draw list first and the items on top. Every item type reads the shared cursor,
	 * focus and arrow timers, so only one widget per screen can use the cursor.
	 */
	public final void drawMenu(Graphics graphics) {
		for (int i = 0; i < this.drawCount; i++) {
			switch (this.drawType[i]) {
			case 12:
				GameCanvas.boldFont.drawColored(graphics, (String) this.drawItem[i], this.drawX[i], this.drawY[i], this.drawAnchor[i], 13036784);
				break;
			case 13:
				GameCanvas.boldFont.drawColored(graphics, (String) this.drawItem[i], this.drawX[i], this.drawY[i], this.drawAnchor[i], 13036784);
				break;
			case 14:
				GameCanvas.boldFont.drawColored(graphics, (String) this.drawItem[i], this.drawX[i], this.drawY[i], this.drawAnchor[i], 13036784);
				break;
			// Lines are 14 px apart. Example: a 3-line block with the 0x40 bit moves up 21 px.
			case 15: {
				String[] lines = (String[]) this.drawItem[i];
				int y = this.drawY[i];
				// baseline anchor centers the block vertically
				if ((this.drawAnchor[i] & 0x40) != 0)
					y -= lines.length * 14 >> 1;
				for (int line = 0; line < lines.length; line++)
					GameCanvas.boldFont.drawColored(graphics, lines[line], this.drawX[i], y + line * 14, 17, 13036784);
				break;
			}
			case 16:
				graphics.drawImage((Image) this.drawItem[i], this.drawX[i], this.drawY[i], this.drawAnchor[i]);
				break;
			case 17:
				this.flagSprite.draw(graphics, this.drawX[i], this.drawY[i], this.animFrame);
				break;
			// Player preview: a 40 x 60 gradient with an inner and an outer frame, and the current
			// profile's look drawn 10 px in and 5 px above, so look changes show at once.
			case 18: {
				int x = this.drawX[i];
				int y = this.drawY[i];
				for (int row = 0; row < 60; row++) {
					graphics.setColor(0 + 50 * row / 60, 120 + 110 * row / 60, 255 + 0 * row / 60);
					graphics.drawLine(x, y + row, x + 40, y + row);
				}
				graphics.setColor(16777215);
				graphics.drawRect(x, y, 40, 60);
				graphics.setColor(0);
				graphics.drawRect(x - 1, y - 1, 42, 62);
				PlayerData profile = GameCanvas.currentProfileData();
				Thrower.drawPlayer(graphics, x + 10, y - 5, profile.bodyType, profile.handStyle, profile.skinTone, profile.hairColor, profile.shirtColor, profile.trousersColor, profile.shoeColor);
				break;
			}
			// Reads focus as an item index, which is valid only on the entry screen that adds this
			// item.
			case 25:
				if (this.iType[this.focus] == 10 && (this.focus == 0 && this.enteredName.length() > 0 || this.focus == 1 && this.enteredPassword.length() > 0)) {
					GameCanvas.boldFont.drawColored(graphics, ((String[]) this.drawItem[i])[0], this.drawX[i], this.drawY[i], this.drawAnchor[i], 13036784);
					break;
				}
				GameCanvas.boldFont.drawColored(graphics, ((String[]) this.drawItem[i])[1], this.drawX[i], this.drawY[i], this.drawAnchor[i], 13036784);
				break;
			case 26: {
				// separator line
				int x = this.drawX[i];
				int y = this.drawY[i];
				// Tiles the 4 px separator image across the Integer width, starting at x.
				int end = ((Integer) this.drawItem[i]).intValue() + x;
				for (; x < end; x += 4)
					graphics.drawImage(this.separatorImage, x, y, 0);
				break;
			}
			default:
				break;
			}
		}
		for (int i = 0; i < this.itemCount; i++) {
			switch (this.iType[i]) {
			case 0:
				drawMenuItem(graphics, (String) this.iItem[i], i);
				break;
			case 1:
				drawMenuItem(graphics, (String) this.iItem[i] + (GameCanvas.settings[0] ? GameCanvas.stringTable.getString(237) : GameCanvas.stringTable.getString(238)), i);
				break;
			case 2: {
				if (i == this.focus) {
					// the highlight bar is widened by 4 px each side and rounded up to whole highlight
					// frames. Example: text width 45 with 8 px frames gives 27*2 = 54, which
					// becomes 7 tiles with caps at -36 and +28.
					int width = GameCanvas.boldFont.stringWidth((String) this.iItem[i] + (this.cursor + 1));
					int halfWidth = (width >> 1) + ((width & 1) == 0 ? 0 : 1) + 4;
					int tiles = (halfWidth << 1) / this.highlightSprite.frameWidth + ((halfWidth << 1) % this.highlightSprite.frameWidth == 0 ? 0 : 1);
					int offset = tiles * this.highlightSprite.frameWidth >> 1;
					for (int tile = 0; tile < tiles; tile++)
						this.highlightSprite.draw(graphics, this.iX[i] - offset + tile * this.highlightSprite.frameWidth, this.iY[i] - 2, 1);
					this.highlightSprite.draw(graphics, this.iX[i] - offset - this.highlightSprite.frameWidth, this.iY[i] - 2, 0);
					this.highlightSprite.draw(graphics, this.iX[i] + offset, this.iY[i] - 2, 2);
					graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
					GameCanvas.boldFont.drawColored(graphics, (String) this.iItem[i] + (this.cursor + 1), this.iX[i], this.iY[i], this.iAnchor[i], 16768512);
				} else {
					GameCanvas.boldFont.drawColored(graphics, (String) this.iItem[i] + (this.cursor + 1), this.iX[i], this.iY[i], this.iAnchor[i], 13036784);
				}
				// Arrow positions use the unpadded half width. The left arrow shows only past hole
				// 1, and the right arrow under the same rule as action 36; each is nudged 2 px
				// while its timer runs.
				int width = GameCanvas.boldFont.stringWidth((String) this.iItem[i] + (this.cursor + 1));
				int halfWidth = (width >> 1) + ((width & 1) == 0 ? 0 : 1);
				if (this.cursor > 0)
					this.spinnerSprite.draw(graphics, this.iX[i] - halfWidth - this.spinnerSprite.frameWidth - 2 - (i == this.focus && this.leftArrowTimer > 0 ? 2 : 0), this.iY[i] + 1, 0);
				if (this.selectedCourse < GameCanvas.currentProfileData().unlockedCourse && this.cursor < 8 || this.selectedCourse == GameCanvas.currentProfileData().unlockedCourse && this.cursor < GameCanvas.currentProfileData().unlockedHole)
					this.spinnerSprite.draw(graphics, this.iX[i] + halfWidth + 2 + 1 + (i == this.focus && this.rightArrowTimer > 0 ? 2 : 0), this.iY[i] + 1, 1);
				break;
			}
			case 3: {
				if (i == this.focus) {
					int width = GameCanvas.boldFont.stringWidth((String) this.iItem[i]);
					int halfWidth = (width >> 1) + ((width & 1) == 0 ? 0 : 1) + 4;
					int tiles = (halfWidth << 1) / this.highlightSprite.frameWidth + ((halfWidth << 1) % this.highlightSprite.frameWidth == 0 ? 0 : 1);
					int offset = tiles * this.highlightSprite.frameWidth >> 1;
					for (int tile = 0; tile < tiles; tile++)
						this.highlightSprite.draw(graphics, this.iX[i] - offset + tile * this.highlightSprite.frameWidth, this.iY[i] - 2, 1);
					this.highlightSprite.draw(graphics, this.iX[i] - offset - this.highlightSprite.frameWidth, this.iY[i] - 2, 0);
					this.highlightSprite.draw(graphics, this.iX[i] + offset, this.iY[i] - 2, 2);
					graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
					GameCanvas.boldFont.drawColored(graphics, (String) this.iItem[i], this.iX[i], this.iY[i], this.iAnchor[i], 16768512);
				} else {
					GameCanvas.boldFont.drawColored(graphics, (String) this.iItem[i], this.iX[i], this.iY[i], this.iAnchor[i], 13036784);
				}
				// Look rows always show both arrows, because their values wrap.
				int width = GameCanvas.boldFont.stringWidth((String) this.iItem[i]);
				int halfWidth = (width >> 1) + ((width & 1) == 0 ? 0 : 1);
				this.spinnerSprite.draw(graphics, this.iX[i] - halfWidth - this.spinnerSprite.frameWidth - 2 - (i == this.focus && this.leftArrowTimer > 0 ? 2 : 0), this.iY[i] + 1, 0);
				this.spinnerSprite.draw(graphics, this.iX[i] + halfWidth + 2 + 1 + (i == this.focus && this.rightArrowTimer > 0 ? 2 : 0), this.iY[i] + 1, 1);
				break;
			}
			case 5: {
				// course selector
				int x = this.iX[i];
				int y = this.iY[i];
				graphics.setColor(16777215);
				// Each case shades a band one icon height plus 4 px tall behind the selected icon,
				// in a course colour when that course is unlocked and in grey when it is locked.
				int height = this.iconSheet.frameHeight + 4;
				switch (this.cursor) {
				case 0:
					for (int row = 0; row < height; row++) {
						graphics.setColor(0 + 161 * row / height, 141 + 100 * row / height, 233 + 21 * row / height);
						graphics.drawLine(x + this.sliderX[0] - 2, y + this.sliderY[0] + row, x + this.sliderX[0] + this.iconSheet.frameWidth + 2, y + this.sliderY[0] + row);
					}
					break;
				case 1:
					for (int row = 0; row < height; row++) {
						if (GameCanvas.currentProfileData().unlockedCourse < 1)
							graphics.setColor(75 + 125 * row / height, 75 + 125 * row / height, 75 + 125 * row / height);
						else
							graphics.setColor(255 + 0 * row / height, 114 + 108 * row / height, 0 + 46 * row / height);
						graphics.drawLine(x + this.sliderX[1] - 2, y + this.sliderY[1] + row, x + this.sliderX[1] + this.iconSheet.frameWidth + 2, y + this.sliderY[1] + row);
					}
					break;
				case 2:
					for (int row = 0; row < height; row++) {
						if (GameCanvas.currentProfileData().unlockedCourse < 2)
							graphics.setColor(75 + 125 * row / height, 75 + 125 * row / height, 75 + 125 * row / height);
						else
							graphics.setColor(0 + 0 * row / height, 188 + -78 * row / height, 255 + -74 * row / height);
						graphics.drawLine(x + this.sliderX[2] - 2, y + this.sliderY[2] + row, x + this.sliderX[2] + this.iconSheet.frameWidth + 2, y + this.sliderY[2] + row);
					}
					break;
				case 3:
					for (int row = 0; row < height; row++) {
						if (GameCanvas.currentProfileData().unlockedCourse < 3)
							graphics.setColor(75 + 125 * row / height, 75 + 125 * row / height, 75 + 125 * row / height);
						else
							graphics.setColor(77 + 98 * row / height, 77 + 98 * row / height, 77 + 98 * row / height);
						graphics.drawLine(x + this.sliderX[3] - 2, y + this.sliderY[3] + row, x + this.sliderX[3] + this.iconSheet.frameWidth + 2, y + this.sliderY[3] + row);
					}
					break;
				case 4:
					for (int row = 0; row < height; row++) {
						if (GameCanvas.currentProfileData().unlockedCourse < 4)
							graphics.setColor(75 + 125 * row / height, 75 + 125 * row / height, 75 + 125 * row / height);
						else
							graphics.setColor(163 + 92 * row / height, 0 + 0 * row / height, 0 + 0 * row / height);
						graphics.drawLine(x + this.sliderX[4] - 2, y + this.sliderY[4] + row, x + this.sliderX[4] + this.iconSheet.frameWidth + 2, y + this.sliderY[4] + row);
					}
					break;
				case 5:
					for (int row = 0; row < height; row++) {
						if (GameCanvas.currentProfileData().unlockedCourse < 5)
							graphics.setColor(75 + 125 * row / height, 75 + 125 * row / height, 75 + 125 * row / height);
						else
							graphics.setColor(121 + 134 * row / height, 0 + 139 * row / height, 171 + 42 * row / height);
						graphics.drawLine(x + this.sliderX[5] - 2, y + this.sliderY[5] + row, x + this.sliderX[5] + this.iconSheet.frameWidth + 2, y + this.sliderY[5] + row);
					}
					break;
				default:
					break;
				}
				// The two frames are drawn around whichever icon the cursor selects, after its
				// shading.
				graphics.setColor(16777215);
				graphics.drawRect(x + this.sliderX[this.cursor] - 2, y + this.sliderY[this.cursor], this.iconSheet.frameWidth + 4, height);
				graphics.setColor(0);
				graphics.drawRect(x + this.sliderX[this.cursor] - 2 - 1, y + this.sliderY[this.cursor] - 1, this.iconSheet.frameWidth + 4 + 2, height + 2);
				for (int course = 0; course < 6; course++) {
					// Palette 1 marks unlocked icons, those with course index at most
					// unlockedCourse, and palette 0 marks locked ones.
					this.iconSheet.selectPalette(GameCanvas.currentProfileData().unlockedCourse > course - 1 ? 1 : 0);
					this.iconSheet.draw(graphics, x + this.sliderX[course], y + this.sliderY[course] + 2 - 1, course);
				}
				if (this.cursor <= GameCanvas.currentProfileData().unlockedCourse) {
					// medal rows
					int medalX = GameView.viewWidth - (6 * scoreDotSprite.frameWidth + 35) >> 1;
					// Twelve medals in two rows of six. Each row is centred by resetting medalX at
					// medal 6, and medals step by the frame width plus 7.
					int step = scoreDotSprite.frameWidth + 7;
					int frameBase = 1;
					for (int medal = 0; medal < 12; medal++) {
						if (medal == 6)
							medalX = GameView.viewWidth - (6 * scoreDotSprite.frameWidth + 35) >> 1;
						// frameBase is 1 for medal 0, 2 for medals 1..4 and 3 from medal 5 on; a
						// value of 2 uses frame medal + frameBase, and a value of 1 the frame
						// before it. Example: medal 3 gives frame 5 for value 2 and 4 for value 1,
						// and value 0 uses frame 0.
						if (medal == 1 || medal == 5)
							frameBase++;
						int frame;
						if (GameCanvas.currentProfileData().medals[medal] > 0)
							frame = medal + frameBase - (GameCanvas.currentProfileData().medals[medal] == 1 ? 1 : 0);
						else
							frame = 0;
						scoreDotSprite.draw(graphics, medalX, 150 + (scoreDotSprite.frameHeight + 6) * (medal / 6), frame);
						medalX += step;
					}
					break;
				}
				String[] lines = new String[2];
				lines[0] = GameCanvas.stringTable.getString(216);
				lines[1] = GameCanvas.stringTable.getString(217);
				// The locked message is placed 40 percent of the way into the space below the
				// grid.
				int gap = (GameView.viewHeight - y - 60 - 42) * 4 / 10;
				for (int line = 0; line < lines.length; line++)
					GameCanvas.boldFont.drawColored(graphics, lines[line], GameView.viewWidth >> 1, y + 70 + gap + line * 14, 17, 13036784);
				break;
			}
			case 6: {
				// game type dial
				int x = this.iX[i];
				int y = this.iY[i];
				// A highlight band goes behind the selected dial frame. The label (string 134 +
				// cursor) and the wrapped description (string 203 + cursor) follow below it.
				int height = this.dialSprite.frameHeight + 4;
				for (int row = 0; row < height; row++) {
					graphics.setColor(0 + 50 * row / height, 120 + 110 * row / height, 255 + 0 * row / height);
					graphics.drawLine(x + this.dialX[this.cursor] - 2, y + row, x + this.dialX[this.cursor] + this.dialSprite.frameWidth + 2, y + row);
				}
				graphics.setColor(16777215);
				graphics.drawRect(x + this.dialX[this.cursor] - 2, y, this.dialSprite.frameWidth + 4, this.dialSprite.frameHeight + 2);
				graphics.setColor(0);
				graphics.drawRect(x + this.dialX[this.cursor] - 2 - 1, y - 1, this.dialSprite.frameWidth + 4 + 2, this.dialSprite.frameHeight + 2 + 2);
				for (int frame = 0; frame < 5; frame++)
					this.dialSprite.draw(graphics, x + this.dialX[frame], y + 2, frame);
				GameCanvas.boldFont.drawColored(graphics, GameCanvas.stringTable.getString(134 + this.cursor), GameView.viewWidth >> 1, y + height + 10, 17, 13036784);
				String[] lines = GameCanvas.stringTable.getWrappedText(203 + this.cursor, GameCanvas.boldFont, GameView.viewWidth - 10);
				int textY = y + height + 10 + GameCanvas.boldFont.getHeight() + 6;
				for (int line = 0; line < lines.length; line++)
					GameCanvas.boldFont.drawColored(graphics, lines[line], GameView.viewWidth >> 1, textY + line * 14, 17, 13036784);
				break;
			}
			case 7: {
				// practice course selector
				int x = this.iX[i];
				int y = this.iY[i];
				int half = this.iconSheet.frameWidth >> 1;
				// Label string 100 + course, the same base that the score course list and the hole
				// result use.
				GameCanvas.boldFont.drawColored(graphics, GameCanvas.stringTable.getString(100 + this.selectedCourse), this.iX[i], y + 35, this.iAnchor[i], 13036784);
				if (this.focus == i) {
					int height = this.iconSheet.frameHeight + 4;
					for (int row = 0; row < height; row++) {
						// Unlocked courses use the same highlight colours as the course grid, and
						// locked courses use grey.
						if (this.selectedCourse > GameCanvas.currentProfileData().unlockedCourse) {
							graphics.setColor(75 + 125 * row / height, 75 + 125 * row / height, 75 + 125 * row / height);
						} else {
							switch (this.selectedCourse) {
							case 0:
								graphics.setColor(0 + 161 * row / height, 141 + 100 * row / height, 233 + 21 * row / height);
								break;
							case 1:
								graphics.setColor(255 + 0 * row / height, 114 + 108 * row / height, 0 + 46 * row / height);
								break;
							case 2:
								graphics.setColor(0 + 0 * row / height, 188 + -78 * row / height, 255 + -74 * row / height);
								break;
							case 3:
								graphics.setColor(77 + 98 * row / height, 77 + 98 * row / height, 77 + 98 * row / height);
								break;
							case 4:
								graphics.setColor(163 + 92 * row / height, 0 + 0 * row / height, 0 + 0 * row / height);
								break;
							case 5:
								graphics.setColor(121 + 134 * row / height, 0 + 139 * row / height, 171 + 42 * row / height);
								break;
							default:
								break;
							}
						}
						graphics.drawLine(x - half - 2, y + row, x - half + this.iconSheet.frameWidth + 2, y + row);
					}
					graphics.setColor(16777215);
					graphics.drawRect(x - half - 2, y, (half << 1) + 4, height);
					graphics.setColor(0);
					graphics.drawRect(x - half - 2 - 1, y - 1, (half << 1) + 4 + 2, height + 2);
				}
				this.iconSheet.selectPalette(this.selectedCourse <= GameCanvas.currentProfileData().unlockedCourse ? 1 : 0);
				this.iconSheet.draw(graphics, this.iX[i] - half, y + 2 - 1, this.selectedCourse);
				// Arrows appear only where another course exists within 0..5.
				if (this.selectedCourse > 0)
					this.spinnerSprite.draw(graphics, x - half - this.spinnerSprite.frameWidth - 2 - (i == this.focus && this.leftArrowTimer > 0 ? 2 : 0) - 4, y + 10 + 1, 0);
				if (this.selectedCourse < 5)
					this.spinnerSprite.draw(graphics, x + half + 2 + (i == this.focus && this.rightArrowTimer > 0 ? 2 : 0) + 5, y + 10 + 1, 1);
				break;
			}
			case 8: {
				// two-way toggle
				int x = this.iX[i];
				int y = this.iY[i];
				int height = this.toggleSprite.frameHeight + 4;
				for (int row = 0; row < height; row++) {
					graphics.setColor(0 + 50 * row / height, 120 + 110 * row / height, 255 + 0 * row / height);
					graphics.drawLine(x + this.toggleX[this.cursor] - 2, y + row, x + this.toggleX[this.cursor] + this.toggleSprite.frameWidth + 2, y + row);
				}
				graphics.setColor(16777215);
				graphics.drawRect(x + this.toggleX[this.cursor] - 2, y, this.toggleSprite.frameWidth + 4, this.toggleSprite.frameHeight + 2);
				graphics.setColor(0);
				graphics.drawRect(x + this.toggleX[this.cursor] - 2 - 1, y - 1, this.toggleSprite.frameWidth + 4 + 2, this.toggleSprite.frameHeight + 2 + 2);
				for (int frame = 0; frame < 2; frame++)
					this.toggleSprite.draw(graphics, x + this.toggleX[frame], y + 2 - 1, frame);
				// The caption, string 211 + cursor, sits below the toggle at the same offset as
				// the dial's description.
				int textY = y + height + 10 + GameCanvas.boldFont.getHeight() + 6;
				GameCanvas.boldFont.drawColored(graphics, GameCanvas.stringTable.getString(211 + this.cursor), GameView.viewWidth >> 1, textY, 17, 13036784);
				break;
			}
			case 9: {
				int x = this.iX[i];
				int y = this.iY[i];
				if (i == this.focus) {
					graphics.setColor(41472);
					graphics.fillRect(x, y, 95, 16);
					graphics.setColor(16768512);
					graphics.drawRect(x, y, 95, 16);
					graphics.setColor(0);
					graphics.fillRect(x + GameCanvas.boldFont.stringWidth(this.enteredPassword) + 3, y + 1, 1, 14);
				} else {
					graphics.setColor(30976);
					graphics.fillRect(x, y, 95, 16);
					graphics.setColor(42496);
					graphics.drawRect(x, y, 95, 16);
				}
				GameCanvas.boldFont.drawColored(graphics, this.enteredPassword, x + 2, y + 8, 68, 13036784);
				break;
			}
			case 10: {
				// text entry field
				int x = this.iX[i];
				int y = this.iY[i];
				char[] chars;
				// The item index, not iParam, picks the buffer, so the name field must be item 0.
				if (i == 0)
					chars = this.enteredNameChars;
				else
					chars = this.enteredPasswordChars;
				if (i == this.focus) {
					graphics.setColor(41472);
					graphics.fillRect(x, y, 95, 16);
					graphics.setColor(16768512);
					graphics.drawRect(x, y, 95, 16);
					// A letter still open for multi-tap is boxed over the last character;
					// otherwise a 1 px caret follows the text.
					if (chars[this.caretPos] != '\uffff' && (i == 0 ? this.enteredName : this.enteredPassword).length() > 0) {
						// highlight the letter still being chosen
						graphics.setColor(0);
						graphics.fillRect(x + GameCanvas.boldFont.stringWidth(i == 0 ? this.enteredName : this.enteredPassword) - GameCanvas.boldFont.charWidth((i == 0 ? this.enteredName : this.enteredPassword).charAt((i == 0 ? this.enteredName : this.enteredPassword).length() - 1)) + 1, y + 1, GameCanvas.boldFont.charWidth((i == 0 ? this.enteredName : this.enteredPassword).charAt((i == 0 ? this.enteredName : this.enteredPassword).length() - 1)) + 2, 14);
					} else {
						graphics.setColor(0);
						graphics.fillRect(x + GameCanvas.boldFont.stringWidth(i == 0 ? this.enteredName : this.enteredPassword) + 2, y + 1, 1, 14);
					}
				} else {
					graphics.setColor(30976);
					graphics.fillRect(x, y, 95, 16);
					graphics.setColor(42496);
					graphics.drawRect(x, y, 95, 16);
				}
				GameCanvas.boldFont.drawColored(graphics, i == 0 ? this.enteredName : this.enteredPassword, x + 2, y + 3, 20, 13036784);
				break;
			}
			case 11:
				drawScrollText(graphics, (String[]) this.iItem[i]);
				break;
			case 19:
			case 20: {
				// high score table
				int rows = (GameView.viewHeight - 25 - 15) / 30;
				// Only 10 rows exist, so taller screens stop there.
				if (rows > 10)
					rows = 10;
				for (int row = 0; row < rows; row++) {
					// The rank table (type 20) highlights the row whose name matches the current
					// profile's name, ignoring case.
					if (this.iType[i] == 20 && this.rankNames[row + this.cursor].toUpperCase().equals(GameCanvas.currentProfileData().name.toUpperCase())) {
						graphics.setColor(24832);
						graphics.fillRect(5, 25 + row * 30 + 2, GameView.viewWidth - 10, 28);
					}
					int y = 25 + row * 30 + 4;
					GameCanvas.boldFont.drawColored(graphics, String.valueOf(this.rankNumbers[row + this.cursor]), 5, y, 20, 16768512);
					GameCanvas.boldFont.drawColored(graphics, this.rankNames[row + this.cursor], 20, y, 20, 13036784);
					if (this.rankScores[row + this.cursor] > 0) {
						int packed = this.rankScores[row + this.cursor];
						// Strokes come back as 128 minus the top byte, which reverses
						// uploadNextScore's packing.
						GameCanvas.boldFont.drawColored(graphics, String.valueOf(128 - ((packed & ~0xffffff) >> 24)), GameView.viewWidth - 10, y, 24, 13036784);
						int medalX = 0;
						int frameBase = 1;
						for (int medal = 0; medal < 12; medal++) {
							// Medal bits as uploadNextScore packs them. Only earned medals are
							// drawn, three quarters of a frame apart.
							int value = packed >> 2 * medal & 3;
							if (medal == 1 || medal == 5)
								frameBase++;
							if (value > 0) {
								scoreDotSprite.draw(graphics, 15 + medalX, y + 10, medal + frameBase - (value == 1 ? 1 : 0));
								medalX += scoreDotSprite.frameWidth * 3 / 4;
							}
						}
					}
				}
				// scrollbar
				int barLength = rows * (GameView.viewHeight - 25 - 15) / 10;
				graphics.setColor(0);
				graphics.drawRect(GameView.viewWidth - 5, 25, 2, GameView.viewHeight - 15 - 25);
				// The bar's length and position scale to the 10-row list. Example: height 208 has
				// a 168 px track, 5 rows give an 84 px bar, and cursor 3 puts the bar at 25 + 50 =
				// 75.
				int barY = 25 + this.cursor * (GameView.viewHeight - 25 - 15) / 10;
				// The thumb image is drawn in clipped slices: a top cap, middle steps of 2 px and
				// a bottom cap.
				graphics.setClip(GameView.viewWidth - 5, barY, 3, 2);
				graphics.drawImage(this.scrollThumb, GameView.viewWidth - 5, barY, 0);
				for (int offset = 0; offset < barLength; offset += 2) {
					graphics.setClip(GameView.viewWidth - 5, barY + 2 + offset, 3, 3);
					graphics.drawImage(this.scrollThumb, GameView.viewWidth - 5, barY + offset, 0);
				}
				graphics.setClip(GameView.viewWidth - 5, barY + 2 + barLength, 3, 3);
				graphics.drawImage(this.scrollThumb, GameView.viewWidth - 5, barY + barLength - 2, 0);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * The pause screen holds only type 0 and 1 items, so only those types are drawn.
	 */
	private void drawPauseMenu(Graphics graphics) {
		for (int i = 0; i < this.itemCount; i++) {
			switch (this.iType[i]) {
			case 0:
				drawMenuItem(graphics, (String) this.iItem[i], i);
				break;
			case 1:
				drawMenuItem(graphics, (String) this.iItem[i] + (GameCanvas.settings[0] ? GameCanvas.stringTable.getString(237) : GameCanvas.stringTable.getString(238)), i);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the 170 x 69 score card centred on screen, with coordinates translated to its corner:
	 * the course icon, a title bar built from slices of the title image, and one 14 px column per
	 * hole cut from the table image. Holes up to currentHole show their strokes in a font chosen
	 * by comparison with par.
	 */
	private void drawHoleResult(Graphics graphics) {
		int innerWidth = 148 - this.iconSheet.frameWidth - 15 - 2;
		int boxX = GameView.viewWidth - 170 >> 1;
		int boxY = GameView.viewHeight - 69 >> 1;
		graphics.setColor(14606302);
		graphics.fillRect(boxX, boxY, 170, 69);
		graphics.setColor(0);
		graphics.drawRect(boxX, boxY, 169, 69);
		graphics.translate(boxX, boxY);
		this.iconSheet.selectPalette(1);
		this.iconSheet.draw(graphics, 170 - this.iconSheet.frameWidth - 15, 2, GameCanvas.currentCourse);
		// title bar
		graphics.setColor(12435133);
		graphics.drawLine(16, 8, 16 + innerWidth, 8);
		graphics.setColor(16777215);
		graphics.drawLine(16, 8 + this.resultTitleImage.getHeight() - 1, 16 + innerWidth, 8 + this.resultTitleImage.getHeight() - 1);
		// Clipping takes a 6 px cap from the title image for each end of the bar; the second draw
		// shifts the image so that a later slice shows at the right end.
		graphics.setClip(10, 8, 6, this.resultTitleImage.getHeight());
		graphics.drawImage(this.resultTitleImage, 10, 8, 0);
		graphics.setClip(16 + innerWidth, 8, 6, this.resultTitleImage.getHeight());
		graphics.drawImage(this.resultTitleImage, 10 + innerWidth - 1, 8, 0);
		graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		GameCanvas.boldFont.drawColored(graphics, GameCanvas.stringTable.getString(100 + GameCanvas.currentCourse), 16 + (innerWidth >> 1), 10, 17, 13036784);
		// score table
		graphics.setClip(2, 30, 18, 31);
		// Header column: the first 18 px of the table image.
		graphics.drawImage(this.resultTableImage, 2, 30, 0);
		for (int hole = 0; hole < 9; hole++) {
			// Each hole column reuses the image slice that starts 18 px in, shown at 20 + 14 *
			// hole. Example: hole 2 covers x 48..61.
			graphics.setClip(20 + hole * 14, 30, 14, 31);
			graphics.drawImage(this.resultTableImage, 2 + hole * 14, 30, 0);
			GameCanvas.digitFont0.drawAligned(graphics, String.valueOf(hole + 1), 20 + hole * 14 + 7 + 1, 33, 17);
			GameCanvas.digitFont3.drawAligned(graphics, String.valueOf(GameCanvas.holePars[GameCanvas.currentCourse][hole]), 20 + hole * 14 + 7 + 1, 43, 17);
			if (hole <= GameCanvas.currentHole) {
				int strokes = GameCanvas.gameField.getCurrentPlayer().stats[hole];
				// digitFont3 marks a stroke count equal to par, digitFont2 one under par and
				// digitFont1 one over par.
				if (strokes == GameCanvas.holePars[GameCanvas.currentCourse][hole])
					GameCanvas.digitFont3.drawAligned(graphics, String.valueOf(strokes), 20 + hole * 14 + 7 + 1, 53, 17);
				else if (strokes < GameCanvas.holePars[GameCanvas.currentCourse][hole])
					GameCanvas.digitFont2.drawAligned(graphics, String.valueOf(strokes), 20 + hole * 14 + 7 + 1, 53, 17);
				else
					GameCanvas.digitFont1.drawAligned(graphics, String.valueOf(strokes), 20 + hole * 14 + 7 + 1, 53, 17);
			}
		}
		// totals
		graphics.setClip(146, 30, 21, 31);
		// The totals column shows the table image slice that starts 32 px in.
		graphics.drawImage(this.resultTableImage, 114, 30, 0);
		int parTotal = 0;
		for (int hole = 0; hole < 9; hole++)
			parTotal += GameCanvas.holePars[GameCanvas.currentCourse][hole];
		GameCanvas.digitFont4.drawAligned(graphics, String.valueOf(parTotal), 157, 43, 17);
		int strokeTotal = 0;
		for (int hole = 0; hole <= GameCanvas.currentHole; hole++)
			strokeTotal += GameCanvas.gameField.getCurrentPlayer().stats[hole];
		// The stroke total covers holes 0..currentHole, while the par total covers all nine holes.
		GameCanvas.digitFont0.drawAligned(graphics, String.valueOf(strokeTotal), 157, 53, 17);
		// Undoing the translation and the clip before the footer keeps later painting in screen
		// coordinates.
		graphics.translate(-boxX, -boxY);
		graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		GameCanvas.boldFont.drawColored(graphics, GameCanvas.stringTable.getString(190), GameView.viewWidth >> 1, GameView.viewHeight - 5, 33, 13036784);
	}

	/**
	 * Draws a plain item: dimmed when inactive, and with a highlight bar and highlight colour when
	 * focused.
	 */
	private void drawMenuItem(Graphics graphics, String text, int index) {
		if (!this.iActive[index]) {
			GameCanvas.boldFont.drawColored(graphics, text, this.iX[index], this.iY[index], this.iAnchor[index], 1421056);
			return;
		}
		if (index == this.focus) {
			// highlight bar behind the focused item
			int halfWidth = GameCanvas.boldFont.stringWidth(text) >> 1;
			// The tiles cover the text width, rounded up to whole frames, with cap frames outside
			// them. Example: a 50 px text and 8 px frames give 7 tiles, offset 28, and caps at -36
			// and +28.
			int tiles = (halfWidth << 1) / this.highlightSprite.frameWidth + ((halfWidth << 1) % this.highlightSprite.frameWidth == 0 ? 0 : 1);
			int offset = tiles * this.highlightSprite.frameWidth >> 1;
			graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
			for (int tile = 0; tile < tiles; tile++)
				this.highlightSprite.draw(graphics, this.iX[index] - offset + tile * this.highlightSprite.frameWidth, this.iY[index] - 2, 1);
			this.highlightSprite.draw(graphics, this.iX[index] - offset - this.highlightSprite.frameWidth, this.iY[index] - 2, 0);
			this.highlightSprite.draw(graphics, this.iX[index] + offset, this.iY[index] - 2, 2);
			GameCanvas.boldFont.drawColored(graphics, text, this.iX[index], this.iY[index], this.iAnchor[index], 16768512);
			return;
		}
		GameCanvas.boldFont.drawColored(graphics, text, this.iX[index], this.iY[index], this.iAnchor[index], 13036784);
	}

	private void drawScrollText(Graphics graphics, String[] lines) {
		int lineHeight = GameCanvas.boldFont.getHeight() + 2;
		int textHeight = lineHeight * (lines.length - 1) + 30;
		int y;
		int index;
		int count;
		if (textHeight > GameView.viewHeight - 20) {
			// text does not fit, show a scrollbar
			y = 30;
			index = this.cursor + 1;
			count = (GameView.viewHeight - 30) / lineHeight;
			// Example: height 208, 14 px lines and 20 lines give a window of 12, that is 11 body
			// lines, and a bar of 11 * 158 / 19 = 91 px.
			int barLength = (count - 1) * (GameView.viewHeight - 30 - 20) / (lines.length - 1);
			graphics.setColor(0);
			graphics.drawRect(GameView.viewWidth - 5, 30, 2, GameView.viewHeight - 30 - 20);
			int barY = 30 + (index - 1) * (GameView.viewHeight - 30 - 20) / (lines.length - 1);
			graphics.setClip(GameView.viewWidth - 5, barY, 3, 3);
			graphics.drawImage(this.scrollThumb, GameView.viewWidth - 5, barY, 0);
			for (int offset = 0; offset < barLength - 4; offset += 2) {
				graphics.setClip(GameView.viewWidth - 5, barY + 2 + offset, 3, 2);
				graphics.drawImage(this.scrollThumb, GameView.viewWidth - 5, barY + offset, 0);
			}
			graphics.setClip(GameView.viewWidth - 5, barY + barLength - 2, 3, 4);
			graphics.drawImage(this.scrollThumb, GameView.viewWidth - 5, barY + barLength - 4, 0);
		} else {
			index = 1;
			// Shift binds after subtraction: this is (height - 20 - textHeight) / 2 + 30.
			y = (GameView.viewHeight - 20 - textHeight >> 1) + 30;
			count = lines.length;
		}
		graphics.setClip(0, 0, GameView.viewWidth, GameView.viewHeight);
		// first line is the title
		GameCanvas.boldFont.drawColored(graphics, lines[0], GameView.viewWidth >> 1, 8, 17, 13036784);
		for (int line = 1; line < count; line++) {
			GameCanvas.boldFont.drawColored(graphics, lines[index], GameView.viewWidth >> 1, y, 17, 13036784);
			y += lineHeight;
			index++;
		}
	}

	public final void update() {
		if (GameCanvas.gameState != 1 && GameCanvas.gameState != 2)
			return;
	}

	/**
	 * Turns a key press into pendingAction and actionCode for processInput. Game actions are
	 * checked first (UP, LEFT, RIGHT, DOWN and FIRE as Canvas defines them), then raw key codes.
	 * The method returns false only for keys that neither path knows, and pendingKey keeps the
	 * code for text entry either way.
	 */
	public final boolean handleKey(int keyCode) {
		boolean handled = true;
		this.pendingKey = keyCode;
		switch (canvas.getGameAction(keyCode)) {
		case 1:
			this.pendingAction = 2;
			break;
		case 2:
			this.pendingAction = 4;
			break;
		case 5:
			this.pendingAction = 5;
			break;
		case 6:
			this.pendingAction = 3;
			break;
		// Select uses the focused item's code, or defaultAction when nothing is focusable.
		case 8:
			this.pendingAction = 0;
			if (this.focus >= 0) {
				this.actionCode = this.iParam[this.focus];
				break;
			}
			this.actionCode = this.defaultAction;
			break;
		default:
			switch (keyCode) {
			// Key codes -7 and -8 act as back.
			case -8:
			case -7:
				this.pendingAction = 10;
				break;
			case -6:
				this.pendingAction = 0;
				if (this.focus >= 0) {
					this.actionCode = this.iParam[this.focus];
					break;
				}
				this.actionCode = this.defaultAction;
				break;
			// The #, *, 0, 1, 3, 7 and 9 keys carry no navigation and reach typeKey through
			// pendingAction -1.
			case 35:
			case 42:
			case 48:
			case 49:
			case 51:
			case 55:
			case 57:
				this.pendingAction = -1;
				break;
			// The 2, 4, 6 and 8 keys double as arrows and 5 as select; processInput turns them
			// back into typing when a field has focus.
			case 50:
				this.pendingAction = 2;
				break;
			case 52:
				this.pendingAction = 4;
				break;
			case 53:
				this.pendingAction = 0;
				if (this.focus >= 0) {
					this.actionCode = this.iParam[this.focus];
					break;
				}
				this.actionCode = this.defaultAction;
				break;
			case 54:
				this.pendingAction = 5;
				break;
			case 56:
				this.pendingAction = 3;
				break;
			default:
				handled = false;
				break;
			}
			break;
		}
		return handled;
	}

	/**
	 * Multi-tap text entry into chars at caretPos, followed by a rebuild of the focused field's
	 * string and the accept button's flag. A digit cycles the letter at the caret, or first moves
	 * on when a different key follows a filled slot. # toggles case, and back clears the slot,
	 * stepping back from an empty one.
	 */
	public final void typeKey(int keyCode, char[] chars) {
		if (keyCode >= 48 && keyCode <= 57 && this.caretPos < 8) {
			// multi-tap letter entry
			int digit = keyCode - 48;
			// Example: '2' at an empty caret 0 gives 'a', and '2' again gives 'b'; '3' then keeps
			// 'b', moves to caret 1 and gives 'd'.
			if (this.lastKey != keyCode && chars[this.caretPos] != '\uffff') {
				this.letterIndex = 0;
				this.caretPos++;
				// At caret 8 the key is dropped, so at most 8 characters are kept.
				if (this.caretPos == 8) {
					this.pendingKey = 0;
					return;
				}
			}
			int first = 0;
			for (int i = 0; i < digit; i++)
				first += this.keyLetterCounts[i];
			int letter = first + this.letterIndex;
			if (this.uppercase)
				chars[this.caretPos] = Character.toUpperCase(this.keyLetters[letter]);
			else
				chars[this.caretPos] = this.keyLetters[letter];
			this.letterIndex++;
			// Wraps, so the fifth press of 2 returns to 'a'.
			if (this.letterIndex >= this.keyLetterCounts[digit])
				this.letterIndex = 0;
			this.idleTicks = 0;
			this.lastKey = keyCode;
		} else if (keyCode == 35) {
			this.uppercase = !this.uppercase;
		} else if (keyCode == -8 || keyCode == -7) {
			// Example: "ab" with 'b' pending at caret 1 clears 'b' in place; the next back finds
			// slot 1 empty, steps to 0 and clears 'a'.
			if (this.caretPos > 0 && chars[this.caretPos] == '\uffff')
				this.caretPos--;
			chars[this.caretPos] = '\uffff';
			this.letterIndex = 0;
		}
		// The string includes the caret slot only when it holds a letter. focus picks the string
		// while the caller picks chars, so both must refer to the same field.
		if (this.focus == 0) {
			if (chars[this.caretPos] == '\uffff') {
				if (this.caretPos > 0)
					this.enteredName = new String(chars, 0, this.caretPos);
				else
					this.enteredName = "";
			} else {
				this.enteredName = new String(chars, 0, this.caretPos + 1);
			}
		} else if (chars[this.caretPos] == '\uffff') {
			if (this.caretPos > 0)
				this.enteredPassword = new String(chars, 0, this.caretPos);
			else
				this.enteredPassword = "";
		} else {
			this.enteredPassword = new String(chars, 0, this.caretPos + 1);
		}
		// Accept is item 2 on the entry screen.
		this.iActive[2] = this.enteredName.length() > 0 && this.enteredPassword.length() > 0;
		this.pendingKey = Integer.MIN_VALUE;
	}

	/**
	 * Must run before the entry screen opens: it sets both strings to empty and every slot to the
	 * empty marker.
	 */
	public final void resetNameEntry() {
		this.enteredName = "";
		this.enteredPassword = "";
		for (int i = 0; i < 11; i++) {
			this.enteredNameChars[i] = '\uffff';
			this.enteredPasswordChars[i] = '\uffff';
		}
		this.caretPos = 0;
		this.letterIndex = 0;
	}

	public final void retryRequest() {
		// action says which request failed, and the same request is sent again behind its
		// busy screen.
		switch (this.scoreClient.action) {
		// Retries by scoreClient.action: 1 register, 2 login, 3 high scores, 4 upload, 5 rank and
		// 6 progress. An upload restarts from the first pending course through uploadNextScore.
		case 1:
			openScreen(45, 0);
			this.scoreClient.register(this.enteredName, this.enteredPassword);
			return;
		case 2:
			openScreen(46, 0);
			this.scoreClient.login(this.enteredName, this.enteredPassword);
			return;
		case 3:
			openScreen(48, 0);
			this.scoreClient.requestHighScores(this.selectedCourse);
			return;
		case 4:
			uploadNextScore();
			return;
		case 5:
			openScreen(49, 0);
			this.scoreClient.requestRank(this.selectedCourse, GameCanvas.currentProfileData().userId);
			return;
		case 6:
			openScreen(50, 0);
			this.scoreClient.requestProgress(GameCanvas.currentProfileData().userId, this.selectedCourse);
			break;
		default:
			break;
		}
	}

	public final void leaveRequest() {
		// Reloads the menu art, then picks the destination by the kind of request that was left.
		loadMenuArt();
		// action 6 (progress) goes to the main menu. A failed upload follows finishMode as
		// uploadNextScore does, and otherwise restores the saved menu path.
		if (this.scoreClient.action == 6) {
			replaceScreen(1, 0);
			return;
		}
		// A failed upload with finishMode 0 restores the saved menu path, as endRound does.
		if (this.scoreClient.action == 4) {
			if (this.finishMode == 1) {
				this.finishMode = 0;
				replaceScreen(1, 0);
				return;
			}
			if (this.finishMode == 2) {
				this.finishMode = 0;
				goBack();
				return;
			}
			loadMenuStack(GameCanvas.profileSlots[GameCanvas.currentProfile]);
			goBack();
			return;
		}
		goBack();
	}

	private void addProfile(String name, String password, int userId) {
		// find a free storage slot
		int slot = 0;
		// Stores a new profile at index profileCount, in the lowest storage slot that no existing
		// profile uses, and makes it current. Example: with slots 0 and 2 in use, slot 1 is
		// chosen.
		boolean free = false;
		while (!free) {
			free = true;
			for (int i = 0; i < this.canvas.profileCount; i++) {
				if (GameCanvas.profileSlots[i] == slot) {
					slot++;
					free = false;
					break;
				}
			}
		}
		GameCanvas.currentProfile = this.canvas.profileCount;
		GameCanvas.profiles[GameCanvas.currentProfile].setProfile(name, password, userId);
		GameCanvas.profileSlots[GameCanvas.currentProfile] = slot;
		// For returnMode 2 or 3, the guest's progress moves to the new profile, and the guest is
		// reset and saved.
		if (this.returnMode == 3 || this.returnMode == 2) {
			// move the guest progress to the new profile
			GameCanvas.profiles[GameCanvas.currentProfile].copyFrom(GameCanvas.profiles[0]);
			GameCanvas.profiles[0].resetProgress();
			GameCanvas.profiles[0].saveToStore(GameCanvas.profileSlots[0]);
		}
		// The profile is saved before profileCount grows, and the settings are saved after it.
		GameCanvas.saveCurrentProfile();
		this.canvas.profileCount++;
		this.canvas.saveSettings(false);
	}

	/**
	 * Register reply; a result of 0 or more is the new user id. returnMode 3 goes on to upload, 2
	 * opens the welcome over the kept stack, and other modes replace the stack with it. -3 retries
	 * as a login with the same name and password; other failures open the error screen.
	 */
	public final void onRegister(int result, String name, String password) {
		if (ScoreTask.cancelled)
			return;
		if (result >= 0) {
			addProfile(name, password, result);
			if (this.returnMode == 3) {
				uploadNextScore();
				return;
			}
			if (this.returnMode == 2) {
				openScreen(55, 0);
				return;
			}
			replaceScreen(55, 0);
			return;
		}
		if (result == -3) {
			if (ScoreTask.cancelled)
				return;
			openScreen(46, 0);
			this.scoreClient.login(name, password);
			return;
		}
		if (ScoreTask.cancelled)
			return;
		openScreen(51, 0);
	}

	/**
	 * Login reply: a user id of 0 or more adds the profile and starts fetching progress from
	 * course 0. -4 registers the entered name instead, -5 shows the login failure screen and other
	 * results show the error screen. Replies that arrive after a cancel are ignored.
	 */
	public final void onLogin(int result, String name, String password) {
		try {
			if (ScoreTask.cancelled)
				return;
			if (result >= 0) {
				addProfile(name, password, result);
				this.selectedCourse = 0;
				openScreen(50, 0);
				this.scoreClient.requestProgress(GameCanvas.currentProfileData().userId, this.selectedCourse);
				return;
			}
			if (result == -4) {
				openScreen(45, 0);
				this.scoreClient.register(this.enteredName, this.enteredPassword);
				return;
			}
			if (result != -5) {
				openScreen(51, 0);
				return;
			}
			if (!ScoreTask.cancelled) {
				openScreen(52, 0);
				return;
			}
			return;
		} catch (Exception e) {
			System.out.println(" Ex in login" + e);
			e.printStackTrace();
			return;
		}
	}

	public final void onProgress(int result, int packed) {
		if (ScoreTask.cancelled)
			return;
		// progress is fetched one course at a time, selectedCourse 0..5. Each reply merges the best score
		// and medals and unlocks up to the next course.
		if (result == 0) {
			// A positive packed value carries the best score and medals as uploadNextScore packs
			// them. Example: top byte 98 gives best 30, which is kept only if it is lower than the
			// stored best or none was stored. The reply replaces all 12 medals.
			if (packed > 0) {
				int best = 128 - ((packed & ~0xffffff) >> 24);
				if (GameCanvas.currentProfileData().bestScores[this.selectedCourse] > best || GameCanvas.currentProfileData().bestScores[this.selectedCourse] == 0)
					GameCanvas.currentProfileData().bestScores[this.selectedCourse] = best;
				for (int i = 0; i < 12; i++)
					GameCanvas.currentProfileData().medals[i] = packed >> 2 * i & 3;
			}
			this.selectedCourse++;
			// Each reply also unlocks up to the next course and resets unlockedHole when the
			// unlock rises.
			if (GameCanvas.currentProfileData().unlockedCourse < this.selectedCourse) {
				GameCanvas.currentProfileData().unlockedCourse = this.selectedCourse;
				GameCanvas.currentProfileData().unlockedHole = 0;
			}
			GameCanvas.saveCurrentProfile();
			// After course 5 the chain ends as register does: it uploads a guest's score or opens
			// welcome screen 56.
			if (this.selectedCourse >= 6) {
				if (this.returnMode == 3) {
					uploadNextScore();
					return;
				}
				if (this.returnMode == 2) {
					openScreen(56, 0);
					return;
				}
				replaceScreen(56, 0);
				return;
			}
			openScreen(50, 0);
			this.scoreClient.requestProgress(GameCanvas.currentProfileData().userId, this.selectedCourse);
			return;
		}
		// A -8 reply ends the chain early in the same way.
		if (result == -8) {
			if (this.returnMode == 3) {
				uploadNextScore();
				return;
			}
			if (this.returnMode == 2) {
				openScreen(56, 0);
				return;
			}
			replaceScreen(56, 0);
			return;
		}
		openScreen(51, 0);
	}

	/**
	 * Upload reply: success clears the flag for selectedCourse and saves before moving to the next
	 * pending course. Failure opens the error screen, where retry resumes the chain.
	 */
	public final void onScoreSubmitted(int result) {
		if (ScoreTask.cancelled)
			return;
		if (result >= 0) {
			PlayerData profile = GameCanvas.currentProfileData();
			profile.scorePending[this.selectedCourse] = false;
			GameCanvas.saveCurrentProfile();
			uploadNextScore();
			return;
		}
		openScreen(51, 0);
	}

	/**
	 * High-score reply: blanks all 10 rows first, so that fewer entries leave "EMPTY" rows with
	 * score -1, then copies up to 10 entries and opens table 35.
	 */
	public final void showRankings(int result, LabelledValue[] entries) {
		if (ScoreTask.cancelled)
			return;
		if (result == 0) {
			for (int i = 0; i < 10; i++) {
				this.rankNames[i] = "EMPTY";
				this.rankScores[i] = -1;
				this.rankNumbers[i] = i + 1;
			}
			int count = Math.min(entries.length, 10);
			for (int i = 0; i < count; i++) {
				this.rankNumbers[i] = i + 1;
				this.rankNames[i] = entries[i].label;
				this.rankScores[i] = entries[i].value;
			}
			openScreen(35, 0);
			return;
		}
		openScreen(51, 0);
	}

	/**
	 * Rank reply: rows are numbered from offset + 1. The player's own row, found by name ignoring
	 * case, is scrolled towards the middle; a -8 reply shows the no-rank screen.
	 */
	public final void onRankScores(int result, LabelledValue[] entries, int offset) {
		if (ScoreTask.cancelled)
			return;
		if (result == 0) {
			for (int i = 0; i < 10; i++) {
				this.rankNames[i] = "EMPTY";
				this.rankScores[i] = -1;
				this.rankNumbers[i] = i + 1 + offset;
			}
			int count = Math.min(entries.length, 10);
			int own = 0;
			for (int i = 0; i < count; i++) {
				this.rankNumbers[i] = i + 1 + offset;
				this.rankNames[i] = entries[i].label;
				if (this.rankNames[i].toUpperCase().equals(GameCanvas.currentProfileData().name.toUpperCase()))
					own = i;
				this.rankScores[i] = entries[i].value;
			}
			// After a guest's upload, returnMode is cleared and the name entry's stack entry,
			// pushed with the login screen, is dropped so that back does not return to it.
			if (this.returnMode == 3) {
				this.returnMode = 0;
				popScreen();
			}
			// scroll so the player's own entry is centered
			int rows = (GameView.viewHeight - 25 - 15) / 30;
			// Example: with 5 visible rows, own row 7 gives 5, which fits under 10 - 5 = 5; own
			// row 1 gives -1, which is clamped to 0.
			this.cursor = own - rows / 2;
			if (this.cursor < 0)
				this.cursor = 0;
			if (this.cursor > 10 - rows)
				this.cursor = 10 - rows;
			openScreen(36, 0);
			return;
		}
		if (result == -8) {
			openScreen(84, 0);
			return;
		}
		openScreen(51, 0);
	}

	/**
	 * Saves the screen stack in record store "MenuStack" + slot, one store per profile slot, as a
	 * depth byte followed by a screen byte and a focus byte per entry.
	 */
	public final void saveMenuStack(int slot) {
		RecordStore store = null;
		byte[] data = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(this.stackDepth);
			for (int i = 0; i < this.stackDepth; i++) {
				out.writeByte(this.stackScreens[i]);
				out.writeByte(this.stackArgs[i]);
			}
			data = bytes.toByteArray();
			store = RecordStore.openRecordStore("MenuStack" + slot, true);
			// Record 1 is the first id a record store assigns. On the first save setRecord fails,
			// and addRecord in the handler then creates record 1.
			store.setRecord(1, data, 0, data.length);
		} catch (Exception e) {
			// first save, record does not exist yet
			try {
				store.addRecord(data, 0, data.length);
			} catch (Exception e2) {
			}
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Restores the stack that saveMenuStack wrote and makes its top entry the current screen id,
	 * so that a following goBack reopens it. A missing store or record throws and is ignored,
	 * leaving the stack as it was.
	 */
	public final void loadMenuStack(int slot) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("MenuStack" + slot, false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			this.stackDepth = in.readByte();
			for (int i = 0; i < this.stackDepth; i++) {
				this.stackScreens[i] = in.readByte();
				this.stackArgs[i] = in.readByte();
			}
			screenId = this.stackScreens[this.stackDepth - 1];
		} catch (Exception e) {
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
		System.gc();
	}
}
