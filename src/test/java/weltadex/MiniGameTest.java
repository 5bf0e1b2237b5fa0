/*
 * Plays each of the three mini games on a tank set up by tank(). enter() makes game k due by
 * moving canvas.startTime back so that the elapsed seconds land on a multiple of that game's
 * period. It then waits for the catch marker to reach the right side, presses the right soft key,
 * and returns the game object read by reflection. Each test drives its game's keys and ends the
 * round by writing the game's timer. backInTank then checks the state and the payout, and second
 * rounds check what entering again resets.
 */
package weltadex;

import static org.junit.Assert.*;
import static weltadex.Harness.*;

import org.junit.Test;

/** Jobs 18 to 20: the three mini games, entered from the tank when due. */
public class MiniGameTest {

    /** Makes mini game k due through the schedule and enters it once the "?" is at the right. */
    private static Object enter(int k) throws Exception {
        int p = canvas.tickPeriod;
        // Periods derive from tickPeriod: with 540 in the centred mode they are 540, 360 + 2 = 362
        // and 180 + 3 = 183 seconds.
        int[] period = {p, p * 2 / 3 + 2, p / 3 + 3};
        // A multiple of this game's period that leaves the other two games undue for 10 s.
        int due = period[k];
        while (clashes(due, k, period)) due += period[k];
        // The lambda needs a value that no longer changes, so the final due is copied.
        int since = due;
        waitUntil("mini game due", 5000, () -> {
            // Rewritten on each 100 ms poll, so that now minus startTime stays equal to since
            // until the canvas loop marks game k active.
            canvas.startTime = System.currentTimeMillis() / 1000 - since;
            Thread.sleep(100);
            return canvas.modeActive[k];
        });
        // Entering is only tried once catchX has reached 225 on the 240-pixel-wide screen.
        waitUntil("the ? reaches the right", 6000, () -> num("catchX") >= 225);
        press(SOFT_RIGHT);
        waitFor("gameState", 3, 2000);
        return get(new String[]{"wordsGame", "climbingGame", "lettersGame"}[k]);
    }

    /**
     * True when another game's period divides any of the 11 seconds from due to due + 10. For k =
     * 0 with periods 540, 362 and 183: 549 = 3 × 183 rules out 540, and 1086 = 3 × 362 rules out
     * 1080, so due ends at 1620.
     */
    private static boolean clashes(int due, int k, int[] period) {
        for (int j = 0; j < 3; j++)
            for (int t = 0; t <= 10; t++) if (j != k && (due + t) % period[j] == 0) return true;
        return false;
    }

    private static void backInTank(int k, int money, int reward) throws Exception {
        waitFor("gameState", 2, 3000);
        assertEquals(0, num("tankState"));
        assertFalse(canvas.modeActive[k]);
        // A game minute that falls during play adds 30 coins, so only the remainder modulo 30 is
        // compared with the reward, which must stay below 30.
        assertEquals(reward, (canvas.money - money) % 30);
    }

    @Test
    public void wordsAreClearedByTheirKeypadDigitsAndPayAThirdOfTheScore() throws Exception {
        tank();
        GameScreen game = (GameScreen) enter(0);
        waitUntil("play starts", 6000, () -> num(game, "state") == 0);
        String[][] words = (String[][]) get(game, "words");
        for (int n = 1; n <= 2; n++) {
            int[] row = {-1};
            waitUntil("a word arrives", 5000, () -> {
                for (int r = 0; r < 4; r++) if (words[r][0] != "") row[0] = r;
                return row[0] >= 0;
            });
            // The second word is typed at x 20, already left of x 30 where the solved word starts.
            if (n == 2) ((int[][]) get(game, "letterXs"))[row[0]][0] = 200;
            while (num(game, "cursor") < row[0]) press(DOWN);
            while (num(game, "cursor") > row[0]) press(UP);
            String word = words[row[0]][0];
            // Key code 48 plus a digit is that digit's key, so each letter is typed as the keypad
            // digit keypadDigit gives for it.
            for (char c : word.toCharArray()) press(48 + Integer.parseInt(game.keypadDigit(c)));
            int cleared = n;
            waitUntil("the word is cleared", 3000, () -> num(game, "eliminated") == cleared);
        }
        int money = canvas.money;
        // Setting timeLeft to 1 lets the next tick end the round and show the stats (state 1).
        game.timeLeft = 1;
        waitUntil("the stats show", 2000, () -> num(game, "state") == 1);
        press(FIRE);
        // Two cleared words are expected to score 20, and a third of that is 20 / 3 = 6 in integer
        // division.
        backInTank(0, money, 20 / 3);
    }

