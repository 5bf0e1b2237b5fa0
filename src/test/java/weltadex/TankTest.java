/*
 * Runs the tank on the real canvas loop and forces its events by writing fields. logoStartTime = 0
 * makes an age tick due, clockSecond and frameCounter bring the game minute and random events, and
 * fullness below zero kills a fish. The interaction tests reach the first game menu submenu
 * through gameMenu(0, sub), which covers feed, knock, beckon and change water, then check fish
 * state, food and bowl values. Helpers keep a single fish present and find the first food in the
 * tank.
 */
package weltadex;

import static org.junit.Assert.*;
import static weltadex.Harness.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 8 to 12, 17 and 21: the tank and its interactions. */
public class TankTest {

    /**
     * Returns the first present food in the foods array, or null if there is none.
     */
    private static Fish2 activeFood() throws Exception {
        for (Fish2 f : (Fish2[]) get("foods")) if (f.present) return f;
        return null;
    }

    /**
     * Clears present on every other fish, so only keep swims and eats.
     */
    private static void only(Fish keep) {
        for (Fish f : canvas.fishes) if (f != keep) f.present = false;
    }

    /** A tank with one fish, in interaction item sub (1 knock, 2 beckon) with the hand shown. */
    private static Fish hand(int sub) throws Exception {
        tank();
        only(canvas.fishes[0]);
        gameMenu(0, sub);
        // Entering item sub sets subState to sub + 1, for example 2 for knock.
        waitFor("subState", sub + 1, 2000);
        return canvas.fishes[0];
    }

    @Test
    public void tankLifeAgesGrowsEvolvesAndRunsClockAndEvents() throws Exception {
        tank();
        Fish fish = canvas.fishes[0];
        AquariumItem bowl = canvas.bowls[canvas.activeBowl];
        Image[] ground = (Image[]) get(get("screen"), "groundImages");
        // Gives the ground image of the active bowl up to 1 s to load.
        waitUntil("the ground image loads", 1000, () -> ground[bowl.type] != null);
        int x = fish.posX, y = fish.posY, cleanliness = bowl.cleanliness, fullness = fish.fullness;
        // Age 6 with 300 growth points makes the next age tick evolve the fish into type 9.
        // logoStartTime = 0 makes that tick due now.
        fish.age = 6;
        fish.growthPoints = 300;
        canvas.logoStartTime = 0;
        waitUntil("evolved to the final form", 2000, () -> fish.type == 9);
        frames(2);
        // Evolving resets age to 0 and fullness to 100. The same tick lowered another fish's
        // fullness and the bowl's cleanliness.
        assertEquals(0, fish.age);
        assertEquals(100, fish.fullness);
        assertTrue(canvas.fishes[1].fullness < fullness);
        assertTrue(bowl.cleanliness < cleanliness);
        // 1000 growth points let the final form reach age 1 on the next tick.
        fish.growthPoints = 1000;
        canvas.logoStartTime = 0;
        waitUntil("the final form ages", 2000, () -> fish.age == 1);
        waitUntil("fish swim", 5000, () -> fish.posX != x || fish.posY != y);
        // Past the last threshold (2000) the final form stops at age 4 and can still die.
        fish.growthPoints = 2500;
        // Five ticks from age 1 would pass 4 without a cap. Each tick counts as run once the
        // canvas has set logoStartTime away from 0.
        for (int i = 0; i < 5; i++) {
            canvas.logoStartTime = 0;
            waitUntil("an age tick", 2000, () -> canvas.logoStartTime != 0);
        }
        assertEquals(4, fish.age);
        // Negative fullness kills the fish on the next tick, clearing both alive and present.
        fish.fullness = -5;
        canvas.logoStartTime = 0;
        waitUntil("the grown fish dies", 3000, () -> !fish.alive && !fish.present);

        int money = canvas.money;
        set("clockSecond", 59);
        set("frameCounter", 0);
        waitUntil("a game minute pays 30", 2000, () -> canvas.money == money + 30);
        set("frameCounter", 1919);
        waitUntil("a random event pops up", 2000, () -> canvas.popupActive);
        assertTrue(canvas.eventIndex >= 1 && canvas.eventIndex <= 11);
    }

    @Test
    public void starvedFishDiesFloatsUpAndLastDeathEndsTheGame() throws Exception {
        tank();
        Fish fish = canvas.fishes[0];
        // A fullness of -1 kills one fish. Its offsetY then drops below -4 as it floats up, and
        // three fish remain.
        fish.fullness = -1;
        canvas.logoStartTime = 0;
        waitUntil("the fish dies", 3000, () -> !fish.alive && !fish.present);
        waitUntil("it floats up", 2000, () -> fish.offsetY < -4);
        assertEquals(3, liveFish());
        // Once every present fish is dead, a paint follows, and the game must return to the main
        // menu (gameState 1) within 8 s.
        for (Fish f : canvas.fishes) if (f.present) f.fullness = -1;
        canvas.logoStartTime = 0;
        waitUntil("no fish left", 3000, () -> liveFish() == 0);
        paint();
        waitFor("gameState", 1, 8000);
    }

