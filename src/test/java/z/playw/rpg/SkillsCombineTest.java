/*
 * Plays one new game through the Skills tab and then the Combine tab by simulated key presses,
 * checking hero fields and world fields read by name after each step. NAME_ASCENDING runs the
 * skills test before the "then" test, which calls no newGame and so continues with the same world,
 * hero and learned skills. The first test spends points, checks the Strength cap and sets a
 * hotkey; the second builds recipe 4, is refused without the Tome, then learns skill 4 and checks
 * the rise in max MP and HP.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.actor.Hero;

/** Skills tab (points, hotkeys 7/9) and Combine tab (learning with the Skill Tome), one game in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillsCombineTest {

    @Test
    public void skillsTabSpendsPointsAndSetsHotkeys() throws Exception {
        // The only newGame in this class; the second test relies on the game it starts.
        newGame();
        GameScene w = Mid.gameScreen.world;
        Hero h = GameScene.hero;
        h.learned[0] = true; // Summon (active) and Focus (passive) learned, as the Combine tab leaves them
        h.learned[2] = true;
        GameScene.gainExp(GameScene.expForLevel(1)); // level 2: a second point
        // The gained level adds one point to the point already held, so two can be spent.
        assertEquals(2, h.skillPoints);
        openTab(3);
        key(DOWN);
        assertEquals("Strength", 0, worldInt("charCursor"));
        key(FIRE);
        menuKey(FIRE);
        // Two FIRE presses spent both points, one each, on Strength.
        assertEquals(2, h.baseStats[0]);
        assertEquals(0, h.skillPoints);
        assertEquals("skill 0 follows Strength", 2, h.levels[0]);
        assertEquals("skill 6 does not", 1, h.levels[6]);
        // Strength set to the cap with a point in hand: FIRE still uses the point but Strength
        // stays at 30.
        h.baseStats[0] = 30;
        h.skillPoints = 1;
        menuKey(FIRE);
        assertEquals("point spent", 0, h.skillPoints);
        assertEquals("cap 30", 30, h.baseStats[0]);

        // One DOWN from Strength reaches row 3, Summon.
        menuKey(DOWN);
        assertEquals("Summon", 3, worldInt("charCursor"));
        key(FIRE);
        key(DOWN);
        key(FIRE);
        // quickSlots[3] is the slot for hotkey 9; it now holds 3, the Summon row.
        assertEquals("hotkey 9 -> Summon", 3, w.quickSlots[3]);
        // Two RIGHTs move to Focus, which is passive, so FIRE picks nothing up.
        menuKey(RIGHT);
        menuKey(RIGHT);
        key(FIRE);
        assertEquals("a passive skill cannot be held", 0, worldInt("itemHeld"));
        key(SOFT_RIGHT);
    }

    @Test
    public void thenTheCombineTabLearnsWithTheTome() throws Exception {
        final GameScene w = Mid.gameScreen.world;
        final Hero h = GameScene.hero;
        openTab(4);
        key(DOWN);
        // DOWN enters the materials grid; UP and FIRE then return without blocking the game loop,
        // checked by loopCounter advancing during a 300 ms sleep.
        assertEquals("the materials grid", 1, worldInt("gridMode"));
        key(UP);
        key(FIRE);
        int loop = GameScreen.loopCounter;
        Thread.sleep(300);
        assertTrue("the game loop runs on", GameScreen.loopCounter > loop);
        assertEquals(0, worldInt("pickingAttribute"));

        key(RIGHT);
        // Attribute index wanted in combo slots 0, 1 and 2; this combination is recipe 4.
        int[] recipe4 = {2, 1, 2};
        for (int slot = 0; slot < 3; slot++) {
            // Each loop relies on RIGHT stepping through every slot and every attribute value,
            // since it only ends once the cursor reaches the wanted one.
            while (worldInt("comboCursor") != slot) {
                menuKey(RIGHT);
            }
            menuKey(FIRE);
            while (worldInt("attributeCursor") != recipe4[slot]) {
                menuKey(RIGHT);
            }
            menuKey(FIRE);
        }
        assertEquals("recipe 4 matched", 4, worldInt("comboIndex"));
        // Without the Tome in the bag, SOFT_LEFT blocks with a message; FIRE dismisses it and
        // skill 4 stays unlearned.
        key(SOFT_LEFT);
        assertEquals("need the Tome", 1, worldInt("blocking"));
        assertTrue(field(w, "pendingText") != null);
        key(FIRE);
        assertFalse(h.learned[4]);

        give(67, 1);
        key(SOFT_LEFT);
        // The first SOFT_LEFT only opens a preview, so MP and HP are read here as the baseline
        // before the second press learns.
        assertEquals("preview", 1, worldInt("usingItem"));
        int magic = h.getMagic();
        int hpMax = h.getHpMax();
        key(SOFT_LEFT);
        assertTrue("learned", h.learned[4]);
        // The Tome was the only item in the bag, so a bag count of 0 shows it was spent.
        assertEquals("the Tome used", 0, h.bagCount);
        waitFor("the learn animation and message", 5000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return worldInt("resultShown") == 1 && field(w, "pendingText") != null;
            }
        });
        // At skill level 1 max MP and max HP each rise by 10; at level 2 by 20.
        assertEquals("skill 4: +10 max MP per level", magic + 10 * h.levels[4], h.getMagic());
        assertEquals(hpMax + 10 * h.levels[4], h.getHpMax());
        key(FIRE);
        key(SOFT_RIGHT);
        assertEquals(0, GameScene.mode);
    }
}
