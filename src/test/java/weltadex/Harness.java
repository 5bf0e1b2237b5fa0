package weltadex;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet once per test JVM in MicroEmulator's headless host and drives the real canvas
 * through its keys. Private state is read by reflection.
 */
class Harness {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static FishTankCanvas canvas;

    static FishTankCanvas boot() throws Exception {
        if (canvas == null) {
            Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "weltadex.Start"});
            long end = System.currentTimeMillis() + 20000;
            while (!(Display.getDisplay(Start.instance).getCurrent() instanceof FishTankCanvas)) {
                if (System.currentTimeMillis() > end) throw new AssertionError("canvas never became current");
                Thread.sleep(50);
            }
            canvas = (FishTankCanvas) Display.getDisplay(Start.instance).getCurrent();
        }
        return canvas;
    }

    /** Ends the running canvas loop and starts a new canvas at the main menu, music off. */
    static FishTankCanvas menu() throws Exception {
        boot();
        set("nextGameState", (byte) -2);
        ((Thread) get("thread")).join(2000);
        FishTankCanvas.rotations = new byte[][]{{4, 5, 0, 1, 2, 3}, {0, 1, 2, 0, 1, 2}};
        canvas = new FishTankCanvas();
        waitFor("gameState", 0, 2000);
        canvas.logoStartTime = 0;
        waitFor("gameState", 5, 2000);
        press(SOFT_RIGHT);
        waitFor("menuState", 0, 2000);
        return canvas;
    }

    /** From the main menu: new game in the centred mode, the loading bar cut short. */
    static FishTankCanvas tank() throws Exception {
        menu();
        press(FIRE);
        waitFor("menuState", 1, 2000);
        press(SOFT_LEFT);
        waitFor("gameState", 4, 2000);
        // Cut the three-second loading bar short, and date the schedule back by as much.
        set("progress", 236);
        canvas.startTime -= 3;
        waitFor("gameState", 2, 2000);
        frames(1);
        // The next game minute, and the 30 coins it pays, is then 48 s away.
        set("clockSecond", 0);
        return canvas;
    }

    /** Opens game menu entry top, then item sub of its submenu (-1 for none). */
    static void gameMenu(int top, int sub) throws Exception {
        press(SOFT_LEFT);
        waitFor("tankState", 5, 2000);
        for (int i = 0; i < top; i++) press(DOWN);
        if (sub >= 0) {
            press(RIGHT);
            for (int i = 0; i < sub; i++) press(DOWN);
        }
        press(SOFT_LEFT);
    }

    /** Holds the key until a frame has read it, as a press of about two frames would. */
    static void press(int key) throws Exception {
        canvas.keyPressed(key);
        waitUntil("key " + key + " read", 2000, () -> num("keyCode") == 0);
        Thread.sleep(60);
        canvas.keyReleased(key);
        Thread.sleep(20);
    }

    static void press(int... keys) throws Exception {
        for (int k : keys) press(k);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(50L * n);
    }

    static Object get(String name) throws Exception {
        return get(canvas, name);
    }

    static Object get(Object target, String name) throws Exception {
        Field f = field(target.getClass(), name);
        return f.get(target);
    }

    static void set(String name, Object value) throws Exception {
        field(FishTankCanvas.class, name).set(canvas, value);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    private static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int num(String name) throws Exception {
        return num(canvas, name);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    static void waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) throw new AssertionError(name + " = " + num(name) + ", wanted " + value);
            Thread.sleep(10);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(10);
        }
    }

    static Image paint() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int liveFish() {
        return canvas.countLiveFish();
    }
}
