/*
 * Runs a fish-tank game on a canvas, driven by its own thread. A 50 ms loop calls updateInput,
 * then updateWorld, then repaint and serviceRepaints. Screens are chosen by nested state bytes:
 * gameState picks logo, menu, tank, mini game, loading bar or music prompt, and menuState,
 * tankState and subState pick pages inside those. A state change is requested by writing a next or
 * pending value; the matching update step swaps it in and calls a leave hook before the swap and
 * an enter hook after it. Fish, food, decoration, bowl and bubble objects live in fixed arrays
 * built once, and a present flag marks each used slot. Saving and loading copy those pools through
 * static backup arrays into one record of a record store.
 */
package weltadex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that run becomes the game loop on the thread that startThread creates.
 */
public class FishTankCanvas extends Canvas implements Runnable {
   private Thread thread;
   /**
    * Wrapped lines produced by showTip; drawPopup, drawTitleScreen and drawDetailPanel draw from
    * it, and several leave hooks empty it so the next page starts blank.
    */
   private Vector messageLines = new Vector();
   Vector messages = new Vector();
   int spareCounter;
   /**
    * Phase of the water change run by updateInteraction: 1 lowers the pump, 2 drains, 3 refills, 4
    * raises it, 5 ends. drawFishPair also passes it to the fish and increments it.
    */
   int effectTick;
   int frameSet;
   /**
    * The switches in this class compare gameState with raw numbers, not these constants: 0 first
    * logo, 1 menu, 2 tank, 3 mini game, 4 loading bar, 5 music prompt, 6 second logo, and -1 ends
    * the loop and quits.
    */
   final byte STATE_LOGO = 0;
   final byte STATE_MENU = 1;
   final byte STATE_PLAY = 2;
   final byte STATE_HELP = 3;
   final byte STATE_ABOUT = 4;
   final byte STATE_SAVE = 5;
   final byte STATE_QUIT = 6;
   final byte STATE_RESUME = 7;
   final byte STATE_SETTINGS = 8;
   final byte STATE_NONE = 9;
   final byte STATE_END = 10;
   /**
    * Compared directly with the raw code stored by keyPressed; no game-action mapping is done, so
    * these values must match the codes the handset reports.
    */
   public static final byte KEY_UP = -1;
   public static final byte KEY_DOWN = -2;
   public static final byte KEY_LEFT = -3;
   public static final byte KEY_RIGHT = -4;
   public static final byte KEY_FIRE = -5;
   public static final byte KEY_SOFT_LEFT = -6;
   public static final byte KEY_SOFT_RIGHT = -7;
   /**
    * 49 to 51 are the character codes of '1' to '3'. KEY_NUM3 is the one handled, and the literal
    * 53 used for confirm and resume is the code of '5'.
    */
   public static final byte KEY_NUM1 = 49;
   public static final byte KEY_NUM2 = 50;
   public static final byte KEY_NUM3 = 51;
   /**
    * Starts at 100 so it differs from nextGameState 0; the first updateWorld then swaps in state 0
    * and onStateChanged loads the logo. The loop in run keeps going while this stays at or above
    * 0.
    */
   private byte gameState = 100;
   private byte prevGameState = 0;
   /**
    * Requested gameState; updateWorld copies it into gameState at the start of the next frame.
    */
   private byte nextGameState = 0;
   private static final byte VIEW_0 = 0;
   private static final byte VIEW_1 = 1;
   private static final byte VIEW_2 = 2;
   private static final byte VIEW_3 = 3;
   private static final byte VIEW_4 = 4;
   private static final byte VIEW_5 = 5;
   private static final byte VIEW_6 = 6;
   private static final byte VIEW_DEFAULT = 0;
   /**
    * Menu page: 0 main strip, 1 mode strip, 2 load, 3 about, 4 help, 5 music, 6 quit. Starting at
    * 100 makes the first updateGame see a change and run enterMenu for page 0.
    */
   private byte menuState = 100;
   private byte prevMenuState = 0;
   /**
    * Requested menuState. updateMenuCursor writes menuIndex 1 to 6 here, so the strip position
    * chooses the page number directly.
    */
   private byte pendingState = 0;
   private static final byte MENU_1 = 1;
   private static final byte MENU_2 = 2;
   private static final byte MENU_3 = 3;
   private static final byte MENU_4 = 4;
   private static final byte MENU_5 = 5;
   private static final byte MENU_6 = 6;
   /**
    * Tank page: 0 tank, 1 interaction, 2 status, 3 trade, 4 end, 5 game menu over the tank, 6
    * save-and-exit confirm, 7 paused.
    */
   private byte tankState = 0;
   private byte prevTankState;
   /**
    * Requested tankState; updateTank swaps it in, running leaveTankState before and enterSubState
    * after.
    */
   private byte pendingTankState = 0;
   private static final byte shopPrice = 0;
   private static final byte TANK_1 = 1;
   private static final byte TANK_2 = 2;
   private static final byte TANK_3 = 3;
   private static final byte TANK_4 = 4;
   private static final byte TANK_5 = 5;
   private static final byte TANK_6 = 6;
   private static final byte TANK_7 = 7;
   /**
    * Page inside the current tankState, -1 when none. In the interaction page 1 to 4 pick feed,
    * knock, beckon and water change; in status and trade 0 is the overview and 1 to 4 the detail
    * page of category subState-1.
    */
   private byte subState = -1;
   private byte prevSubState;
   private byte pendingSubState = -1;
   private static final byte CURSOR_1 = 1;
   private static final byte CURSOR_2 = 2;
   private static final byte CURSOR_3 = 3;
   private static final byte CURSOR_4 = 4;
   private static final byte SEL_1 = 1;
   private static final byte SEL_2 = 2;
   private static final byte SEL_3 = 3;
   private static final byte SEL_4 = 4;
   /**
    * 0, 1 or 2 once a game is started or loaded; updateTank derives frameLimit from it and only
    * mode 0 replays offline time after loading.
    */
   private byte gameMode = -1;
   private final byte STATE_INIT = 0;
   private final byte STATE_WAIT = 1;
   private final byte STATE_LOAD = 2;
   /**
    * Row 0 holds the six main-strip labels and row 1 the three mode labels; drawMainMenu picks
    * them through rotations, never by menuIndex.
    */
   private static String[][] menuNames = new String[][]{{"\u65b0\u7684\u6e38\u620f", "\u8f7d\u5165\u8fdb\u5ea6", "\u6e38\u620f\u5173\u4e8e", "\u6e38\u620f\u5e2e\u52a9", "\u97f3\u4e50\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"}, {"\u771f\u5b9e\u6a21\u5f0f", "\u5feb\u901f\u6a21\u5f0f", "\u7ade\u6280\u6a21\u5f0f"}};
   /**
    * When true, showNotify and the paused page start the music player; when false, showNotify
    * stops it. Every toggle writes this and musicLabel together.
    */
   boolean musicOff = false;
   String musicLabel = "";
   private Image[] logoImages;
   /**
    * Whole seconds from currentSeconds. The logo checks measure from it, and once in the tank
    * checkFishAlerts reuses it as the time of the last fish update.
    */
   public long logoStartTime;
   /**
    * Set when the mode strip opens; checkFishAlerts measures mini-game availability as seconds
    * elapsed since this value.
    */
   public long startTime;
   /**
    * Seconds between fish updates, set by applyDifficulty and saved with the game;
    * catchUpOfflineTime divides by it, so it must be nonzero when a game is loaded.
    */
   public int tickInterval;
   /**
    * Length in seconds of the mini-game cycle. checkFishAlerts takes remainders by it, so
    * applyDifficulty must have run before the tank updates, or the remainder divides by zero.
    */
   public int tickPeriod;
   /**
    * One cursor shared by many pages with different ranges: 1 to 6 on the main strip, 0 to 2 on
    * the mode strip, 0 to 4 in the game menu, 0 to 3 for status and trade categories, and the
    * scroll position on the about and help pages.
    */
   private int menuIndex;
   /**
    * Holds the main-strip cursor while another page uses menuIndex; leaveMenu stores it and
    * enterMenu restores it.
    */
   private int savedMenuIndex;
   /**
    * In the game menu -1 means the left column has focus and 0 or more is the row of the open
    * submenu; on detail pages it is the first message line shown.
    */
   private int subIndex;
   /**
    * Key of the current press, consumed once: updateInput clears it after dispatching, so each
    * press acts in a single frame.
    */
   private int keyCode;
   /**
    * Stays set until keyReleased, so moveTarget keeps moving the cursor every frame the key is
    * held.
    */
   private int keyHeld;
   /**
    * Position of the mini-game marker; updateMiniGameStart enters a mini game only once catchX has
    * reached 225.
    */
   private int catchX;
   private int catchY;
   private String[] menuTexts;
   private String[] menuLabels;
   private GameRenderer screen;
   /**
    * Eighteen fish slots; present marks a used slot, and listIndexes, the backup arrays and the
    * save format all address fish by slot position.
    */
   Fish[] fishes;
   private Fish2[] foods;
   private DecorationItem[] decorations;
   AquariumItem[] bowls;
   private Bait[] bubbles;
   private GameScreen wordsGame;
   private GameScreen2 climbingGame;
   private T9TypingGame lettersGame;
   private Calendar calendar;
   private int clockHour;
   private int clockMinute;
   private int clockSecond;
   /**
    * False while the water level drops, true while it refills; updateInteraction flips it between
    * phases 2 and 3.
    */
   boolean drainReverse;
   /**
    * Portions left for each of the four food types, or -1 for a type never bought; backupLiveState
    * treats any value other than -1 as a type to back up.
    */
   private int[] foodCounts;
   /**
    * -1 when no water change is running; otherwise the water line that drawBowlAt uses as the top
    * of its clip, rising from -1 to 225 and falling back.
    */
   int drainY;
   /**
    * Slot in bowls of the bowl shown, drawn and saved; selling this slot is refused.
    */
   int activeBowl;
   int selectedFood;
   /**
    * Eight placement rows of {decoration slot or -1, x, y}. useSelectedItem puts a decoration of
    * stats kind 1 into row 5 and kind 2 into row 6, and toggleDecoration places others in the
    * first free row of 0 to 5; removal scans every row.
    */
   int[][] toolSlots;
   /**
    * Twelve colours stepped through by colorIndex. drawHud shows the money label while colorIndex
    * is 0 to 5 and the amount for 6 to 11; at one step per 3 frames each half lasts 18 frames, 0.9
    * s.
    */
   int[] colorTable;
   int colorIndex;
   int animCounter;
   public static byte menuLock = 0;
   /**
    * 0 to 2, picks menu image 5 + iconFrame for the animated water layer.
    */
   int iconFrame;
   /**
    * x of the bottom ticker text; it starts at the right edge, 240, and moves 2 px left per tank
    * frame.
    */
   int tipScrollX;
   /**
    * Counter shared by unrelated pages: menu animation ticks, the loading bar edge, the delay
    * after the last fish dies, and the event popup timer. Each user resets it, so two of them must
    * not run at once.
    */
   int progress;
   int idleCounter;
   /**
    * Scroll offset of the menu background, 0 down to -108 in steps of 4, then back to 0; the tile
    * is drawn three times 107 px apart so the strip stays covered.
    */
   int waterOffset;
   /**
    * 0 when the strip rests; set to 1 by a left or right key, then drawMainMenu advances it each
    * paint and ends the slide when it reaches 6.
    */
   int slideSteps;
   int wobbleIndex;
   /**
    * Sixteen y offsets of 0 to 2 px stepped each menu frame, so the centred label bobs up and
    * down.
    */
   byte[] wobbleTable;
   private Image[] menuImages;
   /**
    * One flag per mini game, set while that game is offered; the first set flag in index order
    * chooses which game runs, and all three are saved.
    */
   boolean[] modeActive;
   /**
    * Row 0 is the left column of the game menu; row k+1 is the submenu for left entry k, or null
    * when that entry opens its page straight away.
    */
   private String[][] subMenuItems;
   private String[] subMenuTexts;
   /**
    * Catalogue size per category in buy mode: 9 fish kinds, 8 bowls, 8 decorations, 4 foods; buy
    * cursors stop at count minus one.
    */
   private int[] shopCounts;
   /**
    * True for the buy catalogue, false for selling owned items; enterSaveOption sets it from
    * pendingSubState.
    */
   boolean itemIsBuy;
   /**
    * Four arrays of 1-based slot numbers, fish, bowls, decorations and food types; subtract 1
    * before indexing a pool. Null outside the status and trade pages, so every reader must run
    * after buildListIndexes.
    */
   private int[][] listIndexes;
   /**
    * One cursor per category, valid only while the status or trade page is open; the leave hooks
    * set it to null.
    */
   private int[] cursorIndexes;
   /**
    * Food types the player owns; type 0 starts owned. The food category of listIndexes is built
    * from these flags, not from the food pool.
    */
   private boolean[] ownedFlags;
   int money;
   /**
    * One-line message drawn over any screen; the next key press only dismisses it, since
    * updateInput clears that key before dispatch.
    */
   String popupText;
   /**
    * Full-screen message; updateMenu sets it when loading fails and clears it on the next key.
    */
   String alertText;
   /**
    * Cursor position for knock and beckon; moveTarget shifts it 5 px per frame while a direction
    * key is held.
    */
   int targetX;
   int targetY;
   /**
    * Counts up after the confirm key and fires the action: knock starts at 2 and fires above 4,
    * beckon starts at 0 and fires above 1, both then resetting.
    */
   int targetSteps;
   Image backgroundImage;
   Image[] numberImages;
   /**
    * Tank frames since start; the game clock and the random events are derived from its
    * remainders.
    */
   int frameCounter;
   /**
    * Frames per game second, set each tank frame from gameMode.
    */
   int frameLimit;
   /**
    * Top edge and height of the event popup clip; opening moves it from top 81 and height 0
    * towards top 48 and height 67, closing reverses that.
    */
   int popupTop;
   int popupHeight;
   /**
    * Mode chosen at game start, saved and passed to applyDifficulty again after loading.
    */
   int difficulty;
   /**
    * 0 for the main strip and 1 for the mode strip; it picks the row of rotations and of menuNames
    * that drawMainMenu uses.
    */
   int tabIndex;
   /**
    * Row 0 orders the six main labels over six drawn positions and row 1 the three mode labels
    * twice over. drawMainMenu rotates a row in place after each slide; position 3 is the centred
    * one, and the array is static, so the order survives leaving the menu.
    */
   public static byte[][] rotations = new byte[][]{{4, 5, 0, 1, 2, 3}, {0, 1, 2, 0, 1, 2}};
   /**
    * Direction of the current slide; scrollReady is false while a slide runs, and the cursor keys
    * are ignored until it is true again.
    */
   public boolean scrollLeft;
   public boolean scrollReady;
   /**
    * Horizontal shift of the whole strip; -232 is the resting value. In the mode strip position 3
    * rests at 132*3 - 102 - 232 + 27 = 89.
    */
   private int slideOffset;
   /**
    * x of the cleanliness marker drawn inside the HUD gauge at x 54 to 77.
    */
   int cleanMarkerX;
   /**
    * Width of the oxygen bar drawn in the HUD, clipped to 40 px.
    */
   int oxygenBarWidth;
   /**
    * Whole seconds at the last save; after loading, catchUpOfflineTime replays the time since
    * then.
    */
   long backTime;
   /**
    * Result of the last food purchase check: 1 buys, 2 refuses because portions of that type
    * remain.
    */
   byte spawnSign;
   /**
    * Shows the food counter panel; updateMiniGame hides it after 48 frames, 2.4 s.
    */
   boolean foodVisible;
   /**
    * Feeds made so far; feeding is refused once it reaches the food pool size of 5.
    */
   int stayedFoodCount;
   /**
    * Flips between two colours on each submenu paint, so the selection arrow blinks.
    */
   int highlightColor;
   int foodTimer;
   /**
    * Gates the marker tip row 3 while a mini game is offered; cleared when the game starts or the
    * offer ends.
    */
   boolean tipVisible;
   /**
    * While set, updateMiniGame opens, holds and closes the popup for eventIndex; popupOpening is
    * true while it is still growing.
    */
   boolean popupActive;
   boolean popupOpening;
   int spawnFactor;
   /**
    * Row of eventTexts that the popup shows.
    */
   int eventIndex;
   boolean bubbleDone;
   /**
    * 42 by 33 buffer where the status overview draws the selected fish, so the animation cannot
    * spill outside its box.
    */
   Image offscreenImage;
   Graphics offscreenGraphics;
   boolean tipShow;
   /**
    * Buffer for the fish shown on detail pages, blitted at 25, 35 after being filled with a
    * background colour.
    */
   Image iconImage;
   Graphics iconGraphics;
   /**
    * Row of tipTexts in the bottom ticker: checkFishAlerts picks 1 or 2, the offered mini game
    * picks 3, leaving the trade page picks 4, and 0 is empty.
    */
   int tipIndex;
   /**
    * One-element rows so drawTip and the ticker width check read tipTexts[index][0]; row 0 is an
    * empty string, giving an empty ticker.
    */
   private String[][] tipTexts;
   /**
    * Event messages with embedded newlines; wrapText breaks at each newline, giving the short
    * lines drawPopup shows three at a time.
    */
   private String[][] eventTexts;
   /**
    * Set once any warning tip has been chosen; it only gates the oxygen test in checkFishAlerts.
    */
   boolean warningShown;
   /**
    * Static snapshots filled by backupLiveState, written by saveGame and refilled by loadGame;
    * each entry is a type, or -1 for an empty slot.
    */
   static byte[] backupFishSlots;
   static byte[] backupBowlSlots;
   static byte[] backupDecorSlots;
   static byte[] backupFoodSlots;
   /**
    * Counts of used slots in the snapshots, written as single bytes in the save record.
    */
   static byte liveFishCount = 0;
   static byte liveBowlCount = 0;
   static byte ownedDecorCount = 0;
   static byte backupFoodCount = 0;
   /**
    * Marker of how far saveGame got, printed with the error when saving fails.
    */
   int debugStep;
   /**
    * Store opened by loadGame; saveGame uses its own local store instead.
    */
   static RecordStore recordStore;

