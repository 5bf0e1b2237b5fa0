/*
 * Represents one owned decoration, looked up by type in the names and stats tables. Each stats row
 * holds an image id, a price and an effect kind. activate records ownership, and toggle places the
 * item at a position and loads or frees its image. While the item is placed, update runs its timed
 * effect each tick and draw paints it. Effect kind 1 adds oxygen and releases bubbles, kind 2
 * drops food, and kind 0 does nothing.
 */
package weltadex;

import javax.microedition.lcdui.Graphics;

// 装饰物品类，继承自GameState，管理所有装饰物品相关操作
public class DecorationItem extends GameState {
    private int posX;
    private int posY;
    boolean active;
    /**
     * Counts 0 through 500 and then back to 0, so one cycle is 501 updates.
     */
    private int tick;
    final String[] names = {
        "补氧机", "珊瑚", "贝壳", "竹子", "树", "木", "岩石", "喂食器"
    };
    /**
     * Each row is {image id, price, effect kind}, indexed by type.
     */
    final int[][] stats = {
        {0, 50, 1}, {1, 100, 0}, {2, 150, 0}, {3, 200, 0}, {4, 250, 0}, {5, 300, 0}, {6, 350, 0}, {7, 400, 0}, {8, 450, 2}
    };

    public DecorationItem(FishTankCanvas tank, GameRenderer renderer) {
        this.tank = tank;
        this.renderer = renderer;
    }

    // 激活装饰物品，并保存其类型和槽位
    void activate(byte type, byte slot) {
        // This only records the item type and slot. The item stays inactive until toggle().
        this.present = true;
        this.type = type;
        this.slot = slot;
    }

    // 停用装饰物品，清除其状态并释放其图像
    void deactivate() {
        this.present = false;
        this.active = false;
        this.renderer.clearImage(6, this.stats[this.type][0]);
    }

    // 根据装饰物品的类型，触发相应效果
    void playEffect() {
        if (this.active) {
            // Fires the effect once on demand: kind 1 adds 5 to the active bowl's oxygen, and kind
            // 2 drops food 16 px right of the item.
            switch (this.stats[this.type][2]) {
                case 1:
                    this.tank.addActiveBowlOxygen(5);
                    break;
                case 2:
                    this.tank.dropFood(this.posX + 16, this.posY);
            }
        }

    }

    // 更新装饰物品的状态，并根据其类型执行相应操作
    void update() {
        if (this.active) {
            switch (this.stats[this.type][2]) {
                case 1:
                    // Bubbles of kind 1 or 2 appear 5 px below the item at ticks 0, 50, … 500.
                    // Because 500 is followed by 0, two bubbles come on consecutive updates at the
                    // wrap.
                    if (this.tick % 50 == 0) {
                        this.tank.placeBubble((byte) (this.renderer.randomRange(0, 100) % 2 + 1), this.posX, this.posY + 5);
                    }
                    break;
                case 2:
                    // True only when tick is 499, so food drops once per 501-update cycle.
                    if ((this.tick + 1) % 500 == 0) {
                        this.tank.dropFood(this.posX + 16, this.posY);
                    }
            }
        }

        this.tick = this.tick > 499 ? 0 : this.tick + 1;
    }

    // 绘制装饰物品到游戏画面
    void draw(Graphics g) {
        if (this.active) {
            this.renderer.drawHudIconAlt(g, this.posX, this.posY, this.stats[this.type][0]);
        }

    }

    void onCancel() {
    }

    // 切换装饰物品的激活状态，并更新其位置和图像
    void toggle(int x, int y) {
        this.active = !this.active;
        if (this.active) {
            this.posX = x;
            this.posY = y;
            // The image slot is loaded and cleared under the same id, stats[type][0].
            this.renderer.loadImage(6, this.stats[this.type][0], this.stats[this.type][0]);
        } else {
            this.renderer.clearImage(6, this.stats[this.type][0]);
        }

    }

    // 返回装饰物品的描述信息，包括名称和状态
    String describe() {
        // This is empty for a decoration that is not owned.
        return this.present ? "名称：" + this.names[this.type] + "\n状态：" + (this.active ? "使用中" : "空闲中") : "";
    }

    // 返回指定索引的装饰物品的描述信息，包括名称和价格
    String describeItem(int index) {
        return "名称： " + this.names[index] + "\n" + "价格： " + this.stats[index][1];
    }
}
