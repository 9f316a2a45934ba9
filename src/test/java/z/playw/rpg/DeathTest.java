/*
 * Gives the hero Revive and sends it to the boss stage; the first fatal hit revives it at full HP,
 * and once invincibility ends the next death brings the game-over box, whose right soft leads back
 * to the title.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import z.playw.actor.Hero;

/** Killed by the final boss: Revive (skill 7) brings the hero back once; the next death ends the game. */
public class DeathTest {

    @Test
    public void deathRevivesOnceThenGameOverToTitle() throws Exception {
        newGame();
        final Hero h = GameScene.hero;
        h.learned[7] = true; // Revive, learned in the Combine tab
        goToStage(19, 188, 473); // the boss's charge deals 300
        waitFor("a fatal hit", 20000, new Callable<Boolean>() {
            public Boolean call() {
                // Action 16 is read as the fatal hit; the boss may take up to 20 seconds to land
                // it.
                return h.action == 16;
            }
        });
        waitFor("the revive", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // Revived: back to action 0 and invincible.
                return h.action == 0 && h.invincible;
            }
        });
        assertEquals("full HP", h.getPower(), h.stats[0]);
        // A nonzero timers[5] is read as Revive spent.
        assertTrue("Revive is spent", h.timers[5] != 0L);

        waitFor("the invincibility to end", 7000, new Callable<Boolean>() {
            public Boolean call() {
                return !h.invincible;
            }
        });
        waitFor("the game-over box", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return Mid.gameScreen.subScreen != null;
            }
        });
        // Action 6 is the dead state shown under the game-over box.
        assertEquals("dead", 6, h.action);
        key(SOFT_RIGHT);
        toTitle();
        // Back at the title the static hero is null.
        assertNull(GameScene.hero);
    }
}
