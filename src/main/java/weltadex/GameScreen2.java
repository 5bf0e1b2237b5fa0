/*
 * Runs a timed mini-game as a state machine. Each update first copies nextState into state, then
 * steps load (about 11 ticks), ready (about 41 ticks), play, result or end, and paint draws
 * whichever of these is current. During play, onKey changes the fish's action; during result,
 * onKey banks the coins. A play tick counts the clock down, checks for loss or clear, animates and
 * moves the obstacles, then moves the fish, lets it ride an obstacle, takes a life on a fall and
 * scrolls the view. initLevel must run first, because it loads the images and sets the counters.
 * The end state frees those images and hands control back to the tank.
 */
package weltadex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Mini-game screen where the fish climbs a scrolling world by riding obstacles. Y grows downward,
 * the world is levelHeight (1000) tall, and viewTop/viewBottom are the world Y of the top and
 * bottom of the view.
 */
public class GameScreen2 {

    private FishTankCanvas game;
    private GameRenderer renderer;

    private byte flags;

    private Image[] images = new Image[4];

    private String[] imageNames
            = {"status", "ground", "flog", "wave"
     };

    /**
     * Cycles 0 to 2 each play tick and selects the 80 px column of the wave sprite.
     */
    int fishFrame = 0;
    int scrollX = 0;
    int bgOffset = 0;
    /**
     * Grows by one each play tick and wraps from 321 to -80. It is added to the wave x.
     */
    int waveOffset = 0;
    int water;

    int ticksLeft = 170;
    int obstacleWidth;
    int obstacleHeight;

    /**
     * Starts at 3. The HUD draws one icon per life, and the level fails once this goes below 0.
     */
    private int lives = 0; // 生命值

    private boolean paused = false;

    private static final int STATE_LOADING = 0;
    private static final int STATE_READY = 1;
    private static final int STATE_PLAY = 2;
    private static final int STATE_RESULT = 3;

    /**
     * Action codes index actionFrames. 4, 5, 6 and 7 are the facing poses (up, down, left, right).
     * 8 to 11 are the moves started by pressing the same direction again, and 0 to 3 are the moves
     * started by the jump key from each pose.
     */
    private static final int ACT_LEFT = 6;
    private static final int ACT_RIGHT = 7;
    private static final int ACT_UP = 8;
    private static final int ACT_DOWN = 9;
    private static final int ACT_LEFT_FAST = 10;
    private static final int ACT_RIGHT_FAST = 11;

    private static final int ACT_STAND = 4;
    private static final int ACT_STOP = 5;
    private int fishX = 88;
    private int fishY = 980;
    private int actionFrame = 0;
    private int fishWidth = 0;
    private int fishHeight = 0;
    private int velX = 0;
    private int velY = 0;
    private boolean moving = false;

    private int bonusTimer = 0;

    private int levelHeight = 0;

    private int viewTop = 0;
    private int viewBottom = 0;

    private boolean started = false;

    Image backgroundImage = null;

    private int score = 0;

    private static final int SCREEN_LOAD = 0;

    private static final int SCREEN_READY = 1;

    private static final int SCREEN_PLAY = 2;

    private static final int SCREEN_RESULT = 3;

    private static final int SCREEN_END = 4;

    /**
     * Being static, these are shared by every instance. Because update copies nextState into state
     * first, a change requested anywhere takes effect on the next update.
     */
    private static int state;
    private static int nextState;

    /**
     * Counts ticks during load and ready. During play it is reused as the HUD animation counter,
     * reset every 6 ticks.
     */
    private int frameTimer = 0;

    private int coins = 0;

    /**
     * 0 while playing, 1 for a failed level, 2 for a cleared one. Both the coin formula and the
     * result text depend on it.
     */
    private int result = 0;

    private int baseReward = 0;

    private int timeRemaining = 0;

    /**
     * The time left at the moment the level is cleared. It is added straight into the coins.
     */
    private int bonusTime = 0;
    private int waveFrame = 0;

    private boolean scrolled = false;

    /**
     * Parallel arrays for seven obstacles: x in screen pixels, y in world pixels, and speed in
     * pixels per tick.
     */
    private int obstacleX[] = new int[7];
    private int obstacleY[] = new int[7];
    private int obstacleSpeed[] = new int[7];

