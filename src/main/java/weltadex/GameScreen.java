/*
 * Runs a keypad typing mini-game on a 240×320 screen. Random lowercase words queue up in four rows
 * and drift left, and the player moves a cursor between rows and presses the phone-keypad digit
 * for each letter of that row's front word. It is driven by startGame, then by repeated update and
 * render calls, with onKey for key presses. update advances a state machine (intro, play, stats,
 * finish) and render draws the current state. Row data lives in parallel arrays indexed by row,
 * and finishGame pays the earned money into the tank when the game ends.
 */
package weltadex;

import javax.microedition.lcdui.Graphics;

public class GameScreen
{
    private final byte phaseIdle;
    private final byte phaseActive;
    private final byte phaseWin;
    private final byte phaseLose;
    private FishTankCanvas game;
    private GameRenderer renderer;
    private byte difficulty;
    private byte wordSeed;
    private String[][] words;
    private String[] matched;
    private int[][] letterXs;
    private int[] matchedX;
    private String[] typed;
    private String[] solved;
    private int[] solvedX;
    private int cursor;
    private int activeRow;
    int lives;
    boolean running;
    int lastKey;
    int timer;
    boolean gameOver;
    int eliminated;
    int score;
    int introDone;
    String scoreText;
    int spawned;
    byte winFlag;
    byte state;
    final byte statePlay;
    final byte stateOver;
    final byte stateFinish;
    final byte stateIntro;
    int introY;
    int timeLeft;
    int[] rowWidths;
    boolean allRowsFull;
    byte wordCount;
    private final int[] rowY;

    public GameScreen(FishTankCanvas game, GameRenderer renderer)
    {
        this.phaseIdle = 0;
        this.phaseActive = 1;
        this.phaseWin = 2;
        this.phaseLose = 3;

        // Four rows, each a queue of up to three words; slot 0 is the front word the player must
        // type.
        this.words = new String[4][3];
        this.matched = new String[4];
        // Word x positions are kept in tenths of a pixel and divided by 10 when drawn, so a step
        // of 4 moves a word 0.4 px; matchedX uses the same units.
        this.letterXs = new int[4][3];
        this.matchedX = new int[4];
        this.typed = new String[4];
        this.solved = new String[4];
        // Unlike letterXs and matchedX, solvedX is in whole pixels and restarts at 30, where typed
        // text is drawn.
        this.solvedX = new int[4];

        this.score = 0;
        this.introDone = 0;
        this.winFlag = 0;

        // -1 matches no case in update or render, so nothing happens until startGame sets the
        // intro state.
        this.state = -1;

        this.statePlay = 0;
        this.stateOver = 1;
        this.stateFinish = 2;
        this.stateIntro = 3;

        this.rowWidths = new int[] { 48, 35, 22 };

        // Screen y of each of the four rows, used both for words and for the fish markers.
        this.rowY = new int[] { 98, 148, 198, 248 };
        
        this.game = game;
        this.renderer = renderer;
    }

    private void resetRows()
    {
        for (int i = 0; i < this.words.length; ++i)
        {
            for (int j = 0; j < this.words[i].length; ++j)
            {
                this.words[i][j] = "";
                // 2100 tenths places an empty slot at x 210 px; a word spawned into this slot
                // starts moving from here.
                this.letterXs[i][j] = 240 * 10 - 300;
            }
            this.matched[i] = "";
            this.typed[i] = "";
            this.solved[i] = "";
            this.solvedX[i] = 30;
        }
    }

    void startGame(byte gameMode, byte difficultyLevel)
    {
        if (renderer.fishImages[0] == null){
            renderer.loadImage(9, 0, 0);
        }
        
        renderer.loadImage(8, 0, 2);
        renderer.loadImage(8, 1, 3);
        renderer.loadImage(8, 2, 4);
        
        state = stateIntro;
        introDone = 0;
        difficulty = difficultyLevel;
        // Upper bound passed to appendLetters, so it caps the length of every word in this game.
        wordSeed = (byte)renderer.randomRange(2, 5);
        running = false;
        introY = 5;
        // Lowered once every 16 play updates, so 60 lasts 960 updates; render also uses it as the
        // time bar width in pixels.
        timeLeft = 60;
        game.foodTimer = 0;
        lives = 3;
        score = 0;
        eliminated = 0;
        winFlag = 0;
        spawned = 0;
        allRowsFull = false;
        timer = 0;
        gameOver = false;
        // The number of words that may be spawned, and the number that must be cleared to win.
        wordCount = 30;
        scoreText = "" + score;
        resetRows();
    }

