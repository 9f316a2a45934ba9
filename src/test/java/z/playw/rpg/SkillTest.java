/*
 * Learns Summon and Heal directly, puts them on hotkeys 7 and 9, and presses the digit keys. It
 * checks HP (stats[0]), MP (stats[2]) and each skill's coolingDown flag. Heal is tried first with
 * too little MP, then cast, then blocked by its cooldown. Once the cooldown ends, Summon is cast
 * and its Projectile is followed.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import z.playw.actor.Actor;
import z.playw.actor.Hero;
import z.playw.actor.Projectile;

/** Heal on hotkey 9 and Summon on hotkey 7: MP, not enough MP, cooldown, the heal and the flying summon. */
public class SkillTest {

    @Test
    public void skillsOnHotkeys() throws Exception {
        newGame();
        final Hero h = GameScene.hero;
        GameScene w = Mid.gameScreen.world;
        h.learned[0] = true; // Summon and Heal, learned in the Combine tab
        h.learned[3] = true;
        w.quickSlots[2] = 3;  // and put on hotkeys 7 and 9 in the Skills tab
        w.quickSlots[3] = 6;
        h.stats[0] = 30;
        h.stats[2] = 39;
        key('9');
        // 39 MP is one short of Heal's 40, so HP, MP and the cooldown all stay unchanged.
        assertEquals("39 MP is not enough for Heal (40)", 30, h.stats[0]);
        assertEquals(39, h.stats[2]);
        assertFalse(h.coolingDown[1]);

        h.stats[2] = 100;
        key('9');
        assertEquals("healed by 30 + 10 * level", 30 + h.getSkillPower(3), h.stats[0]);
        // Heal's 40 MP cost takes 100 down to 60.
        assertEquals(60, h.stats[2]);
        assertTrue("cooling down", h.coolingDown[1]);
        // HP is reset to 30 so that any second heal would show.
        h.stats[0] = 30;
        key('9');
        assertEquals("no second heal while cooling", 30, h.stats[0]);
        waitFor("the 7 s cooldown", 9000, new Callable<Boolean>() {
            public Boolean call() {
                return !h.coolingDown[1];
            }
        });

        h.stats[2] = 100;
        key('7');
        assertEquals("Summon costs 25", 75, h.stats[2]);
        assertTrue(h.coolingDown[0]);
        Actor summon = null;
        // The last Projectile in the actor list is taken as the summon.
        for (int i = 0; i < GameScene.actorCount; i++) {
            if (GameScene.actors[i] instanceof Projectile) {
                summon = GameScene.actors[i];
            }
        }
        int y = summon.stats[18];
        Thread.sleep(200);
        // A fresh hero faces down, so after 200 ms the summon's y must have grown.
        assertTrue("the summon flies the way the hero faces (down)", summon.stats[18] > y);
        key('7');
        assertEquals("no second summon while cooling", 75, h.stats[2]);
    }
}
