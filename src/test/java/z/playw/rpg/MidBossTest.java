package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import z.playw.actor.Actor;
import z.playw.actor.Hero;

/** The mid-boss of Wolf Wood rests after each action and can be hurt only then; it dies with experience. */
public class MidBossTest {

    @Test
    public void midBossIsHurtOnlyWhileResting() throws Exception {
        newGame();
        final Hero h = GameScene.hero;
        GameScene.gainExp(10000000); // level 57: 1220 HP, for its blows cost 40 each
        wear(24);
        h.baseStats[1] = 46; // attack 100: two blows from 200 HP, never leaving it below a third
        h.init();
        goToStage(0, 240, 200); // facing down, out of the boss's sight
        final Actor boss = actorOfKind(16);
        Thread.sleep(1000);
        assertEquals("idle", 0, boss.action);
        swingFromAbove(boss);
        assertEquals("not hurt while not resting", 200, boss.stats[0]);

        int exp = h.stats[5];
        for (int i = 0; i < 8 && boss.stats[0] > 0; i++) {
            waitFor("a rest", 15000, new Callable<Boolean>() {
                public Boolean call() {
                    // The player follows the boss, staying on the side of the open wood below it: a
                    // boss that walks out of its sight (to its slot in a corner) never rests.
                    if (Math.abs(boss.stats[17] - h.stats[17]) > 48 || Math.abs(boss.stats[18] - h.stats[18]) > 48) {
                        placeHero(boss.stats[17], boss.stats[18] + 40);
                    }
                    return boss.action == 23;
                }
            });
            int hp = boss.stats[0];
            swingFromAbove(boss);
            assertTrue("hurt while resting", boss.stats[0] < hp);
        }
        waitFor("the body to go", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return boss.removed;
            }
        });
        assertEquals("experience", exp + 150, h.stats[5]);
    }

    /** One swing at once from just above it, before the boss can act. */
    private static void swingFromAbove(Actor boss) throws Exception {
        placeHero(boss.stats[17], boss.stats[18] - 10);
        press(FIRE);
        Thread.sleep(150);
        release(FIRE);
        Thread.sleep(100);
    }
}