    /**
     * The score carried over from earlier lives, so a restart does not lose progress.
     */
    int scoreAtStart = 0;

    private int action = 0;
    /**
     * One row per action code, each entry an index into spriteRects. The row length sets how long
     * a move lasts. A jump row of 10 keeps moving true for 9 ticks, or 54 px at 6 px a tick. A row
     * of 2 moves once by 5 px. A row of 1 never moves the fish.
     */
    private int[][] actionFrames = {
        {3, 3, 3, 10, 10, 10, 10, 11, 11, 11}, {5, 5, 5, 6, 6, 6, 6, 7, 7, 7}, {1, 1, 1, 12, 12, 12, 12, 13, 13, 13}, {1, 1, 1, 12, 12, 12, 12, 13, 13, 13}, {2}, {4}, {0}, {0}, {3, 3}, {5, 5}, {1, 1}, {1, 1}
     };
    /**
     * Each entry is {x, y, width, height} of a frame in the sprite sheet titleImages[0].
     */
    private int[][] spriteRects = {
        {0, 1, 22, 15}, {22, 0, 22, 17}, {44, 0, 23, 18}, {67, 0, 23, 20}, {0, 16, 21, 17}, {21, 17, 21, 17}, {42, 18, 17, 19}, {59, 20, 21, 19}, {80, 24, 6, 5}, {80, 30, 4, 4}, {0, 33, 21, 24}, {21, 34, 21, 21}, {43, 39, 23, 22}, {66, 39, 25, 19}
     };

    // 构造函数，初始化游戏和渲染器
    public GameScreen2(FishTankCanvas game, GameRenderer renderer) {
        this.game = game;
        this.renderer = renderer;
    }

    // 初始化关卡
    void initLevel(byte kind, int startState) {
        // 加载小游戏图片
        this.renderer.loadImage(8, 0, 5);
        this.renderer.loadImage(8, 1, 6);
        this.renderer.loadImage(8, 2, 7);
        this.renderer.loadImage(8, 3, 8);
        this.renderer.loadImage(8, 4, 9);

        // 初始化游戏状态
        this.score = 0;
        this.scoreAtStart = 0;
        this.coins = 0;
        // Always part of the coin reward, whether the level fails or is cleared.
        this.baseReward = 10;
        this.nextState = SCREEN_LOAD;  // 默认进入加载状态
        this.frameTimer = 0;
        // With one unit taken every 16 ticks, 200 units last 3200 play ticks.
        this.timeRemaining = 200;
        this.lives = 3;
        this.fishWidth = 20;
        this.fishHeight = 20;
        this.obstacleWidth = 40;
        this.obstacleHeight = 30;
        this.levelHeight = 1000;
        // Starts the view at the bottom of the world. With screenHeight 320, viewTop is 680 and
        // viewBottom is 1000.
        this.viewTop = levelHeight - renderer.screenHeight;
        this.viewBottom = viewTop + renderer.screenHeight;
        this.fishX = 88;
        this.fishY = 980;

        // 生成障碍物初始位置
        for (int i = 0; i < this.obstacleX.length; ++i) {
            this.respawnObstacle(i);
            // Stacks obstacles 45 px apart from 20 px above the view. With viewTop 680 they sit
            // at world Y 660, 705, up to 930.
            this.obstacleY[i] = 45 * i + this.viewTop - 20;
        }
        // Because nextState was just set to load, the first update moves to loading whatever
        // startState was.
        this.state = startState;

        // 默认站立状态
        this.action = ACT_STAND;
    }

    // 重启关卡
    private void restartLevel() {
        // Unlike initLevel, this keeps score, lives and time. It puts the fish at (100, 970) with
        // the view back at the bottom and goes straight to play, with no loading or ready screen.
        this.started = true;
        this.levelHeight = 1000;
        this.viewTop = levelHeight - renderer.screenHeight;
        this.viewBottom = viewTop + renderer.screenHeight;
        this.fishX = 100;
        this.fishY = 970;
        for (int i = 0; i < this.obstacleX.length; ++i) {
            this.respawnObstacle(i);
            this.obstacleY[i] = 45 * i + this.viewTop - 20;
        }
        this.state = SCREEN_PLAY;
        this.action = ACT_STAND;
    }