   public FishTankCanvas() {
      this.logoImages = new Image[2];
      this.savedMenuIndex = 1;
      this.fishes = new Fish[18];
      this.foods = new Fish2[5];
      this.decorations = new DecorationItem[8];
      this.bowls = new AquariumItem[8];
      this.bubbles = new Bait[30];
      this.calendar = Calendar.getInstance();
      this.clockHour = 0;
      this.clockMinute = 0;
      this.clockSecond = 0;
      this.foodCounts = new int[4];
      this.drainY = -1;
      this.activeBowl = 0;
      this.selectedFood = 0;
      this.toolSlots = new int[][]{{-1, 18, 300}, {-1, 177, 290}, {-1, 88, 290}, {-1, 123, 300}, {-1, 158, 290}, {-1, 210, 300}, {-1, 223, 300}, {-1, 60, 290}};
      this.colorTable = new int[]{16777215, 16777215, 16777215, 16777215, 12169978, 7759861, 16501765, 16501765, 16501765, 16501765, 12160082, 7755169};
      this.iconFrame = 0;
      this.tipScrollX = 240;
      this.progress = 0;
      this.idleCounter = 0;
      this.waterOffset = 0;
      this.slideSteps = 0;
      this.wobbleIndex = 0;
      // Each offset repeats for four frames, giving a 16-frame bob cycle.
      this.wobbleTable = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1};
      this.menuImages = new Image[8];
      this.modeActive = new boolean[3];
      this.ownedFlags = new boolean[]{true, false, false, false};
      this.popupText = null;
      this.alertText = null;
      this.numberImages = new Image[3];
      this.popupTop = 81;
      this.popupHeight = 0;
      this.tabIndex = 0;
      this.scrollLeft = false;
      this.scrollReady = true;
      this.slideOffset = -232;
      this.cleanMarkerX = 54;
      this.oxygenBarWidth = 0;
      this.spawnSign = 1;
      this.stayedFoodCount = 0;
      this.highlightColor = 1790;
      this.tipVisible = true;
      this.spawnFactor = 2;
      // Created once and reused each frame, instead of allocating an image per paint.
      this.offscreenImage = Image.createImage(42, 33);
      this.offscreenGraphics = this.offscreenImage.getGraphics();
      this.iconImage = Image.createImage(39, 32);
      this.iconGraphics = this.iconImage.getGraphics();
      this.tipIndex = 0;
      this.tipTexts = new String[][]{{""}, {"\u9c7c\u997f\u4e86,\u8be5\u5582\u9c7c\u98df\u5566\u3002"}, {"\u9c7c\u7f38\u810f\u4e86\uff0c\u8be5\u7ed9\u9c7c\u7f38\u6362\u6c34\u5566\u3002"}, {"\u5f53\u201c\uff1f\u201d\u7b26\u53f7\u5230\u8fbe\u5c4f\u5e55\u53f3\u4e0b\u65b9\u65f6\uff0c\u6309\u53f3\u8f6f\u952e\u53ef\u8fdb\u5165\u5c0f\u6e38\u620f\u3002"}, {"\u5728\u6e38\u620f\u83dc\u5355\u4e2d\u9009\u62e9\u72b6\u6001\u9009\u9879\u53ef\u4ee5\u4f7f\u7528\u6216\u79fb\u9664\u9053\u5177\u3002"}};
      this.eventTexts = new String[][]{{""}, {"\u5bb6\u91cc\u8fdb\u5165\u5c0f\u5077\uff0c\n\u53d7\u5230\u635f\u5931\u3002\n\u91d1\u94b1 -100\n"}, {"\u9c7c\u98df\u8fc7\u4e86\u4fdd\u8d28\u671f\n\uff0c\u9c7c\u5403\u4e86\u4e4b\u540e\u751f\u75c5\n\u4e86\uff0c\u5065\u5eb7-10\n"}, {"\u60a8\u7684\u5ba0\u7269\u9c7c\u6700\u8fd1\n\u51fa\u73b0\u4e86\u60c5\u7eea\u6ce2\u52a8\u3002\n\u5fc3\u60c5 -10\n"}, {"\u9c7c\u7f38\u73af\u5883\u4e0d\u597d\uff0c\n\u60a8\u7684\u5ba0\u7269\u9c7c\u751f\u75c5\n\u4e86\uff0c\u5065\u5eb7 -10 \n"}, {"\u9c7c\u513f\u5b09\u620f\u5bfc\u81f4\u6c34\n\u4e2d\u6ce5\u6c99\u7ffb\u817e\u3002\n \u6e05\u6d01\u5ea6 -5\n"}, {"\u52a0\u6c27\u6cf5\u635f\u574f\u5bfc\u81f4\n\u6c27\u6c14\u503c\u964d\u4f4e\u3002\n\u6c27\u6c14\u5ea6 -10\n"}, {"\u6700\u8fd1\u9c7c\u7f38\u73af\u5883\u4fdd\n\u6301\u7684\u975e\u5e38\u597d\u3002\n \u6e05\u6d01\u5ea6 +5\n"}, {"\u7f8e\u4e3d\u7684\u9c7c\u7f38\u8ba9\u9c7c\n\u7684\u5fc3\u60c5\u53d8\u597d\u3002\n \u5fc3\u60c5 +10\n"}, {"\u8d2d\u4e70\u5f69\u7968\u4e2d\u4e86\u672b\n\u7b49\u5956\u91d1\u94b1 +100\n"}, {"\u6c34\u8349\u4e2d\u53d1\u73b0\u73cd\u8d35\n\u7684\u8425\u517b\u7269\u8d28\uff0c\n\u5065\u5eb7 +10\n"}, {"\u5145\u8db3\u7684\u65e5\u5149\u7167\u5c04\n\u4ee4\u6c27\u6c14\u503c\u63d0\u5347\uff0c\n\u6c27\u6c14\u5ea6 +10\n"}};
      this.debugStep = 0;
      // Full-screen mode, since all drawing assumes a 240 by 320 area.
      this.setFullScreenMode(true);
      // initObjects builds the renderer, so it must come before the loadMusic call that uses it.
      this.initObjects();
      this.screen.loadMusic();
      // Start.instance is passed to Display.getDisplay, so it is the MIDlet; the canvas shows
      // itself before the loop starts.
      Display.getDisplay(Start.instance).setCurrent(this);
      // Started last so that run never sees a half-built canvas.
      this.startThread();
   }

   private void initObjects() {
      // Every type starts as never bought, -1; only the selected type gets portions below.
      for(int i = 0; i < this.foodCounts.length; ++i) {
         this.foodCounts[i] = -1;
      }

      // Every pool object receives this renderer, so it must exist before the pools are filled.
      this.screen = new GameRenderer(this);

      int i;
      for(i = 0; i < this.fishes.length; ++i) {
         this.fishes[i] = new Fish(this, this.screen);
      }

      for(i = 0; i < this.foods.length; ++i) {
         this.foods[i] = new Fish2(this, this.screen);
      }

      // Uses column 4 of foodTypes, the same portion count that buyItem assigns on purchase; the
      // foods pool must be built first.
      this.foodCounts[this.selectedFood] = this.foods[this.selectedFood].foodTypes[this.selectedFood][4];

      for(i = 0; i < this.decorations.length; ++i) {
         this.decorations[i] = new DecorationItem(this, this.screen);
      }

      try {
         this.backgroundImage = Image.createImage("/res/0/bg.png");

         for(i = 0; i < this.numberImages.length; ++i) {
            this.numberImages[i] = Image.createImage("/res/1/" + i + ".png");
         }
      } catch (IOException e) {
         // A missing image leaves its field null and construction goes on.
         System.out.println("load image error ,ex = " + e);
      }

      this.screen.loadImage(10, 0, 0);

      for(i = 0; i < this.bowls.length; ++i) {
         this.bowls[i] = new AquariumItem(this, this.screen);
      }

      for(i = 0; i < 4; ++i) {
         this.screen.loadImage(3, i, i);
      }

      for(i = 0; i < this.bubbles.length; ++i) {
         this.bubbles[i] = new Bait(this, this.screen);
      }

      this.wordsGame = new GameScreen(this, this.screen);
      this.climbingGame = new GameScreen2(this, this.screen);
      this.lettersGame = new T9TypingGame(this, this.screen);
   }

   public void keyPressed(int key) {
      // Both copies take the code: keyCode is consumed after one frame, keyHeld lasts until
      // release.
      this.keyHeld = key;
      this.keyCode = key;
   }

   public void hideNotify() {
      // Leaving the screen during tank play requests the paused page 7, which waits for the '5'
      // key.
      if (this.gameState == 2) {
         this.setNextTankState((byte)7);
      }

      GameRenderer.stopMusic(GameRenderer.musicPlayer);
   }

   public void showNotify() {
      // Restores sound on return: musicOff true starts the player, false keeps it stopped.
      if (this.musicOff) {
         GameRenderer.startMusic(GameRenderer.musicPlayer);
      } else {
         GameRenderer.stopMusic(GameRenderer.musicPlayer);
      }

   }

   public void keyReleased(int key) {
      // Clearing keyHeld stops cursor movement in moveTarget as soon as the key is released.
      this.keyHeld = 0;
      this.keyCode = 0;
   }

   void startThread() {
      // The constructor calls this once; Thread.start on a thread already started throws.
      if (this.thread == null) {
         this.thread = new Thread(this);
      }

      this.thread.start();
   }

   public void run() {
      while(this.gameState >= 0) {
         try {
            // Deadline taken before the work, so each frame lasts at least 50 ms, about 20 frames
            // per second; the loop below spins rather than sleeps until then.
            long frameEnd = System.currentTimeMillis() + 50L;
            this.updateInput();
            this.updateWorld();
            this.repaint();
            this.serviceRepaints();
            Thread.yield();

            while(frameEnd > System.currentTimeMillis()) {
            }
         } catch (Exception e) {
            // A failing frame is logged and the loop continues with the next one.
            System.out.println("run error: " + e);
         }
      }

      // -1 comes from the quit page via nextGameState or from tank page 4 directly; any other
      // negative value ends the loop without quitting.
      if (this.gameState == -1) {
         Start.quit();
      }

   }

   private void noop() {
      if (this.gameMode == 0) {
      }

   }

   private void clearLogoImages() {
      // Runs with the old gameState before the swap, so the logo images are dropped only when
      // leaving the second logo, state 6.
      switch(this.gameState) {
      case 6:
         this.clearImages();
         break;
      default:
         break;
      }
   }

   /**
    * Enter hook for a new gameState, called right after updateWorld swaps it in.
    */
   private void onStateChanged() {
      switch(this.gameState) {
      case 0:
         this.loadLogoImages();
         break;
      case 1:
         this.loadMenuImages();
         // Returning to the menu always lands on the main strip, since updateGame swaps menuState
         // to this pending 0.
         this.setPendingState((byte)0);
         break;
      case 2:
         // The tank shows: the active bowl's light loads its ground image.
         if (!this.bowls[this.activeBowl].lightOn) {
            this.bowls[this.activeBowl].toggleLight();
         }
         break;
      case 3:
         // Flags are tested in index order, so when several mini games are offered the lowest
         // index starts.
         if (this.modeActive[0]) {
            this.wordsGame.startGame((byte)0, (byte)0);
         } else if (this.modeActive[1]) {
            this.climbingGame.initLevel((byte)0, 0);
         } else if (this.modeActive[2]) {
            this.lettersGame.reset((byte)0, (byte)0);
         }
         break;
      default:
         break;
      }
   }

   private void updateInput() {
      // A pending popup eats the key that dismisses it, so that key does nothing else.
      if (this.popupText != null && this.keyCode != 0) {
         this.popupText = null;
         this.keyCode = 0;
      }

      try {
         switch(this.gameState) {
         case 1:
            this.updateMenu();
            break;
         case 2:
            this.updateTankInput();
            break;
         case 3:
            if (this.modeActive[0]) {
               this.wordsGame.onKey(this.keyCode);
            } else if (this.modeActive[1]) {
               this.climbingGame.onKey(this.keyCode);
            } else if (this.modeActive[2]) {
               this.lettersGame.keyPressed(this.keyCode);
            }
            break;
         case 5:
            // Left soft key answers yes and starts music, right soft key answers no; both go to
            // the menu.
            if (this.keyCode == KEY_SOFT_LEFT) {
               GameRenderer.startMusic(GameRenderer.musicPlayer);
               this.musicOff = true;
               this.musicLabel = "\u5173";
               this.setNextState((byte) 1);
            } else if (this.keyCode == KEY_SOFT_RIGHT) {
               this.musicOff = false;
               this.musicLabel = "\u5f00";
               this.setNextState((byte) 1);
            }
            break;
         default:
            break;
         }

         // Cleared after dispatch so a held key is not acted on again next frame; keyHeld keeps it
         // for moveTarget.
         this.keyCode = 0;
      } catch (Exception e) {
         System.out.println("input world_state: " + this.gameState);
      }

   }

   private void updateWorld() {
      try {
         // The swap runs before the update, so the new state gets its first update in the same
         // frame and clearLogoImages still sees the old state.
         if (this.gameState != this.nextGameState) {
            this.clearLogoImages();
            this.prevGameState = this.gameState;
            this.gameState = this.nextGameState;
            this.onStateChanged();
         }

         switch(this.gameState) {
         case 0:
            this.checkLogoDone();
            break;
         case 1:
            this.updateGame();
            break;
         case 2:
            this.updateTank();
            break;
         case 3:
            if (this.modeActive[0]) {
               this.wordsGame.update();
            } else if (this.modeActive[1]) {
               this.climbingGame.update();
            } else if (this.modeActive[2]) {
               this.lettersGame.update();
            }
            break;
         case 4:
            // 4 px per frame; progress passes 238 on the 60th frame, when it reaches 240, so the
            // bar lasts 3 s before the tank opens.
            this.progress += 4;
            if (this.progress > 238) {
               this.setNextState((byte)2);
               this.progress = 0;
            }
            break;
         case 6:
            this.checkLogoTimeout();
            break;
         default:
            break;
         }

         // Bubbles fall in every state, so the effect continues across screen changes.
         for(int i = 0; i < this.bubbles.length; ++i) {
            if (this.bubbles[i].present) {
               this.bubbles[i].fall();
            }
         }

         // occasionally release a bubble from the bottom of the screen
         if (this.gameState != 0 && this.screen.randomRange(0, 100) % 20 > 18) {
            byte kind = (byte)(this.screen.randomRange(0, 100) % 2);
            int x = this.screen.randomRange(10, 240 - 10);
            this.placeBubble(kind, x, 320 - 5);
         }
      } catch (Exception e) {
         System.out.println("update world_state: " + this.gameState + "The eror=======" + e);
      }

   }

   private void checkLogoTimeout() {
      // Whole seconds, so a difference above 2 means 2 to 3 s have passed; then the music prompt,
      // state 5, follows.
      if (this.currentSeconds() - this.logoStartTime > 2L) {
         this.nextGameState = 5;
      }

   }

   private void setNextState(byte state) {
      this.nextGameState = state;
   }

   public void drawPopup(Graphics g) {
      // The clip follows popupTop and popupHeight, so the fixed box is revealed gradually as the
      // popup opens and closes.
      g.setClip(60, this.popupTop, 117, this.popupHeight);
      g.setColor(12763842);
      g.fillRect(60, 48, 116, 66);
      g.setColor(0);
      g.setColor(16777215);
      g.drawRect(60, 48, 116, 66);

      for(int i = 0; i < 3 && i < this.messageLines.size(); ++i) {
         // Each line is drawn twice, black one pixel down-right and white on top, for a shadow; at
         // most three lines fit the box.
         this.drawColoredText(g, String.valueOf(this.messageLines.elementAt(i)), 63, 51 + this.screen.fontHeight * i, 4, 16, 0);
         this.drawColoredText(g, String.valueOf(this.messageLines.elementAt(i)), 62, 50 + this.screen.fontHeight * i, 4, 16, 16777215);
      }

   }

   void drawColoredText(Graphics g, String text, int x, int y, int horizontalAnchor, int verticalAnchor, int color) {
      // The anchors are OR'd into one Graphics anchor; 4 with 16 is LEFT with TOP.
      g.setColor(color);
      g.drawString(text, x, y, horizontalAnchor | verticalAnchor);
   }

   protected void paint(Graphics g) {
      g.setFont(this.screen.font);

      try {
         // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER in the Graphics constants used throughout.
         switch(this.gameState) {
         case 0:
            this.drawLogo(g);
            break;
         case 1:
            this.drawMenuPage(g);
            break;
         case 2:
            this.drawTankView(g);
            // The HUD is drawn after the tank, clipped to its top 18 px.
            g.setClip(0, 0, 240, 18);
            this.drawHud(g, 0, 0, 0);
            break;
         case 3:
            if (this.modeActive[0]) {
               this.wordsGame.render(g);
            } else if (this.modeActive[1]) {
               this.climbingGame.paint(g);
            } else if (this.modeActive[2]) {
               this.lettersGame.paint(g);
            }
            break;
         case 4:
            this.drawLoading(g);
            break;
         case 5:
            this.drawMusicPrompt(g);
            break;
         case 6:
            this.drawLogoSecond(g);
            break;
         default:
            break;
         }

         // Overlays drawn after the page in this order: popup, full-screen alert, then bubbles on
         // top of everything.
         if (this.popupText != null) {
            g.setClip(0, 70, 240, 40);
            g.setColor(0);
            g.fillRect(0, 70, 240, 40);
            g.setColor(16777215);
            g.drawRect(0, 70, 240, 40);
            g.drawString(this.popupText, 120, 80, 17);
         }

         if (this.alertText != null) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(16777215);
            g.drawRect(0, 0, 239, 319);
            g.drawString(this.alertText, 130, 80, 17);
         }

         for(int i = 0; i < this.bubbles.length; ++i) {
            if (this.bubbles[i].present) {
               this.bubbles[i].draw(g);
            }
         }
      } catch (Exception e) {
         System.out.println("paint world_state: " + this.gameState + " ,ex = " + e + "  gameState = " + this.tankState);
      }

   }

   private void drawLogoSecond(Graphics g) {
      g.drawImage(this.logoImages[1], 0, 0, 20);
   }

   private void drawLoading(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("\u52a0\u8f7d\u4e2d...", 240 >> 1, 180, 17);
      // The fill starts at x = progress and reaches the right edge, so the red bar shrinks from
      // the left as progress grows.
      g.setClip(0, 298, 240, 22);
      g.setColor(16711680);
      g.drawRect(0, 298, 240, 22);
      g.fillRect(this.progress, 299, 240, 16);
      this.drawHud(g, 0, 0, 0);
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);
      // Vertical lines run down from the HUD to caption labels under it, so the loading screen
      // points out each HUD item.
      g.drawLine(65, 10, 65, 50);
      g.drawString("\u6e05\u6d01\u5ea6", 65, 55, 17);
      g.drawLine(240 >> 1, 15, 240 >> 1, 45);
      g.drawString("\u65f6\u95f4", 240 >> 1, 55, 17);
      g.drawLine(163, 10, 163, 50);
      g.drawString("\u6c27\u6c14\u5ea6", 163, 60, 17);
      g.drawLine(215, 19, 215, 50);
      g.drawString("\u91d1\u94b1", 220, 60, 17);
   }

   private void drawMusicPrompt(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", 120, 95, 17);
      // The two answers sit above the left and right soft keys, matching the keys the music prompt
      // reacts to.
      g.drawString("\u662f", 3, 302, 20);
      g.drawString("\u5426", 225, 302, 20);
   }

   void drawBowlAt(Graphics g, int x, int y, int imageIndex) {
      // During a water change the clip starts at drainY, so nothing above the water line is drawn.
      if (this.subState == 4) {
         g.setClip(0, 0 + this.drainY, 240, 320 - this.drainY);
      } else if (this.gameState == 1) {
         g.setClip(0, 0, 240, 320);
      } else {
         g.setClip(0, 0, 240, 320);
      }

      // x and y are the image centre; half the width and height are subtracted for the TOP|LEFT
      // anchor.
      g.drawImage(this.screen.backgroundImages[imageIndex], x - this.screen.backgroundImages[imageIndex].getWidth() / 2, y - this.screen.backgroundImages[imageIndex].getHeight() / 2, 20);
   }

   void drawFishPair(Graphics g, int x1, int y1, int part1, int x2, int y2, int part2, byte fishIndex) {
      // Both frames get the same effectTick, which then advances once per pair.
      this.fishes[fishIndex].drawFrameAt(g, x1, y1, part1, this.effectTick);
      this.fishes[fishIndex].drawFrameAt(g, x2, y2, part2, this.effectTick);
      ++this.effectTick;
   }

   private void clearImages() {
      for(int i = 0; i < this.logoImages.length; ++i) {
         this.logoImages[i] = null;
      }

   }

   private void loadLogoImages() {
      this.logoStartTime = this.currentSeconds();

      try {
         for(int i = 0; i < this.logoImages.length; ++i) {
            // Only missing images are loaded, so returning to the logo state reuses what is
            // already in memory.
            if (this.logoImages[i] == null) {
               this.logoImages[i] = Image.createImage("/res/LOGO" + i + ".png");
            }
         }
      } catch (IOException e) {
         System.out.println("load logoImage error" + e);
      }

   }

   private void checkLogoDone() {
      // More than one whole second means 1 to 2 s of wall time, then the second logo, state 6,
      // shows.
      if (this.currentSeconds() - this.logoStartTime > 1L) {
         this.nextGameState = 6;
      }

   }

   private void drawLogo(Graphics g) {
      g.drawImage(this.logoImages[0], 0, 0, 20);
   }

   private void leaveMenu() {
      switch(this.menuState) {
      // Keeps the main-strip cursor so enterMenu can restore it when the strip is shown again.
      case 0:
         this.savedMenuIndex = this.menuIndex;
         break;
      case 1:
         // Setting 100 matters when updateMenu or updateMainMenu call this directly: menuState
         // then differs from any pending value, so the next menu visit runs enterMenu.
         this.menuState = 100;
         this.menuLabels = null;
         break;
      case 3:
      case 4:
         // About and help leave their wrapped text in messageLines; clearing it keeps it out of
         // later pages.
         this.messageLines.removeAllElements();
         break;
      default:
         break;
      }

   }

   private void enterMenu() {
      // Set on each menu page entry; nothing in this class reads it.
      menuLock = 1;
      switch(this.menuState) {
      case 0:
         this.tabIndex = 0;
         this.menuIndex = 1;
         menuNames = menuNames;
         // Overrides the 1 written above, so the cursor returns to where the player left the
         // strip.
         this.menuIndex = this.savedMenuIndex;
         this.progress = 0;
         this.iconFrame = 0;
         this.waterOffset = 0;
         this.wobbleIndex = 0;
         break;
      case 1:
         // Mini-game scheduling in checkFishAlerts counts from this moment, so it starts when the
         // mode strip opens.
         this.startTime = this.currentSeconds();
         this.menuLabels = this.menuLabels;
         String[] texts = new String[]{"\u6e38\u620f\u65f6\u95f4\u4ee5\u771f\u5b9e\u65f6\u95f4\u4e3a\u57fa\u7840\uff0c\u9c7c\u7684\u751f\u957f\u7f13\u6162\uff0c\u5c0f\u6e38\u620f\u6bcf\u5929\u89e6\u53d12-4\u6b21", "\u6e38\u620f\u4ee5\u865a\u62df\u65f6\u95f4\u4e3a\u57fa\u7840\uff0c\u9c7c\u751f\u957f\u8f83\u5feb\uff0c\u5c0f\u6e38\u620f\u6bcf\u5c0f\u65f6\u89e6\u53d12-4\u6b21", "\u6e38\u620f\u4ee5\u5c0f\u6e38\u620f\u7ade\u6280\u4e3a\u4e3b\uff0c\u9c7c\u751f\u957f\u8f83\u5feb\uff0c\u5c0f\u6e38\u620f\u6bcf\u5c0f\u65f6\u89e6\u53d14-8\u6b21"};
         this.menuTexts = texts;
         // Wraps the first mode description into messageLines for the page.
         this.showTip(texts[0], 20);
         this.progress = 0;
         this.iconFrame = 0;
         this.waterOffset = 0;
         this.wobbleIndex = 0;
         // The strip order is static and keeps its rotation, so the cursor starts on the centred
         // mode, slot 3.
         this.menuIndex = rotations[1][3];
         break;
      case 3:
         // Contact text, wrapped into messageLines for drawAbout.
         this.showTip("\u793a\u4f8b\u8f6f\u4ef6\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd:000-00000000\n\u5ba2\u670d\u90ae\u7bb1:support@studio.example\n", 20);
         break;
      case 4:
         // Long help text; drawTitleScreen shows a window of it that updateMessages scrolls.
         this.showTip("\u6e38\u620f\u5206\u4e3a\u771f\u5b9e\u3001\u5feb\u901f\u3001\u7ade\u6280\u4e09\u79cd\u6a21\u5f0f\uff0c\u9488\u5bf9\u4e0d\u540c\u73a9\u5bb6\u7684\u9700\u8981\uff0c\u53ef\u4ee5\u9009\u62e9\u4e0d\u540c\u7684\u6a21\u5f0f\u8fdb\u884c\u6e38\u620f\u3002\u73a9\u5bb6\u53ef\u4ee5\u5728\u6e38\u620f\u83dc\u5355\u4e2d\u9009\u62e9\u884c\u4e3a\u6765\u8fdb\u884c\u6e38\u620f\uff0c\u5982\u5582\u98df\u3001\u6362\u6c34\u3001\u4e92\u52a8\u7b49\uff0c\u73a9\u5bb6\u8fd8\u53ef\u4ee5\u8fdb\u884c\u4e70\u5356\u7269\u54c1\u3002\u6e38\u620f\u4e2d\u4f1a\u968f\u673a\u51fa\u73b0\u5c0f\u6e38\u620f\uff0c\u73a9\u5bb6\u53ef\u4ee5\u5728\u517b\u6210\u7684\u540c\u65f6\u83b7\u5f97\u4e0d\u540c\u7684\u4e50\u8da3\u3002\u5de6\u8f6f\u952e\u786e\u5b9a\uff0c\u53f3\u8f6f\u952e\u8fd4\u56de\uff0c\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u5f39\u51fa\u6e38\u620f\u4e2d\u83dc\u5355\uff0c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\u6e38\u620f\u3002\u6e38\u620f\u4e2d\u53ef\u5728\u6e38\u620f\u83dc\u5355\u4e2d\u7684\u72b6\u6001\u9009\u9879\u91cc\u9009\u62e9\u4f7f\u7528\u6216\u5378\u8f7d\u9053\u5177\u3002", 20);
         break;
      default:
         break;
      }

   }

   private void updateMenu() {
      switch(this.menuState) {
      case 0:
         this.updateMenuCursor();
         break;
      case 1:
         this.updateMainMenu();
         break;
      case 2:
         // loadGame fills every saved field, so the loading bar, clock and difficulty are set from
         // the loaded mode.
         if (this.loadGame()) {
            this.leaveMenu();
            this.applyDifficulty(this.difficulty);
            this.setNextState((byte)4);
            // The in-game clock starts from the wall clock.
            this.clockHour = this.calendar.get(Calendar.HOUR_OF_DAY);
            this.clockMinute = this.calendar.get(Calendar.MINUTE);
            this.clockSecond = this.calendar.get(Calendar.SECOND);
            if (this.gameMode == 0) {
               // Only mode 0 replays the real time spent away.
               this.catchUpOfflineTime();
            }
            break;
         }

         // Set again every frame until a key arrives; that key clears it and returns to the main
         // strip.
         this.alertText = "\u8bb0\u5f55\u4e3a\u7a7a\uff01";
         if (this.alertText != null && this.keyCode != 0) {
            this.alertText = null;
            this.keyCode = 0;
            this.setPendingState((byte)0);
         }
         break;
      case 3:
      case 4:
         this.updateMessages();
         break;
      case 5:
         // Left soft key toggles the music and its label; right soft key returns to the main
         // strip.
         if (this.musicOff) {
            if (this.keyCode == KEY_SOFT_LEFT) {
               GameRenderer.stopMusic(GameRenderer.musicPlayer);
               this.musicLabel = "\u5f00";
               this.musicOff = false;
            }
         } else if (this.keyCode == KEY_SOFT_LEFT) {
            GameRenderer.startMusic(GameRenderer.musicPlayer);
            this.musicLabel = "\u5173";
            this.musicOff = true;
         }

         if (this.keyCode == KEY_SOFT_RIGHT) {
            this.setPendingState((byte)0);
         }
         break;
      case 6:
         if (this.keyCode == KEY_SOFT_LEFT) {
            // -1 ends the loop in run, which then calls Start.quit.
            this.setNextState((byte)-1);
         } else if (this.keyCode == KEY_SOFT_RIGHT) {
            this.setPendingState((byte)0);
         }
         break;
      default:
         break;
      }

   }

   private void updateGame() {
      // Menu-level swap: leave the old page, remember it, switch, enter the new page.
      if (this.menuState != this.pendingState) {
         this.leaveMenu();
         this.prevMenuState = this.menuState;
         this.menuState = this.pendingState;
         this.enterMenu();
      }

      switch(this.menuState) {
      case 0:
         // One step per frame; the water image changes every second frame, cycling 0, 1, 2.
         ++this.progress;
         if (this.progress % 2 == 0) {
            ++this.iconFrame;
         }

         if (this.iconFrame > 2) {
            this.iconFrame = 0;
         }

         this.waterOffset -= 4;
         if (this.waterOffset <= -107) {
            this.waterOffset = 0;
         }

         ++this.wobbleIndex;
         if (this.wobbleIndex > this.wobbleTable.length - 1) {
            this.wobbleIndex = 0;
         }
         break;
      case 1:
         // Every frame on the mode strip re-seeds the new-game values, so a mode confirmed here
         // starts with 800000 money, bowl slot 0, food type 0 and bowl 0 cleanliness and oxygen
         // from its levelStats row 0, columns 1 and 2.
         this.money = 800000;
         this.activeBowl = 0;
         this.selectedFood = 0;
         this.cleanMarkerX = 54;
         this.oxygenBarWidth = 0;
         this.bowls[0].cleanliness = this.bowls[0].levelStats[0][1];
         this.bowls[0].oxygen = this.bowls[0].levelStats[0][2];
         this.foodCounts[0] = this.foods[0].foodTypes[0][4];
         ++this.progress;
         if (this.progress % 2 == 0) {
            ++this.iconFrame;
         }

         if (this.iconFrame > 2) {
            this.iconFrame = 0;
         }

         this.waterOffset -= 4;
         if (this.waterOffset <= -107) {
            this.waterOffset = 0;
         }

         ++this.wobbleIndex;
         if (this.wobbleIndex > this.wobbleTable.length - 1) {
            this.wobbleIndex = 0;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Mode page. KEY_SOFT_LEFT starts a new game in the centred mode: one bowl, the first two fish
    * types twice each, then the loading bar. menuIndex 0, 1 or 2 becomes both difficulty and
    * gameMode.
    */
   private void updateMainMenu() {
      switch(this.keyCode) {
      case KEY_SOFT_RIGHT:
         this.setPendingState((byte)0);
         break;
      case KEY_SOFT_LEFT:
         // activeBowl was set to 0 by updateGame on this page, so the first free slot gets bowl
         // type 0.
         this.spawnBowl((byte)this.activeBowl);
         this.bowls[this.activeBowl].reset();

         int i;
         // Every slot is cleared before the starting fish are placed, so a previous game leaves
         // none behind.
         for(i = 0; i < this.fishes.length; ++i) {
            this.fishes[i].alive = false;
            this.fishes[i].present = false;
         }

         for(i = 0; i < 2; ++i) {
            this.spawnFish(i);
            this.spawnFish(i);
         }

         this.leaveMenu();
         // applyDifficulty uses the same menuIndex that becomes difficulty and gameMode below.
         this.applyDifficulty(this.menuIndex);
         this.difficulty = this.menuIndex;
         this.setNextState((byte) 4);
         this.clockHour = this.calendar.get(Calendar.HOUR_OF_DAY);
         this.clockMinute = this.calendar.get(Calendar.MINUTE);
         this.clockSecond = this.calendar.get(Calendar.SECOND);
         if (this.menuIndex == 0) {
            this.gameMode = 0;
         } else if (this.menuIndex == 1) {
            this.gameMode = 1;
         } else {
            this.gameMode = 2;
         }
         break;
      case KEY_RIGHT:
         // Ignored mid-slide, so the cursor and the strip rotation stay in step; right moves back
         // with 0 wrapping to 2.
         if (this.scrollReady) {
            this.scrollLeft = false;
            this.slideSteps = 1;
            if (this.menuIndex <= 0) {
               this.menuIndex = 2;
            } else {
               --this.menuIndex;
            }
         }
         break;
      case KEY_LEFT:
         if (this.scrollReady) {
            this.scrollLeft = true;
            this.slideSteps = 1;
            // Left moves forward, 2 wrapping to 0.
            if (this.menuIndex >= 2) {
               this.menuIndex = 0;
            } else {
               ++this.menuIndex;
            }
         }
         break;
      default:
         break;
      }

   }

   private void applyDifficulty(int mode) {
      // Example: mode 0 updates fish every 15 s and runs a 540 s mini-game cycle; mode 1 uses 10 s
      // and 1080 s; mode 2 15 s and 240 s. Any other value keeps the previous settings.
      switch(mode) {
      case 0:
         this.tickInterval = 15;
         this.tickPeriod = 540;
         break;
      case 1:
         this.tickInterval = 10;
         this.tickPeriod = 1080;
         break;
      case 2:
         this.tickInterval = 15;
         this.tickPeriod = 240;
         break;
      default:
         break;
      }

   }

   private void setPendingState(byte state) {
      this.pendingState = state;
   }

   private void loadMenuImages() {
      // Indexes here are the menuImages indexes drawMainMenu relies on: 0 background, 1 glass
      // tile, 2 and 3 pop images, 4 scrolling ground, 5 to 7 water frames.
      String[] names = new String[]{"backGround", "glass", "pop2", "pop1", "scrollGround", "water0", "water1", "water2"};

      for(int i = 0; i < names.length; ++i) {
         this.menuImages[i] = this.loadImage("/res/mainmenu/" + names[i]);
      }

   }

   public Image loadImage(String path) {
      try {
         // Appends .png; a failure returns null after logging.
         return Image.createImage(path + ".png");
      } catch (Exception e) {
         System.out.println("load" + path + "Image error " + e);
         return null;
      }
   }

   private void drawMenuPage(Graphics g) {
      switch(this.menuState) {
      case 0:
         this.drawMainMenu(g, this.tabIndex);
         break;
      case 1:
         this.drawMainMenu(g, this.tabIndex);
         break;
      case 3:
         this.drawAbout(g);
         break;
      case 4:
         this.drawHelp(g);
         break;
      case 5:
         // Music settings page; updateMenu case 5 handles its keys.
         g.setClip(0, 0, 240, 320);
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("\u97f3\u4e50    " + this.musicLabel, 90, 95, 20);
         g.drawString("\u786e\u5b9a", 3, 302, 20);
         g.drawString("\u8fd4\u56de", 210, 302, 20);
         break;
      case 6:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("\u9000\u51fa\u6e38\u620f", 240 >> 1, 320 >> -29, 17);
         g.drawString("\u662f", 3, 302, 20);
         g.drawString("\u5426", 225, 302, 20);
         break;
      default:
         break;
      }

   }

   public static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
      // Black first at x, y and white one pixel down-right on top of it.
      g.setColor(0);
      g.drawString(text, x, y, anchor);
      g.setColor(16777215);
      g.drawString(text, x + 1, y + 1, anchor);
   }

   private void updateMenuCursor() {
      switch(this.keyCode) {
      case KEY_SOFT_LEFT:
      case KEY_FIRE:
         // Selection makes menuIndex 1 to 6 the next menuState directly; tabIndex 1 makes the mode
         // strip use row 1 if that page opens.
         this.setPendingState((byte)this.menuIndex);
         this.tabIndex = 1;
         break;
      case KEY_RIGHT:
         if (this.scrollReady) {
            this.scrollLeft = false;
            this.slideSteps = 1;
            // Right moves back from 1 to 6 wrapping around, left moves forward from 6 to 1.
            if (this.menuIndex <= 1) {
               this.menuIndex = 6;
            } else {
               --this.menuIndex;
            }
         }
         break;
      case KEY_LEFT:
         if (this.scrollReady) {
            this.scrollLeft = true;
            this.slideSteps = 1;
            if (this.menuIndex >= 6) {
               this.menuIndex = 1;
            } else {
               ++this.menuIndex;
            }
         }
         break;
      default:
         break;
      }

   }

   private void drawMainMenu(Graphics g, int tab) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setClip(0, 13, 240, 200);

      int i;
      for(i = 0; i < 3; ++i) {
         // Three copies 107 px apart scrolled by waterOffset keep the area covered while it moves.
         g.drawImage(this.menuImages[4], 0, this.waterOffset + 107 * i + 23, 20);
      }

      g.setClip(0, 0, 240, 320);
      g.drawImage(this.menuImages[0], 0, 20, 20);

      for(i = 0; i < 4; ++i) {
         g.drawImage(this.menuImages[1], 64 * i, 277, 20);
      }

      g.drawImage(this.menuImages[2], 72, 198, 20);
      g.drawImage(this.menuImages[3], 155, 154, 20);
      g.drawImage(this.menuImages[5 + this.iconFrame], 0, 0, 20);
      // The slide is advanced inside paint: 20 px per paint for five paints, then the offset snaps
      // back to -232 and the row is rotated one place, so the labels land one position further
      // along.
      if (this.slideSteps > 0) {
         if (this.scrollLeft) {
            this.slideOffset -= 20;
         } else {
            this.slideOffset += 20;
         }

         ++this.slideSteps;
         this.scrollReady = false;
         if (this.slideSteps >= 6) {
            this.scrollReady = true;
            this.slideSteps = 0;
            this.slideOffset = -232;
            // rotate the menu entries one step in the slide direction
            if (this.scrollLeft) {
               // Left slide: every entry moves one index down and the first wraps to the end, e.g.
               // {4,5,0,1,2,3} becomes {5,0,1,2,3,4}.
               byte first = rotations[tab][0];

               for(i = 0; i < rotations[tab].length - 1; ++i) {
                  rotations[tab][i] = rotations[tab][i + 1];
               }

               rotations[tab][rotations[tab].length - 1] = first;
            } else {
               // Right slide: every entry moves one index up and the last wraps to the front.
               byte last = rotations[tab][rotations[tab].length - 1];

               for(i = rotations[tab].length - 1; i >= 1; --i) {
                  rotations[tab][i] = rotations[tab][i - 1];
               }

               rotations[tab][0] = last;
            }
         }
      }

      for(i = 0; i < rotations[tab].length; ++i) {
         if (rotations[tab][i] != -1) {
            if (tab == 1) {
               if (this.scrollLeft) {
                  g.setClip(0, 0, 240, 320);
                  // Only position 3, the centred one, bobs with wobbleTable on the mode strip; the
                  // main strip applies the bob to every label.
                  if (i == 3) {
                     drawShadowText(g, menuNames[tab][rotations[tab][i]], 132 * i - 102 + this.slideOffset + 27, 218 + this.wobbleTable[this.wobbleIndex], 20);
                  } else {
                     drawShadowText(g, menuNames[tab][rotations[tab][i]], 132 * i - 102 + this.slideOffset + 27, 219, 20);
                  }
               } else {
                  g.setClip(0, 0, 240, 320);
                  if (i == 3) {
                     drawShadowText(g, menuNames[tab][rotations[tab][i]], 132 * i + this.slideOffset - 102 + 27, 218 + this.wobbleTable[this.wobbleIndex], 20);
                  } else {
                     drawShadowText(g, menuNames[tab][rotations[tab][i]], 132 * i + this.slideOffset - 102 + 27, 219, 20);
                  }
               }
            } else {
               g.setClip(0, 0, 240, 320);
               drawShadowText(g, menuNames[tab][rotations[tab][i]], 132 * i + 102 + this.slideOffset - 45, 218 + this.wobbleTable[this.wobbleIndex], 20);
            }

            // The side arrows appear only at rest; their grey pulses through 0 to 210 in steps of
            // 30 with progress modulo 8.
            if (this.scrollReady) {
               g.setColor(this.progress % 8 * 30, this.progress % 8 * 30, this.progress % 8 * 30);
               g.fillTriangle(132 * i + 41 - 18 - 10 + this.slideOffset + 35, 226, 17 + 132 * i + this.slideOffset + 35, 223, 17 + 132 * i + this.slideOffset + 35, 230);
               g.fillTriangle(132 * i + 104 - 18 + 10 + this.slideOffset + 35, 226, 92 + 132 * i + this.slideOffset + 35, 223, 92 + 132 * i + this.slideOffset + 35, 230);
            }
         }
      }

   }

   private void updateMessages() {
      switch(this.keyCode) {
      case KEY_SOFT_RIGHT:
         this.setPendingState((byte)0);
         break;
      case KEY_DOWN:
         // Down jumps straight to the end of the text; drawTitleScreen then starts its window
         // maxRows-2 lines before menuIndex.
         this.menuIndex = this.messageLines.size();
         break;
      case KEY_UP:
         this.menuIndex = 0;
         break;
      default:
         break;
      }

   }

   private void drawAbout(Graphics g) {
      this.drawTitleScreen(g, "\u5173\u4e8e");
   }

   private void drawHelp(Graphics g) {
      this.drawTitleScreen(g, "\u5e2e\u52a9");
   }

   /**
    * imageIndex 0 is the top bar with money, clock and cleanliness marker; 1 is the menu tile
    * drawSubMenu uses.
    */
   void drawHud(Graphics g, int x, int y, int imageIndex) {
      String prefix = "";
      String suffix = "";
      // The oxygen bar goes first, then the HUD image, which covers it except where the image
      // leaves it visible.
      g.setClip(147, 8, 40, 4);
      g.setColor(1562422);
      g.fillRect(147, 8, this.oxygenBarWidth, 4);
      g.setClip(x, y, this.screen.hookImages[imageIndex].getWidth(), this.screen.hookImages[imageIndex].getHeight());
      g.drawImage(this.screen.hookImages[imageIndex], x, y, 20);
      if (imageIndex == 0) {
         g.setClip(199, 0, 39, 20);
         g.setColor(this.colorTable[this.colorIndex]);
         // colorIndex 0 to 5 shows the money label and 6 to 11 the amount, each in the colour at
         // that index.
         if (this.colorIndex <= 5) {
            g.drawString("\u91d1\u94b1", 205, 1, 20);
         } else if (this.colorIndex > 5) {
            g.drawString("" + this.money, 200, 1, 20);
            if (this.colorIndex > 11) {
               this.colorIndex = 0;
            }
         }

         g.setClip(100, 0, 41, 16);
         // Pads single digits, so 9:05 is drawn as 09:05.
         String minutePad = this.clockMinute < 10 ? "0" : "";
         String hourPad = this.clockHour < 10 ? "0" : "";
         g.drawString(hourPad + this.clockHour + ":" + minutePad + this.clockMinute, 101, 1, 20);
         g.setClip(54, 1, 24, 8);
         g.setColor(16731392);
         g.fillRect(this.cleanMarkerX, 1, 3, 8);
         g.setColor(0);
         g.drawRect(this.cleanMarkerX, 1, 3, 8);
      }

   }

   private void updateTankInput() {
      switch(this.tankState) {
      case 0:
         this.updateMiniGameStart();
         break;
      case 1:
         this.updateInteractInput();
         break;
      case 2:
         this.updateStatusInput();
         break;
      case 3:
         this.updateTradeInput();
         break;
      case 4:
         this.updateEnd();
         break;
      case 5:
         this.updateGameMenuInput();
         break;
      case 6:
         // Confirm by left soft key, '5' or fire; backupLiveState must run before saveGame, which
         // writes its snapshots.
         if (this.keyCode == KEY_SOFT_LEFT || this.keyCode == 53 || this.keyCode == KEY_FIRE) {
            this.backTime = this.currentSeconds();
            this.backupLiveState();
            if (this.saveGame()) {
               // After a successful save the bowls and decorations are hidden and switched off
               // before returning to the menu.
               for(int i = 0; i < this.bowls.length; ++i) {
                  this.bowls[i].hide();
                  this.bowls[i].lightOn = false;
               }

               for(int i = 0; i < this.decorations.length; ++i) {
                  this.decorations[i].deactivate();
               }

               this.popupText = "\u5b58\u50a8\u6210\u529f\uff01";
               this.setNextState((byte) 1);
            } else {
               this.popupText = "\u5b58\u50a8\u5931\u8d25\uff01";
            }

            // Both outcomes leave this page: success goes to the menu, failure back to the tank
            // with the popup.
            this.pendingTankState = 0;
            this.menuIndex = 2;
         } else if (this.keyCode == KEY_SOFT_RIGHT) {
            this.setNextTankState((byte)0);
         }
         break;
      case 7:
         // Only '5' resumes; music restarts if it was on.
         if (this.keyCode == 53) {
            this.setNextTankState((byte)0);
            if (this.musicOff) {
               GameRenderer.startMusic(GameRenderer.musicPlayer);
            }
         }
         break;
      default:
         break;
      }

   }

   private void updateEnd() {
      switch(this.keyCode) {
      default:
      }
   }

   private void leaveTankState() {
      // Exit hook per tankState, run by updateTank before the swap; each frees what the matching
      // enter hook loaded.
      switch(this.tankState) {
      case 1:
         this.leaveInteractMenu();
         break;
      case 2:
         this.leaveStatusMenu();
         break;
      case 3:
         this.leaveTradeMenu();
         break;
      default:
         break;
      }

   }

   private void enterSubState() {
      // Enter hook per tankState after the swap: status builds the owned lists, trade builds the
      // buy or sell lists, the game menu builds its entries.
      switch(this.tankState) {
      case 2:
         this.prepareSellList();
         break;
      case 3:
         this.enterSaveOption();
         break;
      case 5:
         this.prepareSettings();
         break;
      default:
         break;
      }

   }

   private void updateTank() {
      this.checkFishAlerts();
      // gameMode must be 0, 1 or 2 here, since frameLimit is the divisor below. A game second
      // lasts 16, 12 or 8 frames, which is 0.8 s, 0.6 s or 0.4 s at 50 ms per frame.
      if (this.gameMode == 0) {
         this.frameLimit = 16;
      } else if (this.gameMode == 1) {
         this.frameLimit = 12;
      } else if (this.gameMode == 2) {
         this.frameLimit = 8;
      }

      ++this.frameCounter;
      // Example: gameMode 1 gives frameLimit 12, so the clock gains a second every 12 frames and a
      // minute, with 30 money, every 720 frames, 36 s.
      if (this.frameCounter % this.frameLimit == 0) {
         this.clockSecond = (this.clockSecond + 1) % 60;
         // Each game minute adds 30 money, and the hour wraps modulo 24.
         if (this.clockSecond % 60 == 0) {
            this.clockMinute = (this.clockMinute + 1) % 60;
            this.money += 30;
            if (this.clockMinute % 60 == 0) {
               this.clockHour = (this.clockHour + 1) % 24;
            }
         }
      }

      // The swap comes after the clock step, so the clock keeps running whichever tank page is
      // open.
      if (this.tankState != this.pendingTankState) {
         this.leaveTankState();
         this.prevTankState = this.tankState;
         this.tankState = this.pendingTankState;
         this.enterSubState();
      }

      ++this.animCounter;
      // colorIndex advances every 3 frames and wraps at 12, a 36-frame, 1.8 s cycle for the HUD
      // money display.
      if (this.animCounter % 3 == 0) {
         ++this.colorIndex;
         if (this.colorIndex >= this.colorTable.length) {
            this.colorIndex = 0;
         }
      }

      switch(this.tankState) {
      case 0:
         this.updateMiniGame();
         break;
      case 1:
         this.updateInteraction();
         break;
      case 2:
         this.updateStatus();
         break;
      case 3:
         this.updateMenuTank();
         break;
      case 4:
         // Written directly instead of through setNextState, so the loop in run ends after this
         // frame and quits.
         this.gameState = -1;
         break;
      case 5:
         // The game menu overlay keeps the tank simulation running behind it; the status and trade
         // pages do not call updateMiniGame.
         this.updateMiniGame();
         break;
      default:
         break;
      }

   }

   private void drawTankView(Graphics g) {
      switch(this.tankState) {
      case 0:
         this.drawMiniGame(g);
         break;
      case 1:
         this.drawSubState(g);
         break;
      case 2:
         this.drawStatus(g);
         break;
      case 3:
         this.drawPageNew(g);
         break;
      case 5:
         this.drawMiniGame(g);
         this.drawSubMenu(g);
         break;
      case 6:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("\u5b58\u50a8\u5e76\u8fd4\u56de\u4e3b\u83dc\u5355", 240 >> 1, 320 >> 1, 17);
         g.drawString("\u662f", 3, 302, 20);
         g.drawString("\u5426", 225, 302, 20);
         break;
      case 7:
         g.setColor(0);
         g.fillRect(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString("\u6309 5 \u952e\u8fd4\u56de\u6e38\u620f", 240 >> 1, 320 >> 1, 17);
         break;
      default:
         break;
      }

   }

   private void setNextTankState(byte state) {
      this.pendingTankState = state;
   }

   private void prepareSettings() {
      this.menuIndex = 0;
      this.subIndex = -1;
      this.screen.loadImage(10, 1, 1);
      // Left column of five entries; row 2 is null, so the second entry opens the status page
      // directly.
      this.subMenuItems = new String[][]{{"\u4e92\u52a8", "\u72b6\u6001", "\u4ea4\u6613", "\u8bbe\u7f6e", "\u7cfb\u7edf"}, {"\u5582 \u98df", "\u6572 \u51fb", "\u62db \u624b", "\u6362 \u6c34"}, null, {"\u8d2d \u7f6e", "\u51fa \u552e"}, {"\u97f3\u4e50"}, {"\u4e3b\u83dc\u5355"}};
   }

   private void updateGameMenuInput() {
      switch(this.keyCode) {
      case KEY_SOFT_RIGHT:
         this.setNextTankState((byte)0);
         break;
      case KEY_SOFT_LEFT:
      case KEY_FIRE:
         // menuIndex + 1 is both the submenu row and the target tankState: entry 0 leads to page
         // 1, interaction, entry 1 to page 2, status, entry 2 to page 3, trade.
         if (this.subMenuItems[this.menuIndex + 1] == null) {
            this.setSubState((byte)0);
            this.setNextTankState((byte)(this.menuIndex + 1));
            return;
         }

         // With the left column focused a confirm only acts for null rows; the player must move
         // right into the submenu first.
         if (this.subIndex == -1) {
            return;
         }

         // Feeding needs portions of the selected food and fewer than 5 feeds so far; it then
         // spends one portion and shows the counter panel.
         if (this.menuIndex == 0 && this.subIndex == 0) {
            if (this.foodCounts[this.selectedFood] <= 0) {
               this.popupText = "\u9c7c\u98df\u4e0d\u8db3\uff0c\u9700\u8981\u8d2d\u4e70\uff01";
               return;
            }

            if (this.stayedFoodCount >= this.foods.length) {
               this.popupText = "\u4e0d\u80fd\u6254\u66f4\u591a\u7684\u9c7c\u98df\uff01";
               return;
            }

            this.setSubState((byte)1);
            this.setNextTankState((byte)1);
            this.foodCounts[this.selectedFood]--;
            ++this.stayedFoodCount;
            System.out.println("stayFood = " + this.stayedFoodCount);
            this.foodVisible = true;
         } else if (this.menuIndex == 3 && this.subIndex == 0) {
            if (this.musicOff) {
               GameRenderer.stopMusic(GameRenderer.musicPlayer);
               this.musicLabel = "\u5f00";
               this.musicOff = false;
            } else {
               GameRenderer.startMusic(GameRenderer.musicPlayer);
               this.musicLabel = "\u5173";
               this.musicOff = true;
            }
         } else if (this.menuIndex == 4 && this.subIndex == 0) {
            // System entry opens the save-and-exit confirm, tankState 6.
            this.setNextTankState((byte)6);
         } else {
            // Remaining rows become subState row+1: for trade, 1 buy and 2 sell, which
            // enterSaveOption reads; for interaction, 2 knock, 3 beckon, 4 water change.
            this.setSubState((byte)(this.subIndex + 1));
            this.setNextTankState((byte)(this.menuIndex + 1));
         }
         break;
      case KEY_RIGHT:
         // Right opens the submenu at row 0 only when the entry has one.
         this.subIndex = this.subIndex == -1 && this.subMenuItems[this.menuIndex + 1] != null ? 0 : this.subIndex;
         break;
      case KEY_LEFT:
         this.subIndex = this.subIndex != -1 ? -1 : this.subIndex;
         break;
      case KEY_DOWN:
         if (this.subIndex == -1) {
            // moveCursorDown with both values 4 stops at the last entry rather than wrapping; up
            // stops at 0.
            this.moveCursorDown(this.subMenuItems[0].length - 1, this.subMenuItems[0].length - 1);
         } else {
            this.subIndex = this.subIndex < this.subMenuItems[this.menuIndex + 1].length - 1 ? this.subIndex + 1 : this.subIndex;
         }
         break;
      case KEY_UP:
         if (this.subIndex == -1) {
            this.moveCursorUp(0, 0);
         } else {
            this.subIndex = this.subIndex > 0 ? this.subIndex - 1 : 0;
         }
         break;
      case KEY_NUM3:
         // The '3' key respawns a randomly chosen fish slot as type 8.
         byte slot = (byte)this.screen.randomRange(0, 17);
         this.fishes[slot].spawn(slot, (byte)8);
         break;
      default:
         break;
      }

   }

   private void drawSubMenu(Graphics g) {
      this.highlightColor = this.highlightColor == 1790 ? 16515855 : 1790;
      g.setColor(0);

      // Rows are 26 px apart from y 18; an open submenu is drawn at x 52 starting level with its
      // parent entry.
      for(int i = 0; i < this.subMenuItems[0].length; ++i) {
         this.drawHud(g, 0, 18 + i * 26, 1);
         int j;
         if (this.menuIndex == i) {
            if (this.subMenuItems[i + 1] != null && this.subIndex != -1) {
               for(j = 0; j < this.subMenuItems[i + 1].length; ++j) {
                  this.drawHud(g, 52, i * 26 + 18 + j * 26, 1);
                  if (this.subIndex == j) {
                     g.setColor(16777215);
                     g.fillRect(54, 20 + i * 26 + j * 26, 48, 22);
                     g.setColor(this.highlightColor);
                     g.setClip(40, 29 + i * 26, 5, 6);
                     g.fillTriangle(45, 29, 45, 35, 40, 32);
                     g.fillTriangle(45, 29 + i * 26, 45, 35 + i * 26, 40, 32 + i * 26);
                     g.setColor(0);
                  }

                  g.setClip(54, 20 + i * 26 + j * 26, 44, 30);
                  g.setColor(0);
                  if (this.menuIndex == 3 && j == 0) {
                     g.drawString(this.musicLabel, 83, 23 + i * 26 + j * 26, 20);
                  }

                  g.drawString(this.subMenuItems[i + 1][j], 53, 23 + i * 26 + j * 26, 20);
               }
            } else {
               g.setColor(16777215);
               g.fillRect(2, 20 + i * 26, 48, 22);
               g.setColor(this.highlightColor);
               g.fillTriangle(40, 29, 40, 35, 45, 32);

               for(j = 0; j < 3; ++j) {
                  g.fillTriangle(40, 78 + j * 26, 40, 85 + j * 26, 45, 81 + j * 26);
               }

               g.setColor(0);
            }
         }

         g.setClip(2, 23 + i * 26, 38, 17);
         g.setColor(0);
         g.drawString(this.subMenuItems[0][i], 3, 23 + i * 26, 20);
      }

   }

   private void updateMiniGameStart() {
      if (this.keyCode == KEY_SOFT_LEFT) {
         // Left soft key opens the game menu overlay, tankState 5.
         this.setNextTankState((byte)5);
      } else if (this.keyCode == KEY_SOFT_RIGHT && (this.modeActive[0] || this.modeActive[1] || this.modeActive[2])) {
         // Entry needs a mini game offered and the marker at x 225 or more, where drawMiniGame
         // stops it.
         if (this.catchX >= 240 - 15) {
            this.setNextState((byte)3);
            this.tipVisible = false;
            this.tipIndex = 0;
         }
      }

   }

   private void updateMiniGame() {
      // progress only advances while no fish are left, thanks to short-circuit evaluation; after
      // about 100 frames, 5 s, the game returns to the menu and switches off the bowl and
      // decorations.
      if (this.countLiveFish() <= 0 && this.progress++ > 100) {
         this.setNextState((byte) 1);
         this.bowls[this.activeBowl].lightOn = false;

         for(int i = 0; i < this.decorations.length; ++i) {
            this.decorations[i].deactivate();
         }

         this.pendingTankState = 0;
         this.menuIndex = 2;
         this.progress = 0;
      }

      // Once the ticker text is fully off the left edge it restarts at the right edge.
      if (this.tipScrollX <= -Font.getDefaultFont().stringWidth(this.tipTexts[this.tipIndex][0])) {
         this.tipScrollX = 240;
      } else {
         this.tipScrollX -= 2;
      }

      int i;
      for(i = 0; i < this.fishes.length; ++i) {
         if (this.fishes[i].present) {
            this.fishes[i].runStateMachine();
         } else if (this.fishes[i].state == 8) {
            this.fishes[i].floatIfVisible();
         }
      }

      for(i = 0; i < this.foods.length; ++i) {
         if (this.foods[i].present) {
            this.foods[i].update();
         }
      }

      // Only decorations placed in a tool row are updated; owned but unplaced ones stay idle.
      for(i = 0; i < this.toolSlots.length; ++i) {
         if (this.toolSlots[i][0] != -1) {
            this.decorations[this.toolSlots[i][0]].update();
         }
      }

      if (this.foodVisible) {
         ++this.foodTimer;
         // 48 frames, 2.4 s, after a feed the counter panel hides.
         if (this.foodTimer >= 48) {
            this.foodVisible = false;
            this.foodTimer = 0;
         }
      }

      // periodically roll a random event
      if (this.frameCounter % (960 * this.spawnFactor) == 0) {
         // With spawnFactor 2 an event is rolled every 1920 tank frames, 96 s. Roll 1 only applies
         // when money is at least 100; otherwise a second roll from 2 upward is used.
         int roll = this.screen.randomRange(1, 11);
         if (roll == 1 && this.money >= 100) {
            this.fishes[0].applyEffect(roll);
         } else {
            this.fishes[0].applyEffect(this.screen.randomRange(2, 11));
         }
      }

      if (this.popupActive) {
         ++this.progress;
         // Rewrapped every frame, so messageLines holds this event's lines while the popup shows.
         this.showTip(this.eventTexts[this.eventIndex][0], 32);
         if (this.popupOpening) {
            // Height grows 2 px and top rises 1 px per frame; top reaches 48 after 33 frames with
            // height 66, which ends the opening.
            this.popupHeight += 2;
            --this.popupTop;
            if (this.popupHeight >= 67) {
               this.popupHeight = 67;
               this.popupOpening = false;
            }

            if (this.popupTop <= 48) {
               this.popupTop = 48;
               this.popupOpening = false;
            }
         }

         // After 80 frames the popup shrinks by the same steps; at height 0 it ends and its lines
         // are cleared.
         if (this.progress >= 80) {
            this.popupHeight -= 2;
            ++this.popupTop;
            if (this.popupHeight <= 0) {
               this.popupHeight = 0;
            }

            if (this.popupTop >= 81) {
               this.popupTop = 81;
            }

            if (this.popupHeight == 0) {
               this.progress = 0;
               this.popupActive = false;
               this.messageLines.removeAllElements();
            }
         }
      }
   }

   private void drawMiniGame(Graphics g) {
      this.bowls[this.activeBowl].paint(g);

      int i;
      for(i = 0; i < this.fishes.length; ++i) {
         // Fish with swimDir 1 are drawn before decorations and food, fish with swimDir 3 after
         // them, so fish pass behind or in front.
         if (this.fishes[i].present && this.fishes[i].swimDir == 1) {
            this.fishes[i].drawFish(g);
         }
      }

      for(i = 0; i < this.toolSlots.length; ++i) {
         if (this.toolSlots[i][0] != -1) {
            this.decorations[this.toolSlots[i][0]].draw(g);
         }
      }

      for(i = 0; i < this.foods.length; ++i) {
         if (this.foods[i].present) {
            this.foods[i].paint(g);
         }
      }

      for(i = 0; i < this.fishes.length; ++i) {
         if (this.fishes[i].present && this.fishes[i].swimDir == 3) {
            this.fishes[i].drawFish(g);
         } else if (this.fishes[i].state == 8) {
            this.fishes[i].drawBubble(g);
         }
      }

      this.drawTipAt(g, this.tipIndex);
      if (this.foodVisible) {
         g.setClip(0, 320 - 35, 100, 40);
         g.setColor(0);
         g.fillRect(2, 320 - 35, 55, 25);
         g.setColor(16777215);
         g.drawRect(2, 320 - 35, 55, 25);
         // Food panel: an icon of the selected food, then its remaining portion count.
         this.screen.drawCenteredEffect(g, 13, 320 - 23, (byte)this.selectedFood);
         g.setClip(0, 320 - 30, 100, 40);
         g.setColor(16777215);
         g.drawString(" X", 25, 320 - 28, 20);
         g.drawString("" + this.foodCounts[this.selectedFood], 46, 320 - 28, 17);
      }

      if (this.popupActive) {
         this.drawPopup(g);
      }

      if (this.tipShow) {
         this.tipIndex = 4;
         this.drawTip(g, 4);
      }

      if (this.modeActive[0] || this.modeActive[1] || this.modeActive[2]) {
         if (this.tipVisible) {
            this.tipIndex = 3;
            this.tipShow = false;
            this.drawTip(g, 3);
         }

         // the "?" marker drifts toward the lower right corner
         g.setClip(this.catchX, this.catchY, 10, 17);
         g.setColor(0);
         g.fillRect(this.catchX, this.catchY, 10, 17);
         this.screen.drawAlignedString(g, "\uff1f", this.catchX, this.catchY, 4, 16, 16776960);
         // The marker moves 3 px right per frame from 0 and stops at 228; y starts at 303, so it
         // alternates between 301 and 303.
         this.catchX = this.catchX <= 240 - 15 ? this.catchX + 3 : this.catchX;
         this.catchY = this.catchY < 320 - 17 ? this.catchY + 2 : this.catchY - 2;
      }

      if (this.countLiveFish() <= 0) {
         g.setClip(0, 70, 240, 40);
         g.setColor(0);
         g.fillRect(0, 70, 240, 40);
         g.setColor(16777215);
         g.drawRect(0, 70, 240, 40);
         g.drawString("\u5df2\u6ca1\u6709\u5b58\u6d3b\u7684\u9c7c\uff01", 240 >> 1, 75, 17);
         g.drawString("\u6e38\u620f\u7ed3\u675f\uff01", 240 >> 1, 95, 17);
      }

   }

   private void leaveInteractMenu() {
      this.keyHeld = 0;
      // Resetting both to -1 means the next interaction entry always differs and runs
      // enterInteraction.
      this.pendingSubState = -1;
      this.subState = -1;
   }

   private void leaveInteraction() {
      switch(this.subState) {
      case 1:
         this.spawnFood((byte)this.selectedFood);
         break;
      case 2:
         this.screen.unloadImageGroup((byte)2);
         break;
      case 3:
         this.screen.unloadImageGroup((byte)0);
         break;
      default:
         break;
      }

   }

   private void enterInteraction() {
      this.keyHeld = 0;
      switch(this.subState) {
      case 1:
         this.spawnFood((byte)this.selectedFood);
         break;
      case 2:
         this.screen.loadImageGroup((byte)2);
         // The knock and beckon cursor starts at the screen centre, 120, 160.
         this.targetX = 240 / 2;
         this.targetY = 320 / 2;
         this.targetSteps = 2;
         break;
      case 3:
         this.screen.loadImageGroup((byte)0);
         this.targetX = 240 / 2;
         this.targetY = 320 / 2;
         this.targetSteps = 0;
         break;
      case 4:
         this.drainY = -1;
         this.effectTick = 1;
         // The pump starts above the screen at y -70 and drainY at -1, the no-drain value.
         this.screen.posY = -70;
         this.drainReverse = false;
         this.screen.loadImage(6, 8, 8);
         this.screen.loadImage(6, 10, 10);
         break;
      default:
         break;
      }

   }

   private void updateInteractInput() {
      switch(this.subState) {
      case 2:
         this.moveTarget();
         // Knock: a confirm bumps targetSteps from 2 to 3, it then climbs each frame, and on the
         // frame it reaches 5 updateInteraction applies the knock, two frames after the press.
         if (this.targetSteps > 2) {
            ++this.targetSteps;
         } else if (this.keyCode == KEY_SOFT_LEFT) {
            ++this.targetSteps;
         }
         break;
      case 3:
         this.moveTarget();
         // Beckon: a confirm bumps 0 to 1, the next frame makes it 2, and updateInteraction
         // applies it that frame.
         if (this.targetSteps > 0) {
            ++this.targetSteps;
         } else if (this.keyCode == KEY_SOFT_LEFT) {
            ++this.targetSteps;
         }
         break;
      default:
         break;
      }

   }

   private void updateInteraction() {
      if (this.pendingSubState != this.subState) {
         this.leaveInteraction();
         this.prevSubState = this.subState;
         this.subState = this.pendingSubState;
         this.enterInteraction();
      }

      switch(this.subState) {
      case 1:
         this.updateMiniGame();
         // Feeding lasts one frame here: the food was dropped on entry and the tank page is
         // requested at once.
         this.setNextTankState((byte)0);
         break;
      case 2:
         this.screen.clampPosition();
         if (this.targetSteps > 4) {
            this.applyKnock();
            this.targetSteps = 2;
         }

         this.updateMiniGame();
         break;
      case 3:
         this.screen.clampPosition();
         if (this.targetSteps > 1) {
            this.applyBeckon();
            this.targetSteps = 0;
         }

         this.updateMiniGame();
         break;
      case 4:
         this.updateMiniGame();
         // water change: lower the pump, drain, refill, raise the pump
         switch(this.effectTick) {
         case 1:
            this.screen.posY += 2;
            // The pump descends 2 px per frame from -70 to 96, 320*3/10, in 83 frames.
            if (this.screen.posY > 320 * 3 / 10) {
               this.screen.posY = 320 * 3 / 10;
               this.effectTick = 2;
            }
            break;
         case 2:
            ++this.screen.frameIndex;
            if (this.screen.frameIndex > 2) {
               this.screen.frameIndex = 0;
            }

            ++this.screen.frameCounter;
            if (!this.drainReverse) {
               // The level falls 1 px per frame; past 224, 320*7/10, after 226 frames the refill
               // begins.
               ++this.drainY;

               for(int i = 0; i < this.fishes.length; ++i) {
                  if (this.fishes[i].present) {
                     this.updateBowlDrain(this.drainY);
                  }
               }

               if (this.drainY > 320 * 7 / 10) {
                  this.drainReverse = true;
                  this.effectTick = 3;
               }
            }
            break;
         case 3:
            ++this.screen.frameIndex;
            if (this.screen.frameIndex > 2) {
               this.screen.frameIndex = 0;
            }

            ++this.screen.frameCounter;
            if (this.drainReverse) {
               // Refill rises 2 px per frame, about 113 frames, then drainY returns to -1.
               this.drainY -= 2;

               for(int i = 0; i < this.fishes.length; ++i) {
                  if (this.fishes[i].present) {
                     this.updateBowlDrain(this.drainY);
                  }
               }

               if (this.drainY <= 0) {
                  this.drainY = -1;
                  this.drainReverse = false;
                  this.screen.frameCounter = 0;
                  this.effectTick = 4;
               }
            }
            break;
         case 4:
            // The pump rises 2 px per frame; above -70 the bowl is reset and the tank page
            // returns.
            this.screen.posY -= 2;
            if (this.screen.posY < -70) {
               this.screen.posY = -70;
               this.setNextTankState((byte)0);
               this.effectTick = 5;
               this.bowls[this.activeBowl].reset();
               this.bubbleDone = true;
            }
            break;
         default:
            this.screen.clearImage(6, 0);
            break;
         }
         break;
      default:
         break;
      }

   }

   private void drawSubState(Graphics g) {
      switch(this.subState) {
      case 1:
         this.drawMiniGame(g);
         break;
      case 2:
      case 3:
         this.drawMiniGame(g);
         this.screen.drawCharacter(g, this.targetX, this.targetY, this.targetSteps);
         break;
      case 4:
         this.drawMiniGame(g);
         this.screen.drawCursor(g);
         this.screen.drawBanner(g);
         break;
      default:
         break;
      }

   }

   private void leaveStatusMenu() {
      int i;
      for(i = 0; i < 10; ++i) {
         // Frees images loaded by prepareSellList; it needs listIndexes as built there, so the
         // lists must not be nulled before this runs.
         this.screen.clearImage(4, i);
      }

      this.cursorIndexes = null;
      this.pendingSubState = -1;
      this.subState = -1;

      for(i = 0; i < this.listIndexes[1].length; ++i) {
         this.screen.clearImage(7, this.bowls[this.listIndexes[1][i] - 1].type + 8);
      }

      for(i = 0; i < this.listIndexes[2].length; ++i) {
         this.screen.clearImage(7, this.decorations[this.listIndexes[2][i] - 1].type);
      }

      for(i = 0; i < this.listIndexes[3].length; ++i) {
         // A food image stays loaded while pellets of that type are still in the tank and being
         // drawn.
         if (this.isFoodTypeUnused(this.listIndexes[3][i] - 1)) {
            this.screen.clearImage(5, this.listIndexes[3][i] - 1);
         }
      }

      this.listIndexes = null;
   }

   private boolean isFoodTypeUnused(int type) {
      for(int i = 0; i < this.foods.length; ++i) {
         // True when no present pellet has this type.
         if (this.foods[i].present && this.foods[i].type == type) {
            return false;
         }
      }

      return true;
   }

   private void prepareSellList() {
      int i;
      for(i = 0; i < 10; ++i) {
         this.screen.loadImage(4, i, i);
      }

      this.buildListIndexes();
      // Every category cursor starts on its first item.
      this.cursorIndexes = new int[]{0, 0, 0, 0};

      for(i = 0; i < this.listIndexes[1].length; ++i) {
         // Bowl images sit at index type + 8 of image group 7, decorations at their own type.
         this.screen.loadImage(7, this.bowls[this.listIndexes[1][i] - 1].type + 8, this.bowls[this.listIndexes[1][i] - 1].type + 8);
      }

      for(i = 0; i < this.listIndexes[2].length; ++i) {
         this.screen.loadImage(7, this.decorations[this.listIndexes[2][i] - 1].type, this.decorations[this.listIndexes[2][i] - 1].type);
      }

      for(i = 0; i < this.listIndexes[3].length; ++i) {
         this.screen.loadImage(5, this.listIndexes[3][i] - 1, this.listIndexes[3][i] - 1);
      }

   }

   private void leaveStatusPage() {
      switch(this.subState) {
      case 0:
         this.clearSubMenuTexts();
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         this.clearMessageLines();
         break;
      default:
         break;
      }

   }

   private void enterStatusPage() {
      switch(this.subState) {
      case 0:
         this.initSubMenuTexts();
         break;
      case 1:
         this.showFishInfo();
         break;
      case 2:
         // The detail page for category menuIndex opens with the selected item's description
         // wrapped into messageLines; enterStatusPage relies on subState equalling menuIndex + 1.
         this.showTip(this.bowls[this.listIndexes[1][this.cursorIndexes[this.menuIndex]] - 1].describe(), 20);
         break;
      case 3:
         this.showTip(this.decorations[this.listIndexes[2][this.cursorIndexes[this.menuIndex]] - 1].describe(), 20);
         break;
      case 4:
         this.showTip(this.foods[0].describe(this.listIndexes[3][this.cursorIndexes[this.menuIndex]] - 1), 20);
         break;
      default:
         break;
      }

      // Detail pages open scrolled to their first line.
      this.subIndex = 0;
   }

   private void updateStatusInput() {
      switch(this.subState) {
      case 0:
         this.updateStatusOverview();
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         this.updateStatusDetail();
         break;
      default:
         break;
      }

   }

   private void updateStatus() {
      // Only a swap here: while the status page is open the fish, food and decorations are not
      // updated.
      if (this.pendingSubState != this.subState) {
         this.leaveStatusPage();
         this.prevSubState = this.subState;
         this.subState = this.pendingSubState;
         this.enterStatusPage();
      }

   }

   private void drawStatus(Graphics g) {
      switch(this.subState) {
      case 0:
         this.drawStatusOverview(g);
         break;
      case 1:
         this.drawDetailFrame(g);
         g.setClip(25, 35, 45, 40);
         // Fish drawn into iconImage over a filled background, then blitted, so the animation
         // stays inside its box.
         this.iconGraphics.setClip(0, 0, 45, 40);
         this.iconGraphics.setColor(4988966);
         this.iconGraphics.fillRect(0, 0, 42, 33);
         this.fishes[this.listIndexes[0][this.cursorIndexes[0]] - 1].drawAnimated(this.iconGraphics, 13, 10, -1, 1);
         g.drawImage(this.iconImage, 25, 35, 20);
         break;
      case 2:
         this.drawDetailFrame(g);
         this.screen.drawBubble(g, 43, 50, this.bowls[this.listIndexes[1][this.cursorIndexes[1]] - 1].type + 8);
         if (this.listIndexes[1][this.cursorIndexes[1]] - 1 != this.activeBowl) {
            this.drawActionLabel(g, this.listIndexes[1][this.cursorIndexes[1]] - 1 == this.activeBowl, "\u5378", "\u7528");
         }
         break;
      case 3:
         this.drawDetailFrame(g);
         this.screen.drawBubble(g, 43, 50, this.decorations[this.listIndexes[2][this.cursorIndexes[2]] - 1].type);
         this.drawActionLabel(g, this.decorations[this.listIndexes[2][this.cursorIndexes[2]] - 1].active, "\u5378", "\u7528");
         break;
      case 4:
         this.drawDetailFrame(g);
         this.screen.drawCenteredEffect(g, 43, 50, (byte)(this.listIndexes[3][this.cursorIndexes[3]] - 1));
         if (this.listIndexes[3][this.cursorIndexes[3]] - 1 != this.selectedFood) {
            this.drawActionLabel(g, this.listIndexes[3][this.cursorIndexes[3]] - 1 == this.selectedFood, "\u5378", "\u7528");
         }
         break;
      default:
         break;
      }

   }

   private void setSubState(byte state) {
      this.pendingSubState = state;
   }

   private void clearSubMenuTexts() {
      this.subMenuTexts = null;
   }

   private void initSubMenuTexts() {
      this.subMenuTexts = new String[]{" \u9c7c ", "\u9c7c\u7f38", "\u9970\u54c1", "\u98df\u7269"};
   }

   private void updateStatusOverview() {
      switch(this.keyCode) {
      case KEY_SOFT_RIGHT:
         this.leaveStatusPage();
         this.tipShow = false;
         this.tipIndex = 0;
         this.setNextTankState((byte)0);
         break;
      case KEY_SOFT_LEFT:
      case KEY_FIRE:
         // Empty categories cannot be opened, so detail pages always have an item under the
         // cursor.
         if (this.listIndexes[this.menuIndex].length != 0) {
            this.setSubState((byte)(this.menuIndex + 1));
         }
         break;
      case KEY_RIGHT:
         if (this.listIndexes[this.menuIndex].length > 0) {
            // Cursors stop at the ends, no wrap.
            this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] < this.listIndexes[this.menuIndex].length - 1 ? this.cursorIndexes[this.menuIndex] + 1 : this.cursorIndexes[this.menuIndex];
         }
         break;
      case KEY_LEFT:
         this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] > 0 ? this.cursorIndexes[this.menuIndex] - 1 : 0;
         break;
      case KEY_DOWN:
         // The second value equals the current index, so down stops at the last category.
         this.moveCursorDown(this.subMenuTexts.length - 1, this.menuIndex);
         break;
      case KEY_UP:
         this.moveCursorUp(0, 0);
         break;
      default:
         break;
      }

   }

   private void drawStatusOverview(Graphics g) {
      this.screen.drawSeaweed(g, 0, 10, 0);

      for(int i = 0; i < this.subMenuTexts.length; ++i) {
         // Category rows sit 33 px apart in odd slots: (320-16)/9 = 33, so row i is at y 8 +
         // 33*(2i+1), e.g. 41 for row 0 and 239 for row 3.
         this.screen.drawSeaweed(g, 0, 8 + (320 - 16) / 9 * (2 * i + 1), 5 + i);
         g.setColor(0);
         g.drawString(this.subMenuTexts[i], 2, 11 + (320 - 16) / 9 * (2 * i + 1), 20);
         this.screen.drawSeaweed(g, 240 / 2 - 19, 5 + (320 - 16) / 9 * (2 * i + 1), 4);
         if (this.listIndexes[i].length == 0) {
            this.screen.drawAlignedString(g, "0/0", 240 - 10 - 2, 16 + (320 - 16) / 9 * (2 * i + 1), 8, 16, 16776960);
         } else {
            // Position shown as cursor + 1 over total, e.g. 2/5.
            String count = String.valueOf(this.cursorIndexes[i] + 1) + "/" + String.valueOf(this.listIndexes[i].length);
            this.screen.drawAlignedString(g, count, 240 - 10 - 2, 16 + (320 - 16) / 9 * (2 * i + 1), 8, 16, 16776960);
         }
      }

      g.setClip(240 / 2 - 15 - 3, 27, 45, 43);
      this.offscreenGraphics.setClip(0, 0, 45, 43);
      this.offscreenGraphics.setColor(1609381);
      this.offscreenGraphics.fillRect(0, 0, 42, 33);
      this.fishes[this.listIndexes[0][this.cursorIndexes[0]] - 1].drawAnimated(this.offscreenGraphics, 15, 10, -1, 1);
      g.drawImage(this.offscreenImage, 240 / 2 - 17 - 3, 39, 20);
      this.screen.drawBubble(g, 240 / 2 + 2, (320 - 16 - 25) / 9 * 4, this.bowls[this.listIndexes[1][this.cursorIndexes[1]] - 1].type + 8);
      // Decorations can be empty, so their preview is skipped when none are owned.
      if (this.listIndexes[2].length != 0) {
         this.screen.drawBubble(g, 240 / 2 + 1, 2 + (320 - 16 - 20) / 9 * 6, this.decorations[this.listIndexes[2][this.cursorIndexes[2]] - 1].type);
      }

      this.screen.drawCenteredEffect(g, 240 / 2 + 1, 2 + (320 - 16 - 25) / 9 * 8, (byte)(this.listIndexes[3][this.cursorIndexes[3]] - 1));
      this.drawArrows(g, 240 / 2, 13 + (320 - 16) / 9 * (2 * this.menuIndex + 1), 28, this.hasPrevItem(), this.hasNextItem());
      this.screen.drawAlignedString(g, "\u8be6\u7ec6", 15, 320 - 23 - 5 - 2, 4, 16, 16777215);
      this.screen.drawAlignedString(g, "\u8fd4\u56de", 240 - 10 - 5, 320 - 23 - 5 - 2, 8, 16, 16777215);
   }

   private void clearMessageLines() {
      this.messageLines.removeAllElements();
   }

   private void showFishInfo() {
      this.showTip(this.fishes[this.listIndexes[0][this.cursorIndexes[this.menuIndex]] - 1].getInfo(), 20);
   }

   private void updateStatusDetail() {
      switch(this.keyCode) {
      case KEY_SOFT_RIGHT:
         this.setSubState((byte)0);
         break;
      case KEY_SOFT_LEFT:
         this.useSelectedItem();
         break;
      case KEY_RIGHT:
         // Moving to another item rewraps its description and resets the scroll to the top.
         if (this.cursorIndexes[this.menuIndex] < this.listIndexes[this.menuIndex].length - 1) {
            this.subIndex = 0;
            this.cursorIndexes[this.menuIndex]++;
            this.showTip(this.currentStatusInfo(), 20);
         }
         break;
      case KEY_LEFT:
         if (this.cursorIndexes[this.menuIndex] > 0) {
            this.subIndex = 0;
            this.cursorIndexes[this.menuIndex]--;
            this.showTip(this.currentStatusInfo(), 20);
         }
         break;
      case KEY_DOWN:
         // Scroll stops at the last message line.
         this.subIndex = this.subIndex < this.messageLines.size() - 1 ? this.subIndex + 1 : this.subIndex;
         break;
      case KEY_UP:
         this.subIndex = this.subIndex > 0 ? this.subIndex - 1 : 0;
         break;
      default:
         break;
      }

   }

   private void drawDetailFrame(Graphics g) {
      // The item count of the current category feeds the position label and the arrows.
      this.drawDetailPanel(g, this.listIndexes[this.menuIndex].length);
      this.drawArrows(g, 240 / 2, 320 - 24 - 8, 8, this.hasPrevItem(), this.hasNextItem());
   }

   private void drawDetailPanel(Graphics g, int count) {
      this.screen.drawSeaweed(g, 0, 10, 0);
      this.screen.drawSeaweed(g, 20, 30, 3);
      // On the decoration page the position and status labels are drawn only when something is
      // owned.
      if (this.subState == 3) {
         if (count != 0) {
            String position = String.valueOf(this.cursorIndexes[this.menuIndex] + 1) + "/" + count;
            this.screen.drawAlignedString(g, position, 240 - 10 - 2, 20, 8, 16, 16777215);
            this.screen.drawAlignedString(g, "\u72b6\u6001\uff1a\u597d", 75, 40, 4, 16, 16776960);
         }
      } else {
         String position = String.valueOf(this.cursorIndexes[this.menuIndex] + 1) + "/" + count;
         this.screen.drawAlignedString(g, position, 240 - 10 - 2, 20, 8, 16, 16777215);
         this.screen.drawAlignedString(g, "\u72b6\u6001\uff1a\u597d", 75, 40, 4, 16, 16776960);
      }

      // Message window from y 75 holds (320-75)/fontHeight - 1 lines, starting at subIndex.
      this.drawMessageLines(g, 15, 75, (320 - 75) / this.screen.fontHeight - 1, this.subIndex);
      this.screen.drawAlignedString(g, "\u8fd4\u56de", 240 - 10 - 5, 320 - 23 - 5 - 2, 8, 16, 16777215);
   }

   private void updateTradeInput() {
      switch(this.subState) {
      case 0:
         this.updateTradeOverview();
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         this.updateTradeDetail();
         break;
      default:
         break;
      }

   }

   private void leaveTradeMenu() {
      this.pendingSubState = -1;
      this.subState = -1;
      this.cursorIndexes = null;

      int i;
      for(i = 0; i < 10; ++i) {
         this.screen.clearImage(4, i);
      }

      for(i = 0; i < 9; ++i) {
         // Catalogue fish images use even indexes 0 to 16; each stays loaded while a live fish
         // still uses that sprite.
         if (this.isFishTypeUnused((byte)(2 * i))) {
            this.screen.clearImage(9, 2 * i);
         }
      }

      // All 16 group-7 images are dropped: decoration kinds 0 to 7 and bowl kinds at 8 to 15.
      for(i = 0; i < 16; ++i) {
         this.screen.clearImage(7, i);
      }

      for(i = 0; i < 4; ++i) {
         if (this.isFoodTypeUnused(i)) {
            this.screen.clearImage(5, i);
         }
      }

      System.gc();
   }

   /**
    * Must read pendingSubState before setSubState(0) replaces it. updateGameMenuInput left 1 there for
    * buying and 2 for selling.
    */
   private void enterSaveOption() {
      System.gc();
      this.itemIsBuy = this.pendingSubState == 1;
      if (this.itemIsBuy) {
         this.prepareBuyList();
      } else {
         this.prepareTradeSellList();
      }

      this.setSubState((byte)0);
   }

   private void prepareBuyList() {
      int i;
      for(i = 0; i < 10; ++i) {
         // Catalogue images for every kind are loaded up front so each buy page can draw any item.
         this.screen.loadImage(4, i, i);
      }

      this.cursorIndexes = new int[]{0, 0, 0, 0};

      for(i = 0; i < 9; ++i) {
         this.screen.loadImage(9, i * 2, i * 2);
      }

      for(i = 0; i < 16; ++i) {
         this.screen.loadImage(7, i, i);
      }

      for(i = 0; i < 4; ++i) {
         this.screen.loadImage(5, i, i);
      }

      // These counts bound the buy cursors and match the images loaded above.
      this.shopCounts = new int[]{9, 8, 8, 4};
   }

   private void prepareTradeSellList() {
      this.prepareSellList();
   }

   private void leaveTradePage() {
      switch(this.subState) {
      case 0:
         this.clearSubMenuTexts();
         break;
      case 1:
      case 2:
      case 3:
      case 4:
         this.clearTradeLines();
         break;
      default:
         break;
      }

   }

   private void enterTradePage() {
      switch(this.subState) {
      case 0:
         this.initSubMenuTexts();
         break;
      case 1:
         this.showTradeFishInfo();
         break;
      case 2:
         this.showTradeBowlInfo();
         break;
      case 3:
         this.showTradeDecorationInfo();
         break;
      case 4:
         this.showTradeFoodInfo();
         break;
      default:
         break;
      }

      this.subIndex = 0;
   }

   private void updateMenuTank() {
      // Hides the food counter panel while the trade page covers the tank.
      this.foodVisible = false;
      if (this.pendingSubState != this.subState) {
         this.leaveTradePage();
         this.prevSubState = this.subState;
         this.subState = this.pendingSubState;
         this.enterTradePage();
      }

   }

   private void drawPageNew(Graphics g) {
      switch(this.subState) {
      case 0:
         this.drawTradeOverview(g);
         break;
      case 1:
         this.drawTradeFish(g);
         break;
      case 2:
         this.drawTradeBowl(g);
         break;
      case 3:
         this.drawTradeDecoration(g);
         break;
      case 4:
         this.drawTradeFood(g);
         break;
      default:
         break;
      }

   }

   private void updateTradeOverview() {
      switch(this.keyCode) {
      case KEY_SOFT_RIGHT:
         this.leaveTradePage();
         // Leaving the trade page puts tip row 4 in the ticker.
         this.tipShow = true;
         this.tipIndex = 4;
         this.setNextTankState((byte)0);
         break;
      case KEY_SOFT_LEFT:
      case KEY_FIRE:
         this.setSubState((byte)(this.menuIndex + 1));
         break;
      case KEY_RIGHT:
         if (this.itemIsBuy) {
            // Buy cursors stop at the catalogue size, sell cursors at the number owned.
            this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] < this.shopCounts[this.menuIndex] - 1 ? this.cursorIndexes[this.menuIndex] + 1 : this.cursorIndexes[this.menuIndex];
            break;
         }

         this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] < this.listIndexes[this.menuIndex].length - 1 ? this.cursorIndexes[this.menuIndex] + 1 : this.cursorIndexes[this.menuIndex];
         break;
      case KEY_LEFT:
         this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] > 0 ? this.cursorIndexes[this.menuIndex] - 1 : 0;
         break;
      case KEY_DOWN:
         // Both values are 3, so down stops at the food category.
         this.moveCursorDown(3, 3);
         break;
      case KEY_UP:
         this.moveCursorUp(0, 0);
         break;
      default:
         break;
      }

   }

   private void drawTradeOverview(Graphics g) {
      if (this.itemIsBuy) {
         this.drawBuyOverview(g);
      } else {
         this.drawStatusOverview(g);
      }

   }

   private void drawBuyOverview(Graphics g) {
      this.screen.drawSeaweed(g, 0, 10, 0);

      for(int i = 0; i < this.subMenuTexts.length; ++i) {
         this.screen.drawSeaweed(g, 0, 8 + (320 - 16) / 9 * (2 * i + 1), 5 + i);
         g.setColor(0);
         g.drawString(this.subMenuTexts[i], 2, 11 + (320 - 16) / 9 * (2 * i + 1), 20);
         this.screen.drawSeaweed(g, 240 / 2 - 19, 5 + (320 - 16) / 9 * (2 * i + 1), 4);
         // Buy mode shows catalogue position over catalogue size, e.g. 3/8.
         String count = String.valueOf(this.cursorIndexes[i] + 1) + "/" + this.shopCounts[i];
         this.screen.drawAlignedString(g, count, 240 - 10 - 3, 16 + (320 - 16) / 9 * (2 * i + 1), 8, 16, 16776960);
      }

      // fishes[0] acts as a catalogue renderer, drawing the fish kind at the cursor.
      this.fishes[0].drawAnimated(g, 114, (320 - 16 - 50 - 14) / 9 * 2 - 8, this.cursorIndexes[0], 2);
      this.screen.drawBubble(g, 240 / 2 + 2, (320 - 16 - 25) / 9 * 4, this.cursorIndexes[1] + 8);
      this.screen.drawBubble(g, 240 / 2 + 1, (320 - 16 - 20) / 9 * 6, this.cursorIndexes[2]);
      this.screen.drawCenteredEffect(g, 240 / 2 + 1, 2 + (320 - 16 - 25) / 9 * 8, (byte)this.cursorIndexes[3]);
      this.drawArrows(g, 240 / 2, 13 + (320 - 16) / 9 * (2 * this.menuIndex + 1), 28, this.cursorIndexes[this.menuIndex] != 0, this.cursorIndexes[this.menuIndex] != this.shopCounts[this.menuIndex] - 1);
      this.screen.drawAlignedString(g, "\u8be6\u7ec6", 15, 320 - 23 - 5 - 2, 4, 16, 16777215);
      this.screen.drawAlignedString(g, "\u8fd4\u56de", 240 - 10 - 5 - 2, 320 - 23 - 5 - 2, 8, 16, 16777215);
   }

   private void updateTradeDetail() {
      switch(this.keyCode) {
      case KEY_SOFT_RIGHT:
         this.setSubState((byte)0);
         break;
      case KEY_SOFT_LEFT:
         this.confirmTrade();
         break;
      case KEY_RIGHT:
         if (this.itemIsBuy) {
            // Buy mode steps through the catalogue and resets the scroll.
            if (this.cursorIndexes[this.menuIndex] < this.shopCounts[this.menuIndex] - 1) {
               this.subIndex = 0;
               this.cursorIndexes[this.menuIndex]++;
               this.showTip(this.currentTradeInfo(), 20);
            }
            break;
         }

         if (this.cursorIndexes[this.menuIndex] < this.listIndexes[this.menuIndex].length - 1) {
            this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] < this.listIndexes[this.menuIndex].length - 1 ? this.cursorIndexes[this.menuIndex] + 1 : this.cursorIndexes[this.menuIndex];
            this.showTip(this.currentTradeInfo(), 20);
         }
         break;
      case KEY_LEFT:
         if (this.cursorIndexes[this.menuIndex] > 0) {
            this.subIndex = 0;
            this.cursorIndexes[this.menuIndex]--;
            this.showTip(this.currentTradeInfo(), 20);
         }
         break;
      case KEY_DOWN:
         this.subIndex = this.subIndex < this.messageLines.size() - 1 ? this.subIndex + 1 : this.subIndex;
         break;
      case KEY_UP:
         this.subIndex = this.subIndex > 0 ? this.subIndex - 1 : 0;
         break;
      default:
         break;
      }

   }

   private void clearTradeLines() {
      this.messageLines.removeAllElements();
   }

   private void showTradeFishInfo() {
      if (this.itemIsBuy) {
         this.showTip(this.fishes[0].getShopInfo(this.cursorIndexes[this.menuIndex]), 20);
      } else {
         this.showTip(this.fishes[this.listIndexes[0][this.cursorIndexes[this.menuIndex]] - 1].getInfo(), 20);
      }

   }

   private void confirmTrade() {
      if (this.itemIsBuy) {
         this.buyItem();
      } else {
         this.sellItem();
      }

   }

   private void buyItem() {
      switch(this.menuIndex) {
      case 0:
         // Fish price is prices[kind]; spawnFish fails when all 18 slots are used, and then
         // nothing is charged.
         if (this.money >= this.fishes[0].prices[this.cursorIndexes[this.menuIndex]]) {
            if (this.spawnFish(this.cursorIndexes[this.menuIndex])) {
               this.money -= this.fishes[0].prices[this.cursorIndexes[this.menuIndex]];
               this.popupText = "\u83b7\u5f97\u4e00\u6761\u5c0f\u9c7c";
            } else {
               this.popupText = "\u6ca1\u6709\u8db3\u591f\u7684\u7a7a\u95f4\uff01";
            }
         } else {
            this.popupText = "\u91d1\u5e01\u4e0d\u8db3\uff01";
         }
         break;
      case 1:
         // Bowl price is column 3 of levelStats for the kind; a kind already present is refused
         // before charging.
         if (this.money >= this.bowls[0].levelStats[this.cursorIndexes[this.menuIndex]][3]) {
            if (this.isBowlTypeUnowned(this.cursorIndexes[this.menuIndex])) {
               this.money -= this.bowls[0].levelStats[this.cursorIndexes[this.menuIndex]][3];
               this.spawnBowl((byte)this.cursorIndexes[this.menuIndex]);
               System.out.println("p[point] = " + this.cursorIndexes[this.menuIndex]);
               this.popupText = "\u83b7\u5f97\u65b0\u7684\u9c7c\u7f38";
            } else {
               this.popupText = "\u4e0d\u80fd\u8d2d\u4e70\u76f8\u540c\u9c7c\u7f38\uff01";
            }
         } else {
            this.popupText = "\u91d1\u5e01\u4e0d\u8db3\uff01";
         }
         break;
      case 2:
         // Decoration price is column 1 of its stats row; a kind already present is refused.
         if (this.money >= this.decorations[0].stats[this.cursorIndexes[this.menuIndex]][1]) {
            if (this.isDecorationTypeUnowned(this.cursorIndexes[this.menuIndex])) {
               this.money -= this.decorations[0].stats[this.cursorIndexes[this.menuIndex]][1];
               this.addDecoration((byte)this.cursorIndexes[this.menuIndex]);
               System.out.println("p[" + this.menuIndex + "] = " + this.cursorIndexes[this.menuIndex]);
               this.popupText = "\u83b7\u5f97\u65b0\u7684\u88c5\u9970\u7269";
            } else {
               this.popupText = "\u4e0d\u80fd\u8d2d\u4e70\u76f8\u540c\u9970\u54c1\uff01";
            }
         } else {
            this.popupText = "\u91d1\u5e01\u4e0d\u8db3\uff01";
         }
         break;
      case 3:
         if (this.money >= this.foods[0].foodTypes[this.cursorIndexes[this.menuIndex]][2]) {
            // Food can only be bought when the type has no portions left, -1 never bought or 0
            // used up; a purchase marks it owned and refills the count from column 4.
            if (this.foodCounts[this.cursorIndexes[this.menuIndex]] > 0) {
               this.spawnSign = 2;
            } else if (this.foodCounts[this.cursorIndexes[this.menuIndex]] <= 0) {
               this.spawnSign = 1;
            }

            if (this.spawnSign == 1) {
               this.ownedFlags[this.cursorIndexes[this.menuIndex]] = true;
               this.money -= this.foods[0].foodTypes[this.cursorIndexes[this.menuIndex]][2];
               this.foodCounts[this.cursorIndexes[this.menuIndex]] = this.foods[this.cursorIndexes[this.menuIndex]].foodTypes[this.cursorIndexes[this.menuIndex]][4];
               this.popupText = "\u8d2d\u4e70\u6210\u529f\uff01";
            } else if (this.spawnSign == 2) {
               this.popupText = "\u6bcf\u79cd\u9c7c\u98df\u53ea\u80fd\u4e70\u4e00\u888b\uff01";
            }
         } else {
            this.popupText = "\u91d1\u5e01\u4e0d\u8db3\uff01";
         }
         break;
      default:
         break;
      }

   }

   private boolean isBowlTypeUnowned(int type) {
      for(int i = 0; i < this.bowls.length; ++i) {
         // Column 0 of a levelStats row holds the kind compared with the cursor.
         if (this.bowls[i].present && type == this.bowls[i].levelStats[this.bowls[i].type][0]) {
            return false;
         }
      }

      return true;
   }

   private boolean isDecorationTypeUnowned(int type) {
      for(int i = 0; i < this.decorations.length; ++i) {
         if (this.decorations[i].present && type == this.decorations[i].stats[this.decorations[i].type][0]) {
            return false;
         }
      }

      return true;
   }

   private void sellItem() {
      switch(this.menuIndex) {
      case 0:
         // The last fish cannot be sold; a sale pays half the fish price with integer division,
         // e.g. 25 gives 12.
         if (this.countLiveFish() > 1) {
            this.money += this.fishes[0].prices[this.fishes[this.listIndexes[0][this.cursorIndexes[this.menuIndex]] - 1].type] / 2;
            this.fishes[this.listIndexes[0][this.cursorIndexes[this.menuIndex]] - 1].release();
            // The cursor steps back one item, and the lists are rebuilt so they stop naming the
            // removed slot.
            this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] > 0 ? this.cursorIndexes[this.menuIndex] - 1 : 0;
            this.listIndexes = null;
            System.gc();
            this.buildListIndexes();
            this.showTip(this.fishes[this.listIndexes[0][this.cursorIndexes[this.menuIndex]] - 1].getInfo(), 20);
            this.popupText = "\u6210\u529f\u51fa\u552e";
         } else {
            this.popupText = "\u81f3\u5c11\u517b\u4e00\u6761\u9c7c\uff01";
         }
         break;
      case 1:
         // The bowl in use cannot be sold; others pay half of column 3 of their level row.
         if (this.listIndexes[1][this.cursorIndexes[this.menuIndex]] - 1 != this.activeBowl) {
            this.money += this.bowls[0].levelStats[this.bowls[this.listIndexes[1][this.cursorIndexes[this.menuIndex]] - 1].type][3] / 2;
            this.bowls[this.listIndexes[1][this.cursorIndexes[this.menuIndex]] - 1].hide();
            this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] > 0 ? this.cursorIndexes[this.menuIndex] - 1 : 0;
            this.listIndexes = null;
            System.gc();
            this.buildListIndexes();
            this.showTip(this.bowls[this.listIndexes[1][this.cursorIndexes[this.menuIndex]] - 1].describe(), 20);
            this.popupText = "\u6210\u529f\u51fa\u552e";
         } else {
            this.popupText = "\u65e0\u6cd5\u51fa\u552e\u4f7f\u7528\u4e2d\u7684";
         }
         break;
      case 2:
         int step = 0;
         try {
            if (this.listIndexes[this.menuIndex].length != 0) {
               this.money += this.decorations[0].stats[this.decorations[this.listIndexes[2][this.cursorIndexes[this.menuIndex]] - 1].type][1] / 2;
               step = 1;
               this.decorations[this.listIndexes[2][this.cursorIndexes[this.menuIndex]] - 1].deactivate();
               step = 2;
               this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] > 0 ? this.cursorIndexes[this.menuIndex] - 1 : 0;
               step = 3;
               this.listIndexes = null;
               System.gc();
               this.buildListIndexes();
               step = 4;
               this.popupText = "\u6210\u529f\u51fa\u552e";
               // Selling the last decoration leaves an empty list, so the page returns to the
               // overview instead of describing an item.
               if (this.listIndexes[2].length == 0) {
                  this.setSubState((byte)0);
               } else {
                  this.showTip(this.decorations[this.listIndexes[2][this.cursorIndexes[this.menuIndex]] - 1].describe(), 20);
               }

               step = 5;
            }
         } catch (Exception e) {
            System.out.println("ex = " + e + " debug = " + step);
         }
         break;
      case 3:
         // The selected food cannot be sold; a sale clears ownership but leaves foodCounts
         // unchanged.
         if (this.listIndexes[3][this.cursorIndexes[this.menuIndex]] - 1 != this.selectedFood) {
            this.money += this.foods[0].foodTypes[this.foods[this.listIndexes[3][this.cursorIndexes[this.menuIndex]] - 1].type][2] / 2;
            this.ownedFlags[this.listIndexes[3][this.cursorIndexes[this.menuIndex]] - 1] = false;
            this.cursorIndexes[this.menuIndex] = this.cursorIndexes[this.menuIndex] > 0 ? this.cursorIndexes[this.menuIndex] - 1 : 0;
            this.listIndexes = null;
            System.gc();
            this.buildListIndexes();
            this.showTip(this.foods[0].describe(this.listIndexes[3][this.cursorIndexes[this.menuIndex]] - 1), 20);
            this.popupText = "\u6210\u529f\u51fa\u552e";
         } else {
            this.popupText = "\u65e0\u6cd5\u51fa\u552e\u4f7f\u7528\u4e2d\u7684";
         }
         break;
      default:
         break;
      }

   }

   private void drawTradeFish(Graphics g) {
      if (this.itemIsBuy) {
         // Buy mode counts the catalogue, sell mode the owned fish.
         this.drawDetailPanel(g, this.shopCounts[0]);
         this.drawArrows(g, 240 / 2, 320 - 24 - 8, 8, this.cursorIndexes[0] != 0, this.cursorIndexes[0] != this.shopCounts[0] - 1);
         this.fishes[0].drawAnimated(g, 38, 45, this.cursorIndexes[this.menuIndex], 2);
      } else {
         this.drawDetailPanel(g, this.listIndexes[0].length);
         this.drawArrows(g, 240 / 2, 320 - 24 - 8, 8, this.hasPrevItem(), this.hasNextItem());
         g.setClip(25, 35, 45, 40);
         this.iconGraphics.setClip(0, 0, 45, 40);
         this.iconGraphics.setColor(4988966);
         this.iconGraphics.fillRect(0, 0, 42, 33);
         this.fishes[this.listIndexes[0][this.cursorIndexes[0]] - 1].drawAnimated(this.iconGraphics, 13, 10, -1, 1);
         g.drawImage(this.iconImage, 25, 35, 20);
      }

      this.drawActionLabel(g, this.itemIsBuy, "\u8d2d\u4e70", "\u51fa\u552e");
   }

   private void showTradeBowlInfo() {
      if (this.itemIsBuy) {
         this.showTip(this.bowls[0].describeLevel(this.cursorIndexes[this.menuIndex]), 20);
      } else {
         this.showTip(this.bowls[this.listIndexes[1][this.cursorIndexes[this.menuIndex]] - 1].describe(), 20);
      }

   }

   private void drawTradeBowl(Graphics g) {
      if (this.itemIsBuy) {
         this.drawDetailPanel(g, this.shopCounts[this.menuIndex]);
         this.drawArrows(g, 240 / 2, 320 - 24 - 8, 8, this.cursorIndexes[1] != 0, this.cursorIndexes[1] != this.shopCounts[1] - 1);
         this.screen.drawBubble(g, 43, 50, this.cursorIndexes[this.menuIndex] + 8);
      } else {
         this.drawDetailFrame(g);
         this.screen.drawBubble(g, 43, 50, this.bowls[this.listIndexes[1][this.cursorIndexes[1]] - 1].type + 8);
      }

      this.drawActionLabel(g, this.itemIsBuy, "\u8d2d\u4e70", "\u51fa\u552e");
   }

   private void showTradeDecorationInfo() {
      if (this.itemIsBuy) {
         this.showTip(this.decorations[0].describeItem(this.cursorIndexes[this.menuIndex]), 20);
      } else {
         this.showTip(this.decorations[this.listIndexes[2][this.cursorIndexes[this.menuIndex]] - 1].describe(), 20);
      }

   }

   private void drawTradeDecoration(Graphics g) {
      if (this.itemIsBuy) {
         this.drawDetailPanel(g, this.shopCounts[this.menuIndex]);
         this.drawArrows(g, 240 / 2, 320 - 24 - 8, 8, this.cursorIndexes[this.menuIndex] != 0, this.cursorIndexes[this.menuIndex] != this.shopCounts[this.menuIndex] - 1);
         this.screen.drawBubble(g, 45, 50, this.cursorIndexes[this.menuIndex]);
      } else {
         // Sell mode forces menuIndex to the decoration category before the frame reads it.
         this.menuIndex = 2;
         this.drawDetailFrame(g);
         if (this.listIndexes[2].length != 0) {
            this.screen.drawBubble(g, 43, 50, this.decorations[this.listIndexes[2][this.cursorIndexes[2]] - 1].type);
         }
      }

      this.drawActionLabel(g, this.itemIsBuy, "\u8d2d\u4e70", "\u51fa\u552e");
   }

   private void showTradeFoodInfo() {
      if (this.itemIsBuy) {
         this.showTip(this.foods[0].describe(this.cursorIndexes[this.menuIndex]), 20);
      } else {
         this.showTip(this.foods[0].describe(this.listIndexes[3][this.cursorIndexes[this.menuIndex]] - 1), 20);
      }

   }

   private void drawTradeFood(Graphics g) {
      if (this.itemIsBuy) {
         this.drawDetailPanel(g, this.shopCounts[this.menuIndex]);
         this.drawArrows(g, 240 / 2, 320 - 24 - 8, 8, this.cursorIndexes[this.menuIndex] != 0, this.cursorIndexes[this.menuIndex] != this.shopCounts[this.menuIndex] - 1);
         this.screen.drawCenteredEffect(g, 43, 50, (byte)this.cursorIndexes[this.menuIndex]);
      } else {
         this.drawDetailFrame(g);

         try {
            this.screen.drawCenteredEffect(g, 43, 50, (byte)(this.listIndexes[3][this.cursorIndexes[3]] - 1));
         } catch (Exception e) {
            System.out.println("exception food sign " + this.foods[this.listIndexes[1][this.cursorIndexes[1]] - 1].type);
         }
      }

      this.drawActionLabel(g, this.itemIsBuy, "\u8d2d\u4e70", "\u51fa\u552e");
   }

   void resumeTankReleaseThree() {
      // Returns to the tank and reseeds the game clock from calendar; this variant also drops the
      // first three titleImages references.
      this.setNextState((byte)2);
      this.clockHour = this.calendar.get(Calendar.HOUR_OF_DAY);
      this.clockMinute = this.calendar.get(Calendar.MINUTE);
      this.clockSecond = this.calendar.get(Calendar.SECOND);

      for(int i = 0; i < 3; ++i) {
         this.screen.titleImages[i] = null;
      }

   }

   void resumeTank() {
      // Returns to the tank and reseeds the game clock from calendar.
      this.setNextState((byte)2);
      this.clockHour = this.calendar.get(Calendar.HOUR_OF_DAY);
      this.clockMinute = this.calendar.get(Calendar.MINUTE);
      this.clockSecond = this.calendar.get(Calendar.SECOND);
   }

   void resumeTankReleaseTwo() {
      // Same as resumeTank, and drops the first two titleImages references.
      this.setNextState((byte)2);

      for(int i = 0; i < 2; ++i) {
         this.screen.titleImages[i] = null;
      }

      this.clockHour = this.calendar.get(Calendar.HOUR_OF_DAY);
      this.clockMinute = this.calendar.get(Calendar.MINUTE);
      this.clockSecond = this.calendar.get(Calendar.SECOND);
   }

   private void drawTipAt(Graphics g, int index) {
      this.drawTip(g, index);
   }

   private void drawTip(Graphics g, int index) {
      g.setClip(0, 290, 240, 18);
      g.setColor(0);
      // Black one pixel down-right, then white on top, for a shadowed ticker.
      g.drawString(this.tipTexts[index][0], this.tipScrollX + 1, 291, 20);
      g.setColor(16777215);
      g.drawString(this.tipTexts[index][0], this.tipScrollX, 290, 20);
   }

   private void checkFishAlerts() {
      int i;
      for(i = 0; i < this.fishes.length; ++i) {
         if (this.fishes[i].present) {
            // A fish below 85 fullness sets the hunger tip; the bowl test uses && before ||, so
            // low cleanliness matches every time while low oxygen matches only until warningShown
            // is set.
            if (this.fishes[i].fullness < 85) {
               this.tipVisible = false;
               this.tipShow = false;
               this.tipIndex = 1;
               this.warningShown = true;
            } else if (this.bowls[this.activeBowl].cleanliness < 90 || this.bowls[this.activeBowl].oxygen < 90 && !this.warningShown) {
               this.warningShown = true;
               this.tipVisible = false;
               this.tipShow = false;
               this.tipIndex = 2;
            }
         }
      }

      // Strictly greater than, so with tickInterval 15 and a last update at second 100, the next
      // one runs at second 116.
      if (this.currentSeconds() > this.logoStartTime + this.tickInterval) {
         this.logoStartTime = this.currentSeconds();

         for(i = 0; i < this.fishes.length; ++i) {
            if (this.fishes[i].present) {
               this.fishes[i].update();
            }
         }
      }

      // each mini game becomes available at its own point of the period
      if ((this.currentSeconds() - this.startTime) % this.tickPeriod == 0L && !this.modeActive[0]) {
         this.modeActive[0] = true;
         this.catchX = 0;
         this.catchY = 320 - 17;
      } else if ((this.currentSeconds() - this.startTime) % this.tickPeriod > 30L && this.modeActive[0]) {
         this.modeActive[0] = false;
         this.tipVisible = false;
         this.tipIndex = 0;
      }

      // Game 1 uses its own modulus, tickPeriod*2/3 + 2; with tickPeriod 240 it is offered at
      // multiples of 162 and withdrawn once elapsed % 240 passes 190.
      if ((this.currentSeconds() - this.startTime) % (this.tickPeriod * 2 / 3 + 2) == 0L && !this.modeActive[1]) {
         this.catchX = 0;
         this.catchY = 320 - 17;
         this.modeActive[1] = true;
      } else if ((this.currentSeconds() - this.startTime) % this.tickPeriod > this.tickPeriod * 2 / 3 + 30 && this.modeActive[1]) {
         this.modeActive[1] = false;
         this.tipVisible = false;
         this.tipIndex = 0;
      }

      // Game 2 uses tickPeriod/3 + 3; with tickPeriod 240 it is offered at multiples of 83 and
      // withdrawn once elapsed % 240 passes 110.
      if ((this.currentSeconds() - this.startTime) % (this.tickPeriod / 3 + 3) == 0L && !this.modeActive[2]) {
         this.catchX = 0;
         this.catchY = 320 - 17;
         this.modeActive[2] = true;
      } else if ((this.currentSeconds() - this.startTime) % this.tickPeriod > this.tickPeriod / 3 + 30 && this.modeActive[2]) {
         this.modeActive[2] = false;
         this.tipVisible = false;
         this.tipIndex = 0;
      }

   }

   private long currentSeconds() {
      // Whole seconds; all the timers in this class compare these values.
      return System.currentTimeMillis() / 1000L;
   }

   private void drawTitleScreen(Graphics g, String title) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawString(title, 240 / 2, 5, 17);
      // Window start is menuIndex - maxRows + 2, clamped at 0, so a large menuIndex shows the last
      // lines.
      this.drawMessageLines(g, 10, 25, this.screen.maxRows - 2, this.menuIndex - this.screen.maxRows + 2 > 0 ? this.menuIndex - this.screen.maxRows + 2 : 0);
   }

   private void moveCursorUp(int minimum, int wrapTo) {
      // Despite the second parameter no wrap occurs when callers pass the same limit, e.g. (0, 0)
      // simply stops at 0.
      this.menuIndex = this.menuIndex > minimum ? this.menuIndex - 1 : wrapTo;
   }

   private void moveCursorDown(int maximum, int wrapTo) {
      this.menuIndex = this.menuIndex < maximum ? this.menuIndex + 1 : wrapTo;
   }

   private void drawMessageLines(Graphics g, int x, int y, int lineCount, int firstLine) {
      // Stops at lineCount lines or at the end of messageLines, whichever comes first.
      for(int i = 0; i < lineCount && i + firstLine < this.messageLines.size(); ++i) {
         this.screen.drawAlignedString(g, String.valueOf(this.messageLines.elementAt(i + firstLine)), x, y + this.screen.fontHeight * i, 4, 16, 16777215);
      }

   }

   public void showTip(String text, int margin) {
      this.messageLines.removeAllElements();
      // Estimates characters per line from one sample glyph, e.g. a 12 px glyph with margin 20
      // gives 220 / 12 = 18; wrapText then corrects each line by measured width.
      int charsPerLine = (240 - margin) / this.screen.font.stringWidth("\u597d");
      this.wrapText(text, charsPerLine, 240 - margin);
   }

   // splits text into lines no wider than maxWidth and stores them in messageLines
   private void wrapText(String text, int charsPerLine, int maxWidth) {
      // Takes up to charsPerLine characters; an embedded newline ends the line early and the text
      // after it is wrapped recursively. Empty text produces one empty line.
      String head = text.substring(0, charsPerLine > text.length() ? text.length() : charsPerLine);
      int indexOf = head.indexOf("\n");
      if (indexOf >= 0) {
         String line = head.substring(0, indexOf);
         if (this.screen.font.stringWidth(line) > maxWidth) {
            this.shrinkLine(text, line, charsPerLine, maxWidth);
         } else {
            this.messageLines.addElement(line);
            if (text.length() > line.length() + 1) {
               this.wrapText(text.substring(line.length() + 1), charsPerLine, maxWidth);
            }
         }
      } else if (this.screen.font.stringWidth(head) < maxWidth) {
         this.extendLine(head, text, charsPerLine, maxWidth);
      } else {
         this.shrinkLine(text, head, charsPerLine, maxWidth);
      }

   }

   private void extendLine(String line, String text, int charsPerLine, int maxWidth) {
      if (text.length() > line.length()) {
         // Growth stops at a newline, which is dropped, or when one more character would exceed
         // maxWidth.
         if (text.charAt(line.length()) != '\n') {
            String longer = text.substring(0, line.length() + 1);
            if (this.screen.font.stringWidth(longer) > maxWidth) {
               this.messageLines.addElement(line);
               this.wrapText(text.substring(line.length()), charsPerLine, maxWidth);
            } else {
               this.extendLine(longer, text, charsPerLine, maxWidth);
            }
         } else {
            this.messageLines.addElement(line);
            if (text.length() > line.length() + 1) {
               this.wrapText(text.substring(line.length() + 1), charsPerLine, maxWidth);
            }
         }
      } else {
         // The end of the text is reached, so the last line is stored and recursion ends.
         this.messageLines.addElement(line);
      }

   }

   private void shrinkLine(String text, String line, int charsPerLine, int maxWidth) {
      // Drops one character per call until the line is narrower than maxWidth, then wraps the
      // rest.
      String shorter = text.substring(0, line.length() - 1);
      if (this.screen.font.stringWidth(shorter) < maxWidth) {
         this.messageLines.addElement(shorter);
         this.wrapText(text.substring(shorter.length()), charsPerLine, maxWidth);
      } else {
         this.shrinkLine(text, shorter, charsPerLine, maxWidth);
      }

   }

   void refreshActiveBowl() {
      this.bowls[this.activeBowl].tick();
   }

   Fish2 findNearestFood(int x, int y) {
      int nearest = -1;

      for(int i = 0; i < this.foods.length; ++i) {
         if (this.foods[i].present) {
            if (nearest < 0) {
               nearest = i;
            } else if (this.isFartherThan(x, y, this.foods[nearest].posX, this.foods[nearest].posY, this.foods[i].posX, this.foods[i].posY)) {
               nearest = i;
            }
         }
      }

      if (nearest >= 0) {
         return this.foods[nearest];
      }

      return null;
   }

   Fish findTouchingFish(int index) {
      for(int i = 0; i < this.fishes.length; ++i) {
         // Returns the first other fish that is present, idle and accepts the chase by fish index,
         // or null.
         if (i != index && this.fishes[i].present && this.fishes[i].isIdle() && this.fishes[i].acceptChase(this.fishes[index])) {
            return this.fishes[i];
         }
      }

      return null;
   }

   private boolean isFartherThan(int x, int y, int x1, int y1, int x2, int y2) {
      if (this.distanceSquared(x, y, x1, y1) > this.distanceSquared(x, y, x2, y2)) {
         return true;
      }

      return false;
   }

   int distanceSquared(int x1, int y1, int x2, int y2) {
      // Squared distance; for screen coordinates the largest value is 240*240 + 320*320 = 160000,
      // far inside int range.
      return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
   }

   private boolean spawnFish(int type) {
      for(int i = 0; i < this.fishes.length; ++i) {
         // First free slot wins; false when all 18 are present.
         if (!this.fishes[i].present) {
            this.fishes[i].spawn((byte)i, (byte)type);
            return true;
         }
      }

      return false;
   }

   boolean isFishTypeUnused(byte imageType) {
      for(int i = 0; i < this.fishes.length; ++i) {
         if (this.fishes[i].present && this.fishes[i].spriteId == imageType) {
            return false;
         }
      }

      return true;
   }

   private void removeAllFish() {
      for(int i = 0; i < this.fishes.length; ++i) {
         if (this.fishes[i].present) {
            this.fishes[i].release();
         }
      }

   }

   private Fish2 spawnFood(byte type) {
      for(int i = 0; i < this.foods.length; ++i) {
         // First free food slot, or null when all 5 pellets are in the tank.
         if (!this.foods[i].present) {
            this.foods[i].reset(type, (byte)i);
            return this.foods[i];
         }
      }

      return null;
   }

   boolean isFoodTypeFree(byte type) {
      for(int i = 0; i < this.foods.length; ++i) {
         if (this.foods[i].present && this.foods[i].type == type) {
            return false;
         }
      }

      return true;
   }

   private boolean addDecoration(byte type) {
      for(byte slot = 0; slot < this.decorations.length; ++slot) {
         if (!this.decorations[slot].present) {
            this.decorations[slot].activate(type, slot);
            return true;
         }
      }

      return false;
   }

   private boolean spawnBowl(byte type) {
      // The bowl is set up in the first free slot with the given kind; false when all 8 are used.
      for(byte slot = 0; slot < this.bowls.length; ++slot) {
         if (!this.bowls[slot].present) {
            this.bowls[slot].setup(type, slot);
            return true;
         }
      }

      return false;
   }

   private Bait obtainBubble(byte kind) {
      for(byte slot = 0; slot < this.bubbles.length; ++slot) {
         // Takes the first idle bubble of the 30; when all are busy the request is dropped.
         if (!this.bubbles[slot].present) {
            this.bubbles[slot].start(kind);
            return this.bubbles[slot];
         }
      }

      return null;
   }

   void placeBubble(byte kind, int x, int y) {
      Bait bubble = this.obtainBubble(kind);
      if (bubble != null) {
         bubble.setPosition(x, y);
      }

   }

   int getActiveBowlLevel() {
      return this.bowls[this.activeBowl].getLevel();
   }

   private void updateBowlDrain(int level) {
      this.bowls[this.activeBowl].setLevel(level);
   }

   private void applyKnock() {
      for(int i = 0; i < this.fishes.length; ++i) {
         if (this.fishes[i].present) {
            this.fishes[i].scare(this.targetX, this.targetY);
         }
      }

   }

   private void applyBeckon() {
      for(int i = 0; i < this.fishes.length; ++i) {
         if (this.fishes[i].present) {
            this.fishes[i].stun(this.targetX, this.targetY);
         }
      }

   }

   private void moveTarget() {
      switch(this.keyHeld) {
      case KEY_SOFT_RIGHT:
         this.setNextTankState((byte)0);
         break;
      case KEY_RIGHT:
         this.targetX += 5;
         break;
      case KEY_LEFT:
         this.targetX -= 5;
         break;
      case KEY_DOWN:
         this.targetY += 5;
         break;
      case KEY_UP:
         this.targetY -= 5;
         break;
      default:
         break;
      }

   }

   int countLiveFish() {
      // Counts present fish; the 1-based slot list is built as in buildListIndexes.
      int[] slots = new int[this.fishes.length];
      int count = 0;

      for(int i = 0; i < this.fishes.length; ++i) {
         if (this.fishes[i].present) {
            slots[count] = i + 1;
            ++count;
         }
      }

      return count;
   }

   // collects 1-based indexes of owned fish, bowls, decorations and foods
   private void buildListIndexes() {
      // One scratch array of 18 entries is reused for all four categories, large enough for 8
      // bowls, 8 decorations and 4 foods. Example: fish in slots 0 and 3 give listIndexes[0] = {1,
      // 4}.
      int[] slots = new int[this.fishes.length];
      int fishCount = 0;

      for(int i = 0; i < this.fishes.length; ++i) {
         if (this.fishes[i].present) {
            slots[fishCount] = i + 1;
            ++fishCount;
         }
      }

      this.listIndexes = new int[4][];
      this.listIndexes[0] = new int[fishCount];

      for(int i = 0; i < this.listIndexes[0].length; ++i) {
         this.listIndexes[0][i] = slots[i];
      }

      int bowlCount = 0;

      for(int i = 0; i < this.bowls.length; ++i) {
         if (this.bowls[i].present) {
            slots[bowlCount] = i + 1;
            ++bowlCount;
         }
      }

      this.listIndexes[1] = new int[bowlCount];

      for(int i = 0; i < this.listIndexes[1].length; ++i) {
         this.listIndexes[1][i] = slots[i];
      }

      int decorationCount = 0;

      for(int i = 0; i < this.decorations.length; ++i) {
         if (this.decorations[i].present) {
            slots[decorationCount] = i + 1;
            ++decorationCount;
         }
      }

      this.listIndexes[2] = new int[decorationCount];

      for(int i = 0; i < this.listIndexes[2].length; ++i) {
         this.listIndexes[2][i] = slots[i];
      }

      int foodCount = 0;

      // The food category comes from ownedFlags, so its entries are food types plus 1, not food
      // pool slots.
      for(int i = 0; i < this.ownedFlags.length; ++i) {
         if (this.ownedFlags[i]) {
            slots[foodCount] = i + 1;
            ++foodCount;
         }
      }

      this.listIndexes[3] = new int[foodCount];

      for(int i = 0; i < this.listIndexes[3].length; ++i) {
         this.listIndexes[3][i] = slots[i];
      }

   }

   private boolean hasPrevItem() {
      // False for an empty list or a cursor at the start, so no left arrow is lit.
      if (this.listIndexes[this.menuIndex].length == 0) {
         return false;
      }

      if (this.cursorIndexes[this.menuIndex] <= 0) {
         return false;
      }

      return true;
   }

   private boolean hasNextItem() {
      if (this.listIndexes[this.menuIndex].length == 0) {
         return false;
      }

      if (this.cursorIndexes[this.menuIndex] >= this.listIndexes[this.menuIndex].length - 1) {
         return false;
      }

      return true;
   }

   private void drawArrows(Graphics g, int x, int y, int gap, boolean left, boolean right) {
      // Each arrow passes a different image index depending on whether that direction is possible.
      this.screen.drawSeaweed(g, x - 16 - gap, y, left ? 2 : 9);
      this.screen.drawSeaweed(g, x + gap, y, right ? -2 : -9);
   }

   private void drawActionLabel(Graphics g, boolean first, String firstLabel, String secondLabel) {
      this.screen.drawAlignedString(g, first ? firstLabel : secondLabel, 15, 320 - 23 - 5 - 2, 4, 16, 16777215);
   }

   private String currentStatusInfo() {
      switch(this.subState) {
      case 0:
         this.updateStatusOverview();
         break;
      case 1:
         return this.fishes[this.listIndexes[0][this.cursorIndexes[this.menuIndex]] - 1].getInfo();
      case 2:
         return this.bowls[this.listIndexes[1][this.cursorIndexes[this.menuIndex]] - 1].describe();
      case 3:
         return this.decorations[this.listIndexes[2][this.cursorIndexes[this.menuIndex]] - 1].describe();
      case 4:
         return this.foods[0].describe(this.listIndexes[3][this.cursorIndexes[this.menuIndex]] - 1);
      default:
         break;
      }

      return "";
   }

   private String currentTradeInfo() {
      switch(this.subState) {
      case 0:
         this.updateTradeOverview();
         break;
      case 1:
         if (this.itemIsBuy) {
            return this.fishes[0].getShopInfo(this.cursorIndexes[this.menuIndex]);
         }

         return this.fishes[this.listIndexes[0][this.cursorIndexes[this.menuIndex]] - 1].getInfo();
      case 2:
         if (this.itemIsBuy) {
            return this.bowls[0].describeLevel(this.cursorIndexes[this.menuIndex]);
         }

         return this.bowls[this.listIndexes[1][this.cursorIndexes[this.menuIndex]] - 1].describe();
      case 3:
         if (this.itemIsBuy) {
            return this.decorations[0].describeItem(this.cursorIndexes[this.menuIndex]);
         }

         return this.decorations[this.listIndexes[2][this.cursorIndexes[this.menuIndex]] - 1].describe();
      case 4:
         if (this.itemIsBuy) {
            return this.foods[0].describe(this.cursorIndexes[this.menuIndex]);
         }

         return this.foods[0].describe(this.listIndexes[3][this.cursorIndexes[this.menuIndex]] - 1);
      default:
         break;
      }

      return "\u65e0";
   }

   private void useSelectedItem() {
      switch(this.menuIndex) {
      case 1:
         // Switching bowls resets and toggles the light of the old bowl, then of the newly
         // selected one, so only the new bowl ends up active.
         if (this.activeBowl == this.listIndexes[1][this.cursorIndexes[1]] - 1) {
            this.popupText = "\u8be5\u9c7c\u7f38\u6b63\u5728\u4f7f\u7528";
            break;
         }

         this.bowls[this.activeBowl].reset();
         this.bowls[this.activeBowl].toggleLight();
         this.activeBowl = this.listIndexes[1][this.cursorIndexes[1]] - 1;
         this.bowls[this.activeBowl].reset();
         this.bowls[this.activeBowl].toggleLight();
         this.showTip(this.bowls[this.listIndexes[1][this.cursorIndexes[this.menuIndex]] - 1].describe(), 20);
         this.popupText = "\u6210\u529f\u4f7f\u7528\uff01";
         break;
      case 2:
         int index = this.listIndexes[2][this.cursorIndexes[this.menuIndex]] - 1;
         // Stats column 2 is the placement kind: kind 1 takes tool row 5 and kind 2 row 6 when
         // free; otherwise toggleDecoration removes or places it.
         if (this.decorations[index].stats[this.decorations[index].type][2] == 1 && this.toolSlots[5][0] == -1) {
            this.toolSlots[5][0] = index;
            this.popupText = "\u6210\u529f\u4f7f\u7528\uff01";
            this.decorations[index].toggle(this.toolSlots[5][1], this.toolSlots[5][2]);
         } else if (this.decorations[index].stats[this.decorations[index].type][2] == 2 && this.toolSlots[6][0] == -1) {
            this.toolSlots[6][0] = index;
            this.popupText = "\u6210\u529f\u4f7f\u7528\uff01";
            this.decorations[index].toggle(this.toolSlots[6][1], this.toolSlots[6][2]);
         } else {
            int result = this.toggleDecoration(index);
            if (result == 0) {
               this.popupText = "\u6210\u529f\u5378\u8f7d\uff01";
            } else if (result == 1) {
               this.popupText = "\u6210\u529f\u4f7f\u7528\uff01";
            } else if (result == 2) {
               this.popupText = "\u6ca1\u6709\u8db3\u591f\u7684\u7a7a\u95f4\uff01";
            }
         }

         this.showTip(this.decorations[index].describe(), 20);
         break;
      case 3:
         // The food already selected is refused with a popup.
         if (this.selectedFood == (byte)(this.listIndexes[3][this.cursorIndexes[3]] - 1)) {
            this.popupText = "\u8be5\u9c7c\u98df\u6b63\u5728\u4f7f\u7528";
            break;
         }

         this.popupText = "\u6210\u529f\u4f7f\u7528\uff01";
         // selectedFood holds the food type that dropFood spawns and foodCounts counts down.
         this.selectedFood = (byte)(this.listIndexes[3][this.cursorIndexes[3]] - 1);
         this.foodVisible = false;
         break;
      default:
         break;
      }

   }

   // returns 0 when removed from its slot, 1 when placed, 2 when no slot is free
   private int toggleDecoration(int index) {
      // Removal is checked first across every row, so a placed decoration is taken out rather than
      // placed twice.
      for(int i = 0; i < this.toolSlots.length; ++i) {
         if (index == this.toolSlots[i][0]) {
            this.decorations[index].toggle(0, 0);
            this.toolSlots[i][0] = -1;
            return 0;
         }
      }

      // Placement searches only rows 0 to 5.
      for(int i = 0; i < this.toolSlots.length - 2; ++i) {
         if (this.toolSlots[i][0] == -1) {
            this.toolSlots[i][0] = index;
            this.decorations[index].toggle(this.toolSlots[i][1], this.toolSlots[i][2]);
            return 1;
         }
      }

      return 2;
   }

   void addActiveBowlOxygen(int amount) {
      this.bowls[this.activeBowl].addOxygen(amount);
   }

   void dropFood(int x, int y) {
      // Nothing is dropped when all 5 food slots are busy; otherwise the pellet is placed with a
      // kind 2 bubble at the same spot.
      Fish2 food = this.spawnFood((byte)this.selectedFood);
      if (food != null) {
         food.place(x, y);
         this.placeBubble((byte)2, x, y);
      }

   }

   void backupLiveState() {
      // Counts restart at zero and the arrays are rebuilt, so each call is a fresh snapshot.
      liveFishCount = 0;
      liveBowlCount = 0;
      ownedDecorCount = 0;
      backupFoodCount = 0;
      backupFishSlots = new byte[this.fishes.length];
      backupBowlSlots = new byte[this.bowls.length];
      backupDecorSlots = new byte[this.decorations.length];
      backupFoodSlots = new byte[4];

      try {
         for(int i = 0; i < this.fishes.length; ++i) {
            // Each slot records its fish type, or -1 when empty, and the count tracks present
            // fish.
            if (this.fishes[i].present) {
               backupFishSlots[i] = this.fishes[i].type;
               ++liveFishCount;
            } else {
               backupFishSlots[i] = -1;
            }
         }

         for(int i = 0; i < this.bowls.length; ++i) {
            if (this.bowls[i].present) {
               backupBowlSlots[i] = this.bowls[i].type;
               ++liveBowlCount;
            } else {
               backupBowlSlots[i] = -1;
            }
         }

         for(int i = 0; i < this.decorations.length; ++i) {
            if (this.decorations[i].present) {
               backupDecorSlots[i] = this.decorations[i].type;
               ++ownedDecorCount;
            } else {
               backupDecorSlots[i] = -1;
            }
         }

         for(int i = 0; i < 4; ++i) {
            // A food type is backed up when it was ever bought, any count other than -1.
            if (this.foodCounts[i] != -1) {
               backupFoodSlots[i] = (byte)i;
               ++backupFoodCount;
            } else {
               backupFoodSlots[i] = -1;
            }
         }
      } catch (Exception e) {
         System.out.println("check live err--------------" + e + "   liveNum=" + liveFishCount + "  backUpFish.len=" + backupFishSlots.length);
      }

   }

   /**
    * Writes the game into record 1 of the "3win" store. The order of writes is the file format and
    * must match loadGame read for read: mode byte, three mode flags, backTime, tickInterval,
    * tickPeriod, difficulty, then the fish, bowl, food, decoration and tool slot blocks.
    * backupLiveState must run first, because the counts and slot arrays written here are the
    * static copies it fills.
    */
   boolean saveGame() {
      System.out.println("<saveGame>");
      boolean saved;

      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         out.writeByte(this.gameMode);
         out.writeBoolean(this.modeActive[0]);
         out.writeBoolean(this.modeActive[1]);
         out.writeBoolean(this.modeActive[2]);
         out.writeLong(this.backTime);
         out.writeInt(this.tickInterval);
         out.writeInt(this.tickPeriod);
         out.writeInt(this.difficulty);
         out.writeByte(liveFishCount);
         out.writeInt(backupFishSlots.length);

         for(int i = 0; i < backupFishSlots.length; ++i) {
            out.writeByte(backupFishSlots[i]);
         }

         // Stats are written for every slot, empty ones too, so loadGame can read a fixed-size
         // block.
         for(int i = 0; i < backupFishSlots.length; ++i) {
            out.writeInt(this.fishes[i].age);
            out.writeInt(this.fishes[i].fullness);
            out.writeInt(this.fishes[i].health);
            out.writeByte(this.fishes[i].speed);
            out.writeInt(this.fishes[i].mood);
            out.writeInt(this.fishes[i].growthPoints);
         }

         // The active slot and its type come before the bowl block, matching the read order in
         // loadGame.
         out.writeInt(this.activeBowl);
         out.writeByte(this.bowls[this.activeBowl].type);
         out.writeByte(liveBowlCount);
         out.writeInt(backupBowlSlots.length);

         for(int i = 0; i < backupBowlSlots.length; ++i) {
            out.writeByte(backupBowlSlots[i]);
         }

         this.debugStep = 2;

         for(int i = 0; i < backupBowlSlots.length; ++i) {
            out.writeInt(this.bowls[i].cleanliness);
            out.writeInt(this.bowls[i].oxygen);
         }

         this.debugStep = 3;
         out.writeInt(this.money);
         this.debugStep = 4;
         out.writeInt(this.selectedFood);
         this.debugStep = 5;
         this.debugStep = 6;
         out.writeByte(backupFoodCount);
         this.debugStep = 7;
         out.writeInt(backupFoodSlots.length);
         this.debugStep = 8;

         for(int i = 0; i < backupFoodSlots.length; ++i) {
            out.writeByte(backupFoodSlots[i]);
            System.out.println("save ,backUpFood[" + i + "] = " + backupFoodSlots[i]);
            this.debugStep = 9;
            this.debugStep = 10;
         }

         for(int i = 0; i < 4; ++i) {
            out.writeBoolean(this.ownedFlags[i]);
            out.writeInt(this.foodCounts[i]);
         }

         out.writeByte(ownedDecorCount);
         System.out.print(" [save] ownDecorationNum = " + ownedDecorCount + '\n');
         out.writeInt(backupDecorSlots.length);

         for(int i = 0; i < this.decorations.length; ++i) {
            out.writeByte(backupDecorSlots[i]);
         }

         for(int i = 0; i < this.toolSlots.length; ++i) {
            out.writeInt(this.toolSlots[i][0]);
            System.out.println("drtArry = " + this.toolSlots[i][0]);
         }

         byte[] data = byteStream.toByteArray();
         byteStream.close();
         out.close();
         RecordStore store = RecordStore.openRecordStore("3win", true);
         // A new store gets the record through addRecord; RMS numbers the first record 1, which
         // later saves overwrite with setRecord.
         if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
         saved = true;
      } catch (Exception e) {
         System.out.println("save game err--------" + e + " ,debug = " + this.debugStep);
         saved = false;
      }

      return saved;
   }

   boolean loadGame() {
      System.out.println("<readGame>");
      int step = 0;

      try {
         // A missing store makes openRecordStore with false throw, which the catch turns into
         // false.
         recordStore = RecordStore.openRecordStore("3win", false);
         if (recordStore == null) {
            return false;
         }

         ByteArrayInputStream byteStream = new ByteArrayInputStream(recordStore.getRecord(1));
         DataInputStream in = new DataInputStream(byteStream);
         step = 1;
         this.gameMode = in.readByte();
         this.modeActive[0] = in.readBoolean();
         this.modeActive[1] = in.readBoolean();
         this.modeActive[2] = in.readBoolean();
         this.backTime = in.readLong();
         this.tickInterval = in.readInt();
         this.tickPeriod = in.readInt();
         this.difficulty = in.readInt();
         liveFishCount = in.readByte();
         int fishLength = in.readInt();
         backupFishSlots = new byte[fishLength];

         for(int i = 0; i < fishLength; ++i) {
            backupFishSlots[i] = in.readByte();
         }

         // Each slot is cleared, and a saved fish comes back in its own slot i. The stats that
         // follow are assigned to slot i, in the order saveGame wrote them.
         for(int i = 0; i < backupFishSlots.length; ++i) {
            this.fishes[i].alive = false;
            this.fishes[i].present = false;
            if (backupFishSlots[i] != -1) {
               this.fishes[i].spawn((byte)i, backupFishSlots[i]);
            }

            this.fishes[i].age = in.readInt();
            this.fishes[i].fullness = in.readInt();
            this.fishes[i].health = in.readInt();
            this.fishes[i].speed = in.readByte();
            this.fishes[i].mood = in.readInt();
            this.fishes[i].growthPoints = in.readInt();
         }

         // The active bowl's type is restored first; the slot loop below then sets up every saved
         // bowl and reads its cleanliness and oxygen.
         this.activeBowl = in.readInt();
         this.bowls[this.activeBowl].type = in.readByte();
         liveBowlCount = in.readByte();
         int bowlLength = in.readInt();
         backupBowlSlots = new byte[bowlLength];

         for(int i = 0; i < bowlLength; ++i) {
            backupBowlSlots[i] = in.readByte();
         }

         for(int i = 0; i < backupBowlSlots.length; ++i) {
            if (backupBowlSlots[i] != -1) {
               this.bowls[i].setup(backupBowlSlots[i], (byte)i);
               System.out.println("backUpBowl[" + i + "] = " + backupBowlSlots[i]);
            }

            this.bowls[i].cleanliness = in.readInt();
            this.bowls[i].oxygen = in.readInt();
         }

         this.money = in.readInt();
         this.selectedFood = in.readInt();
         backupFoodCount = in.readByte();
         int foodLength = in.readInt();
         backupFoodSlots = new byte[foodLength];

         for(int i = 0; i < foodLength; ++i) {
            backupFoodSlots[i] = in.readByte();
            System.out.println("backUpFood[" + i + "] = " + backupFoodSlots[i]);
         }

         // Ownership and portion counts come back in the pairs saveGame wrote.
         for(int i = 0; i < 4; ++i) {
            this.ownedFlags[i] = in.readBoolean();
            this.foodCounts[i] = in.readInt();
         }

         ownedDecorCount = in.readByte();
         int decorationLength = in.readInt();
         backupDecorSlots = new byte[decorationLength];

         for(int i = 0; i < decorationLength; ++i) {
            backupDecorSlots[i] = in.readByte();
         }

         // Saved decorations are re-activated in their own slots before the tool rows place them.
         for(int i = 0; i < decorationLength; ++i) {
            if (backupDecorSlots[i] != -1) {
               this.decorations[i].activate(backupDecorSlots[i], (byte)i);
            }
         }

         for(int i = 0; i < this.toolSlots.length; ++i) {
            this.toolSlots[i][0] = in.readInt();
            // active is cleared before toggle, so each decoration is placed at its row coordinates
            // whatever state activate left.
            if (this.toolSlots[i][0] != -1) {
               System.out.println(this.toolSlots[i][0]);
               this.decorations[this.toolSlots[i][0]].active = false;
               this.decorations[this.toolSlots[i][0]].toggle(this.toolSlots[i][1], this.toolSlots[i][2]);
            }
         }

         byteStream.close();
         in.close();
         recordStore.closeRecordStore();
         return true;
      } catch (Exception e) {
         System.err.println("E: " + e + "  debug=" + step);
         return false;
      }
   }

   // ages the fish for the real time that passed while the game was closed
   private void catchUpOfflineTime() {
      System.out.println("(getTime() - back_time) = " + (this.currentSeconds() - this.backTime));

      // Missed updates = elapsed seconds / tickInterval; e.g. one hour away with tickInterval 15
      // runs 240 updates of every present fish.
      for(int i = 0; i < (int)((this.currentSeconds() - this.backTime) / this.tickInterval); ++i) {
         for(int j = 0; j < this.fishes.length; ++j) {
            if (this.fishes[j].present) {
               this.fishes[j].update();
            }
         }
      }

   }
}
