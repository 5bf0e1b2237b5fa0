/*
 * Opens the quit page from the main menu and confirms it. The canvas thread then ends with
 * gameState -1, and Start.instance is null.
 */
package weltadex;

import static org.junit.Assert.*;
import static weltadex.Harness.*;

import org.junit.Test;

/** Job 7: the quit page ends the MIDlet. */
public class QuitTest {
    @Test
    public void quitEndsTheMidlet() throws Exception {
        menu();
        // One RIGHT from entry 1 wraps to entry 6, the quit page.
        press(RIGHT);
        frames(7);
        assertEquals(6, num("menuIndex"));
        press(FIRE);
        waitFor("menuState", 6, 2000);
        press(SOFT_LEFT);
        ((Thread) get("thread")).join(3000);
        assertEquals(-1, num("gameState"));
        assertNull(Start.instance);
    }
}