    // 键盘输入
    void onKey(int keyCode) {
        // Kept so that the frame counter is reset only when the action actually changes.
        int lastAction = this.action;
        switch (state) {
            case SCREEN_PLAY:
                switch (keyCode) {
                    case FishTankCanvas.KEY_UP:
                    case 50: // 上
                        // The first press turns the fish to face up, and a second press while
                        // facing up starts the move. The other directions follow the same
                        // two-press pattern.
                        if (this.action == ACT_STAND) {
                            this.action = ACT_UP;
                            this.moving = true;
                        } else {
                            this.action = ACT_STAND;
                        }
                        break;

                    case FishTankCanvas.KEY_DOWN:
                    case 56: // 下
                        // ACT_STOP serves as the down-facing pose here.
                        if (this.action == ACT_STOP) {
                            this.action = ACT_DOWN;
                            this.moving = true;
                        } else {
                            this.action = ACT_STOP;
                        }
                        break;

                    case FishTankCanvas.KEY_LEFT:
                    case 52: // 左
                        if (this.action == ACT_LEFT) {
                            this.action = ACT_LEFT_FAST;
                            this.moving = true;
                        } else {
                            this.action = ACT_LEFT;
                        }
                        break;

                    case FishTankCanvas.KEY_RIGHT:
                    case 54: // 右
                        if (this.action == ACT_RIGHT) {
                            this.action = ACT_RIGHT_FAST;
                            this.moving = true;
                        } else {
                            this.action = ACT_RIGHT;
                        }
                        break;

                    case 8:
                    case 53: // 按当前朝向跳跃
                        // A jump starts only from one of the four facing poses. While a move is
                        // under way this key changes nothing.
                        switch (this.action) {
                            case ACT_STAND:
                                this.action = 0;
                                this.moving = true;
                                break;

                            case ACT_STOP:
                                this.action = 1;
                                this.moving = true;
                                break;

                            case ACT_LEFT:
                                this.action = 2;
                                this.moving = true;
                                break;

                            case ACT_RIGHT:
                                this.action = 3;
                                this.moving = true;
                                break;
                        }
                        break;
                }
                // A new action starts at its first frame, so paint never reads past a shorter list.
                if (this.action != lastAction) {
                    this.actionFrame = 0;
                }
                break;
            case SCREEN_RESULT:
                // Coins are added to the player's money once, because the state then moves to end.
                if (keyCode == FishTankCanvas.KEY_SOFT_LEFT) {
                    this.game.money += this.coins;
                    this.nextState = SCREEN_END;
                }
                break;
        }
    }

    // 更新时间
    private void tickTime() {
        // Borrows the tank's foodTimer as the tick counter. When the time reaches 0 it stays at 0
        // and the counter is reset.
        ++this.game.foodTimer;
        if (this.game.foodTimer % 16 == 0) {
            --this.timeRemaining;
            if (this.timeRemaining <= 0) {
                this.timeRemaining = 0;
                this.game.foodTimer = 0;
            }
        }
    }

    // 更新游戏状态
    void update() {
        if (this.state != this.nextState) {
            this.state = this.nextState;
        }
        switch (this.state) {
            case SCREEN_LOAD:
                ++this.frameTimer;
                // frameTimer reaches 11 on the eleventh update, so loading lasts 11 ticks and
                // ready lasts 41.
                if (this.frameTimer > 10) {
                    this.nextState = SCREEN_READY;
                    this.frameTimer = 0;
                }
                break;
            case SCREEN_READY:
                ++this.frameTimer;
                if (this.frameTimer > 40) {
                    this.frameTimer = 0;
                    this.nextState = SCREEN_PLAY;
                }
                break;
            case SCREEN_PLAY:
                this.tickTime();
                // Once the level has ended, neither the obstacles nor the fish move in that tick.
                if (!this.canCatch()) {
                    this.advanceFrame();
                    this.updateFish();
                }
                break;
            case SCREEN_RESULT:
                // Recomputed on every result tick. A failed level with score 250 gives 10 + 25 =
                // 35. A cleared level with 50 time left, score 900 and 2 lives gives 10 + 50 + 9 +
                // 10 = 79.
                if (this.result == 1) {
                    this.coins = this.baseReward + this.score / 10;
                } else if (this.result == 2) {
                    this.coins = this.baseReward + this.bonusTime + this.score / 100 + this.lives * 5;
                }
                break;
            case SCREEN_END:
                // Runs on every update while in the end state. It releases the five images loaded
                // by initLevel and returns to the tank.
                this.stopSounds();
                this.game.resumeTank();
                this.game.modeActive[1] = false;
                break;
            default:
                break;
        }
    }

