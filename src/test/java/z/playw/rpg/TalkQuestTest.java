/*
 * Talks to village NPCs in one game started once for the class, by placing the hero near an NPC
 * and pressing FIRE. The open dialog, the pending message and an NPC's quest marker are read as
 * fields by name; closeDialog presses FIRE until no dialog remains and waitForMarker polls a
 * marker. One test follows the Merchant's typed dialog and a Yes/No prompt, one checks plain
 * brackets in TaggedText, and one runs the Elder's fetch quest from state 1 to 3 and its rewards.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.actor.Equipment;
import z.playw.actor.SceneLoader;
import z.playw.model.DialogNode;
import z.playw.model.Quest;
import z.playw.model.ScriptManager;
import z.playw.model.TaggedText;

/** Talking to the village NPCs: dialogs, a choice prompt, and the Elder's fetch quest. */
public class TalkQuestTest {

    /**
     * newGame runs once, so quests, items and stats carry from one test to the next.
     */
    @BeforeClass
    public static void start() throws Exception {
        newGame();
    }

    /**
     * Returns null while no dialog is open, which the helpers below treat as closed.
     */
    static DialogNode dialog() throws Exception {
        return (DialogNode) field(Mid.gameScreen.world, "dialog");
    }

    /** FIRE until the open dialog has closed (the first press may only finish the typing). */
    static void closeDialog() throws Exception {
        // Capped at six presses so a dialog that never closes fails the assertNull instead of
        // looping.
        for (int i = 0; i < 6 && dialog() != null; i++) {
            key(FIRE);
        }
        assertNull("the dialog closed", dialog());
    }

    /**
     * The failure message counts from 1: marker 0 reads "n1", marker -1 reads "n0".
     */
    static void waitForMarker(final Object npc, final int marker) throws Exception {
        waitFor("quest marker n" + (marker + 1), 3000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Number) field(npc, "markerIndex")).intValue() == marker;
            }
        });
    }

    @Test
    public void talkTypesTheDialogAndAChoicePicksABranch() throws Exception {
        // From here FIRE starts script 1 at dialog node 5, still typing.
        placeHero(60, 150); // below the Merchant
        key(FIRE);
        assertEquals("the Merchant's script runs", 1, ScriptManager.scriptId);
        assertEquals(5, dialog().id);
        assertTrue("it types out", worldInt("dialogTyping") == 1);
        // Three FIRE presses in turn: the first finishes the typing, the second closes the dialog
        // and shows the prompt, the one after DOWN picks cursor 1.
        key(FIRE);
        assertFalse("FIRE finishes the typing", worldInt("dialogTyping") == 1);
        assertNotNull(dialog());
        key(FIRE);
        assertNull(dialog());
        assertEquals("the prompt", "Buy something?", ScriptManager.text);
        key(DOWN);
        assertEquals(1, ((Number) field(ScriptManager.class, "cursor")).intValue());
        key(FIRE);
        assertNull("the prompt is gone", ScriptManager.text);
        // Cursor 1, the "No" answer, jumps to dialog node 6.
        assertEquals("\"No\" leads to branch 2", 6, dialog().id);
        closeDialog();
        // scriptId goes back to -1 when no script runs, and mode 0 is free play.
        assertEquals("the script ended", -1, ScriptManager.scriptId);
        assertEquals(0, GameScene.mode);
    }

    /**
     * The timeout fails the test if parsing the stray brackets does not return within 10 seconds.
     */
    @Test(timeout = 10000)
    public void bracketsThatMarkNoTagStayInTheText() {
        // Brackets that form no tag are kept as plain text.
        assertEquals("Wait] for [me]", new TaggedText("Wait] for [me]").text);
    }

    @Test
    public void theElderGivesChecksAndPaysOutHisQuest() throws Exception {
        // Sprite record 1 is the Elder; his markerIndex tracks the quest: 0 before it is given, 1
        // while open, 2 when ready, -1 when done.
        Object elder = SceneLoader.sprites.elementAt(1);
        waitForMarker(elder, 0);
        placeHero(120, 150);
        key(FIRE);
        closeDialog();
        Quest quest = GameScene.hero.quests[0];
        assertEquals("the quest log holds quest 0", 1, GameScene.hero.questCount);
        assertEquals(0, quest.id);
        // State 1: taken but not yet fulfilled.
        assertEquals(1, quest.state);
        assertNotNull("its message", field(Mid.gameScreen.world, "pendingText"));
        key(FIRE);
        waitForMarker(elder, 1);

        // a wolf's fang picked up (FloatText.isBlocking stores it so)
        GameScene.hero.storeItem(new Equipment(ScriptManager.getItem(6), 1));
        assertEquals("ready to hand in", 2, quest.state);
        waitForMarker(elder, 2);

        // stats[5] and stats[7] hold experience and gold, as the reward checks below show.
        int exp = GameScene.hero.stats[5];
        int gold = GameScene.hero.stats[7];
        key(FIRE);
        closeDialog();
        for (int i = 0; i < 3; i++) {
            key(FIRE); // the item, experience and gold messages
        }
        assertEquals(-1, ScriptManager.scriptId);
        assertEquals("done", 3, quest.state);
        // findItem returns -1 when the item is absent; the reward is +60 experience and +30 gold.
        assertEquals("the fang was taken", -1, GameScene.hero.findItem(6));
        assertTrue("the Ether was given", GameScene.hero.findItem(2) >= 0);
        assertEquals(exp + 60, GameScene.hero.stats[5]);
        assertEquals(gold + 30, GameScene.hero.stats[7]);
        waitForMarker(elder, -1);
    }
}
