package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import z.playw.model.Quest;
import z.playw.model.ScriptManager;

/** Walk-in warps both ways between the village and the wood, and a script's warp step. */
public class WarpTest {

    /** Walks until a warp has set the next stage, then waits until that stage runs. */
    static void walkIntoWarp(int code, final int stage) throws Exception {
        press(code);
        try {
            waitFor("the warp", 5000, new Callable<Boolean>() {
                public Boolean call() {
                    return GameScene.stageId == stage;
                }
            });
        } finally {
            release(code);
        }
        waitFor("stage " + stage, 30000, new Callable<Boolean>() {
            public Boolean call() {
                return GameScene.currentSceneId == stage;
            }
        });
        waitForPlay();
    }

    static void assertHeroAt(int x, int y) {
        assertEquals(x, GameScene.hero.stats[17]);
        assertEquals(y, GameScene.hero.stats[18]);
    }

    @Test
    public void warpsLoadTheOtherStageAtItsSpawn() throws Exception {
        newGame();
        placeHero(240, 320); // south of the village gate
        walkIntoWarp(DOWN, 0);
        assertHeroAt(98, 166);

        walkIntoWarp(UP, 32);
        assertHeroAt(190, 250);

        placeHero(240, 320);
        walkIntoWarp(DOWN, 0);
        // the Ranger, once his hunt is done, leads the hero to the keep: a script's warp step
        Quest hunt = ScriptManager.getTask(1);
        hunt.state = 3;
        GameScene.hero.quests[GameScene.hero.questCount++] = hunt;
        placeHero(60, 280);
        for (int i = 0; i < 8 && GameScene.stageId != 19 && GameScene.currentSceneId != 19; i++) {
            key(FIRE);
        }
        waitFor("stage 19", 30000, new Callable<Boolean>() {
            public Boolean call() {
                return GameScene.currentSceneId == 19;
            }
        });
        waitForPlay();
        assertHeroAt(188, 473);
    }
}