    // 释放小游戏图片
    private void stopSounds() {
        this.renderer.clearImage(8, 0);
        this.renderer.clearImage(8, 1);
        this.renderer.clearImage(8, 2);
        this.renderer.clearImage(8, 3);
        this.renderer.clearImage(8, 4);
    }

    // 检查关卡是否结束（失败或过关），结束时返回true
    private boolean canCatch() {
        boolean caught = false;

        // Fails when the time runs out or lives go below zero. Otherwise the middle branch does
        // nothing, so play continues while viewTop or fishY is still 100 or more. Only when both
        // are below 100 is the level cleared, and the remaining time is moved into bonusTime.
        if (this.timeRemaining <= 0 || this.lives < 0) {
            this.result = 1;
            this.nextState = SCREEN_RESULT;
            caught = true;
        } else if (this.timeRemaining < 0 || this.lives < 0 || this.viewTop >= 100 || this.fishY >= 100) {

        } else {
            this.bonusTime = this.timeRemaining;
            this.timeRemaining = 0;
            this.result = 2;
            this.nextState = SCREEN_RESULT;
            caught = true;
        }

        return caught;
    }

    // 绘制游戏界面
    void paint(Graphics g) {
        switch (this.state) {
            case SCREEN_LOAD:  // 加载界面
                g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
                g.setColor(16777215);
                g.drawString("小游戏加载中……", 70, 104, 20);
                break;

            case SCREEN_READY:  // 准备界面
                g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
                g.setColor(16777215);
                // The ready screen shows the first text for 26 ticks, then switches to the second
                // text for the rest of its ticks.
                if (this.frameTimer <= 26) {
                    g.setColor(16777215);
                    g.drawString("准备", 100, 104, 20);
                } else {
                    g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                    g.drawString("开始！", 100, 104, 20);
                }
                break;

            case SCREEN_PLAY:  // 游戏进行界面


                g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);  // 设置屏幕界限
                g.setColor(0);
                g.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);  // 绘制背景

                drawBackground(g);  // 绘制背景图
                drawFish(g);  // 绘制鱼

                drawHud(g);  // 绘制游戏界面

                break;

            case SCREEN_RESULT:  // 结果显示界面


                g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
                g.setColor(16777215);
                if (this.result == 1) {
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so these lines are centred on
                    // x 130.
                    g.drawString("游戏失败！", 130, 34, 17);
                } else if (this.result == 2) {
                    g.drawString("恭喜你！游戏过关", 130, 34, 17);
                    g.drawString("剩余时间: " + String.valueOf(this.bonusTime), 130, 114, 17);
                    g.drawString("生命奖励： " + String.valueOf(this.lives * 5), 130, 74, 17);
                }

                g.drawString("基本奖励：" + String.valueOf(this.baseReward), 130, 154, 17);
                g.drawString("你获得的金币数为: " + String.valueOf(this.coins), 130, 194, 17);
                g.setColor(16777215);
                // Drawn at the bottom left, matching the soft-left key that onKey accepts on this
                // screen.
                g.drawString("确定", 0, 304, 20);
                break;

            case SCREEN_END:  // 游戏结束界面

