package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import org.junit.Test;

import z.playw.actor.Actor;

/** The Ranger's script makes the companion (typeId 23, record 6 of the wood) join; it follows and is saved. */
public class CompanionTest {

    static Actor companion() {
        return actorOfKind(17); // each scene's own companion record
    }

    static void assertFollows() throws Exception {
        hold(RIGHT, 600);
        Thread.sleep(200);
        assertTrue("shown as the follower", companion().visible);
        assertEquals("on the hero's trail", GameScene.hero.followX[0], companion().stats[17]);
        assertEquals(GameScene.hero.followY[0], companion().stats[18]);
        assertTrue("behind the hero", companion().stats[17] < GameScene.hero.stats[17]);
    }

    @Test
    public void theCompanionJoinsFollowsAndIsKeptBySave() throws Exception {
        newGame();
        goToStage(0, 60, 290); // below the Ranger
        assertFalse(companion().visible);
        for (int i = 0; i < 5 && GameScene.hero.questCount == 0; i++) {
            key(FIRE); // his dialog, then quest 1 and the companion's joining
        }
        key(FIRE);
        assertTrue("joined", GameScene.hero.keepDir);
        assertFollows();

        goToStage(32, 90, 240);
        assertFollows();
        goToStage(19, 188, 473);
        assertFollows();
        goToStage(32, 90, 240);
        hold(LEFT, 600); // onto the save point
        key(FIRE);
        key(FIRE);
        backToTitle();
        continueGame();
        assertTrue("restored", GameScene.hero.keepDir);
        goToStage(0, 98, 166);
        assertFollows();
    }
}
