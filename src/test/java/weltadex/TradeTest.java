/*
 * Drives the buy, sell and status pages of the game menu and checks money, fish, bowls,
 * decorations and food counts. open() picks the page, moves menuIndex to category c, enters it,
 * and steps right i times to a list position. confirm() presses the left soft key, reads popupText
 * and closes any popup with FIRE. leave() backs out twice to the tank. MenuTest and SaveLoadTest
 * reuse these helpers through static imports.
 */
package weltadex;

import static org.junit.Assert.*;
import static weltadex.Harness.*;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 13 to 15: status and use, buying and selling, through the game menu. */
public class TradeTest {

    /** Opens page 交易 (buy or sell) or 状态 and the detail of category c at list position i. */
    static void open(String page, int c, int i) throws Exception {
        // Status is game menu entry 1, with no submenu. Trade is entry 2, with buy as item 0 and
        // sell as item 1.
        if (page.equals("status")) gameMenu(1, -1); else gameMenu(2, page.equals("buy") ? 0 : 1);
        waitFor("subState", 0, 2000);
        while (num("menuIndex") > c) press(UP);
        while (num("menuIndex") < c) press(DOWN);
        // Categories are 0 fish, 1 bowls, 2 decorations and 3 food. Entering one sets subState to
        // c + 1.
        press(SOFT_LEFT);
        waitFor("subState", c + 1, 2000);
        for (int k = 0; k < i; k++) press(RIGHT);
    }

    /** Confirms the open detail and returns the popup it shows. */
    static String confirm() throws Exception {
        press(SOFT_LEFT);
        // popupText is read just after the press. When a popup shows, FIRE closes it so the next
        // confirm starts with none.
        String popup = canvas.popupText;
        if (popup != null) press(FIRE);
        return popup;
    }

    /** Back from a detail page to the tank. */
    static void leave() throws Exception {
        // The first right soft key goes back to the category list (subState 0), the second to the
        // tank (tankState 0).
        press(SOFT_RIGHT);
        waitFor("subState", 0, 2000);
        press(SOFT_RIGHT);
        waitFor("tankState", 0, 2000);
    }

    /** Opens a detail, confirms it and goes back to the tank. */
    static void act(String page, int c, int i) throws Exception {
        open(page, c, i);
        confirm();
        leave();
    }

    /**
     * Joins the wrapped lines in messageLines into one string with no separator.
     */
    static String detailText() throws Exception {
        StringBuffer text = new StringBuffer();
        for (Object line : (Vector) get("messageLines")) text.append(line);
        return text.toString();
    }

    @Test
    public void buyTakesMoneyAndRefusesShortMoneyOwnedBowlsAndASecondBag() throws Exception {
        tank();
        open("buy", 0, 0);
        // Fish position 0 costs 100 and adds a fifth fish.
        int money = canvas.money;
        assertEquals("\u83b7\u5f97\u4e00\u6761\u5c0f\u9c7c", confirm());
        assertEquals(money - 100, canvas.money);
        assertEquals(5, liveFish());
        // 50 coins is not enough, so the count stays at five.
        canvas.money = 50;
        assertEquals("\u91d1\u5e01\u4e0d\u8db3\uff01", confirm());
        assertEquals(5, liveFish());
        canvas.money = money;
        leave();

        open("buy", 1, 0);
        // Bowl position 0 is refused because it is already owned. Position 1 costs 120 and fills
        // bowls[1] with type 1.
        assertEquals("\u4e0d\u80fd\u8d2d\u4e70\u76f8\u540c\u9c7c\u7f38\uff01", confirm());
        press(RIGHT);
        assertEquals("\u83b7\u5f97\u65b0\u7684\u9c7c\u7f38", confirm());
        assertEquals(money - 120, canvas.money);
        assertTrue(canvas.bowls[1].present);
        assertEquals(1, canvas.bowls[1].type);
        leave();

        // Decoration position 3 costs 200.
        open("buy", 2, 3);
        assertEquals("\u83b7\u5f97\u65b0\u7684\u88c5\u9970\u7269", confirm());
        assertEquals(money - 120 - 200, canvas.money);
        leave();

        // Food position 2 costs 80 and sets that food's count to 25. A second purchase is refused,
        // and nothing is charged.
        open("buy", 3, 2);
        assertEquals("\u8d2d\u4e70\u6210\u529f\uff01", confirm());
        assertEquals(money - 120 - 200 - 80, canvas.money);
        assertEquals(25, ((int[]) get("foodCounts"))[2]);
        assertEquals("\u6bcf\u79cd\u9c7c\u98df\u53ea\u80fd\u4e70\u4e00\u888b\uff01", confirm());
        assertEquals(money - 120 - 200 - 80, canvas.money);
    }

