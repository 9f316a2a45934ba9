package z.playw.rpg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static z.playw.rpg.GameHarness.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.junit.Test;

import z.playw.actor.Hero;

/** Save at the save point, back to the title, Continue: everything comes back from the record store. */
public class SaveContinueTest {

    static void save() throws Exception {
        placeHero(90, 240); // right of the save point
        hold(LEFT, 600);
        key(FIRE);
        key(FIRE);
    }

    /** The saved record, camera (bytes 1-4) and hero position (stats 17 and 18) blanked out. */
    static byte[] record() throws Exception {
        DataInputStream in = Mid.loadStream("gam0");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        byte[] data = out.toByteArray();
        for (int i = 1; i < 5 + 19 * 4; i = i == 4 ? 5 + 17 * 4 : i + 1) {
            data[i] = 0;
        }
        return data;
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        newGame();
        placeHero(120, 150);
        for (int i = 0; i < 5 && GameScene.hero.questCount == 0; i++) {
            key(FIRE); // the Elder's quest and flag 50
        }
        key(FIRE);
        Hero hero = GameScene.hero;
        GameScene.gainExp(150); // level 2 and a skill point
        give(1, 3);
        give(2, 1);
        give(23, 1);
        give(30, 1);
        hero.equipItem(hero.slotItems[0][0]);
        hero.baseStats[0] = 2;
        hero.learned[1] = true;
        hero.stats[7] = 345;
        byte[] hotkeys = Mid.gameScreen.world.quickSlots;
        hotkeys[0] = (byte) hero.findItem(1);
        hotkeys[4] = 1;
        hotkeys[2] = 4;
        save();
        byte[] saved = record();
        hotkeys = hotkeys.clone();
        int x = hero.stats[17], y = hero.stats[18];

        backToTitle();
        continueGame();
        hero = GameScene.hero;
        assertEquals(32, GameScene.currentSceneId);
        assertEquals("where he saved", x, hero.stats[17]);
        assertEquals(y, hero.stats[18]);
        assertEquals("level", 2, hero.stats[4]);
        assertEquals("exp", 18, hero.stats[5]);
        assertEquals("gold", 345, hero.stats[7]);
        assertEquals("Potions", 3, hero.bag[hero.findItem(1)].quantity);
        assertTrue("Ether", hero.findItem(2) >= 0);
        assertEquals("Bronze Sword worn", 23, hero.slots[0].itemId);
        assertEquals("Leather Vest owned", 30, hero.slotItems[1][0].itemId);
        assertEquals("attribute", 2, hero.baseStats[0]);
        assertEquals("skill points", 2, hero.skillPoints);
        assertTrue("learned", hero.learned[1]);
        assertArrayEquals("hotkeys", hotkeys, Mid.gameScreen.world.quickSlots);
        assertTrue("flag 50", hero.flagTable.containsKey("50"));
        assertEquals("quest 0 held", 1, hero.questCount);
        assertEquals(0, hero.quests[0].id);
        assertEquals(1, hero.quests[0].state);

        save(); // a restarted program reads the same record: it must come back unchanged
        assertArrayEquals(saved, record());

        goToStage(0, -1, -1); // the next warp goes to the level's default spawn again
        assertEquals(98, hero.stats[17]);
        assertEquals(166, hero.stats[18]);
    }
}