    @Test
    public void climbingFishMovesWithArrowsAndFiveAndBanksItsCoins() throws Exception {
        tank();
        GameScreen2 game = (GameScreen2) enter(1);
        waitUntil("play starts", 5000, () -> num(game, "state") == 2);
        int y = num(game, "fishY");
        press(UP);
        // The first UP may only turn the fish (action 8), so a second UP is needed before fishY
        // must drop.
        waitUntil("up turns the fish", 1000, () -> num(game, "action") == 8 || num(game, "fishY") != y);
        press(UP);
        waitUntil("up moves the fish", 1000, () -> num(game, "fishY") < y);
        int lives = num(game, "lives"), x = num(game, "fishX");
        // Key 53 is '5'. The jump either moves the fish or costs a life.
        press(53);
        waitUntil("5 jumps", 2000, () -> num(game, "fishY") != y || num(game, "lives") < lives);
        press(LEFT);
        press(LEFT);
        // x == 0 lets the check pass when the fish already stands at the left edge.
        waitUntil("left moves the fish", 1000, () -> num(game, "fishX") < x || x == 0);
        set(game, "timeRemaining", 0);
        waitUntil("the result shows", 2000, () -> num(game, "state") == 3);
        frames(2);
        // Coins are read two frames after the result shows and are banked in full, so the tank
        // gains coins, compared modulo 30.
        int coins = num(game, "coins"), money = canvas.money;
        assertTrue(coins >= 10);
        press(SOFT_LEFT);
        backInTank(1, money, coins % 30);

        // A new round starts the fish at the bottom. With no lives left it may still climb, and
        // reaching the top wins.
        enter(1);
        waitUntil("ready", 5000, () -> num(game, "state") == 1);
        // A new round starts the fish at fishY 980, whatever the previous round left.
        assertEquals(980, num(game, "fishY"));
        set(game, "lives", 0);
        set(game, "viewTop", 50);
        set(game, "fishY", 50);
        // With fishY equal to viewTop the fish is at the top of the view, even with no lives left,
        // and result 2 follows.
        waitUntil("the result shows", 3000, () -> num(game, "state") == 3);
        assertEquals(2, num(game, "result"));
    }

    @Test
    public void lettersAreCaughtByTheirDigitAndPayHalfTheCoins() throws Exception {
        tank();
        T9TypingGame game = (T9TypingGame) enter(2);
        waitUntil("play starts", 5000, () -> num(game, "state") == 1);
        int[] slot = {-1};
        waitUntil("a letter reaches the catch zone", 8000, () -> {
            // An itemX from 122 to 132 counts as the catch zone. The index of the matching slot
            // decides the key.
            for (int i = 0; i < 8; i++) if (game.itemX[i] >= 122 && game.itemX[i] <= 132) slot[0] = i;
            return slot[0] >= 0;
        });
        // Slot i is caught by digit i + 2, so slot 0 takes key '2', code 50.
        press(48 + slot[0] + 2);
        // One catch scores 20 coins, and half of that, 10, reaches the tank.
        waitUntil("the letter scores", 3000, () -> num(game, "coins") == 20);
        assertEquals(1, game.successCount);
        int money = canvas.money;
        set(game, "timeLeft", 1);
        waitUntil("the round ends", 2000, () -> num(game, "state") == 3);
        press(FIRE);
        backInTank(2, money, 10);

        // A new round starts with no successes, and a late catch on the last life ends it.
        enter(2);
        waitUntil("play starts", 5000, () -> num(game, "state") == 1);
        assertEquals(0, game.successCount);
        set(game, "lives", 1);
        set(game, "effectActive", true);
        // With one life left and effectActive set, the round must reach state 3.
        waitUntil("the last life ends the round", 3000, () -> num(game, "state") == 3);
    }
}
