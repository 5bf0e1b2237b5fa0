/*
 * Runs a timed letter-typing minigame on a 240-pixel-wide canvas. Eight single-letter items scroll
 * right, and pressing the phone key whose letters include an item's letter drops that item toward
 * a target zone. The host canvas calls reset first, then update and paint each frame, with
 * keyPressed feeding input. update advances a ready, play, over and leave state machine and uses
 * the host's foodTimer as its frame counter. Hits are scored by the item's X position at the key
 * press, and leaving pays half the coins into the host's money.
 */
package weltadex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class T9TypingGame {
	private FishTankCanvas game;
	private GameRenderer renderer;
	/**
	 * Starting at -1 matches no case in update or paint until reset sets the ready state.
	 */
	private byte state = -1;
	private final byte readyState = 0;
	private final byte playState = 1;
	private final byte leaveState = 2;
	private final byte overState = 3;
	private final byte idleState = 0;
	private final byte runState = 1;
	boolean inputEnabled;
	int[] itemX;
	int[] itemY;
	int[] itemOffsetY;
	int drawIndex;
	private byte pulseDir;
	private int pulseX;
	private byte frameCount;
	private byte spriteRow;
	boolean blinking;
	private int readyPhase;
	private int scrollSpeed;
	private int timeLeft;
	private int coins;
	private String timeText;
	private String coinText;
	/**
	 * Slot i holds a letter from letterGroups[i], or null when free; findFreeSlot looks for the
	 * null.
	 */
	private String[] labels = new String[8];
	int letterIndex;
	private String[][] letterGroups;
	int[] startX;
	int missCount;
	int pendingHits;
	int lives;
	int missIndex;
	char pressedKey;
	/**
	 * X of the hit item when its key was pressed; it decides the score and where the falling
	 * letter is drawn.
	 */
	int selectedX;
	boolean hitPending;
	boolean bonusActive;
	int bonusValue;
	int textY;
	boolean effectActive;
	int effectTimer;
	int flashColor;
	boolean penaltyActive;
	boolean answerCorrect;
	int animFrame;
	int[][] animOffsets;
	boolean itemMissed;
	int successCount;

	public T9TypingGame(FishTankCanvas game, GameRenderer renderer) {
		pulseDir = 1;
		// 48 is the character '0', which keyToDigit maps to no digit.
		pressedKey = 48;
		itemX = new int[8];
		itemY = new int[8];
		selectedX = 0;
		successCount = 0;
		itemOffsetY = new int[8];
		flashColor = 16777215;
		bonusValue = 20;
		textY = 265;
		// Row 0 holds source X and row 1 source Y for the three effect-animation frames picked by
		// animFrame.
		animOffsets = new int[][]{{0, 24, 39}, {24, 24, 0}};
		// Starts are 35 pixels apart and all left of the screen, so at the scroll speed the eight
		// items enter one after another.
		startX = new int[]{-17, -52, -87, -122, -157, -192, -227, -262};
		letterGroups = new String[][]{{"a", "b", "c"}, {"d", "e", "f"}, {"g", "h", "i"}, {"j", "k", "l"}, {"m", "n", "o"},
				{"p", "q", "r", "s"}, {"t", "u", "v"}, {"w", "x", "y", "z"}};
		this.game = game;
		this.renderer = renderer;
	}

	/**
	 * Must run before each round: it clears every slot so the ready state can refill all eight,
	 * and restores 60 seconds, 3 lives and zero coins.
	 */
	void reset(byte mode, byte difficulty) {
		renderer.loadImage(8, 0, 0);
		renderer.loadImage(8, 1, 1);
		effectActive = false;
		penaltyActive = false;
		answerCorrect = false;
		hitPending = false;
		bonusActive = false;
		successCount = 0;
		readyPhase = 0;
		timeLeft = 60;
		timeText = "60";
		coins = 0;
		coinText = "0";
		pulseX = 120;
		state = readyState;
		
		for(int i = 0; i < labels.length; ++i) {
			labels[i] = null;
		}
		
		scrollSpeed = 0;
		lives = 3;
		inputEnabled = false;
	}

	public void keyPressed(int keyCode) {
		try {
			// Only keys 50 to 57 ('2' to '9') count, mapping to slots 0 to 7. Slot k holds a
			// letter from group k, so the digit matches whenever the slot is filled. Example: key
			// 53 reads slot 3, say "k", and keyToDigit gives "5". An empty slot throws and the
			// catch drops the press.
			if(inputEnabled && keyCode > 49 && keyCode <= 57) {
				String digit = String.valueOf(keyCode - 48);
				pressedKey = letterAt(keyCode - 49 - 1, labels[drawIndex].length() - 1);
				if (digit.equals(keyToDigit(pressedKey)) ) {
					answerCorrect = true;
					selectedX = itemX[keyCode - 49 - 1];
				} 
			
			}
		} catch (Exception e) {
			System.out.println("small game3 input error ,ex = " + e);
		}

		// Any nonzero key ends the over screen.
		if(state == overState && keyCode != 0) {
			state = leaveState;
		}

	}
	public char letterAt(int slot,int index) {
		return labels[slot].charAt(index);
	}
	public void update() {
		updateBlink();
		updatePulse();
		switch(state) {
		case readyState:
			++game.foodTimer;
			// At one update per frame, frames 0–31 show the first ready text, 32–47 the second,
			// and at 48 all eight slots fill and input opens.
			if(game.foodTimer >= 32) {
				readyPhase = 1;
				if(game.foodTimer >= 48) {
					readyPhase = -1;
					game.foodTimer = 0;
					for (int i = 0; i < labels.length; i++) {
						spawnItem();
					}
					state = playState;
					inputEnabled = true;
				}
			}
			break;
		case playState:
			updateTimer();
			updateItems();
			break;
		case leaveState:
			game.resumeTankReleaseTwo();
			// Only half of the coins earned are paid out. The leave state is reached from the over
			// state by any key press.
			game.money += coins / 2;
			game.modeActive[2] = false;
		}

	}

	private void updateItems() {
		for (int i = 0; i < labels.length; i++) {
			itemX[i] += scrollSpeed;
			// Past x 270 the item is missed; missItem frees its slot and respawns it at the left
			// edge.
			if (itemX[i] > 240 + 30 ) {
				itemMissed = true;
				missIndex = i;
				missItem(i);
			}
		}
		// keyPressed only raises answerCorrect; the hit is latched here so the drop runs inside
		// the frame update.
		if (answerCorrect) {
			hitPending = true;
			answerCorrect = false;
		}
		if (hitPending) {
			// The slot index is the pressed digit minus 2. The item falls 10 pixels per frame, so
			// from 59 it passes 265 after 21 frames (59 + 210 = 269). Input stays off so
			// pressedKey cannot change mid-drop.
			itemY[Integer.parseInt((keyToDigit(pressedKey)) ) - 2] = itemY[Integer.parseInt((keyToDigit(pressedKey)) ) - 2] + 10;
			itemOffsetY[Integer.parseInt((keyToDigit(pressedKey)) ) - 2] = -50;
			inputEnabled = false;
			
			if (itemY[Integer.parseInt((keyToDigit(pressedKey)) ) - 2] >= 265) {
				answerCorrect = false;
				hitPending = false;
				inputEnabled = true;
				// Scoring by selectedX: 120–142 gives +20 coins and a success, 98–119 starts the
				// life-losing effect, and anything else costs 5 coins, floored at 0. Example:
				// selectedX 100 starts the effect.
				if (selectedX >= 120 && selectedX <= 142) {
					bonusActive = true;
					coins += 20;
					successCount++;
				} else if (selectedX >= 98 && selectedX <= 120) {
					effectActive = true;
				} else {
					penaltyActive = true;
					if (coins >= 5) {
						coins -= 5;
					} else {
						coins = 0;
					}
				}
			}
		}
		// Bonus and penalty share textY, so if both are active the text rises twice per frame.
		if (bonusActive) {
			animateText();
		}

		if (penaltyActive) {
			animateText();
		}

		if (effectActive) {
			// The effect runs 24 frames and then takes one life. Taking the last one keeps the
			// effect on for one more frame, which moves the game to the over state.
			if ( (effectTimer >= 24) && (lives > 0)) {
				effectTimer = 0;
				lives--;
				effectActive = lives <= 0;
			} else if(lives <= 0){
				state = overState;
			} else {
				effectTimer++;
				// animFrame cycles 0, 1, 2 as a column index into animOffsets.
				if (animFrame++ >= 2) {
					animFrame = 0;
				}
			}
		}

	}

	/**
	 * Each call swaps flashColor and raises the text 2 pixels. From 265 it reaches 99 after 83
	 * calls, then both flags clear and textY returns to 265.
	 */
	private void animateText() {
		flashColor = (flashColor == 16777215) ? 16319287 : 16777215;
		if (textY <= 100) {
			bonusActive = false;
			penaltyActive = false;
			textY = 265;
		} else {
			textY -= 2;
		}

	}
	/**
	 * Clips to w by h at (x, y) and draws the image shifted by (srcW, srcH), so only the region
	 * starting at (srcW, srcH) shows; anchor 20 is Graphics.TOP | Graphics.LEFT.
	 */
	private void drawClipped(Graphics g,int srcW,int srcH,int w,int h, int x, int y, Image imageIndex) {

		g.setClip(x , y ,w, h);
		g.drawImage(imageIndex, x - srcW, y - srcH, 20);

	}
	private void drawItems(Graphics g) {

		int xx = -6;

		for (int i = 0; i <= labels.length - 1; i++) {
			drawIndex = i;
			drawClipped(g,22,8,17,13, itemX[i] + xx, itemOffsetY[i], renderer.titleImages[1]);
			try {
				// hitPending is tested first, so keyToDigit is parsed only after a key was
				// accepted; the falling item is drawn at the frozen selectedX.
				if (hitPending && Integer.parseInt((keyToDigit(pressedKey)) ) - 2 == i) {
					renderer.drawOutlinedText(g,labels[i],selectedX, itemY[i],16711935,16777215, 2);
				}else{
					renderer.drawOutlinedText(g,labels[i],itemX[i], itemY[i], 16711935, 16777215, 2);
				}
			} catch (Exception e) {
				System.out.println("draw Loop pao error ,ex = " + e);
			}
		}
		

	} 

	/**
	 * True when the span from position to position + size overlaps 0..240; for example -10 with
	 * size 20 is true.
	 */
	final boolean inBounds(int position, int size) {
		return position + size >= 0 && position <= 240;
	}

	/**
	 * frameCount cycles over 66 frames: blinking at 8 (row 0) and 9–10 (row 12), off from 11 to
	 * 62, on again at 63–64 with row 12, and back to 0 at 65.
	 */
	private void updateBlink() {
		++frameCount;
		if(frameCount >= 8) {
			blinking = true;
			spriteRow = 0;
			if(frameCount >= 9) {
				spriteRow = 12;
				if(frameCount >= 11) {
					blinking = false;
					if(frameCount >= 63) {
						blinking = true;
						spriteRow = 12;
						if(frameCount >= 65) {
							blinking = false;
							frameCount = 0;
						}
					}
				}
			}
		}

	}

	private void updateTimer() {
		++game.foodTimer;
		// One second passes every 16 frames, so 60 seconds last 960 frames.
		if(game.foodTimer % 16 == 0) {
			--timeLeft;
			if(timeLeft <= 0) {
				timeLeft = 0;
				game.foodTimer = 0;
				state = overState;
			}
		}

	}

	public void paint(Graphics g) {
		int canvasMidX = renderer.screenWidth >> 1;
		int canvasMidY = renderer.screenHeight >> 1;
		// The full clip comes first because earlier draws leave narrow clip rectangles.
		g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
		g.drawImage(renderer.titleImages[0], 0, 0, 20);
		if(blinking) {
			renderer.drawSprite(g, 0, spriteRow, 22, 12, 100, 279, renderer.titleImages[1]);
		}

		drawCursor(g);
		drawScore(g);

		// One life icon per remaining life, 20 pixels apart.
		for (int i = 0; i < lives; i++) {
			renderer.drawSprite(g, 48, 24, 17, 15, 11 + i * 20, 12, renderer.titleImages[1]);
		}
		switch(state) {
		case readyState:
			g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
			if(readyPhase == 0) {
				renderer.drawOutlinedText(g, timeText, (renderer.screenWidth >> 1) - 4, 10, 15400960, 16776960, 1);
				renderer.drawOutlinedText(g,"准备……", canvasMidX, canvasMidY, 16711935, 16777215, 1);
			} else if(readyPhase == 1) {
				renderer.drawOutlinedText(g, timeText, (renderer.screenWidth >> 1) - 4, 10, 15400960, 16776960, 1);
				renderer.drawOutlinedText(g, "开始！", canvasMidX, canvasMidY, 16711935, 16777215, 1);
			}
			break;
		case playState:
		
			if (bonusActive) {
				g.setClip(120, textY, 120, 20);
				g.setColor(flashColor);
				g.drawString(new StringBuffer().append("+").append(bonusValue).toString(), 120, textY, 0x14);
			}
			if (effectActive){
				renderer.drawSprite(g,animOffsets[0][animFrame],animOffsets[1][animFrame],24,15,97,250,renderer.titleImages[1]);
			}
		
			if ( penaltyActive&& coins >= 5) {
				g.setClip(selectedX, textY - 20, 24, 15);
				g.setColor(flashColor);
				g.drawString("-5", selectedX, textY - 20, 0x14);
			}
			drawTimer(g);
			drawItems(g);
			break;
		case leaveState:
			break;
		case overState:
			g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
			renderer.drawOutlinedText(g, "游戏结束！", canvasMidX, (canvasMidY - 50 + 100), 16711935, 16777215, 1);
			renderer.drawOutlinedText(g, new StringBuffer().append("成功次数 : ").append(successCount).toString(), 90, 90, 16711935, 16777215, 2);
			// The reward shown is coins / 2, the same half paid out in the leave state.
			renderer.drawOutlinedText(g, new StringBuffer().append("奖励金币 : ").append(coins/2).toString(), 90, 115, 16711935, 16777215, 2);
			renderer.drawOutlinedText(g, "请按任意键", canvasMidX, 135, 16711935, 16777215, 1);
		}

	}

	private void drawTimer(Graphics g) {
		// timeText is refreshed only here, so the ready screen shows the value set by reset.
		timeText = String.valueOf(timeLeft);
		g.setClip(100, 8, 26, 21);
		renderer.drawOutlinedText(g, timeText, (renderer.screenWidth >> 1) - 4, 10, 15400960, 16776960, 1);
	}

	/**
	 * pulseX moves one pixel per frame between 120 and 135, reversing at each end; pulseDir 1
	 * means rising.
	 */
	private void updatePulse() {
		if(pulseDir == 0) {
			--pulseX;
			if(pulseX <= 120) {
				pulseDir = 1;
			}
		} else {
			++pulseX;
			if(pulseX >= 135) {
				pulseDir = 0;
			}
		}

	}

	private void drawCursor(Graphics g) {
		g.setClip(pulseX, 295, 11, 8);
		
		// The direction picks drawSprite or drawRegionSprite for the same 11 by 8 region.
		if(pulseDir == 1) {
			renderer.drawSprite(g, 22, 0, 11, 8, pulseX, 295, renderer.titleImages[1]);
		} else {
			renderer.drawRegionSprite(g, 22, 0, 11, 8, pulseX, 295, renderer.titleImages[1]);
		}

	}

	private void drawScore(Graphics g) {
		coinText = String.valueOf(coins);
		g.setClip(146, 8, 62, 30);
		renderer.drawOutlinedText(g, coinText, 190, 10, 16777215, 242681, 1);
	}

	int letterGroupIndex;

	
	/**
	 * After a miss, the missed slot gets a new letter from its own group at x -12. Otherwise the
	 * first free slot gets a letter and its staggered start, and scrolling is set to 2 pixels per
	 * frame. Slots 5 and 7 use an upper bound of 3 because their groups have four letters.
	 */
	void spawnItem(){
		int i = findFreeSlot();
		if (itemMissed) {
			this.itemX[missIndex] = -12;
			this.itemY[missIndex] = 59;
			this.itemOffsetY[missIndex] = 60;
			if (missIndex == 5 || missIndex == 7 ) {
				letterIndex = renderer.randomRange(0, 3 );
			} else {
				letterIndex = renderer.randomRange(0, 2 );
			}
			labels[missIndex] = letterGroups[missIndex][letterIndex];
			itemMissed = false;
		} else {
			if (i > -1) {
				if (i == 5 || i == 7 ) {
					letterIndex = renderer.randomRange(0, 3 );
				} else {
					letterIndex = renderer.randomRange(0, 2 );
				}
				labels[i] = letterGroups[i][letterIndex];
				itemX[i] = this.startX[i];
				itemY[i] = 59;
				itemOffsetY[i] = 60;
				scrollSpeed = 2;
			}
		}
	}

	
	/**
	 * Returns the lowest null slot, or -1 when all eight are filled.
	 */
	int findFreeSlot() {
		for (int i = 0; i < this.labels.length; i++) {
			if(labels[i] == null){
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Frees the slot and respawns at once, so no slot stays empty between frames.
	 */
	void missItem(int index) {
		++missCount;
		labels[index] = null;
		System.out.println("i1 = " + missCount);
		spawnItem();
	}

	// Maps a lowercase letter to its phone keypad digit.
	public String keyToDigit(char ch) {
		// Anything outside a–z returns the empty string. Each test compares with the letter after
		// its group, and '{' is the character after 'z'. Example: 'k' fails < 'j' and passes <
		// 'm', giving "5".
		String keypad = "";
		if (ch >= 'a' && ch <= 'z'){
			if(ch < 'd'){
				keypad = "2";
			}else if(ch < 'g'){
				keypad = "3";
			}else if(ch < 'j'){
				keypad = "4";
			}else if(ch < 'm'){
				keypad = "5";
			}else if(ch < 'p'){
				keypad = "6";
			}else if(ch < 't'){
				keypad = "7";
			}else if(ch < 'w'){
				keypad = "8";
			}else if(ch < '{'){
				keypad = "9";
			}
		}
		return keypad;
	}
}
