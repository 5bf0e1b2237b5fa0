/*
 * Moves a bait item's y position down by a per-type step on each fall() call until y drops below
 * zero, then marks it absent; draw() paints its type's bowl images, each shifted 2 pixels
 * diagonally.
 */
package weltadex;

import javax.microedition.lcdui.Graphics;

public class Bait extends GameState {
    int posX, posY;


    final int slots[][] = {{2},
            {1, 3},
            {0}};
    final int[] fallSpeeds = {3, 2, 1};

    public Bait(FishTankCanvas g, GameRenderer r) {
        renderer = r;
        tank = g;
    }

    /**
     * 激活并设置类型
     *
     * @param type 类型
     */
    void start(byte type) {
        present = true;
        this.type = type;
    }

    /**
     * 更新位置
     */
    void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    void fall() {
        if (posY >= 0) {
            // The type indexes both tables, so only 0 to 2 are valid.
            posY -= fallSpeeds[type];
        } else {
            present = false;
        }
    }

    void draw(Graphics g) {
        for (int i = 0; i < slots[type].length; i++) {
            tank.drawBowlAt(g, posX + i * 2, posY + i * 2, slots[type][i]);
        }
    }
}
