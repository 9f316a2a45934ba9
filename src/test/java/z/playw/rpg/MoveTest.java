/*
 * Two tests run in name order. The first walks a fresh game into walls, a chest, stage 0's push
 * tiles and the pit, then returns to the title. The second starts again and pushes the scene's
 * Trigger2 block. Positions are read from stats[17] and stats[18], and the camera from
 * TileMap.cameraX.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.actor.Actor;
import z.playw.actor.Hero;
import z.playw.actor.TileMap;
import z.playw.actor.Trigger2;

/** Walking (walls, actors, camera, push tiles, the pit), then the push block (one game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MoveTest {

    @Test
    public void theWalkBlockedFollowedPushedAndTheHazard() throws Exception {
        newGame();
        Hero h = GameScene.hero;
        assertEquals(190, h.stats[17]);
        assertEquals(220, h.stats[18]);
        assertEquals(70, TileMap.cameraX);
        // Holding RIGHT for 400 ms from x 190 must carry the hero past 215, and the camera stops
        // at 80, which is 320 minus the 240 px screen.
        hold(RIGHT, 400);
        int x = h.stats[17];
        assertTrue("walked right", x > 215);
        assertEquals("stops on release", 0, h.action);
        Thread.sleep(300);
        assertEquals(x, h.stats[17]);
        assertEquals("camera clamped to the 320 px map", 80, TileMap.cameraX);
        // Two seconds is enough to reach the west wall, where x stops at 26.
        hold(LEFT, 2000);
        assertEquals("the west wall", 26, h.stats[17]);
        assertEquals("camera clamped at 0", 0, TileMap.cameraX);

        placeHero(100, 240);
        hold(DOWN, 600);
        assertEquals("the village wall at y 272", 271, h.stats[18]);
        placeHero(260, 160);
        hold(UP, 800);
        assertEquals("the closed chest at (260,120) blocks", 130, h.stats[18]);

        // Walking down from y 190 in stage 0 stops at 207, while the push tiles carry the hero
        // right past 230.
        goToStage(0, 220, 190);
        hold(DOWN, 400);
        assertEquals("stopped at the push tiles' edge", 207, h.stats[18]);
        assertTrue("pushed right", h.stats[17] > 230);
        // Walking down from (48, 290) enters the pit, which opens the game-over subscreen.
        placeHero(48, 290);
        hold(DOWN, 500);
        assertNotNull("the pit ends the game", Mid.gameScreen.subScreen);
        key(SOFT_RIGHT);
        toTitle();
    }

    @Test
    public void thenThePushBlockMovesWithTheHero() throws Exception {
        newGame();
        Hero h = GameScene.hero;
        Actor block = null;
        // The last Trigger2 among the scene's actors is taken as the block.
        for (int i = 0; i < GameScene.actorCount; i++) {
            if (GameScene.actors[i] instanceof Trigger2) {
                block = GameScene.actors[i];
            }
        }
        placeHero(280, 180);
        hold(DOWN, 500);
        assertTrue("pushed down", block.stats[18] > 220);
        // The hero must end exactly 10 px above the block, and action 0 shows the walk stopped on
        // release.
        assertEquals("the hero stays behind it", block.stats[18] - 10, h.stats[18]);
        assertEquals(0, h.action);
        int y = block.stats[18];
        hold(LEFT, 300);
        // Walking left off the block must not move it: both of its coordinates stay the same.
        assertTrue("the hero walks away", h.stats[17] < 270);
        assertEquals("the block stays", 280, block.stats[17]);
        assertEquals(y, block.stats[18]);
    }
}
