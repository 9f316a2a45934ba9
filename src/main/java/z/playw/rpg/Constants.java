package z.playw.rpg;

import javax.microedition.lcdui.Font;

public interface Constants {
    /**
     * The hero's default spawn point (x, y) for each level, indexed by levelNo. Rows are two values
     * each and are looked up by position, so inserting or reordering a row shifts every later entry.
     */
    int[][] spawnPoints = {
        {98, 166},
        {98, 128},
        {75, 152},
        {88, 158},
        {380, 246},
        {66, 266},
        {200, 174},
        {108, 198},
        {94, 154},
        {75, 152},
        {88, 158},
        {84, 482},
        {50, 193},
        {42, 310},
        {40, 357},
        {570, 560},
        {198, 580},
        {198, 632},
        {183, 1366},
        {188, 473},
        {98, 166},
        {242, 488},
        {98, 166},
        {494, 140},
        {398, 174},
        {178, 427},
        {111, 182},
        {503, 428},
        {178, 427},
        {83, 480},
        {75, 152},
        {88, 158},
        {190, 220},
        {654, 318},
        {63, 470},
    };
    /**
     * Small plain system font shared by every implementing class.
     */
    Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