    void resetCursor()
    {
        this.activeRow = 0;
        this.cursor = 0;
    }

    void onKey(int keyCode)
    {
        lastKey = keyCode;
        switch (keyCode)
        {
            case FishTankCanvas.KEY_DOWN:
                // cursor is a row index and is clamped to 0..3.
                cursor = cursor < 3 ? cursor + 1 : cursor;
                break;
            case FishTankCanvas.KEY_UP:
                cursor = cursor > 0 ? cursor - 1 : cursor;
                break;
        }
        // Key codes 50 to 57 are the characters '2' to '9', the keys that carry letters. A row
        // accepts input only when it has a front word and its previous solved word is no longer
        // moving.
        if ((keyCode > 49) && (keyCode <= 57) && (words[cursor][0] != "") && (solved[cursor] == "")){
            String theKey = String.valueOf(keyCode - 48);
            // The expected letter is the front word's character at the index equal to the number
            // of letters already typed.
            char theChar = letterAt(cursor, typed[cursor].length());
            if (theKey.equals(keypadDigit(theChar))){
                typed[cursor] += theChar;
            } else {
                // A wrong key replaces the front word with a different random word and discards
                // the typed letters.
                missLetter(words[cursor][0], cursor, 0);
                typed[cursor] = "";
                return;
            }
            if (typed[cursor].equals(words[cursor][0])){
                // The finished word keeps its current x as the matched word, which keeps drifting
                // left while the solved copy flies toward it from x 30.
                matchedX[cursor] = letterXs[cursor][0];
                matched[cursor] = words[cursor][0];
                // Shifts the row's remaining words one slot forward and empties the last slot. For
                // example, words A, B, C become B, C and an empty slot at x 2100.
                for (int i = 0; i < words[cursor].length; ++i){
                    if ((words[cursor][i] + 1 == "") || (i == words[cursor].length - 1)){
                        words[cursor][i] = "";
                        letterXs[cursor][i] = (240 * 10 - 300);
                        break;
                    }
                    words[cursor][i] = words[cursor][i + 1];
                    letterXs[cursor][i] = letterXs[cursor][i + 1];
                }
                solved[cursor] = typed[cursor];
                typed[cursor] = "";
            }
        }
    }

    void update()
    {
        // 0 = play, 1 = over, 2 = finish, 3 = intro
        switch (state){
            case 0:
                tickTime();
                tickIntro();
                spawnWord();
                // Each cleared pair is worth 10 points; 3 cleared gives 30.
                score = (eliminated * 10);
                for (int i = 0; i < words.length; ++i){
                    for (int j = 0; j < words[i].length; ++j){
                        if (words[i][j] != ""){
                            // Only occupied slots move, so empty slots stay at 2100.
                            letterXs[i][j] = (letterXs[i][j] - 4);
                        }
                        // Every x starts at 2100 and falls in steps of 4, so an occupied slot
                        // lands exactly on 0 after 525 moves and is counted only once. With 3
                        // lives, the fourth such word takes lives to -1 and sets gameOver.
                        if (letterXs[i][j] == 0){
                            lives -= 1;
                            if (lives >= 0) continue; gameOver = true;
                        }
                    }
                    if (matched[i] != ""){
                        matchedX[i] -= 4;
                    }
                    if (solved[i] != ""){
                        solvedX[i] += 7;
                    }
                    // The matched word moves left 0.4 px per frame and the solved word right 7 px;
                    // when the solved word comes within 5 px of the matched one, or is already past
                    // it, the pair is cleared and counted.
                    if (solved[i] == "" || matchedX[i] / 10 - solvedX[i] >= 5) continue;
                    matched[i] = "";
                    solved[i] = "";
                    solvedX[i] = 30;
                    eliminated += 1;
                    System.out.println("dis = "+eliminated);
                    // Clearing the wordCount-th pair (30 by default) wins.
                    if (eliminated != wordCount) continue; winFlag = 1;
                }
                // Both end flags wait until timer passes 24 before the stats screen appears, which
                // keeps the win or lose banner visible meanwhile.
                if (gameOver){
                    timer += 1;
                    if (timer > 24){
                        state = stateOver;
                        timer = 0;
                    }
                }
                if (winFlag == 1){
                    timer += 1;
                    if (timer > 24){
                        state = stateOver;
                        timer = 0;
                    }
                }
                break;
            case 1:
                // lastKey holds the last code passed to onKey; any nonzero value moves from stats
                // to finish.
                if (lastKey != 0){
                    state = stateFinish;
                }
                break;
            case 2:
                // finishGame runs on every update made while in this state.
                finishGame();
                break;
            case 3:
                // The header slides down and back up. The check reads introY before the increment,
                // so the descent stops after it was 40 (now 41); it then climbs back to 5 and play
                // begins.
                if (introDone == 0){
                    if (this.introY++ >= 40){
                        introDone = 1;
                    }
                } else {
                    this.introY -= 1;
                    if (this.introY <= 5){
                        this.introY = 5;
                        state = statePlay;
                    }
                }
                break;
        }
    }

