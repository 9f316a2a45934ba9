package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import org.junit.Test;


/** New game with no save: the first scene loads at once, with its banner, map, hero and actors. */
public class NewGameTest {

    @Test
    public void newGameWithoutSaveEntersStage32AtItsSpawn() throws Exception {
        newGame();
        assertEquals(32, GameScene.currentSceneId);
        assertEquals(190, GameScene.hero.stats[17]);
        assertEquals(220, GameScene.hero.stats[18]);
        assertTrue("name banner", ((Boolean) field(Mid.gameScreen.world, "showTitle")).booleanValue());
        assertTrue("the map", Mid.gameScreen.world.tileMap.pixelWidth >= 240);
        assertTrue("the scene's actors", GameScene.actorCount > 5);
        assertTrue("the hero's sheet", GameScene.hero.sprite != null);
    }
}
