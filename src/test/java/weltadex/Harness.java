package weltadex;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet once per test JVM in MicroEmulator's headless host and drives the real canvas
 * through its keys.
 */
class Harness {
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

    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(80);
        canvas.keyReleased(key);
        Thread.sleep(40);
    }

    static void press(int... keys) throws InterruptedException {
        for (int k : keys) press(k);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(50L * n);
    }

    static Object get(String name) throws Exception {
        Field f = FishTankCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static void set(String name, Object value) throws Exception {
        Field f = FishTankCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) throw new AssertionError(name + " = " + num(name) + ", wanted " + value);
            Thread.sleep(20);
        }
    }

    static void paint() {
        canvas.paint(Image.createImage(240, 320).getGraphics());
    }
}