    private void tickTime()
    {
        game.foodTimer += 1;
        // foodTimer doubles as a frame counter. The && short-circuits, so timeLeft drops only on
        // multiples of 16, and running out jumps straight to stats without a banner.
        if ((game.foodTimer % 16 == 0) && ((timeLeft -= 1) <= 0)){
            timeLeft = 0;
            game.foodTimer = 0;
            state = stateOver;
        }
    }

    void render(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        // Anchor 20 is TOP|LEFT in MIDP Graphics; 17 is TOP|HCENTER.
        g.drawImage(renderer.titleImages[0], 0, 0, 20);
        switch (state){
            case 0:
                g.setColor(4811455);
                g.fillRect(90, 5, timeLeft, 26);
                g.drawImage(renderer.titleImages[1], 0, introY, 20);
                for (int i = 0; i < 2; ++i) {
                    renderer.drawSprite(g, 0, 0, 12, 40, 18 + i * 191, -35, renderer.titleImages[2]);
                }
                for (int i = 0; i < lives; ++i) {
                    renderer.drawSprite(g, 0, 40, 12, 10, 14 + i * 16, 15, renderer.titleImages[2]);
                }
                scoreText = String.valueOf(score);
                // Narrows the clip to the score box; drawLose and drawWin reset it to the full
                // screen before painting.
                g.setClip(180, 7, 62, 21);
                renderer.drawOutlinedText(g, scoreText, 186, 8, 16777215, 242681, 0);
                for (int i = 0; i < words.length; ++i){
                    for (int j = 0; j < words[i].length; ++j){
                        if (words[i][j] != ""){
                            drawLetter(g, i, j);
                        }
                    }
                    if (matched[i] != ""){
                        drawMatched(g, i);
                    }
                    if (typed[i] != ""){
                        drawTyped(g, i);
                    }
                    if (solved[i] != ""){
                        drawSolved(g, i);
                    }
                }
                // The left fish marks the cursor row; the right fish at x 205 marks the row last
                // chosen by spawnWord.
                game.drawFishPair(g, 5, rowY[this.cursor], 2, 240 - 35, rowY[this.activeRow], 0, (byte) 0);
                if (gameOver){
                    drawLose(g);
                }
                if (winFlag == 1){
                    drawWin(g);
                }
                break;
            case 1:
                drawStats(g);
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                break;
            case 3:
                // During the intro, the header and the icons follow introY so they slide together.
                g.drawImage(renderer.titleImages[1], 0, introY, 20);
                for (int i = 0; i < 2; ++i) {
                    renderer.drawSprite(g, 0, 0, 12, 40, 18 + i * 191, introY - 40, renderer.titleImages[2]);
                }
                for (int i = 0; i < lives; ++i) {
                    renderer.drawSprite(g, 0, 40, 12, 10, 14 + i * 16, introY + 10, renderer.titleImages[2]);
                }
                break;
        }
    }

    private void drawLose(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        // The text reads "game failed", centred horizontally.
        g.drawString("游戏失败", 240 / 2, 320 / 2, 17);
    }

    private void drawWin(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        // The text reads "game won".
        g.drawString("游戏胜利", 240 / 2, 320 / 2, 17);
    }

    private void drawStats(Graphics g)
    {
        g.setColor(16777215);
        // The labels read score summary, words cleared, points, money earned (score / 3, the same
        // sum finishGame pays) and press any key to exit.
        g.drawString("分数统计", 240 / 2, 320 / 6 + 10, 17);
        g.drawString("消除个数 : " + eliminated, 20, 320 / 4 + 20, 20);
        g.drawString("消除得分 : " + score, 20, 320 / 4 + 40, 20);
        g.drawString("获得金钱 : " + score / 3, 20, 320 / 4 + 60, 20);
        g.drawString("按任意键退出", 240 / 2, 320 - 40, 17);
    }

    private void drawLetter(Graphics g, int row, int col)
    {
        // A new random colour on every call makes the text flicker.
        renderer.drawAlignedString(g, words[row][col], letterXs[row][col] / 10, rowY[row], 8, 16, renderer.randomRange(0, 16777215));
    }

