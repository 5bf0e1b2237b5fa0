/*
 * Models one fish in a tank game: its species stats, wellbeing, growth into a final form, movement
 * and drawing. update handles slow stat changes: hunger, health from the bowl's water, mood,
 * growth points and age, and a request to leave the tank when fullness or health drops below zero.
 * runStateMachine steps the behaviour state machine once per finished animation sequence. It
 * applies any state change requested through setNextState, runs that state's behaviour to set
 * velocities, and integrates velocity into position on every call. Other objects reach in through
 * acceptChase, stopHunting, scare, stun and setFood, and the draw methods render the body, the
 * hungry and happy icons and a rising bubble.
 */
package weltadex;

import javax.microedition.lcdui.Graphics;

public class Fish extends GameState {
    /**
     * 100 matches none of the state constants, so exitState does nothing for it, and the first
     * animation boundary after spawn switches straight to the requested STATE_IDLE; release puts
     * the fish back to 100.
     */
    byte state = 100;
    /**
     * The state held before the latest switch; stun reads it to stop a fish that has just
     * recovered from being stunned again at once.
     */
    byte previousState;
    /**
     * A requested state, applied only at the next animation boundary in runStateMachine.
     */
    byte nextState;
    private static final byte STATE_IDLE = 0;
    private static final byte STATE_WANDER = 1;
    private static final byte STATE_SEEK_FOOD = 2;
    private static final byte STATE_CHASE = 3;
    private static final byte STATE_CHASED = 4;
    private static final byte STATE_FLEE = 5;
    private static final byte STATE_STUNNED = 6;
    private static final byte STATE_SCARED = 7;
    private static final byte STATE_EXIT = 8;
    int mood;  //心情度
    /**
     * Only progress[type][0] is written here, set from the first growth threshold on spawn.
     */
    int [][] progress = new int[18][18];
    boolean alive;
    int growthPoints  = 0;     //积分
    int fullness;              //饱食度
    int health;                //健康值
    /**
     * Maximum horizontal pixels per call; 3 from resetSpeed, raised by 2 on each scare until
     * exitState leaves STATE_FLEE.
     */
    byte speed;
    int spriteId = 0;          //精灵id
    int posX;                  //位置X
    int posY;                  //位置Y
    int width;                 //宽度
    int height;                //高度
    /**
     * Set to 1 on spawn and toggled between 1 and 3 by chooseNextState.
     */
    int swimDir;
    /**
     * Destination of the current movement; pickTarget puts it off-screen, and steerToTarget folds
     * it back when the fish reaches an edge.
     */
    private int targetX;
    private int targetY;
    /**
     * Pixels added to posX and posY on every runStateMachine call.
     */
    private int velX;
    private int velY;
    private boolean facingLeft;      //是否朝左
    /**
     * Row of frames[type]: 0 and 2 swim facing left and right, 3 and 1 turn towards them, 4 is the
     * one-frame stunned pose.
     */
    private int phase;
    /**
     * Index into frames[type][phase]; when it reaches the sequence's last frame the state machine
     * steps.
     */
    private int frameTick;
    int age;              //年龄
    /**
     * Cycles left in STATE_STUNNED, set by stun.
     */
    private int timer;
    private Fish2 targetFood;
    private Fish targetFish;
    /**
     * True while this fish is being chased; the pursuer clears it through stopHunting so evade can
     * end.
     */
    private boolean hunting;
    int tickCounter = 0;            // 辅助计算饿肚子图标切换
    boolean showHungry;
    boolean showHappy;
    /**
     * Indexed by species and age; growthPoints must exceed the entry to advance. Young rows have
     * seven stages, and final-form rows, starting at 987, are compared with the same growthPoints
     * total kept across evolve.
     */
    final int [][] growthThresholds ={ 
                           {0, 18, 38, 56, 94, 150, 244},    /* 鱼生长条件：生长点数下限 */
                           {0, 18, 38, 56, 94, 150, 244},
                           {0, 18, 38, 56, 94, 150, 244},
                           {0, 18, 38, 56, 94, 150, 244},
                           {0, 18, 38, 56, 94, 150, 244},
                           {0, 18, 38, 56, 94, 150, 244},
                           {0, 18, 38, 56, 94, 150, 244},
                           {0, 18, 38, 56, 94, 150, 244},
                           {0, 18, 38, 56, 94, 150, 244},
                           {987, 1349, 1606, 2000},
                           {987, 1349, 1606, 2000},
                           {987, 1349, 1606, 2000},
                           {987, 1349, 1606, 2000},
                           {987, 1349, 1606, 2000},
                           {987, 1349, 1606, 2000},
                           {987, 1349, 1606, 2000},
                           {987, 1349, 1606, 2000},
                           {987, 1349, 1606, 2000}
    };
    int anchorX = 0;     //锚点X
    /**
     * Vertical offset of the bubble from the fish, lowered by 2 per floatUp; drawBubble stops
     * drawing once posY + offsetY is -20 or less.
     */
    int offsetY = 0;     //Y偏移
    /**
     * Shared by the hungry and happy icons in drawFish.
     */
    int iconTimer = 0;   //图标计时器
    /**
     * Per species, five frame sequences by phase, each a list of sprite frame indices. A
     * sequence's length sets how many runStateMachine calls make one behaviour cycle and divides
     * the distance checks in the steering loops; the longest has 6 frames.
     */
    final int [][][] frames = {  
                              {{0, 1, 2, 3},     {4, 5, 6},        {7, 8, 9, 10},
                               {11, 12, 13},     {14}},
                              {{0, 1, 2, 1},     {3, 4, 5, 6, 7, 8},{9, 10, 11, 10},
                               {12, 13, 14, 15, 16, 17},{4}},
                              {{0, 1, 2, 1},     {3, 4, 5},       {6, 7, 8, 6},
                              {9, 10, 11},       {4}},
                              {{0, 1, 2, 1},     {3, 4, 5, 6, 7, 8}, {9, 10, 11, 10},
                               {12, 13, 14, 15, 16, 17},{6}},
                               {{0, 1, 2, 1},    {3, 4, 5},  {6, 7, 8, 7},
                                {9, 10, 11},     {4}},
                               {{0, 1, 2, 1},    {3, 4, 5},       {6, 7, 8, 7},
                                {9, 10, 11},     {4}},
                               {{0, 1, 2, 1},     {3, 4, 5},         {6, 7, 8, 7},
                                {9, 10, 11},      {4}},
                               {{0, 1, 2, 1},     {3, 4, 5, 6, 7},   {8, 9, 10, 9},
                               {11, 12, 13, 14, 15},{5}},
                               {{0, 1, 2, 1},      {3, 4, 5},       {6, 7, 8, 7},
                                {9, 10, 11},       {4}},
                                {{0, 1, 2, 1},     {3, 4, 5, 6, 7},    {8, 9, 10, 9},
                               {11, 12, 13, 14, 15},{5}},
                               {{0, 1, 2, 1},      {3, 4, 5, 6, 7},  {8, 9, 10, 9},
                                {11, 12, 13, 14, 15},{5}},
                               {{0, 1, 2, 1},      {3, 4, 5, 6, 7},  {8, 9, 10, 9},
                               {11, 12, 13, 14, 15},{5}},
                               {{0, 1, 2, 1},       {3, 4, 5, 6, 7, 8}, {9, 10, 11, 10}, 
                               {12, 13, 14, 15, 16, 17},{6}},
                               {{0, 1, 2, 1},     {3, 4, 5, 6, 7},  {8, 9, 10, 9},
                               {11, 12, 13, 14, 15},{5}},
                               {{0, 1, 2, 1},     {3, 4, 5, 6, 7},  {8, 9, 10, 9},
                               {11, 12, 13, 14, 15},{5}},
                               {{0, 1, 2, 1},     {3, 4, 5, 6, 7},  {8, 9, 10, 9},
                                {11, 12, 13, 14, 15},{5}},
                                {{0, 1, 2, 1},    {3, 4, 5, 6, 7},    {8, 9, 10, 9},
                                {11, 12, 13, 14, 15},{5}},
                                {{0, 1, 2, 1},     {3, 4, 5, 6, 7},  {8, 9, 10, 9},
                                {11, 12, 13, 14, 15},{5}},
    };
    /**
     * Columns: sprite id, width, height, starting mood, fullness and health. Rows 0..8 are young
     * forms with even sprite ids, and row n + 9 is the final form of species n with the next odd
     * id.
     */
    final int [][] speciesTable = { { 0,  26,  16, 100, 100, 100},    /* 小鱼基本数据 */
                            { 2,  25,  17, 100, 100, 100},
                            { 4,  35,  19, 100, 100, 100},
                            { 6,  26,  15, 100, 100, 100},
                            { 8,  26,  20, 100, 100, 100},
                            {10,  31,  29, 100, 100, 100},
                            {12,  25,  23, 100, 100, 100},
                            {14,  31,  22, 100, 100, 100},
                            {16,  28,  19, 100, 100, 100},
                            { 1,  39,  26, 100, 100, 100},   /* 最终形态鱼 */
                            { 3,  40,  34, 100, 100, 100},
                            { 5,  44,  30, 100, 100, 100},
                            { 7,  51,  25, 100, 100, 100},
                            { 9,  41,  28, 100, 100, 100},
                            {11,  44,  38, 100, 100, 100},
                            {13,  39,  37, 100, 100, 100},
                            {15,  41,  32, 100, 100, 100},
                            {17,  42,  30, 100, 100, 100}};
    /**
     * Indexed by species id; each final-form row repeats its young form's name.
     */
    final String [] names = { "彩鳍鱼", "独眼海盗", "金墨斗", "虎斑鲟", "五色神仙", "铁甲鲸", "獠牙鳗", "朋克鱼", "紫鲨",
                     "彩鳍鱼", "独眼海盗", "金墨斗", "虎斑鲟", "五色神仙", "铁甲鲸", "獠牙鳗", "朋克鱼", "紫鲨" };
    final String [] descriptions = { 
            "彩鳍鱼，性情温和的热\n带鱼，由于胆小所以经常成群\n出没。",
            "独眼海盗，又被称为加\n勒比海的阴影，其性格狡猾无\n比。",
            "金墨斗，虽然属于金鱼\n类，但是却总是把自己当作墨\n斗鱼看待。",
            "虎斑鲟，自认为是鱼类\n之王，性格极其野蛮。",
            "五色神仙，在阳光充足\n的地方会改变自身颜色。",
            "铁甲鲸，由于长了一身\n坚硬的外壳而得名。",
            "獠牙鳗，性格暴戾的家\n伙，仗着一双长牙四处欺负弱\n小。",
            "朋克鱼，音乐细胞浓厚\n的新新鱼类，前卫的装扮使其\n被其它同胞视为异类。",
            "紫鲨，赋有王者之气，\n性格高傲。",
            "彩鳍鱼，性情温和的热\n带鱼，由于胆小所以经常成群\n出没。",
            "独眼海盗，又被称为加\n勒比海的阴影，其性格狡猾无\n比。",
            "金墨斗，虽然属于金鱼\n类，但是却总是把自己当作墨\n斗鱼看待。",
            "虎斑鲟，自认为是鱼类\n之王，性格极其野蛮。",
            "五色神仙，在阳光充足\n的地方会改变自身颜色。",
            "铁甲鲸，由于长了一身\n坚硬的外壳而得名。",
            "獠牙鳗，性格暴戾的家\n伙，仗着一双长牙四处欺负弱\n小。",
            "朋克鱼，音乐细胞浓厚\n的新新鱼类，前卫的装扮使其\n被其它同胞视为异类。",
            "紫鲨，赋有王者之气，\n性格高傲。",
};
    /**
     * Shop price per species id, read by getShopInfo.
     */
    final int [] prices = { 100,150, 200, 250, 300, 350, 400, 450, 500,
                   100,150, 200, 250, 300, 350, 400, 450, 500};
    /**
     * The fish stays absent until spawn fills it in.
     */
    public Fish(FishTankCanvas canvas, GameRenderer renderer) {
        this.tank = canvas;
        this.renderer = renderer;
        present = false;
    }
    /**
     * 3 is the base speed; exitState also sets it back to 3 when leaving STATE_FLEE.
     */
    private void resetSpeed() {
        speed = 3;
    }
    void spawn(byte slot, byte species) {
        // type holds the species id, and every per-species table lookup uses it.
        type = species;
        try {
            // Both branches read the same column, so ids 0..17 all take their sprite id from
            // speciesTable.
            if (species > 8 && species < 18) {
                spriteId = speciesTable[type][0];
            } else if (species >= 0 && species <= 8) {
                spriteId = speciesTable[species][0];
            }
            // present and slot are set before the size lookups; an id outside 0..17 throws at the
            // width lookup and the exception is only printed.
            present = true;
            this.slot = slot;
            width = speciesTable[species][1];
            height = speciesTable[species][2];
            swimDir = 1;
            mood = speciesTable[type][3];
            fullness = speciesTable[type][4];
            health = speciesTable[type][5];
            progress[type][0] = growthThresholds[type][0];
            alive = true;
            resetSpeed();
            // Loads the species sprite into image group 9; release clears it again when no fish of
            // the type remains.
            renderer.loadImage(9, spriteId, spriteId);
            randomizePosition();
            // The state itself is still the previous value, so the idle state takes effect at the
            // next animation boundary.
            setNextState(STATE_IDLE);
        } catch (Exception e) {
            System.out.println("ex = " + e);
        }
    }
    /**
     * Keeps the whole body on a 240 by 320 area, since posX and posY are the centre.
     */
    private void randomizePosition() {
        posX = renderer.randomRange(width / 2, 240 - width / 2);
        posY = renderer.randomRange(height / 2, 320 - height / 2);
        facingLeft = renderer.randomRange(0, 1) == 0;
        // Starts in a swim phase matching the facing, never in a turn.
        phase = facingLeft ? 0 : 2;
        velX = 0;
        velY = 0;
    }
    public void release() {
        // A fish removed while chasing or being chased clears the other fish's hunting flag, so
        // that fish's evade can end.
        if (state == STATE_CHASE) {
            targetFish.stopHunting();
        } else if (state == STATE_CHASED) {
            targetFish.stopHunting();
        }
        // Sets state to the 100 sentinel, so a later spawn switches to STATE_IDLE at the next
        // boundary.
        state = 100;
        present = false;

        // The sprite is freed only when the tank reports no other fish of this type.
        if (tank.isFishTypeUnused(type)) {
            renderer.clearImage(9, type);
        }
    }
    private void clampY() {
        // The top bound follows getActiveBowlLevel() plus half the height. The bottom lets the
        // centre reach y = 320.
        if (posY < tank.getActiveBowlLevel() + height / 2) {
            posY = tank.getActiveBowlLevel() + height / 2;
        } else if (posY > 320) {
            posY = 320;
        }
    }
    /**
     * Runs one tick of stat changes; all of them are unbounded here, so values such as health can
     * pass 100 or go negative.
     */
    public void update() {
        // Records how far the tick got, printed with any exception.
        int stage = 0;
        try {
            tank.refreshActiveBowl();
            stage = 1;
            // The checks are chained, so a bowl under 60 in either cleanliness or oxygen costs 2
            // health and one under 80 costs 1.
            if (tank.bowls[tank.activeBowl].cleanliness < 60 || tank.bowls[tank.activeBowl].oxygen < 60) {
                health -= 2;
            } else if (tank.bowls[tank.activeBowl].cleanliness < 80 || tank.bowls[tank.activeBowl].oxygen < 80) {
                health--;
            } else {
                health -= 0;
            }
            // Fullness drops by 1 every tick, and a fish starting at 100 is under 85 after 16
            // ticks.
            fullness--;
            tickCounter++;
            // tickCounter keeps counting while fullness is above 85, so the hungry icon can appear
            // on the first tick fullness falls to 85; after that it is raised every 15 ticks.
            if (fullness <= 85) {
                if (tickCounter >= 15) {
                    tickCounter = 0;
                    showHungry = true;
                }
            }
            if (fullness < 40) {
                health -= 2;
            }
            if (mood > 110) {
            	showHappy = true;
            }
            // A hungry or unhealthy fish loses 1 mood per tick. Otherwise a finished bubble adds
            // 10 only while mood is under 50, and the tank flag stays set when mood is 50 or more.
            if (fullness < 80 || health < 60) {
                mood--;
            } else {
                if (tank.bubbleDone) {
                    if (this.mood < 50) {
                        this.mood += 10;
                        tank.bubbleDone = false;
                    }
                }
            }
            stage = 2;
            // Growth per tick when very well kept: 8 at ages 0..2, 7 at the last stage (age 6 for
            // rows 0..8), 6 otherwise. When well kept: 2, 5 and 4.
            if (mood >= 110 && fullness > 95 && health > 95) {
                if (age < 3) {
                    growthPoints += 8;
                } else if (age < 3 || age >= growthThresholds[type].length - 1) {
                    growthPoints += 7;
                } else {
                    growthPoints += 6;
                }
            } else if (mood >= 80 && fullness > 80 && health > 80) {
                if (age < 3) {
                    growthPoints += 2;
                } else if (age < 3 || age >= growthThresholds[type].length - 1) {
                    growthPoints += 5;
                } else {
                    growthPoints += 4;
                }
            } else if (mood > 40 && fullness > 40 && health > 40) {
                growthPoints++;
            } else if (mood < 20 || fullness <= 20 || health <= 20) {
                growthPoints += 0;
            } else {
                growthPoints++;
            }
            stage = 3;
            // A young fish advances at most one age per tick. With row {0, 18, ...}, the first
            // growth point moves age 0 to 1, and 19 points at age 1 move it to 2.
            if (type >= 0 && type <= 8) {
                if (growthPoints > growthThresholds[type][age]) {
                    age++;
                    // Passing the seventh threshold (244) makes age 7, the row length, which turns
                    // the fish into its final form unless it is leaving.
                    if (age >= growthThresholds[type].length && state != STATE_EXIT) {
                        evolve();
                    }
                }
            } else if (type >= 9 && type <= 17 && age < growthThresholds[type].length && growthPoints > growthThresholds[type][age]) {
                age++;
                if (age == growthThresholds[type].length - 1) {
                    onMaturity();
                }
            }
            stage = 4;
            // The exit is only requested; runStateMachine applies it at the next animation
            // boundary.
            if (fullness < 0 || health < 0) {
                setNextState(STATE_EXIT);
            }
        } catch (Exception e) {
            System.out.println("ex = " + e + " bug Position = " + stage);
        }
    }
    private void onMaturity(){}
    /**
     * Steps animation and behaviour. Behaviour runs only when the current sequence ends, so
     * velocities persist for a whole cycle: with velX 3 and a 4-frame sequence the fish moves 12
     * px before the next decision.
     */
    public void runStateMachine() {
        int stage = 0;
        try {
            // Clears the tank's warning and resets its tip index once water and fullness are both
            // good.
            if (tank.bowls[tank.activeBowl].cleanliness >= 90 && tank.bowls[tank.activeBowl].oxygen >= 90 && fullness > 85 && tank.warningShown) {
                tank.warningShown = false;
                tank.tipIndex = 0;
            }
            if (frameTick + 1 >= frames[type][phase].length) {
                // Order matters: the old state's cleanup runs before previousState and state
                // change, and the new state's setup runs after.
                if (state != nextState) {
                    exitState();
                    previousState = state;
                    state = nextState;
                    enterState();
                }
                switch (state) {
                    case STATE_IDLE:
                        chooseNextState();
                        break;
                    case STATE_WANDER:
                        swimToTarget();
                        break;
                    case STATE_SEEK_FOOD:
                        eatFood();
                        break;
                    case STATE_CHASE:
                        chaseFish();
                        break;
                    case STATE_CHASED:
                        evade();
                        break;
                    case STATE_FLEE:
                        swimToTarget();
                        break;
                    case STATE_STUNNED:
                        // Phase 4 sequences have one frame, so while stunned every call is a
                        // boundary. A timer of 16 takes 17 cycles to reach -1; the next cycle
                        // requests idle, and the switch comes one cycle later.
                        if (timer >= 0) {
                            timer--;
                        } else {
                            setNextState(STATE_IDLE);
                        }
                        break;
                    // Each cycle in this state moves the bubble up by 2.
                    case STATE_EXIT:
                        alive = false;
                        present = false;
                        floatUp();
                        break;
                }
                frameTick = 0;
            } else {
                frameTick++;
            }

            // Position moves on every call, not only at boundaries; only Y is clamped here, while
            // X is kept in range by the edge handling in steerToTarget.
            posX += velX;
            posY += velY;
            clampY();
        } catch (Exception e) {
            System.out.println("state: " + state + "debug: " + stage);
        }
    }
    /**
     * Opens the tank's event popup for this mode and applies its change; modes outside 1..11 only
     * open the popup.
     */
    public void applyEffect(int mode) {
        tank.eventIndex = mode;
        tank.popupActive = true;
        tank.popupOpening = true;
        // Losses: 1 money -100, 2 and 4 health -10, 3 mood -10, 5 cleanliness -5, 6 oxygen -10.
        // Gains: 7 cleanliness +5, 8 mood +10, 9 money +100, 10 health +10, 11 oxygen +10. Nothing
        // is clamped.
        switch (mode) {
                case 1:
                    tank.money -= 100;
                    break;
                case 2:
                    health -= 10;
                    break;
                case 3:
                    mood -= 10;
                    break;
                case 4:
                    health -= 10;
                    break;
                case 5:
                    tank.bowls[tank.activeBowl].cleanliness -= 5;
                    break;
                case 6:
                    tank.bowls[tank.activeBowl].oxygen -= 10;
                    break;
                case 7:
                    tank.bowls[tank.activeBowl].cleanliness += 5;
                    break;
                case 8:
                    mood += 10;
                    break;
                case 9:
                    tank.money += 100;
                    break;
                case 10:
                    health += 10;
                    break;
                case 11:
                    tank.bowls[tank.activeBowl].oxygen += 10;
                    break;
        }
    }
    /**
     * Draws the body from the current frame, then any status icon at the fish's top corner.
     */
    public void drawFish(Graphics g) {
        int offset = 0;
        // posX and posY are the centre, so half the size is subtracted to get the top-left corner.
        renderer.drawComposite(g, frames[type][phase][frameTick], posX - width / 2, posY - height / 2, spriteId, type);
        if (showHungry) {
            // The post-increment sees 0 through 48, so a lone icon stays for 49 draws. With both
            // icons up, each draw advances the shared timer twice.
            if (iconTimer++ >= 48) {
                showHungry = false;
                iconTimer = 0;
            }
            try {
                // Facing left, the 14 by 19 icon background goes at the top-left corner; anchor 20
                // is Graphics.TOP | Graphics.LEFT.
                if (phase == 0) {
                    offset = 0;
                    g.setClip(posX - width / 2 + offset, posY - height / 2, 14, 19);
                    g.drawImage(tank.numberImages[0], posX - width / 2 + offset, posY - height / 2, 20);
                } else if (phase == 2) {
                    offset = width;
                    renderer.drawRegionSprite(g, 0, 0, 14, 19, posX - width / 2 + offset, posY - height / 2, tank.numberImages[0]);
                }
                // numberImages[1] is the hungry overlay, inset 2 px right and 4 px down inside the
                // background.
                g.drawImage(tank.numberImages[1], posX - width / 2 + 2 + offset, posY - height / 2 + 4, 20);
            } catch (Exception e) {
                System.out.println("draw hungery error ,ex = " + e);
            }
        }
        // Same layout as the hungry icon, with numberImages[2] as the overlay.
        if (showHappy) {
            if (iconTimer++ >= 48) {
                showHappy = false;
                iconTimer = 0;
            }
            try {
                if (phase == 0) {
                    offset = 0;
                    g.setClip(posX - width / 2 + offset, posY - height / 2, 14, 19);
                    g.drawImage(tank.numberImages[0], posX - width / 2 + offset, posY - height / 2, 20);
                } else if (phase == 2) {
                    offset = width;
                    renderer.drawRegionSprite(g, 0, 0, 14, 19, posX - width / 2 + offset, posY - height / 2, tank.numberImages[0]);
                }
                g.drawImage(tank.numberImages[2], posX - width / 2 + 2 + offset, posY - height / 2 + 4, 20);
            } catch (Exception e) {
                System.out.println("draw hungery error ,ex = " + e);
            }
        }
    }
    /**
     * Draws the bubble above the fish's top edge, raised by offsetY, until it is 20 px above the
     * screen.
     */
    public void drawBubble(Graphics g) {
        if (posY + offsetY > -20) {
            renderer.drawAnimFrame(g, spriteId, type, posX, posY - height / 2 + offsetY);
        }
    }
    /**
     * Undoes what the outgoing state set up before a new state is entered; exceptions only print
     * the state.
     */
    private void exitState() {
        try {
            switch (state) {
                case STATE_IDLE:
                    exitIdle();
                    break;
                case STATE_WANDER:
                    exitWander();
                    break;
                case STATE_SEEK_FOOD:
                    releaseFood();
                    break;
                case STATE_CHASE:
                    releaseTarget();
                    break;
                case STATE_CHASED:
                    exitEvade();
                    break;
                // Ends the flee speed boost added by scare.
                case STATE_FLEE:
                    speed = 3;
                    break;
                // Leaves the stunned pose for the swim phase matching the current facing.
                case STATE_STUNNED:
                    phase = facingLeft ? 0 : 2;
                    break;
            }
        } catch (Exception e) {
            System.out.println("end fish " + state);
        }
    }
    private void enterState() {
        switch (state) {
            case STATE_IDLE:
                enterIdle();
                break;
            case STATE_WANDER:
                wanderTurn();
                break;
            case STATE_SEEK_FOOD:
                enterEat();
                break;
            case STATE_CHASE:
                enterChase();
                break;
            case STATE_CHASED:
                enterEvade();
                break;
            // A stunned fish stops in place; the other states set velocity from their behaviour.
            case STATE_STUNNED:
                velX = 0;
                velY = 0;
                break;
        }
    }
    private void exitIdle(){}
    private void enterIdle(){}
    /**
     * Picks the next behaviour by priority: food first, then a fish to chase, else wander.
     */
    private void chooseNextState() {
        if (hasFoodNearby()) {
            setNextState(STATE_SEEK_FOOD);
        } else if (findTargetFish()) {
            setNextState(STATE_CHASE);
        } else {
            setNextState(STATE_WANDER);
        }
        // Above y = 254 the direction value flips between 1 and 3 on each idle decision; any other
        // value becomes 1.
        if (posY < 320 - 66) {
            swimDir = swimDir == 1 ? 3 : 1;
        }
    }
    /**
     * Only a fish with fullness under 85 looks for food; the nearest item found is kept as
     * targetFood for eatFood.
     */
    private boolean hasFoodNearby() {
        if (fullness < 85) {
            targetFood = tank.findNearestFood(posX, posY);
            if (targetFood != null) {
                return true;
            }
        }
        return false;
    }
    private void exitWander() {
        velX = 0;
        velY = 0;
    }
    /**
     * randomRange(0, 10) > 9 reverses the heading only on the top value; otherwise the fish keeps
     * its direction.
     */
    private void wanderTurn() {
        pickTarget(renderer.randomRange(0, 10) > 9 ? !facingLeft : facingLeft);
    }
    /**
     * Steers until the fish is inside the 6 by 6 box around the target, then goes idle.
     */
    private void swimToTarget() {
        // A target at or beyond x = 0 or 240 always keeps steering, so off-screen targets are
        // never reached directly and must first be folded back at an edge.
        if (!renderer.intersects(targetX - 3, targetY - 3, 6, 6, posX, posY, 0, 0) || targetX <= 0 || targetX >= 240) {
            steerToTarget();
        } else {
            setNextState(STATE_IDLE);
        }
    }
    /**
     * Also records the x position where floating happened.
     */
    void floatUp() {
        offsetY -= 2;
        anchorX = posX;
    }
    /**
     * Stops raising once the bubble is 20 px above the screen.
     */
    void floatIfVisible() {
        if (posY + offsetY > -20) {
            floatUp();
        }
    }
    /**
     * Drops the food reference and stops the fish.
     */
    private void releaseFood() {
        targetFood = null;
        exitWander();
    }
    private void exitEvade(){}
    /**
     * Follows the food's current position each cycle, so moving food is tracked.
     */
    private void eatFood() {
        targetX = targetFood.posX;
        targetY = targetFood.posY;
        // Eats on contact between an 8 by 8 box around the food and a 12 by 12 box at the fish's
        // position.
        if (renderer.intersects(targetX - 4, targetY - 4, 8, 8, posX, posY, 12, 12)) {
            // Eating while over 100 full is punished: the consumed amount is subtracted and mood
            // and health drop.
            if (fullness > 100) {
                fullness -= targetFood.consume();
                mood -= 8;
                health -= 10;
            } else {
                fullness += targetFood.consume();
                if (mood <= 30) {
                    mood += 10;
                } else {
                    mood++;
                }
            }
            setNextState(STATE_IDLE);
        } else {
            // Passes the fish's position as the reference point; steerTowards compares targetX
            // against it.
            steerTowards(posX, posY);
        }
    }
    private void releaseTarget() {
        targetFish = null;
    }
    private void enterEat(){}
    private void enterChase(){}
    /**
     * Chases the other fish's live position and stops when it comes within the 6 by 6 box around
     * it.
     */
    private void chaseFish() {
        targetX = targetFish.posX;
        targetY = targetFish.posY;
        if (!renderer.intersects(targetX - 3, targetY - 3, 6, 6, posX, posY, 0, 0) || targetX <= 0 || targetX >= 240) {
            steerToFish();
        } else {
            velX = 0;
            velY = 0;
            // Catching the other fish clears its hunting flag, so its evade ends at its next
            // arrival.
            targetFish.stopHunting();
            setNextState(STATE_IDLE);
        }
    }
    /**
     * Marks this fish as hunted and flees towards a random off-screen point.
     */
    private void enterEvade() {
        hunting = true;
        pickTarget(renderer.randomRange(0, 10) > 9 ? !facingLeft : facingLeft);
    }
    /**
     * Keeps moving while hunted: each arrival picks a new point until the pursuer clears hunting,
     * then the next arrival returns to idle.
     */
    private void evade() {
        if (!renderer.intersects(targetX - 3, targetY - 3, 6, 6, posX, posY, 0, 0) || targetX <= 0 || targetX >= 240) {
            steerToTarget();
        } else if (hunting) {
            pickTarget(renderer.randomRange(0, 10) > 9 ? !facingLeft : facingLeft);
        } else {
            setNextState(STATE_IDLE);
        }
    }
    /**
     * Sets the food that eatFood follows.
     */
    public void setFood(Fish2 food) {
        targetFood = food;
    }
    /**
     * Works one animation cycle at a time: finish a turn, start a turn if the target is behind, or
     * set velocities that slow down near the target.
     */
    private void steerToTarget() {
        int i;
        switch (phase) {
            // Turn phases 1 and 3 settle to 0 and 2 and stop the fish for that cycle.
            case 1:
            case 3:
                phase--;
                velX = 0;
                velY = 0;
                break;
            case 0:
            case 2:
                // Target behind: phase 0 starts turn 3 and phase 2 starts turn 1, and frameTick
                // restarts so the turn plays from its first frame.
                if ((targetX > posX && facingLeft) || (targetX < posX && !facingLeft)) {
                    phase = phase > 0 ? phase - 1 : 3;
                    facingLeft = !facingLeft;
                    frameTick = 0;
                } else {
                    i = 0;
                    // Picks the largest step up to speed whose cycle distance, step times sequence
                    // length, is below the gap plus 2. With speed 3, 4 frames and a 7 px gap: 9 >
                    // 12 fails, 9 > 8 holds, so velX is 2. At step 0 the test always holds.
                    while (i <= speed) {
                        if (Math.abs(targetX - posX) + 2 > (speed - i) * frames[type][phase].length) {
                            velX = targetX < posX ? -speed + i : speed - i;
                            break;
                        }
                        i++;
                    }
                    i = 0;
                    // Same rule with a vertical cap of 2: a 5 px gap over 4 frames gives 7 > 8
                    // false, then 7 > 4 true, so velY is 1.
                    while (i <= 2) {
                        if (Math.abs(targetY - posY) + 2 > (2 - i) * frames[type][phase].length) {
                            velY = targetY < posY ? -2 + i : 2 - i;
                            break;
                        }
                        i++;
                    }
                }
                // At a screen edge an off-screen target is folded back inside: -100 becomes 100 on
                // the left, and 400 becomes 160 on the right.
                if (posX <= width / 2 && facingLeft && targetX < 0) {
                    targetX = -targetX;
                } else if (posX >= 240 - width / 2 && !facingLeft && targetX > 240) {
                    targetX -= 240;
                }
                
                break;
             
        }
    }
    /**
     * Same turning and speed rules as steerToTarget, but without the edge folding, since the
     * target is another fish on screen.
     */
    private void steerToFish() {
        int i;
        switch (phase) {
            case 1:
            case 3:
                phase--;
                velX = 0;
                velY = 0;
                break;
            case 0:
            case 2:
                if ((targetX > posX && facingLeft) || (targetX < posX && !facingLeft)) {
                    phase = phase > 0 ? phase - 1 : 3;
                    facingLeft = !facingLeft;
                    frameTick = 0;
                } else {
                    i = 0;
                    while (i <= speed) {
                        if (Math.abs(targetX - posX) + 2 > (speed - i) * frames[type][phase].length) {
                            velX = targetX < posX ? -speed + i : speed - i;
                            break;
                        }
                        i++;
                    }
                    i = 0;
                    while (i <= 2) {
                        if (Math.abs(targetY - posY) + 2 > (2 - i) * frames[type][phase].length) {
                            velY = targetY < posY ? -2 + i : 2 - i;
                            break;
                        }
                        i++;
                    }
                }
                break;
             
        }
    }
    /**
     * Steering for food: like steerToTarget, but food just behind can be reached by backing up
     * instead of turning.
     */
    private void steerTowards(int tx, int ty) {
        int i;
        switch (phase) {
            case 1:
            case 3:
                phase--;
                velX = 0;
                velY = 0;
                break;
            case 0:
            case 2:
                if ((targetX > tx && facingLeft) || (targetX < tx && !facingLeft)) {
                    // Food behind within width - 18 px makes the fish drift backwards 1 px per
                    // call when it is not pressed against the wall behind it. Fish 18 px wide or
                    // less always turn, because the limit is then zero or negative.
                    if (Math.abs(targetX - tx) < width - 18) {
                        if ((!facingLeft && targetX > width - 9) || (targetX < 240 - width + 9 && facingLeft)) {
                            velX = facingLeft ? 1 : -1;
                            velY = targetY < ty ? -2 : 2;
                            break;
                        }
                    }
                    phase = phase > 0 ? phase - 1 : 3;
                    facingLeft = !facingLeft;
                    frameTick = 0;
                } else {
                    i = 0;
                    while (i <= speed) {
                        // Unlike the other steering methods there is no +2 margin, so the step
                        // drops one notch earlier near the food.
                        if (Math.abs(targetX - tx) > (speed - i) * frames[type][phase].length) {
                            velX = targetX < tx ? -speed + i : speed - i;
                            break;
                        }
                        i++;
                    }
                    // Vertical speed is always 2 towards the food; equal heights move downwards.
                    velY = targetY < ty ? -2 : 2;
                }
                break;
        }
    }
    /**
     * Only records the request; runStateMachine applies it when the current animation sequence
     * ends.
     */
    void setNextState(byte next) {
        nextState = next;
    }
    /**
     * Called by the pursuer; the evading fish stops picking new escape points.
     */
    void stopHunting() {
        hunting = false;
    }
    /**
     * Picks a point a screen-width beyond the chosen edge, from -240 + width/2 to -width/2 on the
     * left, or from 240 + width/2 to 480 - width/2 on the right.
     */
    private void pickTarget(boolean toLeft) {
        if (toLeft) {
            targetX = renderer.randomRange(-240 + width / 2, -width / 2);
        } else {
            targetX = renderer.randomRange(240 + width / 2, 240 + 240 - width / 2);
        }
        // The vertical target keeps a full height below the getActiveBowlLevel() line.
        targetY = renderer.randomRange(tank.getActiveBowlLevel() + height, 320 - height / 2);
    }
    /**
     * Agrees to be chased only on a high random roll; on success it requests STATE_CHASED and
     * remembers the pursuer.
     */
    boolean acceptChase(Fish pursuer) {
        if (renderer.randomRange(0, 100) > 95) {
            setNextState(STATE_CHASED);
            targetFish = pursuer;
            return true;
        }
        return false;
    }
    /**
     * Asks the tank for a fish touching this slot; the result is kept for chaseFish.
     */
    private boolean findTargetFish() {
        targetFish = tank.findTouchingFish(slot);
        return targetFish != null;
    }
    /**
     * Makes a nearby fish flee a short way past the disturbance and nudges every fish's mood by a
     * random amount from -2 to 2.
     */
    void scare(int sourceX, int sourceY) {
        // The squared distance under 3000 is a radius of about 54 px.
        if ( tank.distanceSquared(posX, posY, sourceX, sourceY) < 3000) {
            setNextState(STATE_FLEE);
            // A frameTick of 10 exceeds every phase length (at most 6 frames). The next
            // runStateMachine call therefore switches to STATE_FLEE at once.
            frameTick = 10;
            // The extra speed lasts until exitState leaves STATE_FLEE, which puts speed back to 3.
            speed += 2;
            // The target lies 60 px past the source on the fish's own side horizontally and 30 px
            // vertically: fish (100,150) with source (80,160) aims for (140,130).
            targetX = posX > sourceX ? sourceX + 60 : sourceX - 60;
            targetY = posY > sourceY ? sourceY + 30 : sourceY - 30;
            if (targetY < height / 2) {
                targetY = height / 2;
            } else if (targetY > 320 - height / 2) {
                targetY = 320 - height / 2;
            }
        }
        // Applied whatever the distance, so even fish outside the radius change mood.
        mood += renderer.randomRange(-2, 2);
    }
    /**
     * Stuns only an idle fish close to the source that was not stunned just before.
     */
    void stun(int sourceX, int sourceY) {
        // The squared distance under 2000 is a radius of about 44 px; previousState blocks a
        // second stun until the fish has left the idle state it returned to.
        if (tank.distanceSquared(posX, posY, sourceX, sourceY) < 2000 && state == STATE_IDLE && previousState != STATE_STUNNED) {
            setNextState(STATE_STUNNED);
            if (mood < 110) {
                mood += 5;
            }
            phase = 4;
            // The squared distance 0..1999 divided by 200 gives 0..9, so the timer runs from 16
            // down to 7 and closer fish stay stunned longer.
            timer = 16 - tank.distanceSquared(posX, posY, sourceX, sourceY) / 200;
        }
    }
    /**
     * Called from update when a young fish passes its last stage; spawn also re-randomizes
     * position and facing and requests idle.
     */
    private void evolve() {
        // Row n + 9 of speciesTable holds the final form of species n. spawn reloads size, stats
        // and sprite and keeps growthPoints; age starts again for the final form's own stages.
        spawn(slot, (byte) (type + 9));
        age = 0;
    }
    /**
     * An idle fish with a pending chase or chased request does not count as idle.
     */
    boolean isIdle() {
        return state == STATE_IDLE && nextState != STATE_CHASE && nextState != STATE_CHASED;
    }
    /**
     * Plays the first species' animation through the tank's shared frameSet and effectTick
     * counters, using this fish's size for centring; facing 0 uses set 0, 1 uses set 2, and other
     * values keep the current set.
     */
    void drawFrame(Graphics g, int facing, int x, int y) {
        if (facing == 0) {
            tank.frameSet = 0;
        } else if (facing == 1) {
            tank.frameSet = 2;
        }
        System.out.println("canvas.CT_frame = " + tank.effectTick);
        // Wraps to the first frame after the last one of the current set.
        if (tank.effectTick + 1 >= frames[0][tank.frameSet].length) {
            tank.effectTick = 0;
        } else {
            tank.effectTick++;
        }
        renderer.drawComposite(g, frames[0][tank.frameSet][tank.effectTick], x - width / 2, y - height / 2, 0, 0);
    }
    /**
     * Draws one given frame of the first species; when frame is at the last entry of the tank's
     * current set, both it and tank.effectTick restart at 0.
     */
    void drawFrameAt(Graphics g, int x, int y, int frameSet, int frame) {
        if (frame + 1 >= frames[0][tank.frameSet].length) {
            frame = 0;
            tank.effectTick = 0;
        }
        renderer.drawComposite(g, frames[0][frameSet][frame], x - width / 2, y - height / 2, 0, 0);
    }
    /**
     * Animates species id through the tank's shared counters. Mode 1 takes the sprite from this
     * fish's species, mode 2 from id's, and any other mode uses sprite offset 0; an id of -1 means
     * this fish's type in modes 1 and 2.
     */
    void drawAnimated(Graphics g, int x, int y, int id, int mode) {
        int offset = 0;
        if (mode == 1) {
            if (id == -1) {
                id = type;
            }
            offset = speciesTable[type][0];
        } else if (mode == 2) {
            if (id == -1) {
                id = type;
            }
            offset = speciesTable[id][0];
        }
        // At a sequence end, a roll above 8 starts a turn (0 to 3, 2 to 1) or finishes one (3 to
        // 2, 1 to 0); otherwise a turn set settles to its swim set and a swim set repeats.
        if (tank.effectTick + 1 >= frames[id][tank.frameSet].length) {
            if (renderer.randomRange(0, 10) > 8) {
                tank.frameSet = tank.frameSet == 0 ? 3 : tank.frameSet - 1;
            } else {
                tank.frameSet = tank.frameSet % 2 == 1 ? tank.frameSet - 1 : tank.frameSet;
            }
            tank.effectTick = 0;
        } else {
            tank.effectTick++;
        }
        renderer.drawComposite(g, frames[id][tank.frameSet][tank.effectTick], x - width / 2, y - height / 2, offset, id);
    }
    /**
     * Builds the status text for this fish's species with its current stats, one field per line.
     */
    String getInfo() {
        return "名称：" + names[type] + "\n" + "描述：" + descriptions[type] + "\n" + "健康：" + health + "\n" + "饱食度：" + fullness + "\n" + "心情：" + mood + "\n" + "速度：" + speed + "\n" + "年龄：" + age + "\n";
    }
    /**
     * Builds the shop text for species id, including its price.
     */
    String getShopInfo(int id) {
        return "名称：" + names[id] + "\n" + "描述：" + descriptions[id] + "\n" + "价格：" + prices[id];
    }
}
