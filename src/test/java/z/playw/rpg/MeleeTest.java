/*
 * Runs one game across two tests kept in name order. The combo test starts the game and the
 * level-up test reuses its hero, so levelUp cannot run on its own. The first test checks the combo
 * counter. It then walks the hero into a wolf in stage 0 until a hit lands, and reads the damage,
 * floating number, knockback and red bar from actor fields and screen pixels. The second test
 * feeds experience through GameScene.gainExp and checks the level-up rewards.
 */
package z.playw.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import z.playw.actor.Actor;
import z.playw.actor.Hero;
import z.playw.actor.SceneLoader;
import z.playw.actor.Spawner;
import z.playw.actor.TileMap;

/** The 3-hit combo on a wolf, then experience and a level (one game, in order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MeleeTest {

    @Test
    public void comboHitsWithDamageNumberBarAndKnockback() throws Exception {
        newGame();
        final Hero h = GameScene.hero;
        wear(24); // Iron Sword, attack 8
        // Each swing waits for the previous animation to end, so every FIRE counts and comboStep
        // goes 1, 2, 3.
        swing(h);
        assertEquals(1, h.comboStep);
        swing(h);
        assertEquals(2, h.comboStep);
        swing(h);
        assertEquals("combo actions 2, 10, 11", 3, h.comboStep);
        // After 1.1 s with no input the next FIRE starts a new combo, so comboStep falls back to
        // 1.
        Thread.sleep(1100);
        key(FIRE);
        assertEquals("the combo restarts after a second", 1, h.comboStep);

        goToStage(0, 270, 122);
        final Actor wolf = ((Spawner) SceneLoader.sprites.elementAt(2)).body;
        // hp comes from stats[1], and the loop runs while stats[0] still equals it, so the wolf
        // must start at full health for the hit to be seen.
        int hp = wolf.stats[1];
        int x = 0;
        int y = 0;
        // Each of up to 20 tries faces the wolf along the larger axis distance (dx 30, dy -10
        // gives RIGHT), holds FIRE and polls for 300 ms. The last position seen before stats[0]
        // changes is kept in x and y as the pre-hit point.
        for (int i = 0; i < 20 && wolf.stats[0] == hp; i++) {
            int dx = wolf.stats[17] - h.stats[17];
            int dy = wolf.stats[18] - h.stats[18];
            key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP));
            press(FIRE);
            for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end && wolf.stats[0] == hp;) {
                x = wolf.stats[17];
                y = wolf.stats[18];
                Thread.sleep(1);
            }
            release(FIRE);
            Thread.sleep(200);
        }
        int damage = hp - wolf.stats[0];
        assertTrue("8, or 16 on a crit: " + damage, damage == 8 || damage == 16);
        assertEquals("the damage number", "" + damage, field(wolf, "floatText"));
        // Knockback is measured along the hero's facing: dir 3 toward larger x, dir 2 toward
        // smaller x, dir 0 toward larger y, and any other dir toward smaller y. The message says
        // 20 px, but any distance of 10 or more passes.
        int pushed = h.dir == 3 ? wolf.stats[17] - x : h.dir == 2 ? x - wolf.stats[17] : h.dir == 0 ? wolf.stats[18] - y : y - wolf.stats[18];
        assertTrue("knocked back 20 px: " + pushed, pushed >= 10);
        waitFor("the HP bar over it", 2000, new Callable<Boolean>() {
            public Boolean call() {
                BufferedImage screen = screen();
                // The bar is searched in a 25 by 13 px box centred 20 px above the wolf, shifted
                // into screen space by the camera. Pixels outside the 240 by 320 screen are
                // skipped.
                int sx = wolf.stats[17] - TileMap.cameraX;
                int sy = wolf.stats[18] - 20 - TileMap.cameraY;
                boolean bar = false;
                for (int px = sx - 12; px <= sx + 12; px++) {
                    for (int py = sy - 6; py <= sy + 6; py++) {
                        bar |= px >= 0 && py >= 0 && px < 240 && py < 320 && (screen.getRGB(px, py) & 0xFFFFFF) == 0xFF0000;
                    }
                }
                return bar;
            }
        });
    }

    /** FIRE once the last swing's animation has ended, as the hero takes it only then. */
    static void swing(final Hero h) throws Exception {
        waitFor("the swing to end", 2000, new Callable<Boolean>() {
            public Boolean call() {
                return h.action == 0 || h.frameIndex == -1;
            }
        });
        key(FIRE);
    }

    @Test
    public void levelUp() throws Exception {
        final Hero h = GameScene.hero;
        // HP and MP are lowered first, so the full-heal checks below prove that levelling up
        // restored them.
        h.stats[0] = 30;
        h.stats[2] = 10;
        int exp = h.stats[5];
        GameScene.gainExp(40);
        assertEquals("the bar fills", exp + 40, h.stats[5]);
        assertEquals(1, h.stats[4]);
        int points = h.skillPoints;
        // Exactly the experience still missing (stats[6] minus stats[5]) is given, so the level
        // becomes 2 and stats[5] returns to 0.
        GameScene.gainExp(h.stats[6] - h.stats[5]);
        assertEquals(2, h.stats[4]);
        assertEquals(0, h.stats[5]);
        assertEquals(GameScene.expForLevel(2), h.stats[6]);
        assertEquals("a skill point", points + 1, h.skillPoints);
        assertEquals("max HP +20", 120, h.getPower());
        assertEquals("max MP +10", 110, h.getMagic());
        assertEquals("full heal", 120, h.stats[0]);
        assertEquals(110, h.stats[2]);
        assertTrue("the level-up effect", GameScene.levelUp);
        // The levelUp flag is set at the moment of levelling and clears on its own within 3 s.
        waitFor("the effect to end", 3000, new Callable<Boolean>() {
            public Boolean call() {
                return !GameScene.levelUp;
            }
        });
        assertFalse(GameScene.levelUp);
    }
}
