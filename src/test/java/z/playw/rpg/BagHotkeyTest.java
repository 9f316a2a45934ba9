/*
 * Drives the Bag tab with keys to put a Potion on hotkey 1 and an Ether on hotkey 3, then uses
 * those hotkeys in play. The second test keeps the game of the first, which name order fixes:
 * "bag..." sorts before "hot...".
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.actor.Hero;

/** Bag tab: items onto hotkeys 1 and 3; then using them in play (one game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BagHotkeyTest {

    @Test
    public void bagTabPutsConsumablesOnHotkeys() throws Exception {
        newGame();
        GameScene w = Mid.gameScreen.world;
        give(1, 2);  // Potion x2
        give(2, 1);  // Ether
        give(67, 1); // Skill Tome (not a consumable)
        openTab(1);
        key(DOWN);
        assertEquals(0, worldInt("itemCursor"));
        // Reads the painted frame: a white pixel right of x 95 in the name box shows the item name
        // was drawn.
        assertTrue("name", whiteRight(88, 82, 200, 96) > 95);
        assertTrue("description", whiteRight(36, 221, 200, 236) > 60);

        key(FIRE);
        key(UP);
        key(FIRE);
        assertEquals("hotkey 1 -> Potion", 0, w.quickSlots[0]);
        assertEquals(1, w.quickSlots[4]);
        menuKey(RIGHT);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals("hotkey 3 -> Ether", 1, w.quickSlots[1]);
        assertEquals(2, w.quickSlots[5]);
        menuKey(RIGHT);
        key(FIRE);
        // An itemHeld of 0 means FIRE on the Skill Tome picked up nothing to place.
        assertEquals("the Tome cannot be held", 0, worldInt("itemHeld"));
        key(SOFT_RIGHT);
        assertEquals(0, GameScene.mode);
    }

    @Test
    public void hotkeysUseItemsInPlay() throws Exception {
        GameScene w = Mid.gameScreen.world;
        Hero h = GameScene.hero;
        key('1');
        // At 100 HP the Potion is refused and the stack stays at 2.
        assertEquals("refused at full HP", 2, h.bag[0].quantity);
        h.stats[0] = 30;
        key('1');
        // From 30 to 80: one Potion restores 50.
        assertEquals(80, h.stats[0]);
        assertEquals(1, h.bag[0].quantity);
        assertEquals(0, w.quickSlots[0]);
        key('1');
        assertEquals("capped", 100, h.stats[0]);
        // The used-up Potion leaves the bag, the Ether moves to index 0, and hotkey 3's slot
        // follows it to 0.
        assertEquals("stack used up: hotkey 1 cleared", -1, w.quickSlots[0]);
        assertEquals(-1, w.quickSlots[4]);
        assertEquals("hotkey 3 follows the Ether", 0, w.quickSlots[1]);

        key('3');
        // Still two stacks, the Ether and the Tome.
        assertEquals("refused at full MP", 2, h.bagCount);
        h.stats[2] = 50;
        key('3');
        assertEquals(80, h.stats[2]);
        assertEquals(1, h.bagCount);
        assertEquals(-1, w.quickSlots[1]);
        assertEquals(-1, w.quickSlots[5]);
    }
}
