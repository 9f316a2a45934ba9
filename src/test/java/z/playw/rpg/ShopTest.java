/*
 * Talks to the Merchant and answers Yes, then works the shop grid with keys. It reads itemCursor,
 * the hero's gold (stats[7]) and the bag. Prices are checked through the gold left after each buy.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static z.playw.rpg.GameHarness.*;

import org.junit.Test;

import z.playw.model.ScriptManager;

/** The Merchant's script opens shop 0: the grid moves, FIRE buys when the gold allows, right soft leaves. */
public class ShopTest {

    /**
     * Requires the bought message to be pending after FIRE, then presses FIRE again to dismiss it,
     * so it only fits purchases the gold can cover.
     */
    static void buy() throws Exception {
        key(FIRE);
        assertNotNull("the bought message", field(Mid.gameScreen.world, "pendingText"));
        key(FIRE);
    }

    @Test
    public void buyWhenTheGoldAllowsAndLeave() throws Exception {
        newGame();
        placeHero(60, 150); // below the Merchant
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals("Buy something?", ScriptManager.text);
        key(FIRE); // Yes
        assertEquals("the shop", 1, GameScene.mode);
        assertEquals(0, worldInt("itemCursor"));
        key(RIGHT);
        key(DOWN);
        assertEquals("a row down", 5, worldInt("itemCursor"));
        key(UP);
        key(LEFT);
        assertEquals(0, worldInt("itemCursor"));

        buy(); // two Potions, 10 gold each
        buy();
        // Gold starts at 100, and two Potions at 10 each leave 80.
        assertEquals(80, GameScene.hero.stats[7]);
        int potion = GameScene.hero.findItem(1);
        assertEquals(2, GameScene.hero.bag[potion].quantity);
        // Using up both Potions empties their bag entry, so the next buy must start a new stack of
        // 1.
        GameScene.hero.consumeItem(1, 2); // both used from a hotkey (useBagItem)
        buy();
        assertEquals("a new Potion, not the shop's stock item", 1,
                GameScene.hero.bag[GameScene.hero.findItem(1)].quantity);

        key(RIGHT);
        key(RIGHT);
        key(RIGHT); // the Iron Sword, 90 gold
        assertEquals(3, worldInt("itemCursor"));
        // The Iron Sword's 90 gold is more than the 70 left, so FIRE must leave the gold, the
        // pending message and the weapon slot count unchanged.
        key(FIRE);
        assertEquals("not enough gold: nothing happens", 70, GameScene.hero.stats[7]);
        assertNull(field(Mid.gameScreen.world, "pendingText"));
        assertEquals(0, GameScene.hero.slotCounts[0]);

        key(SOFT_RIGHT);
        assertEquals("back in the world", 0, GameScene.mode);
    }
}
