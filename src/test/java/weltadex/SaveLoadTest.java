/*
 * Saves through game menu entry 4 into a record store, loads the save back from the main menu, and
 * compares the tank before and after. save() confirms the save page and waits for the main menu.
 * load() builds a fresh canvas, opens menu entry 2 and stops while loading runs. The ageing test
 * edits a saved time field so that the load sees time passing and ages the fish.
 */
package weltadex;

import static org.junit.Assert.*;
import static weltadex.Harness.*;
import static weltadex.TradeTest.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 16, 4 and 22: save and return, load, and offline ageing. */
public class SaveLoadTest {

    /**
     * The left soft key on the save page (tankState 6) writes the record and shows a popup, then
     * returns to the main menu (gameState 1, menuState 0).
     */
    private static void save() throws Exception {
        gameMenu(4, 0);
        waitFor("tankState", 6, 2000);
        press(SOFT_LEFT);
        assertEquals("\u5b58\u50a8\u6210\u529f\uff01", canvas.popupText);
        waitFor("gameState", 1, 2000);
        waitFor("menuState", 0, 2000);
    }

    /** From a new canvas at the main menu: 载入进度, stopping while the loading bar runs. */
    private static void load() throws Exception {
        menu();
        press(LEFT);
        frames(7);
        press(FIRE);
        waitFor("gameState", 4, 2000);
    }

    @Test
    public void saveAndReturnCanBeCancelledOrWritesTheRecord() throws Exception {
        tank();
        gameMenu(4, 0);
        waitFor("tankState", 6, 2000);
        press(SOFT_RIGHT);
        waitFor("tankState", 0, 2000);
        save();
        // The store is opened without create, so a missing store fails the test. It must hold
        // exactly one record.
        RecordStore store = RecordStore.openRecordStore("3win", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }

    @Test
    public void loadWithoutASaveAlertsAndAKeyReturnsToTheMenu() throws Exception {
        try {
            // Deleting the store leaves the load with no record to find.
            RecordStore.deleteRecordStore("3win");
        } catch (Exception e) {
            // no store yet
        }
        menu();
        press(LEFT);
        frames(7);
        press(FIRE);
        waitUntil("the empty-record alert", 2000, () -> "\u8bb0\u5f55\u4e3a\u7a7a\uff01".equals(canvas.alertText));
        press(FIRE);
        waitFor("menuState", 0, 2000);
        assertNull(canvas.alertText);
        // The alert leaves the canvas at the menu (gameState 1) and loads nothing.
        assertEquals(1, num("gameState"));
    }

    @Test
    public void gameSavedAfterSalesFromLowerSlotsComesBackWhole() throws Exception {
        tank();
        // With logoStartTime far in the future, no age tick changes the fish while the purchases
        // and the save run.
        canvas.logoStartTime = Long.MAX_VALUE / 2;
        act("buy", 0, 2);
        // The bowl and decoration detail pages stay open between buys: RIGHT moves to a later
        // item, and confirm buys that one too.
        open("buy", 1, 3);
        confirm();
        press(RIGHT, RIGHT);
        confirm();
        leave();
        open("buy", 2, 1);
        confirm();
        press(RIGHT);
        confirm();
        leave();
        act("buy", 3, 1);
        // After these sales slot 0 holds no fish and bowl 1 is gone. The checks after loading
        // assert both.
        act("sell", 0, 0);
        act("sell", 1, 1);
        act("sell", 2, 0);
        act("status", 2, 0);
        int[][] stats = new int[18][];
        // Each slot gets its own values, so a fish loaded into the wrong slot fails the compare.
        // For example, slot 3 gets health 53, mood 63, fullness 73 and 10 growth points. An empty
        // slot is recorded as type -1.
        for (int i = 0; i < 18; i++) {
            Fish f = canvas.fishes[i];
            f.health = 50 + i;
            f.mood = 60 + i;
            f.fullness = 70 + i;
            f.growthPoints = 7 + i;
            stats[i] = new int[]{f.present ? f.type : -1, f.age, f.fullness, f.health, f.speed, f.mood, f.growthPoints};
        }
        int money = canvas.money;
        save();

        load();
        for (int i = 0; i < 18; i++) {
            Fish f = canvas.fishes[i];
            int[] now = {f.present ? f.type : -1, f.age, f.fullness, f.health, f.speed, f.mood, f.growthPoints};
            // Empty slots only need to stay empty; their other fields are not compared.
            if (stats[i][0] == -1) assertEquals(-1, now[0]); else assertArrayEquals("fish " + i, stats[i], now);
        }
        // Slot 0 was emptied while slot 4 holds a species-2 fish, so the save has a gap below a
        // filled slot.
        assertEquals(-1, stats[0][0]);
        assertEquals(2, stats[4][0]);
        assertFalse(canvas.bowls[1].present);
        assertEquals(5, canvas.bowls[2].type);
        assertTrue(canvas.bowls[2].present);
        assertEquals(0, canvas.activeBowl);
        assertEquals(money, canvas.money);
        assertTrue(((boolean[]) get("ownedFlags"))[1]);
        assertEquals(30, ((int[]) get("foodCounts"))[1]);
        DecorationItem[] decorations = (DecorationItem[]) get("decorations");
        assertFalse(decorations[0].present);
        assertTrue(decorations[1].present);
        assertEquals(2, decorations[1].type);
        assertEquals(1, ((int[][]) get("toolSlots"))[0][0]);
        assertTrue(decorations[1].active);

        // Loading moves to the tank on its own. The status detail then shows the loaded
        // decoration.
        waitFor("gameState", 2, 5000);
        open("status", 2, 0);
        assertTrue(detailText().startsWith("\u540d\u79f0\uff1a\u8d1d\u58f3"));
        leave();
    }

    @Test
    public void realModeSaveAgesEachFishOncePerIntervalPassed() throws Exception {
        tank();
        canvas.logoStartTime = Long.MAX_VALUE / 2;
        int fullness = canvas.fishes[0].fullness;
        save();
        RecordStore store = RecordStore.openRecordStore("3win", false);
        byte[] record = store.getRecord(1);
        long back = 0;
        // Bytes 4 to 11 hold a big-endian long. It is lowered by 3 × 15 + 5 = 50 and written back,
        // so the load sees 50 s more elapsed time.
        for (int i = 4; i < 12; i++) back = back << 8 | (record[i] & 0xff);
        back -= 3 * 15 + 5;
        for (int i = 11; i >= 4; i--, back >>= 8) record[i] = (byte) back;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();

        load();
        // 50 s holds three whole 15 s intervals, so fish 0 and fish 3 each lose exactly 3
        // fullness.
        assertEquals(fullness - 3, canvas.fishes[0].fullness);
        assertEquals(fullness - 3, canvas.fishes[3].fullness);
    }
}
