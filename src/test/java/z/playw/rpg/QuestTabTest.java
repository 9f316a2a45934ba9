package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

import z.playw.actor.Hero;

/** Quest tab: the quests held (newest first), kind-1 progress, the done mark, the description. */
public class QuestTabTest {

    /** Talks to the NPC above the point until the quest count reaches n, then clears the texts. */
    private static void talk(int x, int y, int quests) throws Exception {
        placeHero(x, y);
        hold(UP, 150);
        for (int i = 0; i < 12 && GameScene.hero.questCount < quests; i++) {
            key(FIRE);
        }
        GameScene w = Mid.gameScreen.world;
        for (int i = 0; i < 10 && (field(w, "pendingText") != null || field(w, "dialog") != null
                || ((Vector<?>) field(GameScene.class, "messageQueue")).size() > 0); i++) {
            key(FIRE);
        }
    }

    /** Asserts the selected row's text ends where the font puts the end of the given text. */
    private static void assertRow(int row, String text) {
        int right = 65 + Constants.defaultFont.stringWidth(text);
        int seen = whiteRight(65, 92 + row * 30 + 3, 220, 92 + row * 30 + 16);
        assertTrue(text + ": " + seen + " for " + right, seen > right - 5 && seen <= right);
    }

    @Test
    public void questTabListsQuestsWithProgressAndDoneMarks() throws Exception {
        newGame();
        Hero h = GameScene.hero;
        talk(120, 150, 1); // the Elder gives quest 0 "Wolf fang"
        assertEquals(1, h.questCount);
        give(6, 1); // the Wolf Fang
        talk(120, 150, 2); // turned in
        assertEquals(3, h.quests[0].state);

        placeHero(240, 340); // the warp to Wolf Wood
        hold(DOWN, 300);
        waitFor("Wolf Wood", 15000, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return GameScene.currentSceneId == 0 && GameScreen.sceneState == 2 && !Mid.gameScreen.loading;
            }
        });
        Thread.sleep(300);
        h = GameScene.hero;
        talk(60, 290, 2); // the Ranger gives quest 1 "Wolf hunt"
        assertEquals(2, h.questCount);

        openTab(5);
        menuKey(DOWN);
        assertEquals(1, worldInt("questCursor"));
        Thread.sleep(200);
        assertRow(1, "Wolf hunt(0/3)");
        assertTrue("description", whiteRight(37, 222, 205, 236) > 100);
        menuKey(DOWN);
        Thread.sleep(200);
        assertRow(2, "Wolf fang" + GameScreen.uiLabels[10]);
        key(UP);
        key(UP);
        assertEquals("left the tab", 0, worldInt("tabEntered"));
        key(SOFT_RIGHT);
    }
}
