package weltadex;

import javax.microedition.lcdui.Graphics;

public class Bait extends GameState {
    int posX, posY;


    final int slots[][] = {{2},
            {1, 3},
            {0}};
    final int[] fallSpeeds = {3, 2, 1};

    public Bait(FishTankCanvas g, GameRenderer r) {
        savedRenderer = r;
        savedGame = g;
    }

    /**
     * 激活并设置类型
     *
     * @param modifier 类型
     */
    void start(byte modifier) {
        savedPaused = true;
        // The type indexes rows of slots and fallSpeeds, so it must be 0 to 2.
        savedWin = modifier;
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
            posY -= fallSpeeds[savedWin];
        } else {
            // Once posY goes negative, the bait stops being active.
            savedPaused = false;
        }
    }

    void draw(Graphics g) {
        for (int i = 0; i < slots[savedWin].length; i++) {
            // Each further bowl is drawn 2 pixels right of and below the previous one.
            savedGame.drawBowlAt(g, posX + i * 2, posY + i * 2, slots[savedWin][i]);
        }
    }
}
