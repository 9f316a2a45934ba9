/*
 * Walks the front end as a player: toTitle reaches the title menu, then DOWN and FIRE open Help,
 * About and Exit in turn. listOpen builds a condition on whether a sub-screen is showing, and
 * waitFor polls it until Help and About open and close with SOFT_RIGHT. Confirming the exit
 * question with FIRE must clear gameScreen and stop the loop.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Intro, title menu, Help and About, Exit: the front end as a player meets it. */
public class TitleMenuTest {

    /**
     * True once gameScreen.subScreen is non-null when open is true, or null when open is false.
     */
    private static Callable<Boolean> listOpen(final boolean open) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return (Mid.gameScreen.subScreen != null) == open;
            }
        };
    }

    @Test
    public void introLeadsToTitleWhoseEntriesOpenAndExitEndsTheProgram() throws Exception {
        toTitle();
        assertEquals(0, ((Number) field(GameScreen.class, "menuId")).intValue());
        assertNotNull("texts of the menu", Mid.gameScreen.menuLabels);
        assertTrue("help text", Mid.gameScreen.helpLines.length > 0);

        key(DOWN);
        // Each DOWN moves the title cursor one entry: 1 Help, 2 About, 3 Exit.
        assertEquals(1, ((Number) field(Mid.gameScreen, "cursor")).intValue());
        key(FIRE);
        waitFor("help", 3000, listOpen(true));
        key(SOFT_RIGHT);
        waitFor("help closed", 3000, listOpen(false));

        key(DOWN);
        key(FIRE);
        waitFor("about", 3000, listOpen(true));
        assertTrue("about text", Mid.gameScreen.aboutText.length > 0);
        key(SOFT_RIGHT);
        waitFor("about closed", 3000, listOpen(false));

        key(DOWN);
        key(FIRE);
        waitFor("exit question", 3000, listOpen(true));
        // FIRE accepts the exit question; the wait ends only when both gameScreen is null and
        // running is false.
        key(FIRE);
        waitFor("the program to end", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return Mid.gameScreen == null && !GameScreen.running;
            }
        });
    }
}
