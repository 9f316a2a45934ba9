/*
 * Three tests share one game and run in name order. The first starts the game, the Status test
 * expects the hero in the world, and the System test ends back at the title. Keys drive the menu.
 * GameScene.mode (2 in the menu, 0 in the world) and the private fields menuState, tabEntered and
 * choiceIndex, read through worldInt, show where the cursor is. Pixel samples check what was
 * drawn.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.actor.Hero;

/** The in-game menu (one game, in order): open, tabs and HUD; the Status tab; the System tab. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTabsTest {
    /** The HUD panel's fill (ui frame 0), drawn at (0,0) while shown. */
    private static boolean hudDrawn() {
        // A single pixel of the fill is sampled, so anything else drawn there reads as the HUD
        // being hidden.
        return (screen().getRGB(100, 30) & 0xFFFFFF) == 0x334477;
    }

    @Test
    public void menuOpensClosesSwitchesTabsAndFreezesCooldowns() throws Exception {
        newGame();
        final GameScene w = Mid.gameScreen.world;
        final Hero h = GameScene.hero;
        assertFalse("HUD hidden at start", hudDrawn());
        // The Heal skill learned and on hotkey 7, as the Combine and Skills tabs leave them.
        h.learned[3] = true;
        w.quickSlots[2] = 6;
        // This cast is what brings the HUD in, so the wait below depends on it.
        key('7');
        assertTrue("cast", h.coolingDown[0]);
        waitFor("the HUD to slide in after a skill", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return hudDrawn();
            }
        });

        key(SOFT_LEFT);
        assertEquals(2, GameScene.mode);
        assertEquals(0, worldInt("menuState"));
        key(DOWN);
        assertEquals("Status cannot be entered", 0, worldInt("tabEntered"));
        // LEFT from the first tab wraps to the last tab, 6. Two RIGHTs then go round through 0 to
        // 1.
        key(LEFT);
        assertEquals("wraps to System", 6, worldInt("menuState"));
        key(RIGHT);
        key(RIGHT);
        assertEquals(1, worldInt("menuState"));
        // The cooldown flag is still set after 7.5 s in the menu, which shows the cooldown did not
        // run while the menu was open.
        Thread.sleep(7500); // longer than Heal's 7 s cooldown
        key(SOFT_RIGHT);
        assertEquals(0, GameScene.mode);
        assertTrue("cooldown paused in the menu", h.coolingDown[0]);
        // The HUD hides on its own timer, and both the hudShown field and the sampled pixel must
        // agree that it is gone.
        waitFor("the HUD to hide 10 s after the cast", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !w.hudShown && !hudDrawn();
            }
        });
    }

    @Test
    public void statusTabShowsTheHero() throws Exception {
        Hero h = GameScene.hero;
        h.stats[0] = 50;
        key(SOFT_LEFT);
        Thread.sleep(200);
        assertEquals(0, worldInt("menuState"));
        // With HP at 50, the red fill must reach x 138 but not x 140, which is half of a bar
        // starting at 99.
        assertEquals("HP bar half", 0xFF0000, screen().getRGB(99 + 39, 119) & 0xFFFFFF);
        assertTrue(0xFF0000 != (screen().getRGB(99 + 41, 119) & 0xFFFFFF));
        assertEquals("MP bar", 0xFFFF00, screen().getRGB(100, 141) & 0xFFFFFF);
        assertTrue("name", whiteRight(65, 76, 125, 90) > 70);
        assertTrue("four stats", whiteRight(55, 180, 120, 218) > 60 && whiteRight(125, 180, 200, 218) > 130);
        assertTrue("gold", whiteRight(70, 227, 110, 240) > 75);
        key(SOFT_RIGHT);
    }

    @Test
    public void systemTabResumesShowsAboutAndAsks() throws Exception {
        // The System tab's first choice returns straight to the world.
        key(SOFT_LEFT);
        key(LEFT);
        key(DOWN);
        assertEquals(0, worldInt("choiceIndex"));
        key(FIRE);
        assertEquals("resume", 0, GameScene.mode);

        key(SOFT_LEFT);
        key(LEFT);
        key(DOWN);
        key(DOWN);
        // The third choice opens About as a subscreen, and the right soft key closes it while
        // leaving the menu open.
        key(FIRE);
        assertNotNull("About", Mid.gameScreen.subScreen);
        key(SOFT_RIGHT);
        assertNull(Mid.gameScreen.subScreen);
        assertEquals(2, GameScene.mode);

        // Two more DOWNs reach the exit question, and cancelling it must leave GameScreen.running
        // set.
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertNotNull("exit asks", Mid.gameScreen.subScreen);
        key(SOFT_RIGHT);
        assertNull(Mid.gameScreen.subScreen);
        assertTrue("still running", GameScreen.running);

        // One UP reaches back-to-title. Confirming it tears down the game, so the wait needs both
        // the title state and a null hero.
        key(UP);
        key(FIRE);
        assertNotNull("back to title asks", Mid.gameScreen.subScreen);
        key(FIRE);
        waitFor("the title menu", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screenState() == 2 && GameScene.hero == null;
            }
        });
    }
}
