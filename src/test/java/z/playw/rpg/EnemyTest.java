/*
 * Sets up a strong hero with the "Wolf hunt" quest and certain drops, lets a stage 0 wolf chase,
 * shoot and hit, and checks the damage against defense. The wolf is then struck down, and the test
 * checks experience, the quest count, the fang drop and its pick-up, and the respawn of the same
 * Actor in its slot. The second test, run after by name order in the same game, kills the Bow
 * enemy and finds it not put back.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.actor.Actor;
import z.playw.actor.FloatText;
import z.playw.actor.Hero;
import z.playw.actor.MonsterSprite;
import z.playw.actor.Projectile;
import z.playw.actor.SceneLoader;
import z.playw.actor.Spawner;
import z.playw.model.Quest;
import z.playw.model.ScriptManager;

/** Wolves in Wolf Wood: chase, bite, shoot, die, drop, count for a quest, respawn; then the Bow enemy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnemyTest {

    @Test
    public void enemiesFightDieDropAndRespawn() throws Exception {
        newGame();
        final Hero h = GameScene.hero;
        wear(24);
        wear(30); // Leather Vest: defense 3
        h.baseStats[1] = 30; // Agility raised in the Skills tab: attack 68, a wolf falls in one blow
        h.init();
        GameScene.gainExp(10000000); // level 57: 1220 HP, for arrows cost 47 through the vest
        Quest hunt = ScriptManager.getTask(1); // "Wolf hunt", taken as the Ranger's script step 9 does
        hunt.state = 1;
        // Added straight to the quest list with state 1, so the wolf's kill counts toward its
        // progress.
        h.quests[h.questCount++] = hunt;
        Field drops = GameScene.class.getDeclaredField("dropScale");
        drops.setAccessible(true);
        // dropScale is set on the world instance by reflection.
        drops.setInt(Mid.gameScreen.world, 100); // the wolf's 10% fang drop becomes certain

        goToStage(0, 350, 150);
        final Actor wolf = ((Spawner) SceneLoader.sprites.elementAt(2)).body;
        final int hp = h.stats[0];
        // Arrays hold mutable values, since the anonymous Callable can only use final locals; seen
        // records a chase, an arrow on screen and a hit taken.
        final boolean[] seen = new boolean[3];
        final int[] lost = new int[1];
        waitFor("a chase, an arrow and a hit", 15000, new Callable<Boolean>() {
            public Boolean call() {
                seen[0] |= wolf.action == 1;
                for (int i = 0; i < GameScene.actorCount; i++) {
                    seen[1] |= GameScene.actors[i] instanceof Projectile;
                }
                seen[2] |= h.stats[0] < hp && h.action == 3;
                if (lost[0] == 0) {
                    // Set on each poll until it becomes nonzero, so it keeps the damage of the
                    // first hit.
                    lost[0] = hp - h.stats[0];
                }
                return seen[0] && seen[1] && seen[2];
            }
        });

        int d = h.getDefense();
        // With the vest's defense of 3, a bite costs 5 and an arrow 47.
        assertTrue("a bite (8) or an arrow (50) costs its damage less defense", lost[0] == 8 - d || lost[0] == 50 - d);

        int exp = h.stats[5];
        // Up to 30 swings; the loop stops as soon as the wolf's HP reaches 0.
        for (int i = 0; i < 30 && wolf.stats[0] > 0; i++) {
            strike(wolf);
        }
        waitFor("the body to go", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return wolf.removed;
            }
        });
        assertTrue("experience", h.stats[5] >= exp + 40);
        // chasers is a static Vector, read with the class as owner.
        assertFalse("no longer a chaser", ((Vector<?>) field(MonsterSprite.class, "chasers")).contains(wolf));
        assertTrue("a kill for the hunt", hunt.progress[0] >= 1);
        FloatText drop = null;
        for (int i = 0; i < GameScene.actorCount; i++) {
            // Scans for the floating Wolf Fang, item 6; the last match is kept.
            if (GameScene.actors[i] instanceof FloatText && ((FloatText) GameScene.actors[i]).itemId == 6) {
                drop = (FloatText) GameScene.actors[i];
            }
        }
        // 20 px above the drop, so walking down reaches it.
        placeHero(drop.stats[17], drop.stats[18] - 20);
        final FloatText dropped = drop;
        TriggerTest.walkUntil(DOWN, "the pick-up (a hit stops the hero a moment)", new Callable<Boolean>() {
            public Boolean call() {
                return dropped.collected;
            }
        });
        boolean fang = false;
        for (int i = 0; i < h.bagCount; i++) {
            fang |= h.bag[i].itemId == 6;
        }
        assertTrue("a Wolf Fang in the bag", fang);

        placeHero(200, 200);
        waitFor("the respawn", 8000, new Callable<Boolean>() {
            public Boolean call() {
                // Respawned: back in play, not solid, and at full HP as stats[1] gives it.
                return !wolf.removed && !wolf.solid && wolf.stats[0] == wolf.stats[1];
            }
        });
        // The same object is put back into its old slot of the actor array.
        assertTrue(GameScene.actors[wolf.slot] == wolf);
    }

    @Test
    public void thenTheBowEnemyDies() throws Exception {
        Hero h = GameScene.hero;
        final Actor bow = ((Spawner) SceneLoader.sprites.elementAt(4)).body;
        placeHero(390, 62);
        int exp = h.stats[5];
        for (int i = 0; i < 30 && bow.stats[0] > 0; i++) {
            strike(bow);
        }
        hold(LEFT, 300);
        waitFor("the Bow to go", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return bow.removed;
            }
        });
        assertTrue("experience", h.stats[5] >= exp + 30);
        // The slot no longer holds the Bow after its death.
        assertFalse(GameScene.actors[bow.slot] == bow);
    }
}
