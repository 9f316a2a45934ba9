package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.Test;

import z.playw.actor.Actor;
import z.playw.actor.Hero2;
import z.playw.actor.SceneLoader;
import z.playw.model.DialogNode;
import z.playw.model.ScriptManager;
import z.playw.model.TaggedText;

/** Triggers: the village gate woken by the Elder's flag, the save point, the arena gate, a script trigger. */
public class TriggerTest {

    static Actor record(int i) {
        return (Actor) SceneLoader.sprites.elementAt(i);
    }

    /** Walks in a direction until the condition holds. */
    static void walkUntil(int code, String what, Callable<Boolean> condition) throws Exception {
        press(code);
        try {
            waitFor(what, 5000, condition);
        } finally {
            release(code);
            Thread.sleep(200);
        }
    }

    @Test
    public void doorsSavePointAndScriptTrigger() throws Exception {
        newGame();
        // the south gate (record 5) is shut: its plate (record 6, key "50") sleeps
        placeHero(240, 240);
        hold(DOWN, 800);
        assertEquals("stopped at the gate", 278, GameScene.hero.stats[18]);
        placeHero(120, 150); // the Elder's script sets flag 50
        for (int i = 0; i < 5 && GameScene.hero.questCount == 0; i++) {
            key(FIRE);
        }
        key(FIRE);
        assertTrue(GameScene.hero.flagTable.containsKey("50"));
        assertFalse("the plate woke", record(6).solid);
        placeHero(240, 240);
        walkUntil(DOWN, "the gate to open", new Callable<Boolean>() {
            public Boolean call() {
                return GameScene.hero.stats[18] > 300;
            }
        });
        assertTrue("the gate is open", record(5).solid);

        // the save point
        placeHero(90, 240);
        hold(LEFT, 600);
        GameScene.hero.stats[0] = 10;
        GameScene.hero.stats[2] = 10;
        key(FIRE);
        assertEquals("HP full", GameScene.hero.getPower(), GameScene.hero.stats[0]);
        assertEquals("MP full", GameScene.hero.getMagic(), GameScene.hero.stats[2]);
        assertEquals("Saved. OK", ((TaggedText[]) field(Mid.gameScreen.world, "pendingText"))[0].text);
        assertTrue(Mid.hasStore("gam0"));
        key(FIRE);

        // the arena's plate (record 11) closes its gate (record 9) behind the hero
        goToStage(0, 300, 462);
        assertTrue("the gate starts open", record(9).solid);
        walkUntil(RIGHT, "the gate to close", new Callable<Boolean>() {
            public Boolean call() {
                return !record(9).solid;
            }
        });
        hold(LEFT, 800);
        assertTrue("the closed gate is in the way", GameScene.hero.stats[17] >= 300);

        // the trigger keyed "98" runs script 3 once the final boss has fallen
        goToStage(19, 188, 473);
        Hero2.finished = true; // as the boss's death sets it
        waitFor("script 3", 3000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ScriptManager.scriptId == 3 && field(Mid.gameScreen.world, "dialog") != null;
            }
        });
        assertEquals(11, ((DialogNode) field(Mid.gameScreen.world, "dialog")).id);
    }
}
