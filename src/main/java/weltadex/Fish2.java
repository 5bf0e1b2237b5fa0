/*
 * Models a food pellet that drops from the top at a random x, or is launched upward by place().
 * Each update() moves it by velX and velY/20 while velY climbs toward 20, and clampBounds keeps it
 * inside a 240 by 320 area. A pellet resting at the bottom is removed by onTick after enough
 * bottom hits. consume() and onTick() both release it through finish() and lower the tank's
 * stayedFoodCount.
 */
package weltadex;

import javax.microedition.lcdui.Graphics;

public class Fish2 extends GameState {

    public static byte typeCache;


    // 每行: 图像, 饱食度, 价格, ...
    final int[][] foodTypes = {
            {0, 10, 30, 10, 30},
            {1, 15, 50, 50, 30},
            {2, 20, 80, 300, 25},
            {3, 30, 100, 2000, 25}};

    public int posX, posY;
    public int velX, velY;

    private byte food;
    int ticks;

    public Fish2(FishTankCanvas g, GameRenderer r) {
        tank = g;
        renderer = r;
        present = false;
    }

    /**
     * 按类型重置并从顶部落下
     *
     * @param type 类型
     */
    void reset(byte type,byte slot) {
        present = true;

        this.slot= slot;
        this.type = type;
        renderer.loadImage(5, tank.selectedFood, tank.selectedFood);

        // A satiety entry of -1 would pick a random amount, but every table row has a fixed one.
        if (foodTypes[type][1] != -1) {
            food = (byte) foodTypes[type][1];
        } else {
            food = (byte) renderer.randomRange(10, 127);
        }

        posX = renderer.randomRange(9, 240 - 18);
        posY = 0;

        velX = 0;
        velY = 20;
        ticks = 0;
        reachedBottom = false;
    }

    /**
     * 放置到指定位置并随机速度
     */
    void place(int x, int y) {
        posX = x;
        posY = y;

        velX = renderer.randomRange(0, 2);
        // A negative velY sends the pellet upward: -100 moves it 5 pixels per update, and velY
        // gains 1 per update until the pellet turns downward.
        velY = renderer.randomRange(-110, -80);
    }

    /**
     * 更新位置
     */
    public void update() {
        posX += velX;
        posY += velY / 20;

        velY = (velY < 20) ? velY + 1 : velY;

        // bounds check
        clampBounds();

        if (reachedBottom) {
            onTick();
        }
    }
    /**
     * 限制在屏幕范围内
     */
    private void clampBounds() {
        if (posX < 6) {
            posX = 6;
        } else if (posX + 6 > 240) {
            posX = 240 - 6;
            // Bounces off the right edge, so a velX of 2 becomes -1.
            velX = -(velX - 1);
        }
        if (posY < 6) {
            posY = 6;
            velY = renderer.randomRange(0, 20);
            velX = 0;
        } else if (posY + 13 > 320) {
            // While the pellet rests at the bottom, velY restarts from 0 and takes 21 updates to
            // push posY one pixel past 307. So ticks rises about once per 21 updates, and removal
            // comes after roughly 2100 updates.
            ticks++;
            posY = 320 - 13;
            velX = 0;
            velY = 0;

            reachedBottom = true;

        }
    }

    /**
     * 已落到底部
     */
    public boolean reachedBottom;
    /**
     * 计数达 100 后移除
     */
    public void onTick() {
        if (ticks >= 100) {
            finish();
            if (tank.stayedFoodCount > 0) tank.stayedFoodCount--;
            ticks = 0;
        }
    }
    /**
     * 被吃掉时调用
     * @return 食物量
     */
    int consume() {
        // Both branches release the pellet, and only a present one yields its food.
        if (present) {
            finish();
            if (tank.stayedFoodCount > 0) tank.stayedFoodCount--;
            return food;
        } else {
            finish();
            if (tank.stayedFoodCount > 0) tank.stayedFoodCount--;
            return 0;
        }
    }

    void finish() {
        present = false;

        if (tank.isFoodTypeFree(type)) {
            renderer.clearImage(5, type);
        }
    }

    public void paint(Graphics g) {
        renderer.drawCenteredEffect(g, posX, posY, (byte) foodTypes[type][0]);
    }

    String describe(int index) {
        return new StringBuffer().append("饱食度： ").append(foodTypes[index][1]).append("\n").append("价格： ").append(foodTypes[index][2]).toString();
    }
}