    @Test
    public void feedDropsFoodThatAHungryFishEatsWhereItIs() throws Exception {
        tank();
        Fish fish = canvas.fishes[0];
        only(fish);
        // A fullness of 50 leaves the fish hungry, so it goes for the food.
        fish.fullness = 50;
        int[] counts = (int[]) get("foodCounts");
        int before = counts[canvas.selectedFood];
        gameMenu(0, 0);
        waitUntil("a food drops", 2000, () -> activeFood() != null);
        // Each feed takes one unit of the selected food from foodCounts.
        assertEquals(before - 1, counts[canvas.selectedFood]);
        Fish2 food = activeFood();
        int y = food.posY;
        waitUntil("the food sinks", 2000, () -> food.posY > y);
        // 20 s allows for the fish to swim over to the food.
        waitUntil("the fish eats", 20000, () -> fish.fullness > 50);
        // foodTypes[type][1] is the fullness one helping adds, so a larger gain would mean the
        // fish ate twice.
        assertTrue("one helping, not two: " + fish.fullness, fish.fullness <= 50 + food.foodTypes[canvas.selectedFood][1]);
        // The fish must be within 20 pixels of the food on each axis, which shows it ate the food
        // where it lay.
        assertTrue("fish at " + fish.posX + "," + fish.posY + " food at " + food.posX + "," + food.posY,
                Math.abs(fish.posX - food.posX) <= 20 && Math.abs(fish.posY - food.posY) <= 20);
    }

    @Test
    public void feedIsRefusedWithoutFoodOrWithFiveInTheTank() throws Exception {
        tank();
        int[] counts = (int[]) get("foodCounts");
        // With none of the selected food, feeding only shows a popup.
        counts[canvas.selectedFood] = 0;
        gameMenu(0, 0);
        assertEquals("\u9c7c\u98df\u4e0d\u8db3\uff0c\u9700\u8981\u8d2d\u4e70\uff01", canvas.popupText);
        counts[canvas.selectedFood] = 10;
        // stayedFoodCount 5 counts five foods already in the tank. After two left soft keys the
        // feed is refused with a second popup, and no food drops.
        canvas.stayedFoodCount = 5;
        press(SOFT_LEFT);
        press(SOFT_LEFT);
        assertEquals("\u4e0d\u80fd\u6254\u66f4\u591a\u7684\u9c7c\u98df\uff01", canvas.popupText);
        assertNull(activeFood());
    }

    @Test
    public void knockScaresFishNearTheHand() throws Exception {
        Fish fish = hand(1);
        // Placed near (120, 160), the point the test measures from. The knock must set state 5 and
        // speed 5, then take the fish more than sqrt(3000), about 55 pixels, away.
        fish.posX = 130;
        fish.posY = 165;
        press(SOFT_LEFT);
        waitUntil("the fish flees", 2000, () -> fish.state == 5);
        assertEquals(5, fish.speed);
        waitUntil("it swims away", 3000, () -> canvas.distanceSquared(fish.posX, fish.posY, 120, 160) > 3000);
    }

    @Test
    public void beckonStopsAnIdleFishAndCheersIt() throws Exception {
        Fish fish = hand(2);
        int mood = fish.mood;
        // Beckoning may miss, so up to ten tries each put the fish back to idle state 0 near the
        // hand. The loop stops at the first success, so mood rises by exactly 5.
        for (int i = 0; i < 10 && fish.state != 6; i++) {
            fish.posX = 125;
            fish.posY = 165;
            fish.state = 0;
            fish.nextState = 0;
            press(SOFT_LEFT);
            frames(2);
        }
        assertEquals(6, fish.state);
        assertEquals(mood + 5, fish.mood);
    }

    @Test
    public void changeWaterRefillsTheBowlTo95Percent() throws Exception {
        tank();
        AquariumItem bowl = canvas.bowls[canvas.activeBowl];
        // Both start at 40 so that the refill is visible.
        bowl.cleanliness = 40;
        bowl.oxygen = 40;
        gameMenu(0, 3);
        waitFor("subState", 4, 2000);
        Object screen = get("screen");
        set(screen, "posY", 90);
        // Writing screen.posY and drainY moves the water-change animation from one effectTick to
        // the next without waiting for it.
        waitFor("effectTick", 2, 2000);
        set("drainY", 220);
        waitFor("effectTick", 3, 2000);
        assertTrue(bowl.getLevel() > 200);
        set("drainY", 6);
        waitFor("effectTick", 4, 2000);
        set(screen, "posY", -64);
        waitFor("tankState", 0, 2000);
        // cleanliness and oxygen both end at 190, which is 95 percent of 200.
        assertEquals(190, bowl.cleanliness);
        assertEquals(190, bowl.oxygen);
    }

    @Test
    public void hidingTheCanvasPausesAndKeyFiveResumes() throws Exception {
        tank();
        // Showing another displayable hides the canvas and pauses the tank in tankState 7. Key 53,
        // '5', resumes it at tankState 0.
        Display.getDisplay(Start.instance).setCurrent(new Form("away"));
        waitFor("tankState", 7, 2000);
        Display.getDisplay(Start.instance).setCurrent(canvas);
        press(53);
        waitFor("tankState", 0, 2000);
    }

    @Test
    public void keyThreeInTheGameMenuBringsASpecies8Fish() throws Exception {
        tank();
        press(SOFT_LEFT);
        waitFor("tankState", 5, 2000);
        // Key 51, '3', in the game menu adds a species-8 fish.
        press(51);
        waitUntil("a species-8 fish", 2000, () -> {
            for (Fish f : canvas.fishes) if (f.present && f.type == 8) return true;
            return false;
        });
    }
}
