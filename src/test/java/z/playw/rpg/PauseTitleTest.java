/*
 * One game is started once for the class and shared by both tests, each of which places the hero
 * first. pauseAndResume calls the MIDlet's pauseApp and startApp through the MicroEmulator bridge.
 * It checks that sceneState goes to 4 and back to 2, that the world is frozen in between, and that
 * the menu is open on the System tab afterwards. The second test fills the game with a quest, a
 * bag item and an open shop prompt, goes to the title, and checks that the next new game has none
 * of them.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import z.playw.actor.Equipment;
import z.playw.model.Quest;
import z.playw.model.ScriptManager;

/** Pausing the MIDlet and showing it again; back to the title and a clean new game. */
public class PauseTitleTest {

    @BeforeClass
    public static void start() throws Exception {
        newGame();
    }

    /** Minimizes and restores the emulator window, as its window listener pauses and starts the MIDlet. */
    static void pauseAndResume() throws Exception {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        midlet.pauseApp();
        Thread.sleep(200);
        assertEquals("paused", 4, GameScreen.sceneState);
        int x = GameScene.hero.stats[17];
        // Holding a direction while paused must not move the hero, and walks() later proves that
        // movement works again.
        hold(RIGHT, 400);
        assertEquals("the world stands still", x, GameScene.hero.stats[17]);
        midlet.startApp();
        Thread.sleep(400);
        assertEquals("running again", 2, GameScreen.sceneState);
        assertEquals("the menu", 2, GameScene.mode);
        assertEquals("on the System tab", 6, worldInt("menuState"));
    }

    static void walks() throws Exception {
        int x = GameScene.hero.stats[17];
        hold(LEFT, 400);
        assertTrue("the world runs", GameScene.hero.stats[17] < x);
    }

    @Test
    public void pauseStopsTheWorldAndResumeOpensTheSystemTab() throws Exception {
        placeHero(190, 220);
        pauseAndResume();
        key(SOFT_RIGHT);
        assertEquals(0, GameScene.mode);
        walks();
    }

    @Test
    public void backToTitleThenANewGameStartsClean() throws Exception {
        placeHero(120, 150);
        // Presses FIRE at most five times, stopping once the Elder's quest is held.
        for (int i = 0; i < 5 && GameScene.hero.questCount == 0; i++) {
            key(FIRE); // the Elder's quest
        }
        key(FIRE);
        GameScene.hero.storeItem(new Equipment(ScriptManager.getItem(6), 1));
        placeHero(60, 150);
        key(FIRE);
        key(FIRE);
        key(FIRE);
        assertEquals("the Merchant's prompt is up", "Buy something?", ScriptManager.text);
        // Pausing during the shop prompt still resumes into the System tab, and three DOWNs from
        // there reach back-to-title.
        pauseAndResume();
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE); // back to title, confirmed
        key(FIRE);
        toTitle();

        newGame();
        // Each value checked here is one the earlier game changed: script text, bag, gold of 100,
        // quests and flags.
        assertNull(ScriptManager.text);
        assertEquals(0, GameScene.hero.bagCount);
        assertEquals(100, GameScene.hero.stats[7]);
        assertEquals(0, GameScene.hero.questCount);
        assertTrue(GameScene.hero.flagTable.isEmpty());
        walks();
        placeHero(120, 150);
        for (int i = 0; i < 5 && GameScene.hero.questCount == 0; i++) {
            key(FIRE);
        }
        key(FIRE);
        // The Elder's quest comes back new (state 1) with no progress, so nothing carried over
        // from the earlier game.
        Quest quest = GameScene.hero.quests[0];
        assertEquals("the quest is new", 1, quest.state);
        assertEquals(0, quest.progress[0]);
    }
}
