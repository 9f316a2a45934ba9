/*
 * Writes a one-byte record named gam0 so that the title finds a save. It then picks the second
 * entry of the continue-or-new menu (menuId 1) and confirms the overwrite question. The new game
 * must land in scene 32 with the record gone.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static z.playw.rpg.GameHarness.*;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;

/** New game over an existing save: the menu asks before the save is overwritten. */
public class NewGameOverSaveTest {

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        toTitle();
        ByteArrayOutputStream save = new ByteArrayOutputStream();
        save.write(1);
        Mid.saveStore("gam0", save);

        key(FIRE);
        assertEquals("continue or new game", 1, ((Number) field(GameScreen.class, "menuId")).intValue());
        key(DOWN);
        key(FIRE);
        waitFor("the question", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return Mid.gameScreen.subScreen != null;
            }
        });
        key(FIRE);
        waitForPlay();
        assertEquals(32, GameScene.currentSceneId);
        assertFalse("the old save is gone", Mid.hasStore("gam0"));
    }
}
