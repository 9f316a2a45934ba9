/*
 * Checks a locked arena from the hero's side: an armed hero walks right in stage 0 until the gate
 * shuts behind, two wolves wake, the camera locks and the exit shuts. Both wolves are struck down
 * while the camera must stay put, then gate, exit and camera must free again. Records are picked
 * by index in SceneLoader.sprites, so the test depends on stage 0's record order.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import z.playw.actor.Actor;
import z.playw.actor.SceneLoader;
import z.playw.actor.Spawner;
import z.playw.actor.TileMap;

/** The locked arena of Wolf Wood: the room lock wakes its wolves and locks the camera until both die. */
public class ArenaTest {

    @Test
    public void arenaLocksUntilItsSpawnersAreKilled() throws Exception {
        newGame();
        wear(24);
        GameScene.hero.baseStats[1] = 30; // Agility raised in the Skills tab: attack 60 + 8
        GameScene.hero.init();
        goToStage(0, 250, 460);
        final Actor gate = (Actor) SceneLoader.sprites.elementAt(9);
        final Actor exit = (Actor) SceneLoader.sprites.elementAt(10);
        Actor a = ((Spawner) SceneLoader.sprites.elementAt(14)).body;
        Actor b = ((Spawner) SceneLoader.sprites.elementAt(15)).body;
        assertTrue("dormant", a.solid && b.solid);
        assertTrue("the gate is open", gate.solid);
        assertFalse(TileMap.locked);

        TriggerTest.walkUntil(RIGHT, "the shut exit at x 404", new Callable<Boolean>() {
            public Boolean call() {
                return GameScene.hero.stats[17] >= 404;
            }
        });
        assertFalse("the gate closed behind", gate.solid);
        assertFalse("the wolves woke", a.solid || b.solid);
        assertTrue("the camera is locked", TileMap.locked);
        assertFalse("the exit is shut", exit.solid);
        // Holding right another half second must leave x at exactly 404, so the shut exit blocks
        // the hero.
        hold(RIGHT, 500);
        assertEquals("and stops the hero", 404, GameScene.hero.stats[17]);
        // Recorded after the lock so each kill below can be checked not to move the camera.
        int camX = TileMap.cameraX;

        for (Actor foe : new Actor[] {a, b}) {
            // 25 px left of the foe at its height, so strike sees dx 25 over dy 0 and turns right
            // before swinging.
            placeHero(foe.stats[17] - 25, foe.stats[18]);
            for (int i = 0; i < 20 && foe.stats[0] > 0; i++) {
                strike(foe);
            }
            assertEquals("the camera stays", camX, TileMap.cameraX);
        }
        // Polled, as the game thread reopens gate and exit and frees the camera some time after
        // the second kill.
        waitFor("the exit to open", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return exit.solid && gate.solid && !TileMap.locked;
            }
        });
        placeHero(400, 460);
        TriggerTest.walkUntil(RIGHT, "the hero through the exit door at x 424", new Callable<Boolean>() {
            public Boolean call() {
                return GameScene.hero.stats[17] > 420;
            }
        });
    }
}
