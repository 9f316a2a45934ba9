/*
 * Plays one new game through the Gear tab using key presses, then checks the world's menu fields,
 * sampled screen pixels and the hero's stats. Two swords are put in the bag and the weapon slot's
 * list is opened. The screen is then sampled for the item name and the stat arrow. The Bronze
 * Sword is equipped and then swapped for the Iron Sword. A final attack of 8, rather than 12,
 * proves the first sword's 4 was removed.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import z.playw.actor.Hero;

/** Gear tab: the weapon slot, its owned items with the stat differences, and equipping. */
public class GearTest {

    @Test
    public void gearTabEquipsAndStatsChange() throws Exception {
        newGame();
        final Hero h = GameScene.hero;
        give(23, 1); // Bronze Sword, attack +4
        give(24, 1); // Iron Sword, attack +8, speed +1
        openTab(2);
        key(DOWN);
        assertEquals("weapon slot", 0, worldInt("equipSlot"));
        key(FIRE);
        assertEquals("the owned swords", 1, worldInt("slotFocus"));
        // The pause gives the list time to be drawn before its pixels are sampled.
        Thread.sleep(200);
        assertTrue("the item's name", whiteRight(148, 82, 205, 96) > 150);
        assertEquals("attack rises (arrow up)", 0xCCCCDD, screen().getRGB(58, 210) & 0xFFFFFF);

        key(FIRE);
        waitFor("the Bronze Sword on", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return h.slots[0] != null;
            }
        });
        assertEquals(4, h.getAttack());
        // menuKey is used once the slot list is open, and RIGHT moves to the second owned sword.
        menuKey(FIRE);
        menuKey(RIGHT);
        menuKey(FIRE);
        waitFor("the Iron Sword on", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return h.slots[0] != null && h.slots[0].itemId == 24;
            }
        });
        assertEquals("the old sword's bonus removed", 8, h.getAttack());
        assertEquals(1, h.getSpeed());
        key(SOFT_RIGHT);
    }
}
