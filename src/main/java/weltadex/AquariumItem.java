/*
 * Keeps one bowl's cleanliness and oxygen meters. setup fills both meters to the caps in the
 * levelStats row for the bowl's type, and tick lowers each by one while moving the tank's marker
 * and bar fields. addOxygen and reset raise the meters again, and paint draws the background,
 * ground and two bars from the current values. setup must run before the other methods, because
 * they all index levelStats by type. The meter visuals are stored on the shared tank object
 * (cleanMarkerX, oxygenBarWidth), and reset also changes every fish in the tank.
 */
package weltadex;

import javax.microedition.lcdui.Graphics;

// 鱼缸类，继承自 GameState，管理鱼缸的清洁度、氧气度、状态等操作
public class AquariumItem extends GameState {
    int cleanliness;
    int oxygen;
    int level;
    boolean lightOn;
    /**
     * Each row is {ground image id, cleanliness max, oxygen max, price}, indexed by type.
     */
    final int[][] levelStats = {
        {0, 200, 200, 100},
        {1, 200, 200, 120},
        {2, 200, 200, 150},
        {3, 200, 200, 180},
        {4, 200, 200, 200},
        {5, 200, 200, 230},
        {6, 200, 200, 250},
        {7, 200, 200, 280}
    };

    public AquariumItem(FishTankCanvas tank, GameRenderer renderer) {
        this.tank = tank;
        this.renderer = renderer;
        level = 0;
        present = false;
    }

    // 设置鱼缸的初始状态，包括类型和槽位
    void setup(byte type, byte slot) {
        present = true;
        this.slot = slot;
        this.type = type;
        // type must be 0 to 7, the rows of levelStats. The meters start full, at 200 for every
        // row.
        cleanliness = levelStats[type][1];
        oxygen = levelStats[type][2];
    }

    // 隐藏鱼缸
    void hide() {
        present = false;
    }

    // 切换鱼缸的灯光状态
    void toggleLight() {
        lightOn = !lightOn;
        if (lightOn) {
            // The image is keyed by the active bowl's type, not by this object's own type.
            renderer.loadImage(0, tank.bowls[tank.activeBowl].type, tank.bowls[tank.activeBowl].type);
        } else {
            renderer.clearImage(0, tank.bowls[tank.activeBowl].type);
        }
    }

    // 每次时间流逝时更新鱼缸的状态（清洁度和氧气度）
    void tick() {
        cleanliness--;
        oxygen--;
        cleanliness = cleanliness > 0 ? cleanliness : 0;
        // With a cap of 200 the step is 25, so the marker moves 3 px at 175, 150 and so on. Once
        // cleanliness is held at 0 the test passes on every tick, so the marker keeps moving until
        // it is clamped at 75.
        if (cleanliness % (levelStats[type][1] / 8) == 0) {
            tank.cleanMarkerX += 3;
            if (tank.cleanMarkerX >= 75) {
                tank.cleanMarkerX = 75;
            }
        }

        oxygen = oxygen > 0 ? oxygen : 0;
        // With a cap of 200 the step is 10, so the width grows by 2 at 190, 180 and so on. It also
        // grows on every tick once oxygen rests at 0.
        if (oxygen % (levelStats[type][2] / 20) == 0) {
            tank.oxygenBarWidth += 2;
        }
    }

    // 增加鱼缸的氧气量
    void addOxygen(int amount) {
        // amount is a percent of the cap: 5 adds 200 * 5 / 100 = 10, and the result is capped at
        // 200.
        oxygen += levelStats[type][2] * amount / 100;
        oxygen = oxygen > levelStats[type][2] ? levelStats[type][2] : oxygen;
    }

    // 重置鱼缸的清洁度和氧气度
    void reset() {
        // 95% of a 200 cap gives 190 for both meters.
        cleanliness = levelStats[type][1] * 95 / 100;
        oxygen = levelStats[type][2] * 95 / 100;
        tank.cleanMarkerX = 54;
        tank.oxygenBarWidth = 0;

        for (int i = 0; i < tank.fishes.length; ++i) {
            tank.fishes[i].health = 90;
            // warningShown is set inside the loop, so it only changes when the tank holds at least
            // one fish.
            tank.warningShown = true;
        }

    }

    void onIdle() {
    }

    // 绘制鱼缸图像到游戏画面
    public void paint(Graphics g) {
        try {
            g.setClip(0, 0, 240, 320);
            g.drawImage(this.tank.backgroundImage, 0, -10, 20);
            renderer.drawGroundImage(g, 0, 0, (byte) levelStats[this.type][0]);
            this.drawCleanBar(g);
            this.drawOxygenBar(g);
        } catch (Exception e) {
            System.out.println("draw bowl error ,ex = " + e);
        }
    }

    // 绘制清洁度条
    private void drawCleanBar(Graphics g) {
        g.setColor(11141120);
        // The marker x is 56 minus a fifth of the percent result, so 100 puts it at 36 and 0 puts
        // it at 56.
        g.fillRect(56 - renderer.percentOf(cleanliness, levelStats[type][1]) / 5, 1, 2, 7);
    }

    // 绘制氧气度条
    private void drawOxygenBar(Graphics g) {
        g.setColor(0);
        // The width is 40 minus two fifths of the percent result: 100 gives 0 and 50 gives 20, so
        // the black bar grows as oxygen falls.
        g.fillRect(104, 8, 40 - renderer.percentOf(oxygen, levelStats[type][2]) * 2 / 5, 2);
    }

    // 获取当前鱼缸的等级
    int getLevel() {
        return level;
    }

    // 设置鱼缸的等级
    void setLevel(int newLevel) {
        level = newLevel;
    }

    // 描述指定等级的鱼缸状态
    String describeLevel(int index) {
        return "清洁度上限： " + this.levelStats[index][1] + "\n" + "氧气度上限： " + this.levelStats[index][2] + "\n" + "价格： " + this.levelStats[index][3];
    }

    // 描述鱼缸的当前状态（包括清洁度、氧气度等）
    String describe() {
        // Live values are shown only for the bowl whose slot is the active bowl index. Other
        // bowls show their level description.
        return this.slot == this.tank.activeBowl ? "状态： 使用中\n清洁度" + this.cleanliness + "\n" + "清洁度上限： " + this.levelStats[this.type][1] + "\n" + "氧气度" + this.oxygen + "\n" + "氧气度上限： " + this.levelStats[this.type][2] + "\n" : this.describeLevel(this.type);
    }
}