    @Test
    public void sellPaysHalfAndKeepsTheLastFishAndTheActiveBowl() throws Exception {
        tank();
        open("sell", 0, 0);
        int money = canvas.money;
        // Selling the fish at position 0 pays 50, half of its 100 price, and clears slot 0.
        assertEquals("\u6210\u529f\u51fa\u552e", confirm());
        assertEquals(money + 50, canvas.money);
        assertFalse(canvas.fishes[0].present);
        // Two more sales leave one fish, and selling that last one is refused.
        confirm();
        confirm();
        assertEquals(1, liveFish());
        assertEquals("\u81f3\u5c11\u517b\u4e00\u6761\u9c7c\uff01", confirm());
        assertEquals(1, liveFish());
        leave();

        open("sell", 1, 0);
        // Selling bowl position 0, the one in use, is refused, and the active bowl stays present.
        assertEquals("\u65e0\u6cd5\u51fa\u552e\u4f7f\u7528\u4e2d\u7684", confirm());
        assertTrue(canvas.bowls[canvas.activeBowl].present);
    }

    @Test
    public void statusUsesBowlsDecorationsAndFoods() throws Exception {
        tank();
        // Buys bowl position 1, decoration position 0 and food position 1, so that status has
        // items to use.
        act("buy", 1, 1);
        act("buy", 2, 0);
        act("buy", 3, 1);

        // Using bowl position 1 makes it the active bowl and loads its ground image.
        open("status", 1, 1);
        assertEquals("\u6210\u529f\u4f7f\u7528\uff01", confirm());
        assertEquals(1, canvas.activeBowl);
        Image[] ground = (Image[]) get(get("screen"), "groundImages");
        assertNotNull(ground[1]);
        leave();

        open("status", 2, 0);
        assertTrue(detailText(), detailText().startsWith("\u540d\u79f0\uff1a\u8865\u6c27\u673a"));
        assertEquals("\u6210\u529f\u4f7f\u7528\uff01", confirm());
        // Once the item is used, the detail text ends with a different marker.
        assertTrue(detailText().endsWith("\u4f7f\u7528\u4e2d"));
        leave();
        int[][] slots = (int[][]) get("toolSlots");
        // toolSlots[5][0] indexes into decorations, and the decoration there is now active.
        DecorationItem pump = ((DecorationItem[]) get("decorations"))[slots[5][0]];
        assertTrue(pump.active);
        Image frame = paint();
        int drawn = 0;
        // At least one of five pixels 6 apart on row 300, from x 198 to 222, must have the pump's
        // colour 0x5aaa5a.
        for (int dx = -12; dx <= 12; dx += 6) if (pixel(frame, 210 + dx, 300) == 0x5aaa5a) drawn++;
        assertTrue(drawn > 0);
        Bait[] bubbles = (Bait[]) get("bubbles");
        // A bubble must rise at x 210 between y 280 and 305 within 4 s.
        waitUntil("the pump bubbles", 4000, () -> {
            for (Bait b : bubbles) if (b.present && b.posX == 210 && b.posY <= 305 && b.posY > 280) return true;
            return false;
        });

        open("status", 3, 1);
        assertEquals("\u6210\u529f\u4f7f\u7528\uff01", confirm());
        // Using food position 1 sets selectedFood to 1, so the next feed drops a type-1 food.
        assertEquals(1, canvas.selectedFood);
        leave();
        gameMenu(0, 0);
        waitUntil("a food of type 1 drops", 2000, () -> {
            for (Fish2 f : (Fish2[]) get("foods")) if (f.present && f.type == 1) return true;
            return false;
        });
    }
}
