/*
 * Boots the MIDlet and waits for gameState 6 and then 5, the music prompt. The left soft key there
 * reaches the menu with musicOff true and the player STARTED. Forcing nextGameState back to 5 and
 * answering with the right soft key gives musicOff false.
 */
package weltadex;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 1: logos, the music prompt, and both answers leading to the main menu. */
public class StartUpTest {
    @Test
    public void logosThenMusicPromptThenMenu() throws Exception {
        Harness.boot();
        Harness.waitFor("gameState", 6, 5000);
        Harness.waitFor("gameState", 5, 5000);
        Harness.press(-6);
        Harness.waitFor("gameState", 1, 2000);
        Harness.waitFor("menuState", 0, 2000);
        assertTrue(Harness.canvas.musicOff);
        assertEquals(Player.STARTED, GameRenderer.musicPlayer.getState());

        Harness.set("nextGameState", (byte) 5);
        Harness.waitFor("gameState", 5, 2000);
        Harness.press(-7);
        Harness.waitFor("gameState", 1, 2000);
        assertFalse(Harness.canvas.musicOff);
    }
}