    private void drawMatched(Graphics g, int row)
    {
        renderer.drawAlignedString(g, matched[row], matchedX[row] / 10, rowY[row], 8, 16, renderer.randomRange(0, 16777215));
    }

    private void drawTyped(Graphics g, int row)
    {
        // Typed letters stay at x 30, the same point where solved words start.
        renderer.drawAlignedString(g, typed[row], 30, rowY[row], 4, 16, renderer.randomRange(0, 16777215));
    }

    private void drawSolved(Graphics g, int row)
    {
        renderer.drawAlignedString(g, solved[row], solvedX[row], rowY[row], 4, 16, renderer.randomRange(0, 16777215));
    }

    private void tickIntro()
    {
    }

    private void spawnWord()
    {
        int currentRow = 0;
        // A word spawns when randomRange(0, 100) exceeds 95 or when every front slot is empty, so
        // an empty board always gets a new word.
        if ((renderer.randomRange(0, 100) > 95) || (allRowsEmpty())){
            if (!allRowsFull){
                currentRow = renderer.randomRange(0, 3);
                // Drawing the same row as last time spawns nothing on this call.
                if (activeRow != currentRow){
                    activeRow = currentRow;
                    for (int i = 0; i < words[this.activeRow].length; ++i){
                        if (words[this.activeRow][i] != ""){
                            continue;
                        }
                        if (i != 0){
                            // This is the previous word's right end in pixels. A new word starts
                            // at x 210, so a previous word ending past 200 would crowd it and the
                            // row is skipped.
                            int textStartX = renderer.font.stringWidth(words[this.activeRow][(i - 1)]) + letterXs[this.activeRow][(i - 1)] / 10;
                            if (textStartX > 240 - 40){
                                break;
                            }
                        }
                        // At most wordCount words are spawned in a game; after that, spawning
                        // stops for good.
                        if (spawned < wordCount){
                            missLetter(words[this.activeRow][i], this.activeRow, i);
                            spawned += 1;
                        } else {
                            allRowsFull = true;
                        }
                        break;
                    }
                }
            }
            // After the inner branch, activeRow already equals currentRow; once allRowsFull is
            // set, this returns it to 0.
            activeRow = currentRow;
        }
    }

    void finishGame()
    {
        int playerScore = score;
        // Integer division: 25 cleared words score 250 and pay 83.
        int money = playerScore / 3;
        game.money += money;
        game.resumeTankReleaseThree();
        game.modeActive[0] = false;
    }

    public char letterAt(int row, int col)
    {
        // The read is always from the front word; col is the count of letters typed so far.
        return words[row][0].charAt(col);
    }

    /**
     * Refills the slot with random letters, retrying until the result differs from str. Passing
     * the old word guarantees a visibly new word, while a fresh spawn passes "".
     */
    private void missLetter(String str, int row, int col)
    {
        words[row][col] = "";
        appendLetters(wordSeed, row, col);
        if (str.equals(words[row][col])){
            missLetter(words[row][col], row, col);
        }
    }

    private void appendLetters(int max, int row, int col)
    {
        // Length is bounded by randomRange(1, max). Each letter is a code in the range 97 to 'z',
        // which is 'a'..'z'.
        int length = renderer.randomRange(1, max);
        for (int i = 0; i < length; ++i){
            words[row][col] = words[row][col] + String.valueOf((char) renderer.randomRange(97, 'z'));
        }
    }

    private boolean allRowsEmpty()
    {
        for (int i = 0; i < words.length; ++i){
            // Only front slots are checked, since rows fill from slot 0 and shifting keeps them
            // packed forward.
            if (words[i][0] != ""){
                return false;
            }
        }
        return true;
    }

    public String keypadDigit(char c)
    {
        // Maps a letter to the phone-keypad digit printed with it, from 'a'-'c' = 2 to 'w'-'z' =
        // 9. For example, 'q' fails < 'p' and passes < 't', giving "7". '{' is the character after
        // 'z', and anything outside 'a'..'z' yields "".
        String key = "";
        char k = c;
        if ((k >= 'a') && (k <= 'z')){
            if (k < 'd'){
                key = "2";
            } else if (k < 'g'){
                key = "3";
            } else if (k < 'j'){
                key = "4";
            } else if (k < 'm'){
                key = "5";
            } else if (k < 'p'){
                key = "6";
            } else if (k < 't'){
                key = "7";
            } else if (k < 'w'){
                key = "8";
            } else if (k < '{'){
                key = "9";
            }
        }
        return key;
    }
}
