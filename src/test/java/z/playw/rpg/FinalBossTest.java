/*
 * Fights the stage 19 boss with a levelled, armed hero: a swing while it is closed after a charge
 * does nothing, a swing in its open phase hurts it, then a direct hit brings it under half HP so
 * it slams and drops rocks. A final hit for its remaining HP must fire two ending triggers, set
 * Hero2.finished, show the warp home and start script 3.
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
import z.playw.actor.Hero2;
import z.playw.actor.Projectile;
import z.playw.actor.SceneLoader;
import z.playw.actor.Trigger;

/** The Tyrant: charges, opens up after three, slams, drops rocks below half HP; its death fires "98"/"97". */
public class FinalBossTest {

    @Test
    public void finalBoss() throws Exception {
        newGame();
        Hero h = GameScene.hero;
        GameScene.gainExp(10000000); // level 57: 1220 HP
        wear(24);
        h.baseStats[1] = 30;
        h.init();
        goToStage(19, 188, 473);
        final Actor boss = actorOfKind(12);
        waitFor("a charge", 10000, new Callable<Boolean>() {
            public Boolean call() {
                // Action 2 with pose 3 is read as the charge.
                return boss.action == 2 && boss.poseIndex == 3;
            }
        });
        waitFor("the boss at rest", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return boss.action == 0 || boss.action == 1;
            }
        });
        // 25 px left of the resting boss; RIGHT turns the hero to face it before FIRE.
        placeHero(boss.stats[17] - 25, boss.stats[18]);
        key(RIGHT);
        key(FIRE);
        // 3500 is the boss's untouched HP, so the swing did no damage.
        assertEquals("not hurt while closed", 3500, boss.stats[0]);

        waitFor("the open phase", 20000, new Callable<Boolean>() {
            public Boolean call() {
                // Action 21 with pose 6 is the open phase in which hits land.
                return boss.action == 21 && boss.poseIndex == 6;
            }
        });
        placeHero(boss.stats[17] - 25, boss.stats[18]);
        key(RIGHT);
        key(FIRE);
        assertTrue("hurt while open", boss.stats[0] < 3500);
        // Worked example: 3500 less 1800 is 1700 before the swing's damage, already below half of
        // 3500, which is 1750.
        boss.receiveHit(h, 1800); // a skill's hit, down to half HP
        placeHero(40, 300); // out of the slam
        waitFor("the slam", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return boss.action == 12;
            }
        });
        final Actor[] rock = new Actor[1];
        waitFor("falling rocks", 10000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                for (int i = 0; i < GameScene.actorCount; i++) {
                    // The boxed byte 2 only equals a Byte, so this matches a byte field named type
                    // holding 2.
                    if (GameScene.actors[i] instanceof Projectile
                            && field(GameScene.actors[i], "type").equals((byte) 2)) {
                        rock[0] = GameScene.actors[i];
                        return true;
                    }
                }
                return false;
            }
        });
        placeHero(140, 300); // beside the rock's target (40,300), on its level
        waitFor("the rock to end at its target", 4000, new Callable<Boolean>() {
            public Boolean call() {
                // Removal of the tracked rock shows it ended at its target.
                return rock[0].removed;
            }
        });

        // Deals exactly the boss's remaining HP.
        boss.receiveHit(h, boss.stats[0]);
        waitFor("the ending triggers", 3000, new Callable<Boolean>() {
            public Boolean call() {
                // Records 2 and 3 of stage 19 are the ending triggers; both must be marked used.
                return ((Trigger) SceneLoader.sprites.elementAt(2)).used && ((Trigger) SceneLoader.sprites.elementAt(3)).used;
            }
        });
        assertTrue(Hero2.finished);
        assertFalse("97 shows the warp home", ((Actor) SceneLoader.sprites.elementAt(4)).solid);
        assertEquals("98 runs the ending script", 3, z.playw.model.ScriptManager.scriptId);
    }
}
