/*
 * Opens the village chest with FIRE and checks one Skill Tome and its message, then saves at the
 * save point, returns to the title, continues, and checks the chest gives nothing more.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import org.junit.Test;

import z.playw.actor.Actor;
import z.playw.actor.SceneLoader;
import z.playw.model.TaggedText;

/** FIRE next to the village chest opens it once; after a save and Continue it stays open. */
public class ChestSaveTest {

    /**
     * The world's pending message: a TaggedText array after the chest opens, null when nothing
     * waits.
     */
    static Object message() throws Exception {
        return field(Mid.gameScreen.world, "pendingText");
    }

    /**
     * findItem gives a negative index when item 67 is absent, counted here as 0.
     */
    static int tomes() {
        int i = GameScene.hero.findItem(67);
        return i < 0 ? 0 : GameScene.hero.bag[i].quantity;
    }

    @Test
    public void theChestGivesItsItemOnceAndStaysOpen() throws Exception {
        newGame();
        placeHero(260, 90); // above the chest
        hold(DOWN, 600);
        key(FIRE);
        assertEquals("the Skill Tome", 1, tomes());
        assertTrue(((TaggedText[]) message())[0].text.indexOf("Skill Tome") > 0);
        key(FIRE);
        key(FIRE);
        assertEquals("an open chest gives nothing more", 1, tomes());
        assertNull(message());

        placeHero(90, 240); // right of the save point
        hold(LEFT, 600);
        key(FIRE);
        // The save point's FIRE writes the record store "gam0".
        assertTrue(Mid.hasStore("gam0"));
        key(FIRE);
        backToTitle();
        continueGame();

        Actor chest = (Actor) SceneLoader.sprites.elementAt(3);
        // Record 3 of the reloaded scene is the chest; its solid flag is read as opened.
        assertTrue("opened: no longer shown nor in the way", chest.solid);
        placeHero(260, 90);
        hold(DOWN, 600);
        key(FIRE);
        assertEquals(1, tomes());
        assertNull(message());
    }
}
