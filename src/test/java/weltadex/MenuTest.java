/*
 * Drives the main menu through key presses and checks the canvas's private fields, read by
 * reflection. Each test starts from menu(), which builds a fresh canvas at the main menu with
 * fixed strip rotations, so menuIndex and the centred name are predictable. The strip tests
 * compare the name at menuIndex with the name at rotation slot 2. The page tests open menuState
 * pages with FIRE and leave them with the right soft key. detailText, used for the wrapped tip
 * text, comes from TradeTest through a static import.
 */
package weltadex;

import static org.junit.Assert.*;
import static weltadex.Harness.*;
import static weltadex.TradeTest.*;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Test;

/** Jobs 2, 3, 5, 6 and 7: the main menu, its pages and the mode page. */
public class MenuTest {

    private static String[][] names() throws Exception {
        return (String[][]) get("menuNames");
    }

    /**
     * The name in the centre of the strip: rotations[0] maps strip slot 2 to an index into row 0
     * of menuNames. With the rotation {4, 5, 0, 1, 2, 3} set by menu(), slot 2 gives index 0,
     * which matches menuIndex 1, since menuIndex counts from 1.
     */
    private static String centred() throws Exception {
        return names()[0][FishTankCanvas.rotations[0][2]];
    }

    @Test
    public void stripSlidesBothWaysWrapsAndOpensItsPages() throws Exception {
        menu();
        // LEFT steps menuIndex up and wraps from 6 back to 1, so seven slides from 1 end at 2.
        // frames(7) waits about 350 ms before the name is compared.
        for (int i = 0; i < 7; i++) {
            press(LEFT);
            frames(7);
            assertEquals(names()[0][num("menuIndex") - 1], centred());
        }
        assertEquals(2, num("menuIndex"));
        // RIGHT steps menuIndex down, so seven slides from 2 pass 1 and 6 and end back at 1.
        for (int i = 0; i < 7; i++) {
            press(RIGHT);
            frames(7);
            assertEquals(names()[0][num("menuIndex") - 1], centred());
        }
        assertEquals(1, num("menuIndex"));
        // FIRE opens the page numbered by menuIndex, and each left slide moves to the next entry.
        // Page 2 takes a second right soft key before menuState returns to 0.
        for (int page = 1; page <= 6; page++) {
            press(FIRE);
            waitFor("menuState", page, 2000);
            press(SOFT_RIGHT);
            if (page == 2) press(SOFT_RIGHT);
            waitFor("menuState", 0, 2000);
            press(LEFT);
            frames(7);
        }
    }

    @Test
    public void newGameInEachModeSetsItsClockAndStartsWithFourFish() throws Exception {
        // Expected tickInterval and tickPeriod for each mode. Mode i is picked by i left slides on
        // the mode page.
        int[][] expected = {{15, 540}, {10, 1080}, {15, 240}};
        for (int mode = 0; mode < 3; mode++) {
            menu();
            press(FIRE);
            waitFor("menuState", 1, 2000);
            for (int i = 0; i < mode; i++) {
                press(LEFT);
                frames(7);
            }
            press(SOFT_LEFT);
            waitFor("gameState", 4, 2000);
            // The loading bar is not cut short here, so after one paint into an offscreen image
            // the tank is given up to 5 s to appear.
            paint();
            waitFor("gameState", 2, 5000);
            assertEquals(expected[mode][0], canvas.tickInterval);
            assertEquals(expected[mode][1], canvas.tickPeriod);
            int bowls = 0;
            // A new game has exactly one bowl present and four fish: two of species 0 and two of
            // species 1.
            for (AquariumItem b : canvas.bowls) if (b.present) bowls++;
            assertEquals(1, bowls);
            int[] species = new int[18];
            for (Fish f : canvas.fishes) if (f.present) species[f.type]++;
            assertEquals(2, species[0]);
            assertEquals(2, species[1]);
            assertEquals(4, liveFish());
        }
    }

    @Test
    public void modePageStartsTheCentredModeAfterASlideAndReopen() throws Exception {
        menu();
        press(FIRE);
        waitFor("menuState", 1, 2000);
        press(LEFT);
        frames(7);
        press(SOFT_RIGHT);
        waitFor("menuState", 0, 2000);
        press(FIRE);
        waitFor("menuState", 1, 2000);
        // After one slide and a reopen, the strip keeps its new position, so slot 3 of
        // rotations[1] now shows entry 1. Mode 1 then starts, with tickInterval 10.
        String shown = names()[1][FishTankCanvas.rotations[1][3]];
        press(SOFT_LEFT);
        waitFor("gameState", 4, 2000);
        assertEquals(names()[1][1], shown);
        assertEquals(1, num("gameMode"));
        assertEquals(10, canvas.tickInterval);
    }

    @Test
    public void aboutAndHelpWrapTheirTextAndScroll() throws Exception {
        menu();
        for (int page = 3; page <= 4; page++) {
            while (num("menuIndex") != page) {
                press(LEFT);
                frames(7);
            }
            press(FIRE);
            waitFor("menuState", page, 2000);
            Vector lines = (Vector) get("messageLines");
            assertTrue(lines.size() > 1);
            // Every wrapped line must fit within 220 pixels in the renderer's font.
            for (Object line : lines) assertTrue(((GameRenderer) get("screen")).font.stringWidth((String) line) <= 220);
            // Here menuIndex serves as the scroll position. One DOWN moves it to the line count,
            // and one UP brings it back to 0.
            press(DOWN);
            assertEquals(lines.size(), num("menuIndex"));
            paint();
            press(UP);
            assertEquals(0, num("menuIndex"));
            press(SOFT_RIGHT);
            waitFor("menuState", 0, 2000);
        }
        // Narrow letters make the first guess of characters short, so the line is grown.
        String latin = "";
        // 208 letters with no spaces, so showTip has to break inside the run. Joined back
        // together, the lines must give the same text.
        for (int i = 0; i < 8; i++) latin += "abcdefghijklmnopqrstuvwxyz";
        canvas.showTip(latin, 20);
        for (Object line : (Vector) get("messageLines")) assertTrue(line + " is too wide", ((GameRenderer) get("screen")).font.stringWidth((String) line) <= 220);
        assertEquals(latin, detailText());
    }

    @Test
    public void musicPageAndGameMenuToggleTheMusic() throws Exception {
        menu();
        assertFalse(canvas.musicOff);
        // menuIndex 5 is the music page.
        while (num("menuIndex") != 5) {
            press(LEFT);
            frames(7);
        }
        press(FIRE);
        waitFor("menuState", 5, 2000);
        // Each left soft key flips musicOff. A true value goes with the player in STARTED, and
        // false with any other state.
        press(SOFT_LEFT);
        assertTrue(canvas.musicOff);
        assertEquals(Player.STARTED, GameRenderer.musicPlayer.getState());
        press(SOFT_LEFT);
        assertFalse(canvas.musicOff);
        assertTrue(GameRenderer.musicPlayer.getState() != Player.STARTED);

        tank();
        // Game menu entry 3, item 0, flips the same flag inside the tank.
        gameMenu(3, 0);
        assertTrue(canvas.musicOff);
        assertEquals(Player.STARTED, GameRenderer.musicPlayer.getState());
        press(SOFT_LEFT);
        assertFalse(canvas.musicOff);
    }
}
