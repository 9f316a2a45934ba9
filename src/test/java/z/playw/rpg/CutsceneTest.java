/*
 * Plays the stage 0 cutscene by walking onto its trigger and follows its camera keyframe,
 * full-screen page and first dialog line; right soft then skips it, and walking off and back shows
 * it fires once. The second test starts a fresh game and pushes the game clock forward to show a
 * cutscene that jumps keyframes keeps going. Name order runs "theC..." before "then..." since C
 * sorts before n.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.actor.TileMap;
import z.playw.model.DialogNode;
import z.playw.model.ScriptManager;

/** The wood's cutscene (trigger record 7, stage 0): camera, page, dialog line; right soft skips it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneTest {

    static GameScene world() {
        return Mid.gameScreen.world;
    }

    @Test
    public void theCutscenePlaysAndRightSoftSkipsIt() throws Exception {
        newGame();
        goToStage(0, 160, 280);
        hold(UP, 500); // onto the trigger at (160,240)
        // battleIndex names the running cutscene; -1, seen after the skip, means none.
        assertEquals("cutscene 0 runs", 0, world().battleIndex);
        waitFor("the full-screen page", 5000, new Callable<Boolean>() {
            public Boolean call() {
                // messageIndex 1 is the full-screen page.
                return world().encounter.messageIndex == 1;
            }
        });
        assertEquals("the camera keyframe", 10, TileMap.cameraX);
        waitFor("the page text", 2000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((String[][]) field(world(), "textLines"))[0][0].startsWith("Long ago");
            }
        });
        waitFor("the dialog line", 15000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                DialogNode d = (DialogNode) field(world(), "dialog");
                return world().encounter.textIndex == 0 && d != null && d.children[0] != null;
            }
        });
        DialogNode line = ((DialogNode) field(world(), "dialog")).children[0];
        // The speaker equals ScriptManager.nameIndex, the hero's index.
        assertEquals("the hero speaks", ScriptManager.nameIndex, line.speaker);
        assertTrue(line.lines[0].text.startsWith("Something moves"));

        key(SOFT_RIGHT);
        // One press clears the cutscene index, its encounter and its dialog.
        assertEquals("skipped", -1, world().battleIndex);
        assertNull(world().encounter);
        assertNull("its dialog went with it", field(world(), "dialog"));
        key(FIRE);
        // The hero's y on the trigger; walking down past it and back up to it must not start the
        // cutscene again.
        final int y = GameScene.hero.stats[18];
        Callable<Boolean> below = new Callable<Boolean>() {
            public Boolean call() {
                return GameScene.hero.stats[18] > y;
            }
        };
        TriggerTest.walkUntil(DOWN, "the hero back in play", below);
        TriggerTest.walkUntil(UP, "the hero back on the trigger", new Callable<Boolean>() {
            public Boolean call() {
                return GameScene.hero.stats[18] <= y;
            }
        });
        assertEquals("played once", -1, world().battleIndex);
        TriggerTest.walkUntil(DOWN, "the hero still in play", below);
    }

    @Test
    public void thenAStallPastTwoCameraKeyframesKeepsItRunning() throws Exception {
        backToTitle();
        newGame(); // the cutscene anew
        goToStage(0, 160, 280);
        // UP stays pressed only until the cutscene starts, so the hero stops on the trigger.
        press(UP);
        waitFor("cutscene 0 again", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return world().encounter != null;
            }
        });
        release(UP);
        // baseTime is static, so it is read and set with a null owner.
        Field clock = GameScene.class.getDeclaredField("baseTime");
        clock.setAccessible(true);
        clock.setLong(null, clock.getLong(null) - 4200); // the clock jumps from tick 0 past 8 and 30
        waitFor("the page at keyframe 8", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return world().encounter.messageIndex == 1;
            }
        });
        key(SOFT_RIGHT);
        // A null encounter after the skip shows the game kept running through the jump.
        assertNull("skipped: the game still runs", world().encounter);
    }
}