                g.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
                g.drawString("游戏结束", 130, 140, 20);
                break;
        }
    }

    // 绘制游戏状态栏
    private void drawHud(Graphics g) {
        // The HUD is confined to the top 45 px band, drawn over the play field.
        g.setClip(0, 0, renderer.screenWidth, 45);
        g.drawImage(this.renderer.titleImages[3], 0, 0, 20);
        g.setClip(9, 14, 65, 17);

        for (int i = 0; i < this.lives; ++i) {
            this.renderer.drawSprite(g, this.spriteRects[5][0], this.spriteRects[5][1], this.spriteRects[5][2], this.spriteRects[5][3], 9 + i * 23, 11, this.renderer.titleImages[0]);

            // 绘制生命动画
            if (this.waveFrame != 0) {
                for (int j = 0; j < 2; ++j) {
                    this.renderer.drawSprite(g, this.spriteRects[7 + this.waveFrame][0], this.spriteRects[7 + this.waveFrame][1], this.spriteRects[7 + this.waveFrame][2], this.spriteRects[7 + this.waveFrame][3], 9 + i * 23 + 16 * j, 16, this.renderer.titleImages[0]);
                }
            }
        }

        this.drawTime(g);
        this.drawScore(g);
    }

    // 绘制得分
    private void drawScore(Graphics g) {
        g.setClip(0, 0, renderer.screenWidth, 45);
        this.renderer.drawOutlinedText(g, "" + this.score, 200, 11, 16777215, 16711680, 0);
    }

    // 绘制剩余时间
    private void drawTime(Graphics g) {
        g.setClip(0, 0, renderer.screenWidth, 45);
        // Operator precedence makes this ((width + 4) >> 1) - 2, so a 240 px screen centres the
        // text at x 120.
        this.renderer.drawOutlinedText(g, "" + this.timeRemaining, (renderer.screenWidth + 4 >> 1) - 2, 16, 16777215, 16711680, 1);
    }

    // 更新帧数和动画帧
    private void advanceFrame() {
        ++this.waveOffset;
        ++this.fishFrame;
        if (this.fishFrame > 2) {
            this.fishFrame = 0;
        }

        // The wrap happens on the tick after waveOffset reaches 321, and scrolled is true only for
        // that tick.
        if (this.waveOffset > 320) {
            this.waveOffset = -80;
            this.scrolled = true;
        } else {
            this.scrolled = false;
        }

        ++this.frameTimer;
        // waveFrame steps every 6 ticks and wraps after 2, giving the HUD a three-frame animation.
        if (this.frameTimer % 6 == 0) {
            ++this.waveFrame;
            this.frameTimer = 0;
        }

        if (this.waveFrame > 2) {
            this.waveFrame = 0;
        }

        this.moveObstacles();
    }

    // 绘制背景
    private void drawBackground(Graphics g) {
        g.setColor(29588);
        g.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
        // The wave row starts at scrollX + waveOffset. The y argument is the view's world top.
        this.drawWaves(g, this.scrollX + this.waveOffset, this.viewTop, 3);
        this.drawGround(g);
        this.drawObstacles(g);
    }

    // 绘制地面
    private void drawGround(Graphics g) {
        // The ground sits at world Y 960, shifted by viewTop into screen space.
        g.setClip(0, 981 - this.viewTop - 21, renderer.screenWidth, 40);
        g.drawImage(this.renderer.titleImages[1], 0, 981 - this.viewTop - 21, 20);

        // These strips sit at world Y 0, 10, … 60, so they reach the screen only after viewTop
        // scrolls near the top of the world.
        for (int i = 0; i < 7; ++i) {
            this.renderer.drawRegionSprite(g, 0, 0, 240, 40, 0, 10 * i - this.viewTop, this.renderer.titleImages[1]);
        }
    }

    // 绘制波浪
    private void drawWaves(Graphics g, int x, int y, int layers) {
        // Drawing is clipped to an 80 by 64 box at the given x and y. The loop covers the first
        // five obstacle rows, each wave 40 px further right and lower.
        g.setClip(x, y, 80, 64);

        for (int i = 0; i < this.obstacleX.length - 2; ++i) {
            this.renderer.drawSprite(g, 80 * this.fishFrame, 0, 80, 64, x + 40 * i, this.obstacleY[i] - this.viewTop + 40 * i, this.renderer.titleImages[4]);
        }
    }

    // 移动障碍物
    private void moveObstacles() {
        int i;
        for (i = 0; i < this.obstacleX.length; ++i) {
            this.obstacleX[i] += this.obstacleSpeed[i];
            // An obstacle that is still horizontally on screen, between -40 and the screen width,
            // is either recycled when it passes below the view or kept inside the edges while the
            // fish touches it. One that leaves the sides is respawned at a new edge.
            if (this.obstacleX[i] <= renderer.screenWidth && this.obstacleX[i] >= 0 - this.obstacleWidth) {

                // 如果障碍物位于视野之外，重新生成障碍物
                if (this.obstacleY[i] > this.viewBottom) {
                    // The y is reset to viewTop after the respawn, because respawnObstacle sets
                    // only x and speed.
                    this.respawnObstacle(i);
                    this.obstacleY[i] = this.viewTop;
                } else if (i == this.findHitIndex()) {
                    // 如果障碍物碰触到鱼，反向移动
                    if (this.obstacleX[i] < 0) {
                        this.obstacleX[i] = 0;
                        this.obstacleSpeed[i] = renderer.randomRange(1, 4);
                    }

                    if (this.obstacleX[i] > renderer.screenWidth - this.obstacleWidth) {
                        this.obstacleX[i] = renderer.screenWidth - this.obstacleWidth;
                        this.obstacleSpeed[i] = renderer.randomRange(-4, -1);
                    }
                }
            } else {
                // 超出屏幕，重新生成障碍物
                this.respawnObstacle(i);
            }
        }
    }

    // 重新生成障碍物
    private void respawnObstacle(int index) {
        // Side 1 enters from the left at x -40 moving right, side 2 enters from the right edge
        // moving left, and side 3 appears at a random x drifting right. Any other value leaves x
        // and speed unchanged.
        int side = renderer.randomRange(1, 4);

        if (side == 1) {
            // 左边生成
            this.obstacleX[index] = 0 - this.obstacleWidth;
            this.obstacleSpeed[index] = renderer.randomRange(1, 4);
        } else if (side == 2) {
            // 右边生成
            this.obstacleX[index] = renderer.screenWidth;
            this.obstacleSpeed[index] = -renderer.randomRange(1, 4);
        } else if (side == 3) {
            // 随机位置生成
            this.obstacleX[index] = renderer.randomRange(1, renderer.screenWidth);
            this.obstacleSpeed[index] = renderer.randomRange(1, 2);
        }
    }

    // 绘制障碍物
    private void drawObstacles(Graphics g) {
        for (int i = 0; i < this.obstacleX.length; ++i) {
            // Only obstacles at world Y 90 or more are drawn. Each is shown one step ahead, at x +
            // speed.
            if (this.obstacleY[i] >= 90) {
                this.renderer.drawSprite(g, 0, 0, 40, 30, this.obstacleX[i] + this.obstacleSpeed[i], this.obstacleY[i] - this.viewTop, this.renderer.titleImages[2]);
            }
        }
    }

    // 检查障碍物是否碰撞到鱼
    private boolean hitsFish(int left, int top) {
        // Tests whether the fish's centre point lies inside the 40 by 30 obstacle box. The fish at
        // (88, 980) has its centre at (98, 990), which is inside an obstacle at (80, 970).
        int halfWidth = this.fishWidth / 2;
        int halfHeight = this.fishHeight / 2;
        return this.fishX + halfWidth >= left && this.fishX + halfWidth <= left + this.obstacleWidth && this.fishY
                + halfHeight >= top && this.fishY + halfHeight <= top + this.obstacleHeight;
    }

    // 更新鱼的状态
    private void updateFish() {
        // The frame counter runs through the action's row. When it passes the end it returns to 0
        // and the move finishes.
        ++this.actionFrame;
        if (this.actionFrame > this.actionFrames[this.action].length - 1) {
            this.actionFrame = 0;
            this.moving = false;
        }

        // Velocity is only a one-tick step, applied and cleared in the same tick. Jumps step 6 px
        // and the second-press moves step 5 px.
        if (this.moving) {
            switch (this.action) {
                case 0:
                    this.velY -= 6;
                    break;
                case 1:
                    this.velY += 6;
                    break;
                case 2:
                    this.velX -= 6;
                    break;
                case 3:
                    this.velX += 6;
                    break;
                case 8:
                    this.velY -= 5;
                    break;
                case 9:
                    this.velY += 5;
                    break;
                case 10:
                    this.velX -= 5;
                    break;
                case 11:
                    this.velX += 5;
                    break;
            }

            this.fishX += this.velX;
            this.fishY += this.velY;
            this.velX = 0;
            this.velY = 0;
        } else {
            // When a move ends, the fish returns to the facing pose it started from.
            switch (this.action) {
                case 0:
                    this.action = ACT_STAND;
                    break;
                case 1:
                    this.action = ACT_STOP;
                    break;
                case 2:
                    this.action = ACT_LEFT;
                    break;
                case 3:
                    this.action = ACT_RIGHT;
                    break;
                case 8:
                    this.action = ACT_STAND;
                    break;
                case 9:
                    this.action = ACT_STOP;
                    break;
                case 10:
                    this.action = ACT_LEFT;
                    break;
                case 11:
                    this.action = ACT_RIGHT;
                    break;
            }

            // 如果鱼站在障碍物上，随之移动并更新得分
            if (this.findHitIndex() != -1) {
                this.started = true;
                this.fishX += this.obstacleSpeed[this.findHitIndex()];
                this.score = this.scoreAtStart + this.levelHeight - this.fishY;
            } else if (this.fishY + this.fishHeight / 2 <= this.viewBottom - 40 && this.fishY + this.fishHeight / 2 >= 40 && this.findHitIndex() == -1) {
                // 鱼没有落在障碍物上，失去一条生命
                if (lives < 0) {
                    this.nextState = SCREEN_RESULT;
                } else {
                    this.lives--;
                    this.scoreAtStart = this.score;
                    this.restartLevel();
                }
            }
        }

        // The view scrolls up 6 px per tick while the fish is in its upper half, and stops once
        // viewTop is 6 or less.
        if (this.fishY - this.viewTop < renderer.screenHeight / 2 && this.viewTop > 6) {
            this.viewTop -= 6;
            this.viewBottom = this.viewTop + renderer.screenHeight;
        }

        // Keeps the fish inside the screen width, 0 to screenWidth - 20 (220 on a 240 px screen).
        if (this.fishX < 0) {
            this.fishX = 0;
        }

        if (this.fishX > renderer.screenWidth - this.fishWidth) {
            this.fishX = renderer.screenWidth - this.fishWidth;
        }

        // Keeps the fish above the bottom of the view, so with viewTop 680 and a 320 px screen
        // fishY is at most 980.
        if (this.fishY > this.viewTop + renderer.screenHeight - this.fishHeight) {
            this.fishY = this.viewTop + renderer.screenHeight - this.fishHeight;
        }

    }

    // 查找碰撞的障碍物的索引
    private int findHitIndex() {
        // The lowest index wins when the fish overlaps several obstacles, and -1 means none. Other
        // methods rely on this to pick a single obstacle.
        for (int i = 0; i < this.obstacleX.length; ++i) {
            if (this.hitsFish(this.obstacleX[i], this.obstacleY[i])) {
                return i;
            }
        }

        return -1;
    }

    // 绘制鱼
    private void drawFish(Graphics g) {
        // The three left-side actions (6, 2 and 10) are drawn with drawRegionSprite, and every
        // other action with drawSprite.
        if (this.action != 6 && this.action != 2 && this.action != 10) {
            this.renderer.drawSprite(g, this.spriteRects[this.actionFrames[this.action][this.actionFrame]][0], this.spriteRects[this.actionFrames[this.action][this.actionFrame]][1], this.spriteRects[this.actionFrames[this.action][this.actionFrame]][2], this.spriteRects[this.actionFrames[this.action][this.actionFrame]][3], this.fishX, this.fishY - this.viewTop, this.renderer.titleImages[0]);
        } else {
            this.renderer.drawRegionSprite(g, this.spriteRects[this.actionFrames[this.action][this.actionFrame]][0], this.spriteRects[this.actionFrames[this.action][this.actionFrame]][1], this.spriteRects[this.actionFrames[this.action][this.actionFrame]][2], this.spriteRects[this.actionFrames[this.action][this.actionFrame]][3], this.fishX, this.fishY - this.viewTop, this.renderer.titleImages[0]);
        }

    }
}
